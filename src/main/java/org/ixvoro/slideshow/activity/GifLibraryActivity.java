/*
 * Hosts a tabbed GIF library screen on top of BaseLibraryActivity, which calls back for the
 * toolbar title and the pager adapter. setupViews reads is_fromhome from the launching intent
 * before calling super.setupViews(). createPagerAdapter passes fromHome to a TabPagerAdapter,
 * which it keeps so refreshCurrentPage can reload the current tab. After setup, the online GIF
 * resources are initialised and the pager opens on its second page.
 */
package org.ixvoro.slideshow.activity;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.musiclibrary.ui.BaseLibraryActivity;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifLibrary;
import org.ixvoro.slideshow.widget.TabPagerAdapter;
import org.ixvoro.useless.ISlideShowActivity;

public class GifLibraryActivity extends BaseLibraryActivity implements ISlideShowActivity {

    TabPagerAdapter adapter;
    boolean fromHome = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the adapter turns any later refreshCurrentPage call into a no-op.
        adapter = null;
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
        // Sets the activity title as a side effect and returns the resulting value.
        setTitle(R.string.ssr_gif_collection);
        return getTitle();
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        adapter = new TabPagerAdapter(this, getSupportFragmentManager(), fromHome);
        return adapter;
    }

    @Override
    protected void setupViews() {

        Intent i = getIntent();
        if (i != null) {
            // Defaults to false when the launching intent has no is_fromhome extra.
            fromHome = getIntent().getBooleanExtra("is_fromhome", false);
        }

        super.setupViews();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);

        GifLibrary.initOnlineResource(this);
        ((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(1);
    }

    @Override
    public void onNavigationClick() {
        finish();
    }

    public void refreshCurrentPage() {
        // Does nothing while no adapter exists, either before creation or after onDestroy, or
        // while it has no current fragment.
        if (adapter != null && adapter.getCurrentFragment() != null) {
            adapter.getCurrentFragment().reloadLoader();
        }
    }

    @Override
    public void issaa() {
        return;
    }

    @Override
    public void issab() {
        return;
    }

    @Override
    public void issac() {
        return;
    }
}
