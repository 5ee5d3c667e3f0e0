/*
 * An image view that draws bitmaps with rounded corners, taking the radius from its first styled
 * attribute or from a setter.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import beauty.musicvideo.videoeditor.videoshow.R;

public class RoundedCornerImageView extends AppCompatImageView {

    private float cornerRadius;

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, defStyleAttr, 0);
        // Reads index 0 of the styleable array; the default of 0 gives square corners.
        cornerRadius = a.getDimension(0, 0);
        a.recycle();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        // Only stores the radius; the drawable already shown keeps its old radius until the next
        // setImageBitmap.
        postInvalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Only bitmaps set through this method are rounded; drawables or resources set another way
        // are shown as given.
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedDrawable.setCornerRadius(cornerRadius);
        setImageDrawable(roundedDrawable);
    }
}
