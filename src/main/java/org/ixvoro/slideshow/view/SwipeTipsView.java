/*
 * Shows a swipe hint made of a background image loaded from assets and an arrow that slides up and
 * to the left in an endless loop. The first touch on the image recycles the background and
 * notifies the OnSwipeTipsClickListener without consuming the touch.
 */
package org.ixvoro.slideshow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IView;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;

public class SwipeTipsView extends FrameLayout implements IView {

    private ImageView tipImage;
    private Bitmap bgBitmap;
    private Context context;

    private OnSwipeTipsClickListener tipsListener;

    public SwipeTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SwipeTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    /**
     * The image is detached from the view before recycling so the view does not draw a recycled
     * bitmap; on later calls bgBitmap is already null and the recycle is skipped.
     */
    private void releaseBitmap() {

        tipImage.setImageBitmap(null);
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.swipe_tips_view, this, true);
        this.context = context;


        tipImage = findViewById(R.id.iv_swipe_tips);
        // Fires for any touch event, including the first down, and returns false so the event
        // still reaches the view's own handling.
        tipImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                releaseBitmap();

                if (tipsListener != null) {
                    tipsListener.onTipClicked();
                }

                return false;
            }
        });


        // The path is relative to the assets folder; this view owns the bitmap and releaseBitmap
        // recycles it.
        Bitmap bitmap = BitmapLoader2.loadAssetBitmap(getContext().getResources(), "hometop/img_swipe_tips_bg.png");
        bgBitmap = bitmap;
        tipImage.setImageBitmap(bgBitmap);


        ImageView rightArrowIcon = findViewById(R.id.iv_swipe_tips_right_arrow);
        AnimationSet animSet = new AnimationSet(true);
        // Moves the arrow 120 dp left and 80 dp up from its place over 1.5 s with deceleration
        // after a 0.5 s delay and repeats without end; the dp distances are converted to pixels
        // for this context.
        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                -ScreenUtils.dip2px(this.context, 120.0f), 0,
                -ScreenUtils.dip2px(this.context, 80.0f));
        translateAnimation.setDuration(1500);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setRepeatCount(-1);
        translateAnimation.setRepeatMode(Animation.RESTART);
        translateAnimation.setFillAfter(true);
        translateAnimation.setStartOffset(500);
        rightArrowIcon.startAnimation(translateAnimation);
    }

    public void setOnSwipeTipsViewItemClickListener(OnSwipeTipsClickListener onSwipeTipsViewItemClickListener) {

        this.tipsListener = onSwipeTipsViewItemClickListener;

    }

    public interface OnSwipeTipsClickListener {

        void onTipClicked();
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
}
