/*
 * Supplies one pager page per category title: setTitles stores the titles and refreshes the pager,
 * and each page is an album fragment for its title wired to the shared download callback. With no
 * titles the pager has zero pages.
 */
package com.weldelix.musiclibrary.resource;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weldelix.musiclibrary.ui.AlbumMusicFragment;
import com.weldelix.musiclibrary.ui.MusicPickerFragment;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private MusicListAdapter.DownloadCallback downloadCallback;

    public CategoryPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? "" : titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (titles == null) {
            return null;
        } else {
            MusicPickerFragment fragment = AlbumMusicFragment.newInstance(titles[position]);
            // The callback is read only when a page is built, so it must be set before the pager
            // first creates pages.
            fragment.setItemClickListener(downloadCallback);
            return fragment;
        }
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
        notifyDataSetChanged();
    }

    public void setDownloadCallback(MusicListAdapter.DownloadCallback callback) {
        downloadCallback = callback;
    }
}
