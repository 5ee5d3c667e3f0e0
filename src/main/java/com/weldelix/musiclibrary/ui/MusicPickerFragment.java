/*
 * Shows a list of tracks from one source chosen by the music_mode argument, plays a looping
 * preview of a clicked track, lets the user trim it, and returns the chosen file and range to the
 * hosting activity. onViewCreated builds the adapter and starts a loader whose id is the mode;
 * onCreateLoader picks the query and onLoadFinished hands the cursor to the adapter. Adapter
 * callbacks update shared selection fields (path, title, range, duration), which the preview
 * player and onAddClick read. The host must be a BaseActivity, since the loading indicator is
 * shown in onCreate and dismissed when results arrive.
 */
package com.weldelix.musiclibrary.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.content.HistoryCursorLoader;
import com.weldelix.musiclibrary.content.SqliteCursorLoader;
import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.utils.AudioController;
import com.weldelix.musiclibrary.utils.DatabaseFactory;
import com.weldelix.musiclibrary.utils.DatabaseManager;
import com.weldelix.musiclibrary.utils.DownloadUris;
import com.weldelix.musiclibrary.utils.KeyboardUtils;
import com.weldelix.musiclibrary.utils.Logger;
import org.ixvoro.image.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.music.MusicPlayAnimationView;

public class MusicPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, MusicListAdapter.OnMusicItemListener {

  /**
   * Columns read from MediaStore and the app tables; the state variant adds download_state and is
   * used only for DownloadMusic queries.
   */
  static final String[] PROJECTION_BASIC = {MediaStore.Audio.Media._ID, "title", "album", "artist", "_data", "duration", "is_music"};

  static final String[] PROJECTION_WITH_STATE = {MediaStore.Audio.Media._ID, "title", "album", "artist", "_data", "duration", "is_music", "download_state"};

  /**
   * Only the file path column, handed to the history loader.
   */
  static final String[] PROJECTION_DATA = {"_data"};

  protected MusicExpandableListView listView;
  private MusicListAdapter adapter;

  /**
   * Loader id and source selector, read once in onCreate: 0 pending downloads, 1 album, 2 device
   * audio, 3 history.
   */
  private int musicMode;

  private String filePath;
  private String musicTitle;
  /**
   * Trim range in milliseconds of the selected track; onMusicItemClick resets it to the whole
   * track and onCutRangeChanged rescales it.
   */
  private int startTime = 0;
  private int endTime = 0;
  private int duration = 0;
  /**
   * -1 means no track selected, in which case playSelectedItem does nothing.
   */
  private int selectedPosition = -1;

  // media player
  private AudioController audioController;
  private MusicPlayAnimationView playAnimationView;
  private MusicListAdapter.DownloadCallback itemClickListener;

  /**
   * Builds the helper on first use through the overridable createDatabaseHelper and caches it;
   * synchronized so concurrent callers share one helper.
   */
  private synchronized SQLiteOpenHelper getDatabaseHelper() {
    if (dbHelper == null) {
      dbHelper = createDatabaseHelper();
    }
    return dbHelper;
  }

  private SQLiteOpenHelper dbHelper;

