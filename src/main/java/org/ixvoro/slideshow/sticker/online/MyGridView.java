/*
 * GridView whose measuring ignores the height limit passed in by its parent. Its measured height
 * therefore covers all of its rows, up to a very large cap, while width measuring is unchanged.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class MyGridView extends GridView implements IStickerOnline {

    /**
     * Constructor used when the view is inflated from layout XML without a default style.
     */
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for inflation that also passes a default style attribute.
     */
    public MyGridView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the largest possible height so every row is shown
        int unspecifiedHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 keeps the size within the 30 bits a MeasureSpec has for size,
        // because its top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, unspecifiedHeightMeasureSpec);
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}

}
