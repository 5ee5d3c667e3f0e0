/*
 * Draws a row of dots for the group of pager pages that holds the current page.
 * setGroup_pagerscount supplies each group's page count, and setViewPager attaches a listener that
 * redraws the view on every page change. onDraw finds the current page's group by adding up those
 * counts, then centres that group's dots.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page dots for a pager whose pages are split into groups: it shows one dot per page of the group
 * that holds the current page, the current one filled.
 */
public class CircleIndicator extends View {

    /**
     * Anti-aliased so the small circles stay round; its colour is reset for every dot in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null, because setGroup_pagerscount turns null into an empty array, and onDraw draws
     * nothing for an empty array.
     */
    private int[] groupPageCounts = new int[0];
    private ViewPager viewPager;
    /**
     * Dot radius and centre-to-centre spacing in pixels, from 3dp and 8dp; at density 2 these are
     * 6px and 16px.
     */
    private final float radius;
    private final float gap;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 8 * density;
    }

    /**
     * The number of pages of each group, in pager order.
     */
    public void setGroup_pagerscount(int[] counts) {
        groupPageCounts = counts == null ? new int[0] : counts;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager stops its page changes from redrawing this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null) {
            return;
        }
        int page = viewPager.getCurrentItem();
        // first holds the index of the current group's first page. With counts {3, 5} and page 4,
        // the test 4 < 3 fails and first becomes 3. Then 4 < 8 picks count 5, and dot 4 - 3 = 1 is
        // drawn white.
        int first = 0;
        int count = 0;
        for (int groupCount : groupPageCounts) {
            if (page < first + groupCount) {
                count = groupCount;
                break;
            }
            first += groupCount;
        }
        // A page past the sum of all counts leaves count at 0, and a group with one page needs no
        // dots; in both cases nothing is drawn.
        if (count <= 1) {
            return;
        }
        // This is the distance from the first dot centre to the last, used to centre the row. Five
        // dots at 16px spacing span 64px.
        float width = (count - 1) * gap;
        float x = (getWidth() - width) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == page - first ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }
}