  /**
   * Position is not used: the result carries whatever track was clicked last, with a null filePath
   * if none was. The extras go into the activity's own launching intent, which is then returned as
   * the result.
   */
  @Override
  public void onAddClick(int position) {
    recordHistory();

    Intent data = getActivity().getIntent();
    data.putExtra("filePath", filePath);
    data.putExtra("musicTitle", musicTitle);
    data.putExtra("startTime", startTime);
    data.putExtra("endTime", endTime);

    finishWithResult(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Dropping the cursor here keeps the adapter from reading one the loader is about to close.
    adapter.changeCursor(null);
  }

  @Override
  public void onCutRangeChanged(int startTime, int endTime, boolean isUserOperation) {
    if (isUserOperation) {
      // The view reports positions as percentages: duration 200000 ms and start 25 give 25 *
      // 200000 / 100 = 50000 ms. Multiplying first keeps the precision that 25 / 100 in integer
      // math would lose.
      this.startTime = startTime * duration / 100;
      this.endTime = endTime * duration / 100;

      audioController.setRange(this.startTime, this.endTime);
    }
    else {
      // Range changes not made by the user only pause the preview.
      audioController.pause();
    }
  }

  public void playSelectedItem() {
    if (listView != null && selectedPosition != -1) {
      // Replays a click on the remembered row through the list's item-click handling; the null
      // check covers calls after onDestroyView cleared the view.
      listView.performItemClick(null, selectedPosition, 0);
    }
  }

  /**
   * Subclasses can override to supply another helper; getDatabaseHelper calls this and caches the
   * result.
   */
  protected SQLiteOpenHelper createDatabaseHelper() {
    return DatabaseFactory.create(getContext().getApplicationContext());
  }

  protected void openOnlineMusicLibrary() {
    Intent intent = new Intent();
    intent.setAction("norratec.intent.action.ONLINE_MUSIC_LIBRARY");
    // Limiting the intent to this app's package keeps the custom action inside the app; request
    // code 2 sends its result to finishWithResult.
    intent.setPackage(getContext().getPackageName());
    startActivityForResult(intent, 2);
  }

  protected void openSystemFilePicker() {
    try {
      Intent audio = new Intent(Intent.ACTION_GET_CONTENT);
      audio.setType("audio/*");
      audio.addCategory(Intent.CATEGORY_OPENABLE);
      // Request code 1; if no activity can handle the intent, startActivityForResult throws and a
      // toast is shown instead.
      startActivityForResult(audio, 1);
    }
    catch (Exception e) {
      ToastUtils.showToastRes(getContext(), R.string.toast_no_folder_manager, Toast.LENGTH_SHORT);
    }
  }

  protected void recordHistory() {
    // Only the first helper ever passed is kept; later calls reuse the existing manager.
    DatabaseManager.initializeInstance(getDatabaseHelper());
    DatabaseManager db = DatabaseManager.getInstance();
    SQLiteDatabase database = db.acquireDatabase();
    if (!database.isOpen()) return;

    ContentValues values = new ContentValues(1);
    values.put("_data", filePath);

    // replace returns the new row id, or -1 when the write fails.
    long rowId = database.replace("HistoryMusic", null, values);
    db.release();

    // History listeners are notified only when a row was actually written.
    if (rowId > 0)
      HistoryCursorLoader.notifyChange(getContext());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // The adapter takes over the cursor; the loading indicator shown in onCreate is hidden once
    // results arrive.
    adapter.changeCursor(cursor);
    ((BaseActivity) (getActivity())).dismissLoading();
  }

  /**
   * Must be set before onViewCreated, because the listener reaches the adapter only when the
   * adapter is created there.
   */
  public void setItemClickListener(MusicListAdapter.DownloadCallback itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  protected void finishWithResult(Intent data) {
    getActivity().setResult(Activity.RESULT_OK, data);

    Logger.debug("TAG", "setResult: " + data.getStringExtra("filePath") + ", start: " + data.getIntExtra("startTime", 0) + ", end: " + data.getIntExtra("endTime", 0));
    getActivity().finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // the file picked in the system file picker is not handled
    }
    else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
      // The online library's result intent is passed on unchanged as this activity's result.
      finishWithResult(data);
    }
    else {
      // Other results, including cancelled picks, go to the default handling.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_store) {
      // Only modes 1 and 2 have a store action; other modes ignore the click.
      switch (musicMode) {
        case 2: // local music
          openSystemFilePicker();
          break;
        case 1:
          openOnlineMusicLibrary();
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((BaseActivity) getActivity()).showLoading();
    // Without the argument the fragment falls back to mode 3, the history list.
    musicMode = getArguments().getInt("music_mode", 3);
    // One player per fragment, released in onDestroy.
    audioController = new AudioController();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Values fill the ? placeholders in order, so each add must match the clause appended at the
    // same point.
    List<String> params = new ArrayList<>();

    // The outer parenthesis stays open here and each case closes it; tracks of 5000 ms or less are
    // excluded.
    String selection = "((is_music = ?) AND (duration > ?)";
    params.add("1");
    params.add("5000");

    if (args != null) {
      selection += " AND (title LIKE ?)";

      // Non-null args add a substring title match, for example rain becomes %rain%.
      params.add("%" + args.getString("search_str") + "%");
    }

    String[] selectionArgs = params.toArray(new String[params.size()]);

    switch (id) {
      case 0: // download music
        selection += " AND (download_state = ?))";
        params.add(String.valueOf(0));
        // The array built above is one element short, so toArray allocates a new one holding every
        // parameter, download_state last.
        selectionArgs = params.toArray(selectionArgs);
        return new SqliteCursorLoader(getContext(), "DownloadMusic", PROJECTION_WITH_STATE, selection, selectionArgs, null, MediaStore.Audio.Media._ID, DownloadUris.CONTENT_URI, getDatabaseHelper());
      case 1: // album
        String value = "";
        // Fetches the album names grouped by album, synchronously inside onCreateLoader, to choose
        // the first as the album to show.
        SqliteCursorLoader loader = new SqliteCursorLoader(getContext(), "DownloadMusic", new String[]{"album"}, "(" + MediaStore.Audio.Media._ID + " > ?)", new String[]{"0"}, "album", "id", DownloadUris.CONTENT_URI, DatabaseFactory.create(getContext().getApplicationContext()));
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
          if (!cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // With no rows, value stays empty.
            value = cursor.getString(cursor.getColumnIndex("album"));
          }
          cursor.close();
        }

        // This case drops the is_music, duration and search conditions built above and lists the
        // whole album, rows with higher download_state first.
        selection = "(album LIKE ?)";
        selectionArgs = new String[]{value};

        return new SqliteCursorLoader(getContext(), "DownloadMusic", PROJECTION_WITH_STATE, selection, selectionArgs, null, "download_state desc", DownloadUris.CONTENT_URI, DatabaseFactory.create(getContext().getApplicationContext()));
      case 2: // local music
        // Device audio is read from MediaStore, not from the app database.
        selection += ")";

        return new CursorLoader(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_BASIC, selection, selectionArgs, null);
      case 3: // music history
        selection += ")";

        // History combines MediaStore rows with the HistoryMusic table of file paths, under the
        // same filter.
        return new HistoryCursorLoader(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "DownloadMusic", "HistoryMusic", PROJECTION_BASIC, PROJECTION_DATA, selection, selectionArgs, null, getDatabaseHelper());
    }

    // An unknown id yields no loader.
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = View.inflate(getContext(), R.layout.fragment_music_pager, null);

    TextView tv = (TextView) contentView.findViewById(R.id.tv_list_title);
    TextView btn = (TextView) contentView.findViewById(R.id.btn_store);

    // Mode 2 runs on into case 3's break; mode 3 and other values keep the layout's default texts.
    switch (musicMode) {
      case 1:
        tv.setText(R.string.downloaded_music);
        btn.setText(R.string.download_more_music);
        break;
      case 2:
        tv.setText(R.string.local_music);
        btn.setText(R.string.use_other_music_finder);
      case 3:
        break;
    }

    // The button container is hidden in every mode.
    contentView.findViewById(R.id.fl_button).setVisibility(View.GONE);

    // A single animation view is created here and moved from row to row by onMusicItemClick.
    playAnimationView = new MusicPlayAnimationView(getContext());

    return contentView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    audioController.release();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaching the adapter and dropping the view lets the list be collected while the fragment
    // lives on; playSelectedItem checks for this null.
    listView.setAdapter((android.widget.ListAdapter) null);
    listView = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    playSelectedItem();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    listView = (MusicExpandableListView) view.findViewById(R.id.list_view);
    // Returning false leaves the touch for the list to handle after the keyboard is hidden.
    listView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        KeyboardUtils.hideKeyboard(getActivity());
        return false;
      }
    });
    adapter = new MusicListAdapter(getContext());
    adapter.setDownloadCallback(itemClickListener);
    // Subclass hook; the default gives the adapter the shared database helper.
    configureAdapter(adapter);

    adapter.setOnMusicItemListener(this);

    listView.setAdapter(adapter);

    view.findViewById(R.id.btn_store).setOnClickListener(this);

    // The loader id equals musicMode and selects the query in onCreateLoader; null args mean no
    // title search.
    LoaderManager.getInstance(this).initLoader(musicMode, null, this);
  }

  protected void configureAdapter(MusicListAdapter adapter) {
    adapter.setDatabaseHelper(getDatabaseHelper());
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Visibility changes drive the same pause and resume paths as the lifecycle does.
    if (isVisibleToUser) {
      onResume();
    }
    else {
      onPause();
    }
  }

  @Override
  public void onItemToggle(int position) {
    // Clearing the selection stops playSelectedItem from replaying this row.
    selectedPosition = -1;

    ViewGroup parent = (ViewGroup) playAnimationView.getParent();
    if (parent != null) {
      parent.removeView(playAnimationView);
    }

    if (audioController.isPlaying()) {
      audioController.stop();
    }
  }

  @Override
  public void onMusicItemClick(int position, String title, String path, int duration, ViewGroup layout) {
    selectedPosition = position;
    musicTitle = title;
    filePath = path;
    // A newly clicked track starts at zero with its end set to the full length.
    startTime = 0;
    endTime = duration;
    this.duration = duration;

    // The move is skipped when this row already holds the animation.
    if (layout != null && layout.indexOfChild(playAnimationView) < 0) {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
      params.leftMargin = ScreenUtils.dip2px(getContext(), 5);
      params.topMargin = ScreenUtils.dip2px(getContext(), 3);

      // A view can have only one parent, and addView throws otherwise, so it is detached from the
      // previous row first.
      ViewGroup parent = (ViewGroup) playAnimationView.getParent();
      if (parent != null) {
        parent.removeView(playAnimationView);
      }

      layout.addView(playAnimationView, params);
    }

    // Loads the track with its full length as the range, then seeks to 0; playback starts when the
    // seek completes and loops from there.
    audioController.load(getContext(), path, false, 0, duration);
    audioController.seekAndScheduleLoop();
  }

  @Override
  public void onCutViewEvent() {
  }

  @Override
  public void onDownloadClick(int position) {

  }
}
