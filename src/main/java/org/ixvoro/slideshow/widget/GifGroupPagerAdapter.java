package org.ixvoro.slideshow.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * One page per GIF group of the maker's store, titled with the group's name.
 */
public class GifGroupPagerAdapter extends FragmentStatePagerAdapter {
    private String[] groupIds;

    public GifGroupPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Null shows no pages.
     */
    public void setGroupIds(String[] groupIds) {
        this.groupIds = groupIds;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return GifGroupFragment.newInstance(groupIds[position]);
    }

    @Override
    public int getCount() {
        return groupIds == null ? 0 : groupIds.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return groupIds[position];
    }
}
