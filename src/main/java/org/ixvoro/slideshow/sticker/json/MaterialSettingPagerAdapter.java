/*
 * FragmentPagerAdapter for LibMaterialSetting that serves pages from a fragment list supplied by
 * its owner. It keeps the caller's list object, so the count and the items follow that list.
 * Positions at or past the end return null.
 */
package org.ixvoro.slideshow.sticker.json;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.useless.sticker.IStickerJson;

public class MaterialSettingPagerAdapter extends FragmentPagerAdapter implements IStickerJson {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    public MaterialSettingPagerAdapter(FragmentManager fm, List<Fragment> fs) {
        super(fm);
        // The default empty list is replaced by the caller's list. LibMaterialSetting adds its
        // fragment to that list before it builds this adapter.
        fragments = fs;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Example: with one fragment, position 0 returns it and position 1 returns null. An empty
        // list returns null for every position.
        if (getCount() > 0 && position < getCount()) {
            return fragments.get(position);
        }

        return null;
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isja() {}

    @Override
    public void isjb() {}

    @Override
    public void isjc() {}

}
