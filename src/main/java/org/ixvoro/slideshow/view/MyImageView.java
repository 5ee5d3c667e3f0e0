/*
 * An ImageView that catches any exception or error thrown while drawing, so a failed draw leaves
 * the view undrawn instead of propagating. The name and location are optional labels, used only to
 * build a description string when drawing fails. The iva, ivb and ivc overrides have empty bodies.
 */
package org.ixvoro.slideshow.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.ixvoro.slideshow.useless.IView;

/**
 * 资源图片
 */
@SuppressLint("AppCompatCustomView")
public class MyImageView extends ImageView implements IView {

    private String name;

    private String location;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void iva() {

    }

    @Override
    public void ivb() {

    }

    @Override
    public void ivc() {

    }

    /**
     * Builds a description that includes the location only when both labels are set, uses the name
     * alone when only the name is set, and builds none when the name is null.
     */
    public void reportRecycleError() {
        if (getContext() != null) {
            if (name != null && location != null) {
                String description ="ImageView_Recycle_Error:"+ name+",location:"+location;
            } else if (name != null) {
                String description ="ImageView_Recycle_Error:"+ name;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            reportRecycleError();
        } catch (Throwable e) {
            reportRecycleError();
        }

    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }
}
