/*
 * Shows a grid of GIFs from the Giphy service, lets the user search and page through them, and
 * returns the chosen locally stored GIF to the caller. onCreate requests the trending list, while
 * search submits and pull-to-refresh request a search by the current query, and load-more requests
 * the next page from offset. HttpUtils reports back through onSuccess or onFailure: onSuccess
 * parses the JSON with Gson, skips URLs already shown, posts new stickers into the adapter, and
 * sends a code to the handler. The handler stops the refresh or load-more indicator and hides the
 * loading view.
 */
package org.ixvoro.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.google.gson.Gson;
import com.weldelix.musiclibrary.ui.BaseActivity;
import com.weldelix.musiclibrary.utils.HttpUtils;
import com.weldelix.musiclibrary.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import okhttp3.Request;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.content.GiphyUrlBuilder;
import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.database.GiphyBean;
import org.ixvoro.slideshow.database.HistoryCursorLoader;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.slideshow.utils.StorageUtils;
import org.ixvoro.slideshow.widget.GiphyAdapter;
import org.ixvoro.slideshow.widget.GridSpacingDecoration;
import org.ixvoro.videoeffect.widget.EffectItemListener;
import org.ixvoro.videoeffect.widget.RecyclerTouchListener;

/**
 * The activity passes itself as the callback to HttpUtils, to the SearchView, to the toolbar
 * navigation button and to RecyclerTouchListener.
 */
