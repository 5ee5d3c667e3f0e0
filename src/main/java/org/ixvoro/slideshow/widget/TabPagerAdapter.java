/*
 * Feeds a two-page view pager. Page 0 is a GifListFragment in load mode 0 and page 1 is a
 * GifStickerFragment. Both receive the from-home flag, and the last fragment built for each page
 * is kept in a field.
 */
package org.ixvoro.slideshow.widget;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.gifpicker.GifStickerFragment;
import org.ixvoro.useless.ISlideShowWidget;

public class TabPagerAdapter extends FragmentStatePagerAdapter implements ISlideShowWidget {

    /**
     * The most recent list fragment built by getItem. It is null until page 0 is created and is
     * replaced whenever the pager builds that page again.
     */
    private GifListFragment currentFragment;
    private GifStickerFragment stickerFragment;
    private final Context context;
    boolean fromHome = false;

    public TabPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm, boolean is_from_home) {
        super(fm);
        this.context = context;
        this.fromHome = is_from_home;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.all);
            case 1:
                return context.getResources().getString(R.string.sticker);
        }
        // Positions beyond 1 fall back to the superclass title.
        return super.getPageTitle(position);
    }


    @Override
    public Fragment getItem(int position) {
        // Only the sticker fragment uses this bundle, under the "is_fromhome" key.
        Bundle args = new Bundle();
        args.putBoolean("is_fromhome",fromHome);
        switch (position) {
            case 0:
                currentFragment = GifListFragment.newInstance(0,fromHome);
                return currentFragment;
            // Every position other than 0 yields a sticker fragment.
            default:
                stickerFragment = (GifStickerFragment) Fragment.instantiate(context, GifStickerFragment.class.getName());
                stickerFragment.setArguments(args);
                return stickerFragment;
        }
    }

    /**
     * Must match the two positions handled in getItem() and getPageTitle().
     */
    @Override
    public int getCount() {
        return 2;
    }

    public GifListFragment getCurrentFragment() {
        return currentFragment;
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
}
