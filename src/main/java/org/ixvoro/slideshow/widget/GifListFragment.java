/*
 * Provides the GIF grid on top of CursorGridFragment. Load mode 0 lists Gif_ResourceInfo rows with
 * download_state 0 through a SqliteCursorLoader and shows a menu that toggles delete mode. Any
 * other mode reads history through HistoryCursorLoader. A tap either deletes the item, in delete
 * mode, or selects it. From the home screen, selecting opens the template video selector;
 * otherwise it records history and returns the path and type as the activity result. Deleting
 * removes the list entry at once, then a single background thread removes the file, updates or
 * deletes the database row, and drops the history entry.
 */
package org.ixvoro.slideshow.widget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.musiclibrary.content.SqliteCursorLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.activity.GiphyActivity;
import org.ixvoro.slideshow.activity.SelfGifStoreActivity;
import org.ixvoro.slideshow.content.ContentConfig;
import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.database.HistoryCursorLoader;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;

public class GifListFragment extends CursorGridFragment implements View.OnClickListener {


    /**
     * Read from the arguments in onCreate. Only mode 0 gets the options menu.
     */
    private int loadMode;
    /**
     * Mirrors the adapter's expanded state, as returned by toggleExpanded.
     */
    private boolean selectMode;

    /**
     * Created lazily in createAdapter and shared with the base class.
     */
    private GifGridAdapter adapter;
    private void deleteItem(final int index) {
        // 1. 不能删除固定的那些内容
        if (index < ContentConfig.INBUILT_COUNT) {
            ToastUtils.showToastRes(getContext(), R.string.msg_cannot_delete_inbuilt, Toast.LENGTH_SHORT);
            return;
        }

        if (adapter == null || index == -1) {
            return;
        }

        // Null when the position is beyond the list, such as a footer tap.
        DownloadedSticker info = adapter.getItem(index);
        if (info == null) {
            return;
        }

        final String filePath = info.getFilePath();

        // Paths listed in the launching intent's "used" extra cannot be deleted.
        if (isUsed(filePath)) {
            ToastUtils.showToastRes(getContext(), R.string.msg_cannot_delete, Toast.LENGTH_SHORT);
            return;
        }

        // 删除数据库的同时也删除文件
        adapter.removeItem(index);
        // The entry leaves the list first, on the calling thread. File and database work runs on
        // the single-thread executor, so deletions are processed one at a time in order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }

                // The manager is initialised with the helper on every run. The database opened
                // here is closed in the finally block below.
                GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(getContext()));
                SQLiteDatabase db = GifDatabaseManager.getInstance().openDatabase();
                if (db.isOpen()) {
                    // Finds rows for this path that have a non-null url.
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT * FROM ");
                    sb.append("Gif_ResourceInfo");
                    sb.append(" WHERE ");
                    sb.append("(");
                    sb.append("url");
                    sb.append(" IS NOT NULL AND ");
                    sb.append("_data");
                    sb.append("=?");
                    sb.append(")");

                    Cursor check = db.rawQuery(sb.toString(), new String[]{filePath});
                    try {
                        // A row with a url is kept, but its _data is cleared and download_state is
                        // set to 2. That takes it out of the mode-0 loader's download_state = 0
                        // selection. Rows without a url are deleted outright.
                        if (check != null && check.getCount() > 0 && check.moveToFirst()) {
                            StringBuilder s = new StringBuilder();
                            s.append("UPDATE ");
                            s.append("Gif_ResourceInfo");
                            s.append(" SET ");
                            s.append("_data");
                            s.append(" = NULL, ");
                            s.append("download_state");
                            s.append(" = ");
                            s.append(2);
                            s.append(" WHERE");
                            s.append("(");
                            s.append("_data");
                            s.append("='" + GifSQLiteDBHelper.sqliteEscape(filePath) + "'");
                            s.append(")");
                            db.execSQL(s.toString());
                        } else {
                            db.delete("Gif_ResourceInfo", "(" + "_data" + "=?" + ")", new String[]{filePath});
                        }
                    } catch (Exception e) {
                        // failures are ignored; the cursor and database are released below
                    } finally {
                        if (check != null) {
                            check.close();
                        }
                        GifDatabaseManager.getInstance().closeDatabase();
                    }
                }