public class GiphyActivity extends BaseActivity implements
    HttpUtils.ResponseCallback, SearchView.OnQueryTextListener, View.OnClickListener,
    EffectItemListener {
    private XRefreshView refreshView;
    private RecyclerView recyclerView;
    private SearchView searchView;

    /**
     * Created at construction, so onSuccess can use it as soon as a response arrives. It keeps
     * stickers in insertion order, and indexOfUrl is used to drop duplicates.
     */
    private final GiphyAdapter adapter = new GiphyAdapter();
    private final GiphyActivityHandler handler = new GiphyActivityHandler(this);

    /**
     * Counts stickers added since the last page whose pagination offset was 0, and is sent as the
     * start of the next page. For example, a first page that adds 25 new items sets it to 25, so
     * load-more asks for items from 25 on. Skipped duplicates do not increase it.
     */
    private int offset = 0;

    /**
     * Static, holding only a weak reference, so pending messages do not keep a finished activity
     * in memory.
     */
    private static class GiphyActivityHandler extends Handler {
        private final WeakReference<GiphyActivity> activityRef;

        GiphyActivityHandler(GiphyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without touching
            // any view.
            if (activityRef.get() != null) {
                // Codes: 0 means the request failed (toast, stop refresh, end paging), 1 means a
                // first page is done, 2 means an empty page with nothing more to load, and 3 means
                // a later page was appended.
                switch (msg.what) {
                    case 0:
                        ToastUtils.showToastRes(activityRef.get(), R.string.fail_to_search, Toast.LENGTH_SHORT);
                        activityRef.get().refreshView.stopRefresh();
                        activityRef.get().refreshView.setLoadComplete(true);
                        break;
                    case 1:
                        activityRef.get().refreshView.stopRefresh();
                        break;
                    case 2:
                        activityRef.get().refreshView.setLoadComplete(true);
                        break;
                    case 3:
                        activityRef.get().refreshView.stopLoadMore();
                        break;
                    default:
                        activityRef.get().refreshView.stopRefresh();
                        activityRef.get().refreshView.setLoadComplete(true);
                }
                // Runs for every code, so each request started with showLoading ends with the
                // loading view hidden.
                activityRef.get().dismissLoading();
            }
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle("Giphy");
        toolbar.setTitleTextColor(getResources().getColor(R.color.popuo_content_text_color));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);

        refreshView = findViewById(R.id.xrefreshview);
        com.andview.refreshview.utils.LogUtils.enableLog(false);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean pullDownRefresh) {
                // Clears the load-complete flag that an empty page or a failure set, so load-more
                // works again after a new search.
                refreshView.setLoadComplete(false);
                if (HttpUtils.isNetworkAvailable(GiphyActivity.this)) {
                    showLoading();
                    HttpUtils.request(GiphyUrlBuilder.buildSearchUrl(GiphyActivity.this, searchView.getQuery().toString()), GiphyActivity.this);
                } else {
                    refreshView.stopRefresh();
                }
            }

            @Override
            public void onLoadMore(boolean silence) {
                if (HttpUtils.isNetworkAvailable(GiphyActivity.this)) {
                    // Unlike refresh, this passes offset so the next page is appended rather than
                    // replacing the list.
                    HttpUtils.request(GiphyUrlBuilder.buildUrl(GiphyActivity.this, searchView.getQuery().toString(), offset), GiphyActivity.this);
                } else {
                    refreshView.stopLoadMore();
                }
            }
        });

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);

        recyclerView = findViewById(R.id.recycler_view);
        // Three columns, with item spacing taken from the grid_spacing dimension.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.grid_spacing)));

        // The footer shows the load-more state under the last row.
        adapter.setFooter(new XRefreshViewFooter(this));
        recyclerView.setAdapter(adapter);

        // Routes taps on grid items to onSingleTap, onTouchUp and onLongPress.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, this));
    }

    /**
     * Returns true only if the database is open and Gif_ResourceInfo has a row whose DATA column
     * equals the given absolute path. The cursor is closed in finally, even if the query throws.
     */
    private boolean isGifCached(String file) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(this));
        SQLiteDatabase db = GifDatabaseManager.getInstance().openDatabase();
        if (db.isOpen()) {
            boolean ret = false;
            Cursor cursor = null;
            try {
                cursor = db.query("Gif_ResourceInfo", null, "(" + MediaStore.MediaColumns.DATA + "=?)", new String[]{file}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    ret = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ret;
        }
        return false;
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

    /**
     * Also called from onSuccess with both arguments null when the response status is not OK,
     * hence the null check on e.
     */
    @Override
    public void onFailure(Request request, Exception e) {
        Logger.warning("okhttp", "onFailure: " + (e != null ? e.getMessage() : null));
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onSingleTap(RecyclerView.ViewHolder vh, int position) {
        DownloadedSticker item = adapter.getItem(position);
        // 0 means the GIF is already stored locally
        if (item != null && item.getDownloadState() == 0) {
            HistoryCursorLoader.updateHistory(this, item.getFilePath());

            Intent intent = getIntent();
            intent.putExtra("filePath", item.getFilePath());
            intent.putExtra("fileType", item.getFileType());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onTouchUp(RecyclerView.ViewHolder vh) {

    }

    @Override
    public void onLongPress(RecyclerView.ViewHolder vh, int position) {

    }

    /**
     * The keyboard is hidden and focus cleared even when there is no network. Returning true marks
     * the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.debug("Search", query);
        if (HttpUtils.isNetworkAvailable(this)) {
            showLoading();
            HttpUtils.request(GiphyUrlBuilder.buildSearchUrl(this, query), this);
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView default, so no request is sent until the
        // query is submitted.
        return false;
    }

    @Override
    public void onSuccess(String json) {
        GiphyBean giphyBean = new Gson().fromJson(json, GiphyBean.class);
        // A Giphy meta status other than 200 is treated like a network failure and reported
        // through message 0.
        if (giphyBean.getMeta().getStatus() != HttpURLConnection.HTTP_OK) {
            onFailure(null, null);
            return;
        }

        // A page starting at offset 0 replaces the list, so the adapter and the running offset are
        // reset before adding items.
        if (giphyBean.getPagination().getOffset() == 0) {
            adapter.clear();
            offset = 0;
        }

        // An empty page marks loading complete, which stops further load-more until the next
        // refresh.
        if (giphyBean.getPagination().getCount() == 0) {
            handler.sendEmptyMessage(2);
        } else {
            for (final GiphyBean.DataBean bean : giphyBean.getData()) {
                String url = bean.getImages().getFixed_width().getUrl();
                // Items whose fixed-width URL is already in the adapter are skipped and not
                // counted in offset.
                if (adapter.indexOfUrl(url) > -1) {
                    continue;
                }

                final DownloadedSticker sticker = new DownloadedSticker();
                sticker.setName(bean.getId());
                sticker.setUrl(url);
                sticker.setIconUrl(bean.getImages().getFixed_width_still().getUrl());
                sticker.setFileType(1);
                // Each GIF maps to a file named by its Giphy id under the package GIPHY directory.
                // That path is looked up in the database to decide its state.
                String dir = StorageUtils.getPackageDir(this, "GIPHY");
                File file = new File(dir, bean.getId());
                sticker.setFilePath(file.getAbsolutePath());
                // 0: already downloaded, 2: not downloaded yet
                sticker.setDownloadState(isGifCached(file.getAbsolutePath()) ? 0 : 2);

                offset++;

                // Insertions are posted through the handler so they run on its looper, each
                // appended at the current end of the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.insertItem(sticker, adapter.getItemCount());
                    }
                });
            }

            // A later page stops the load-more indicator, while a first page stops the
            // pull-refresh indicator.
            if (giphyBean.getPagination().getOffset() > 0) {
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar navigation button registers this listener, so any click here closes the
        // screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);
        initViews();

        // Without a network, no request is made and the grid stays empty until a search or
        // refresh.
        if (HttpUtils.isNetworkAvailable(this)) {
            showLoading();
            HttpUtils.request(GiphyUrlBuilder.buildTrendingUrl(this), this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_giphy, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        // The refresh listener and onQueryTextSubmit read searchView, which is assigned only here.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.menu_search_hint));
        searchView.setIconifiedByDefault(true);
        // Expands the search field at once instead of showing just the icon.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter so the RecyclerView lets go of it when the activity is destroyed.
        recyclerView.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is driven by its action view, so its click is consumed here.
        if (id == R.id.menu_item_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
