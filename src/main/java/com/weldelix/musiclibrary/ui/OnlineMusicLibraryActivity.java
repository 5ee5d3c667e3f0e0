/*
 * Shows the downloaded music library with one page per album. A loader reads the album column of
 * DownloadMusic rows with _id above 0, and onLoadFinished copies the album names into the
 * CategoryPagerAdapter as page titles. onCreate runs initSettings before super.onCreate, shows a
 * loading indicator and starts loader 0. The first finished load also moves the pager to page 1,
 * and a loader reset clears the titles.
 */
package com.weldelix.musiclibrary.ui;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.content.SqliteCursorLoader;
import com.weldelix.musiclibrary.resource.CategoryPagerAdapter;
import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.resource.OnlineMusicLoader;
import com.weldelix.musiclibrary.utils.DatabaseFactory;
import com.weldelix.musiclibrary.utils.DownloadUris;

/**
 * Shows the downloaded music library, with one tab for each album.
 */
public class OnlineMusicLibraryActivity extends BaseLibraryActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private CategoryPagerAdapter adapter;
    private MusicListAdapter.DownloadCallback adapterListener;
    /**
     * Ensures the pager is moved to page 1 only after the first load, not on later reloads.
     */
    private boolean firstLoad = true;

    /**
     * Returns null here, so the pager adapter gets a null callback unless a subclass overrides
     * this.
     */
    public MusicListAdapter.DownloadCallback createSelectionListener() {
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.setTitles(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so adapterListener is set before the pager adapter is built.
        initSettings();
        super.onCreate(savedInstanceState);
        setTabMode(0);
        showLoading();
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "(_id > ?)";
        String[] selectionArgs = {"0"};
        new CursorLoader(this);
        // Builds a fresh helper from DatabaseFactory rather than the static one
        // MusicLibraryActivity shares.
        return new SqliteCursorLoader(this, "DownloadMusic", new String[]{"album"}, selection
                , selectionArgs, "album", "id", DownloadUris.DOWNLOAD_URI, DatabaseFactory.create(getApplicationContext()));
    }

    @Override
    protected CharSequence getToolbarTitle() {
        setTitle(R.string.online_music_title);
        return getTitle();
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        adapter = new CategoryPagerAdapter(getSupportFragmentManager());
        adapter.setDownloadCallback(adapterListener);
        return adapter;
    }

    protected void initSettings() {
        adapterListener = createSelectionListener();
        OnlineMusicLoader.loadOnlineMusic(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // titles stays null when the cursor is null, closed or empty, so setTitles receives null
        // in those cases.
        String[] titles = null;
        if (data != null) {
            if (!data.isClosed() && data.getCount() > 0) {
                titles = new String[data.getCount()];
                if (data.moveToFirst()) {
                    int index = 0;
                    // Reads one album name per row; a cursor with 3 rows gives 3 page titles in
                    // cursor order.
                    while (index < titles.length) {
                        titles[index] = data.getString(data.getColumnIndex("album"));
                        data.moveToNext();
                        index++;
                    }
                }
            }
        }
        adapter.setTitles(titles);
        if (firstLoad) {
            // auto select second page
            ViewPager viewPager = findViewById(R.id.viewpager);
            viewPager.setCurrentItem(1);
            firstLoad = false;
        }
        dismissLoading();
    }
}