                // The history entry is removed whether or not the database was open.
                HistoryCursorLoader.deleteHistory(getContext(), filePath);
            }
        });
    }

    /**
     * Single worker thread for deletions. It is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Taken from the host activity's "used" extra. Null means no path is blocked from deletion.
     */
    private String[] usedUrls;
    /**
     * Shared request code for both store activities.
     */
    private static final int REQUEST_TEST_FLOW = 1;
    /**
     * Read from the "is_from_home" argument in onCreateView. It decides whether a selection opens
     * the video selector or returns a result.
     */
    private boolean fromHome=false;

    /**
     * TextUtils.equals also treats two nulls as equal.
     */
    private boolean isUsed(String path) {
        if (usedUrls == null) {
            return false;
        }
        for (String url : usedUrls) {
            if (TextUtils.equals(url, path)) {
                return true;
            }
        }
        return false;
    }

    private void openGiphy() {
        Intent intent = new Intent(getActivity(), GiphyActivity.class);
        startActivityForResult(intent, REQUEST_TEST_FLOW);
    }

    private void openSelfGifStore() {
        Intent intent = new Intent(getActivity(), SelfGifStoreActivity.class);
        startActivityForResult(intent, REQUEST_TEST_FLOW);
    }

    /**
     * Required factory: onCreate and onCreateView read these arguments without a null check.
     */
    public static GifListFragment newInstance(int loadMode, boolean is_fromhome) {
        Bundle args = new Bundle();
        args.putInt(ARG_LOAD_MODE, loadMode);
        args.putBoolean("is_from_home",is_fromhome);
        GifListFragment fragment = new GifListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSingleTap(RecyclerView.ViewHolder vh, int position) {
        // Replaces the base tap handling entirely. In delete mode a tap deletes instead of
        // selecting.
        if (selectMode) {
            deleteItem(position);
        } else {
            onItemSelected(vh, position);
        }
    }

    @Override
    protected GifGridAdapter createAdapter() {
        // Lazy single instance, so every createAdapter() call from the base class reaches the same
        // adapter.
        if (adapter == null) {
            adapter = new GifGridAdapter();
        }
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result with data from either store is passed straight back as this activity's
        // result.
        if (requestCode == REQUEST_TEST_FLOW && resultCode == Activity.RESULT_OK && data != null) {
            finishWithResult(data);
        } else if (resultCode == 0) {
            getContext().getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.gifpicker_get_more_gifs:
                openGiphy();
                break;
            case R.id.custom_gifstore:
                openSelfGifStore();
                break;
        }
    }

    private static final String ARG_LOAD_MODE = "load_mode";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 enables the options menu that holds the delete toggle.
        loadMode = getArguments().getInt(ARG_LOAD_MODE, 0);
        if (loadMode == 0) {
            setHasOptionsMenu(true);
        }

        usedUrls = getActivity().getIntent().getStringArrayExtra("used");
    }

    @Override
    public void onDestroy() {
        // Queued cleanup still runs; the worker thread ends once the queue is empty.
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args are the fragment arguments passed to initLoader, so the mode matches loadMode.
        int loaderMode = args.getInt(ARG_LOAD_MODE, 0);
        if (loaderMode == 0) {
            // Binds 0 as the download_state value.
            String selection = "(download_state = ?)";
            String[] params = new String[]{String.valueOf(0)};
            return new SqliteCursorLoader(getContext(), "Gif_ResourceInfo", null, selection, params,
                    null, null, GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, GifSQLiteDBHelper.getInstance(getContext()));
        } else {
            return new HistoryCursorLoader(getContext(), null, "Gif_ResourceInfo",
                    "Gif_HistoryInfo", null, null, null, null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gif, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Set here, before any tap can reach onItemSelected.
        fromHome=getArguments().getBoolean("is_from_home",false);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_gifs) {
            if (adapter != null) {

                // The returned state becomes selectMode, so taps delete while the action views are
                // visible.
                selectMode = adapter.toggleExpanded();

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The base layout must contain both store buttons. Listeners are attached before
        // super.onViewCreated starts the loader.
        view.findViewById(R.id.gifpicker_get_more_gifs).setOnClickListener(this);
        view.findViewById(R.id.custom_gifstore).setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each reload uses a new id, 1, then 2, and so on, so initLoader creates a fresh loader
     * instead of returning the one already registered under an earlier id.
     */
    private int loaderVersion = 0;
    public void reloadLoader() {
        // getLoaderManager is only used while the fragment is attached.
        if (isAdded()) {
            getLoaderManager().initLoader(++loaderVersion, getArguments(), this);
        }
    }

    private void reportEvent(String event, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(event, value);
        com.flurry.android.FlurryAgent.logEvent(event, params);
    }

    void onItemSelected(RecyclerView.ViewHolder vh, int position) {
        DownloadedSticker info = createAdapter().getItem(position);
        if (info == null) {
            return;
        }
        if (info.getDownloadState() == 0) {


            // From home, the GIF opens in TemplateMultiVideoSelectorActivity with menu mode 1 and
            // the Gif tab index, and this activity stays open.
            if (fromHome)
            {
                Intent intent = new Intent(getActivity(), TemplateMultiVideoSelectorActivity.class);
                intent.putExtra("menu_mode", 1);
                intent.putExtra("bottom_type", VideoEditorActivity.EditTab.Gif.ordinal());
                intent.putExtra("fileType",info.getFileType());
                intent.putExtra("filePath", info.getFilePath());
                startActivity(intent);
            }else {
                // Otherwise it follows the same path as the base onSingleTap: record history,
                // return the path and type, and finish.
                HistoryCursorLoader.updateHistory(getContext(), info.getFilePath());
                Intent result = getActivity().getIntent();
                result.putExtra("filePath", info.getFilePath());
                result.putExtra("fileType", info.getFileType());
                finishWithResult(result);
            }
            // The analytics event is logged in both branches.
            reportEvent("GIF", info.getName());
        }
    }


    @Override
    public void issga() {
    }

    @Override
    public void issgb() {
    }

    @Override
    public void issgc() {
    }

    @Override
    public void ivewa() {
    }

    @Override
    public void ivewb() {
    }

    @Override
    public void ivewc() {
    }
}
