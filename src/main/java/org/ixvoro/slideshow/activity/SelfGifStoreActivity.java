/*
 * Lists GIF groups as pages of the library screen's pager. onCreate shows a loading indicator and
 * starts loader 0. onCreateLoader queries Gif_ResourceInfo for the distinct valid group ids,
 * sorted by group_sort, through a cursor loader tied to the sync URI. onLoadFinished copies those
 * ids into GifGroupPagerAdapter and hides the indicator, and onLoaderReset clears them.
 */
package org.ixvoro.slideshow.activity;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;

import com.weldelix.musiclibrary.content.SqliteCursorLoader;
import com.weldelix.musiclibrary.ui.BaseLibraryActivity;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.widget.GifGroupPagerAdapter;
import org.ixvoro.useless.ISlideShowActivity;

public class SelfGifStoreActivity extends BaseLibraryActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, ISlideShowActivity {
    private GifGroupPagerAdapter pagerAdapter;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (pagerAdapter != null) {
            // A reset passes null, the same value an empty result gives.
            pagerAdapter.setGroupIds(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTabMode(0);
        showLoading();
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected CharSequence getToolbarTitle() {
        // The title is set on the activity, then read back as the toolbar text.
        setTitle(R.string.self_gif_title);
        return getTitle();
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        pagerAdapter = new GifGroupPagerAdapter(getSupportFragmentManager());
        return pagerAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Only rows with a group and valid=1 are kept. Grouping by _group makes each group appear
        // once; for example, three rows in group a yield one id.
        String param = "(_group IS NOT NULL AND valid=1)";
        String[] projection = new String[]{"_group"};

        String sortOrder = "group_sort";

        String groupBy = "_group";
        return new SqliteCursorLoader(this, "Gif_ResourceInfo", projection,
                param, null, groupBy, sortOrder,
                GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI,
                GifSQLiteDBHelper.getInstance(this));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String[] group_ids = null;
        // An empty or null cursor leaves group_ids null.
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            group_ids = new String[data.getCount()];
            int i = 0;
            do {
                // Column 0 is _group, the only column in the projection.
                group_ids[i++] = data.getString(0);
            } while (data.moveToNext());
        }
        if (pagerAdapter != null) {
            pagerAdapter.setGroupIds(group_ids);
        }
        dismissLoading();

    }

    @Override
    public void issaa() {

    }

    @Override
    public void issab() {

    }

    @Override
    public void issac() {

    }
}
