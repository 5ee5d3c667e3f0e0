/*
 * Builds the music library's tabbed pages and their custom tab views. Each page is a MusicFragment
 * for its position and is given the download callback. setPrimaryItem records the page now shown,
 * and getCurrentFragment returns it. Titles come from string resources for positions 0 to 3, and
 * createTabView gives each tab an equal share of the screen width.
 */
package com.weldelix.musiclibrary.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.ui.MusicFragment;
import com.weldelix.musiclibrary.ui.MusicPickerFragment;

import org.ixvoro.sys.util.ScreenUtils;

public class MusicTabAdapter extends FragmentPagerAdapter {
    /**
     * Public and mutable. Both the page count and the tab width divisor read it, so changing it
     * changes both.
     */
    public static int tabCount = 4;

    public MusicTabAdapter(Context context, androidx.fragment.app.FragmentManager fm) {
        super(fm);
        this.context = context;

    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.downloaded_music_title);
            case 1:
                return context.getResources().getString(R.string.online_music_title);
            case 2:
                return context.getResources().getString(R.string.local_music_title);
            case 3:
                return context.getResources().getString(R.string.history_music_title);
        }
        // Any position beyond 3 falls back to the base title.
        return super.getPageTitle(position);
    }

    private MusicFragment currentFragment;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // A page that is not a MusicFragment clears the record, so getCurrentFragment then returns
        // null.
        if (object instanceof MusicFragment) {
            currentFragment = (MusicFragment) object;
        } else {
            currentFragment = null;
        }
        super.setPrimaryItem(container, position, object);
    }

    private final Context context;
    private MusicListAdapter.DownloadCallback downloadCallback;

    public void setDownloadCallback(MusicListAdapter.DownloadCallback callback) {
        downloadCallback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        MusicPickerFragment musicPickerFragment = MusicFragment.newInstance(position);
        // The callback is read only when the pager builds a page, so it must be set before pages
        // are created.
        musicPickerFragment.setItemClickListener(downloadCallback);
        return musicPickerFragment;
    }

    public MusicFragment getCurrentFragment() {
        return currentFragment;
    }

    public View createTabView(int position, TabLayout tabLayout) {
        View view = null;
        if (context != null) {
            int widthPixels = ScreenUtils.getScreenWidth(context);
            view = LayoutInflater.from(context).inflate(R.layout.tab_music_library, tabLayout, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // For example, a 1080-pixel-wide screen with 4 tabs gives each tab 270 pixels.
            params.width = widthPixels / tabCount;
            view.setLayoutParams(params);

            TextView textView = view.findViewById(R.id.tab_text);
            textView.setText(getPageTitle(position));

            View tabImg = view.findViewById(R.id.tab_img);
            // Only the tab at position 1, the online music title, shows the extra image.
            if (position == 1) {
                tabImg.setVisibility(View.VISIBLE);
            } else tabImg.setVisibility(View.GONE);

        }
        return view;
    }
}
