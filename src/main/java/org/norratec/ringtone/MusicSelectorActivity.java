/*
 * Lists device audio from the MediaStore, filters it as the user types, and hands a chosen file
 * path to a subclass through onAudioSelected. onCreate builds the search box and the list, then
 * starts an unfiltered load under loader id 0. Each text change calls queryMusic, which replaces
 * the running CursorLoader with one whose selection matches title, artist or album. onLoadFinished
 * puts each result into the adapter, and a row tap reads the DATA column from the adapter's
 * cursor. The folder button opens the system content picker instead, and handlePickResult turns
 * its result under request code 1 into a path.
 */
package org.norratec.ringtone;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.norratec.ringtone.adapter.MusicListAdapter2;
import org.ixvoro.sys.util.UriPathResolver;
import org.ixvoro.image.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MusicSelectorActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, View.OnClickListener
{

    /**
     * Columns fetched by onCreateLoader for every query. The adapter reads TITLE, ARTIST, ALBUM,
     * DURATION, _ID and ALBUM_ID by name, and onItemClick reads DATA, so dropping any of these
     * breaks the list or the selection.
     */
    public static final String[] projection = new String[]{
        MediaStore.Audio.AudioColumns._ID,
        //歌曲名
        MediaStore.Audio.AudioColumns.TITLE,
        //专辑名
        MediaStore.Audio.AudioColumns.ALBUM,
        //专辑表的id
        MediaStore.Audio.AudioColumns.ALBUM_ID,
        //歌曲的"艺术家"名字
        MediaStore.Audio.AudioColumns.ARTIST,
        //是不是音乐
        MediaStore.Audio.AudioColumns.IS_MUSIC,
        //是不是铃声
        MediaStore.Audio.AudioColumns.IS_RINGTONE,
        //是不是闹铃
        MediaStore.Audio.AudioColumns.IS_ALARM,
        //歌曲文件的路径
        MediaStore.Audio.AudioColumns.DATA,
        //是不是通知音
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        //歌曲的持续时间
        MediaStore.Audio.AudioColumns.DURATION
    };

    /**
     * Id of the loader that currently feeds the list. It starts at 0 for the unfiltered load and
     * only grows, which lets onDestroy clear every id from its value down to 0.
     */
    private int loaderId = 0;
    /**
     * Builds a MediaStore selection from the search text and restarts loading with it. The base
     * clause _DATA LIKE '%' matches any row with a non-null path, so a null or empty key lists all
     * audio. For key rock the clause becomes ((_DATA LIKE ?) AND ((TITLE LIKE ?) OR (ARTIST LIKE
     * ?) OR (ALBUM LIKE ?))) with args %, %rock%, %rock%, %rock%. The key goes in as a bound
     * argument, but any % or _ the user types still acts as a LIKE wildcard.
     */
    private void queryMusic(String key) {
        String selection = "(_DATA LIKE ?)";

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add("%");

        if (key != null && key.length() > 0) {
            String arg = "%"+key+"%";

            selection = "(" + selection + " AND (" +
                    "(TITLE LIKE ?)" +
                    " OR (ARTIST LIKE ?)" +
                    " OR (ALBUM LIKE ?)" +
            "))";

            selectionArgs.add(arg);
            selectionArgs.add(arg);
            selectionArgs.add(arg);
        }

        // The selection and its arguments travel in a Bundle because onCreateLoader receives only
        // the loader id and this Bundle.
        String[] argsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        Bundle args = new Bundle();
        args.putString("selection", selection);
        args.putStringArray("argsArray", argsArray);
        // Each search gets a fresh id. initLoader with an id already in use would reuse that
        // loader and ignore the new selection. After three searches the ids run 0 to 3.
        // The previous loader is destroyed first so it cannot deliver older results later.
        getLoaderManager().destroyLoader(loaderId);
        getLoaderManager().initLoader(++loaderId, args, this);
    }

    /**
     * Scales dp by the display density and truncates to an int; at density 2.0, dpToPx(ctx, 24)
     * returns 48.
     */
    public static int dpToPx(final Context context, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private SearchView searchView;
    private RecyclerView recyclerView;
    private FloatingActionButton folderButton;
    private MusicListAdapter2 adapter;

    /**
     * Creates the adapter with no cursor, so the list stays empty until the first load finishes.
     * That load starts under id 0 with a null Bundle, which onCreateLoader turns into an
     * unfiltered query.
     */
    private void setupRecyclerView() {
        adapter = new MusicListAdapter2(this, null);
        adapter.setOnItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Configures the SearchView and also looks up the list, the folder button and the back arrow.
     * The plate, icon, submit area and text field are found by the support library's internal ids
     * and restyled only when each is found.
     */
    private void setupSearchView() {
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setIconified(true);
        searchView.setFocusable(true);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.onActionViewCollapsed();
        searchView.setOnQueryTextListener(this);
        searchView.onActionViewExpanded();

        View plate = searchView.findViewById(R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }

        ImageView icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        if (icon != null) {
            icon.setImageResource(R.drawable.music_search_btn);
        }

        //搜索按钮
        LinearLayout submitArea = (LinearLayout) searchView.findViewById(R.id.submit_area);
        if (submitArea != null) {
            //背景透明
            submitArea.setBackgroundColor(Color.TRANSPARENT);

            //添加一条分割线
            View line = new View(this);
            // The divider is 2dp wide and 24dp tall. It is inserted at index 0 so it sits before
            // the go button inside the submit area.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dpToPx(this, 2), dpToPx(this, 24));
            llp.gravity = Gravity.CENTER;
            line.setLayoutParams(llp);
            line.setBackgroundColor(Color.DKGRAY);
            submitArea.addView(line, 0);

            //搜索图标
            ImageView goBtn = (ImageView) submitArea.findViewById(R.id.search_go_btn);
            goBtn.setImageResource(R.drawable.search_text);
        }

        //输入框
        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (autoComplete != null) {
            //文字大小
            autoComplete.setTextSize(10);
            //hint颜色
            autoComplete.setHintTextColor(0xff666666);
            //文字颜色
            autoComplete.setTextColor(Color.WHITE);
        }
        searchView.setQueryHint("Search for music");

        // recyclerView is assigned here rather than in setupRecyclerView, which depends on it
        // already being set.
        recyclerView = (RecyclerView) findViewById(R.id.rv_music_list);
        folderButton = (FloatingActionButton) findViewById(R.id.fab_folder);
        folderButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        queryMusic(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }

            searchView.clearFocus();
        }

        return true;
    }

    /**
     * Called with the DATA path of a tapped row or with the path taken from a picked file.
     * Subclasses decide what to do with it.
     */
    protected abstract void onAudioSelected(String audioPath);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePickResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fab_folder) {
            openFilePicker();
        } else if (id == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_selector);
        setupSearchView();
        // Must follow setupSearchView, because recyclerView is only assigned there.
        setupRecyclerView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] argsArray = null;
        if (args != null) {
            selection = args.getString("selection");
            argsArray = args.getStringArray("argsArray");
        }

        return new CursorLoader(
                this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, argsArray, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walks every id handed out so far, from the current one down to 0.
        for (int i = loaderId; i >= 0; --i) {
            getLoaderManager().destroyLoader(i);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        if (cursor != null && position != RecyclerView.NO_POSITION) {
            cursor.moveToPosition(position);
            String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            onAudioSelected(audioPath);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor without closing it, because a loader that is being reset closes its
        // own cursor.
        adapter.swapCursor(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    protected void handlePickResult(int requestCode, int resultCode, Intent data) {
        // Acts only on request code 1, the code openFilePicker uses, and only on RESULT_OK, so a
        // cancelled pick does nothing. A result without a URI shows a toast instead of calling
        // onAudioSelected.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            if(uri == null){
                ToastUtils.showToastText(this, "Select audio is inValid!!! please reselect!", 1);
            }else{
                String path = uri.getPath();
                // Only content URIs go through UriPathResolver. Any other scheme passes the raw
                // URI path through.
                if("content".equalsIgnoreCase(uri.getScheme())) {
                    path = new UriPathResolver(this).getPath(uri);
                }
                onAudioSelected(path);
            }
        }
    }

    protected void openFilePicker() {
        try{
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 1);
        }catch (Exception e){
            ToastUtils.showToastRes(this, R.string.toast_no_folder_manager, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor swaps in the new result and closes the cursor it replaces. This happens on
        // the first load and again after every search.
        adapter.changeCursor(data);

        if (searchView != null) {
            searchView.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
