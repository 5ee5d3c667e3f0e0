/*
 * Lays out a full-screen tabbed screen: a toolbar whose back icon closes the activity, and a
 * ViewPager whose pages come from the subclass and whose tabs follow it. Subclasses supply the
 * title and the pager adapter, and may override onPageSelected to react when the user moves to
 * another page.
 */
package com.weldelix.musiclibrary.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldelix.musiclibrary.R;

abstract public class BaseLibraryActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;

    @Override
    public void onClick(View v) {
        // Every click, whatever view it comes from, is treated as the back navigation.
        onNavigationClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_base_library);
        // getToolbarTitle and createPagerAdapter are called here, inside onCreate, so any subclass
        // state they need must exist before super.onCreate returns.
        setupViews();
    }

    protected void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getToolbarTitle());
        toolbar.setTitleTextColor(getResources().getColor(R.color.theme_negative_color));
        toolbar.setNavigationOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(createPagerAdapter());
        // Keeps up to two pages on each side of the current one alive instead of recreating them
        // on each swipe.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        tabLayout.setupWithViewPager(viewPager);

        // tabLayout is assigned just above; calling setTabMode before setupViews has run would hit
        // a null field.
        setTabMode(TabLayout.MODE_FIXED);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only page selection is forwarded; scrolling and scroll-state events are ignored.
                BaseLibraryActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void onNavigationClick() {
        // Default back behaviour closes this screen; subclasses can override it.
        finish();
    }

    @SuppressWarnings("SameParameterValue")
    protected void setTabMode(int tabMode) {
        tabLayout.setTabMode(tabMode);
    }

    public void onPageSelected(int position) {

    }

    abstract protected CharSequence getToolbarTitle();

    abstract protected PagerAdapter createPagerAdapter();
}
