/*
 * Pager adapter whose pages are a list of prebuilt views from the caller. instantiateItem adds the
 * view at a position to the container and returns that view as the page key, which
 * isViewFromObject matches by identity, and destroyItem removes it again. A click on a page
 * reports its position to the listener given to setListener.
 */
package camera.best.libkirakriacamera.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> pageViews;
    private OnPageClickListener listener;

    public ViewPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        pageViews.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the pages are created still
                // gets clicks.
                listener.onPageClick(position);
            }
        });
        container.addView(pageViews.get(position));

        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    // Each page takes about a third of the pager's width
    @Override
    public float getPageWidth(int position) {
        return 0.333f;
    }
}
