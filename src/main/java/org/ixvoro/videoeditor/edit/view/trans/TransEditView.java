/*
 * Hosts the slideshow's transition editor: a selectable image list, a toolbar of transitions, a
 * collapsible panel and a zoomable preview of the image after the current one. A toolbar pick
 * hands the selection and transition to the TransEditListener. The effect button loads the next
 * image, revealPreview slides it in, and applyTransform shows the start or end state chosen by the
 * radio buttons. Each pan or zoom runs saveTransform, which stores a scale relative to the fitted
 * view and offsets divided by the screen width. revealPreview records the fitted reference that
 * both transform methods share, so it must run first.
 */
package org.ixvoro.videoeditor.edit.view.trans;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.ixvoro.sys.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import org.ixvoro.image.ImageRequest;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.edit.view.TimeEditView;
import org.ixvoro.slideshow.trans.TransAdapter;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.slideshow.widget.TransToolBar;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.resouce.InputRes;

/**
 * All work runs from view callbacks, animators and delayed posts on the handler, so the shared
 * fields below are read and written on one thread.
 */
public class TransEditView extends FrameLayout {
    /**
     * Screen width in pixels, read once in initViews; it is both the unit that stored offsets are
     * divided by and the distance the preview slides in and out.
     */
    int screenWidth = 0;
    /**
     * Resource whose transition is being edited; set by revealPreview, setCurSel and the effect
     * and close handlers, and read by saveTransform and applyTransform.
     */
    InputRes currentRes = null;
    /**
     * Matrix of the freshly fitted preview recorded by revealPreview; applyTransform returns early
     * while it is null, so no state is shown before the first reveal.
     */
    Matrix savedMatrix = null;
    /**
     * Scale of the fitted preview; stored scales are multiples of it, e.g. savedScale 2 and a
     * stored scale of 1.5 give a shown scale of 3.
     */
    float savedScale = 1.0f;
    /**
     * Offset of the fitted preview in pixels, added by applyTransform to a stored offset once that
     * is turned back into pixels.
     */
    float savedTransX = 0f;
    float savedTransY = 0f;
    private SlideshowManager srcOperator = null;
    private ImageListView2 imgListView;
    private TransEditListener listener;
    View panel = null;
    View arrowView = null;
    private FrameLayout transContainer;
    ImageViewTouch transImageView;
    ImageView timeButton = null;
    TextView statusText;
    RadioButton radioFirst, radioSecond, radioThird;
    /**
     * Follows whether the selection's transitions are enabled; the trans_effect_all button is
     * shown selected exactly when this is false.
     */
    boolean allSelected = false;
    int offset = 0;
    private Context context;
    private ImageListView.ImageListViewListener imageListViewListener;
    private List<VideoImageRes> imageResList = null;
    /**
     * Height the list returns to when collapsed, taken from the inflated layout in initViews; the
     * 100 here is replaced before use.
     */
    private int collapsedHeight = 100;
    /**
     * Height of the expanded list, set in initViews to the screen height minus 110 dp;
     * toggleListHeight animates between the two heights.
     */
    private int expandedHeight = 100;
    private TimeEditView timeEditView;
    private int transType = 0;
    TransToolBar transToolBar = null;
    /**
     * Handler on the thread that created the view, used for the 300 ms delayed posts of the double
     * tap and of applyTransform.
     */
    private Handler handler = new Handler();
    /**
     * Set by the slide-in once the container's margin is 5 px or less and cleared at the end of
     * the slide-out; setCurSel and showImageView act on the preview only while it is true.
     */
    private boolean revealed = false;

    /**
     * Both constructors store the type and inflate at once, so the children looked up in initViews
     * are in place before any setter is called.
     */
    public TransEditView(Context context, int type) {
        super(context);
        this.context = context;
        this.transType = type;
        initViews(context);
    }

    public TransEditView(Context context, AttributeSet attrs, int type) {
        super(context, attrs);
        this.context = context;
        this.transType = type;
        initViews(context);
    }

    /**
     * Detaches the duration dialog from whatever parent holds it, resets its seek bar and drops
     * the reference, so the next open in TimeEditClickListener builds a new dialog; does nothing
     * when none exists.
     */
    private void removeTimeEditView() {
        if (timeEditView != null) {
            ViewGroup vg = ((ViewGroup) timeEditView.getParent());
            if (vg != null && vg.indexOfChild(timeEditView) >= 0) {
                vg.removeView(timeEditView);
            }
            timeEditView.resetSeekBar();
            timeEditView = null;
        }
    }

    /**
     * Stores the preview image's current scale and offset in the selected transition state.
     * Called when the user adjusts scale/position of transImageView.
     */
    private void saveTransform() {
        // Gestures are ignored while there is no preview, no current resource or no transition on
        // it, so nothing is written in those cases.
        if (transImageView == null) return;
        InputRes res = currentRes;
        if (res == null) return;
        TransRes transRes = res.getTransition();
        if (transRes == null) return;

        // With savedScale 2.0 and a current scale of 3.0 the stored scale is 1.5; a stored 1 means
        // the fitted size.
        float curScale = transImageView.getScale();
        // Compute relative scale
        float relScale = curScale / savedScale;
        // Offsets are truncated to whole pixels before being divided, and they are the view's own
        // translation as it stands, not its difference from savedTransX.
        int transX = (int) transImageView.getTransX();
        int transY = (int) transImageView.getTransY();

        // Offset normalized by the screen width
        float relTransX = (transX) / (screenWidth * 1.0f);
        // Both axes are divided by the width: on a 1080 px wide screen an offset of 108 px on
        // either axis is stored as 0.1.
        float relTransY = (transY) / (screenWidth * 1.0f);

        boolean done = false;
        // Only the second radio button writes the end state here; with the first or the third
        // checked the values go to the start state.
        if (radioSecond.isChecked()) {
            // Save as end state
            transRes.setEndScale(relScale);
            transRes.setEndTrans(new PointF(relTransX, relTransY));
            done = true;
        } else {
            // Save as start state
            transRes.setStartScale(relScale);
            transRes.setStartTrans(new PointF(relTransX, relTransY));
        }

        // With the third button checked the same values also go to the end state, so start and end
        // hold equal values.
        if (radioThird.isChecked()) {
            transRes.setEndScale(relScale);
            transRes.setEndTrans(new PointF(relTransX, relTransY));
        }

        // Only an edit of the end state is passed on to the following image, as that image's
        // start.
        if (done) {
            // Carry the end state over to the next image so the motion stays continuous.
            int curIdx = srcOperator.indexOf(currentRes);
            VideoImageRes nextRes = srcOperator.getResAtIndex(curIdx + 1);
            if (nextRes != null) {
                float nextS1 = nextRes.startScale;
                float nextS2 = nextRes.endScale;
                PointF nextP1 = nextRes.startTrans;
                PointF nextP2 = nextRes.endTrans;

                // The next image counts as static when its motion is off or its two scales differ
                // by less than 0.01; it then gets the new scale at both ends (1.0 and 1.005 both
                // become relScale), while a moving one from 1.0 to 1.3 gets only a new start and
                // keeps 1.3.
                if (!nextRes.motionEnabled || Math.abs(nextS1 - nextS2) < 0.01) {
                    nextRes.setStartScale(relScale);
                    nextRes.setEndScale(relScale);
                } else {
                    nextRes.setStartScale(relScale);
                }

                // The same rule for the offset: the next image counts as static only when both
                // axes differ by less than 0.01, and then both its offsets are replaced.
                if (!nextRes.motionEnabled || (Math.abs(nextP1.x - nextP2.x) < 0.01 && Math.abs(nextP1.y - nextP2.y) < 0.01)) {
                    nextRes.setStartTrans(new PointF(relTransX, relTransY));
                    nextRes.setEndTrans(new PointF(relTransX, relTransY));
                } else {
                    nextRes.setStartTrans(new PointF(relTransX, relTransY));
                }
            }
        }
    }

    // Expands the panel and rotates the arrow
    private void expandPanel() {
        // Animates the panel from its present height to 160 dp over 500 ms and turns the arrow a
        // quarter turn; setFillAfter keeps the arrow at its new angle after the animation ends.
        if (panel != null) {
            ValueAnimator anim = ValueAnimator.ofInt(panel.getLayoutParams().height, ScreenUtils.dip2px(context, 160.0f));
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated height into the panel's existing layout
                    // params and asks for a new layout, so the panel's parent resizes with it.
                    int h = (Integer) valueAnimator.getAnimatedValue();
                    if (panel != null) {
                        panel.getLayoutParams().height = h;
                        panel.requestLayout();
                    }
                }
            });
            anim.setDuration(500);
            anim.start();

            if (arrowView != null) {
                RotateAnimation rotateAnimation = new RotateAnimation(0f, -90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(0);
                rotateAnimation.setFillAfter(true);
                arrowView.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Shows the image after the current one and slides it in from the right. It returns without
     * changing anything when there is no listener or manager, no resource to edit, no next
     * resource, or when the next bitmap is missing or recycled.
     */
    private void revealPreview(boolean fromSaved) {
        if (listener == null || srcOperator == null) return;
        // The listener's current resource wins; if the last selected item differs from it, the
        // list selection moves to the current resource's index, and with no current resource the
        // last selected item is used.
        currentRes = listener.getCurrentRes();

        InputRes ir = null;
        if (imgListView != null) {
            List<InputRes> select = imgListView.getSelectList();
            if (select != null && select.size() > 0) {
                ir = select.get(select.size() - 1);
            }
        }

        if (currentRes != null) {
            if (ir != null && currentRes != ir) {
                int curIndex = srcOperator.indexOf(currentRes);
                imgListView.setCurSelect(curIndex);
            }
        } else {
            currentRes = ir;
        }

        Bitmap nextBit = null;
        if (srcOperator != null && currentRes != null) {
            int curIndex = srcOperator.indexOf(currentRes);
            // The preview shows the resource at the next index, not the current one; the effect
            // handler calls this only after loadResBitmap has delivered a bitmap for that
            // resource.
            InputRes nextRes = srcOperator.getResAtIndex(curIndex + 1);
            if (nextRes != null) {
                nextBit = srcOperator.getResBitmap(nextRes);
            }
        }

        if (currentRes == null || nextBit == null || nextBit.isRecycled()) return;
        if (transContainer == null || transImageView == null) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) transContainer.getLayoutParams();
        // When the container has no params, a full-size set is made that is 60 dp high and has a
        // left margin of one screen width, so it starts off screen.
        if (flp == null) {
            flp = new FrameLayout.LayoutParams(-1, -1);
            flp.height = ScreenUtils.dip2px(context, 60.0f);
            flp.gravity = 3;
            flp.leftMargin = screenWidth;
            transContainer.setLayoutParams(flp);
        }

        // Width and left margin both become the screen width, so the container starts just past
        // the right edge; the animator below brings the margin down to 0.
        int offsetX = ScreenUtils.getScreenWidth(context);
        flp.width = offsetX;
        flp.leftMargin = offsetX;
        transContainer.setVisibility(View.VISIBLE);

        // The change listener is removed while the bitmap is swapped and the matrix reset, so the
        // reset does not run saveTransform and overwrite the stored state with the fitted one.
        transImageView.setOnChangedListener(null);
        if (!nextBit.isRecycled()) {
            transImageView.setImageBitmap(nextBit);
        }
        // Starts almost transparent and fades in while sliding
        transImageView.setAlpha(0.01f);
        transImageView.setVisibility(View.VISIBLE);
        transImageView.resetMatrix();
        transImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        transImageView.setScaleEnabled(true);
        transImageView.setScrollEnabled(true);

        // Remember the fitted state as the reference for the stored transform
        savedMatrix = new Matrix(transImageView.getImageViewMatrix());
        savedScale = transImageView.getScale();
        savedTransX = transImageView.getTransX();
        savedTransY = transImageView.getTransY();

        // Register change listener so user can adjust; applyTransform holds it back until the
        // stored state is shown
        transImageView.setOnChangedListener(
                new ImageViewTouch.OnChangedListener() {
                    @Override
                    public void onChanged() {
                        saveTransform();
                    }
                });
        // Runs before the slide starts; its delayed post lands about 300 ms into the 500 ms slide,
        // after the reference above has been recorded.
        applyTransform();

        // The margin goes from one screen width to 0 in 500 ms, and alpha follows (screenWidth −
        // margin) / screenWidth: at a margin of 540 on a 1080 px screen the preview is half
        // opaque, and at 0 it is fully opaque.
        ValueAnimator va = ValueAnimator.ofInt(offsetX, 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator anim) {
                if (transContainer == null || transImageView == null) return;
                int leftMargin = (Integer) anim.getAnimatedValue();
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) transContainer.getLayoutParams();
                flp.leftMargin = leftMargin;
                transContainer.requestLayout();
                // Any frame with a margin of 5 px or less marks the preview as revealed.
                if (leftMargin <= 5) {
                    revealed = true;
                }
                transImageView.setAlpha((screenWidth - leftMargin) * 1.0f / (screenWidth * 1.0f));
            }
        });
        va.setDuration(500);
        va.start();
    }

    /**
     * Applies the selected state of the current transition to transImageView.
     * The stored scale is relative to savedScale and the stored offset is normalized
     * by screenWidth and added to savedTransX/savedTransY.
     */
    private void applyTransform() {
        if (transImageView == null) return;
        InputRes res = currentRes;
        if (res == null || savedMatrix == null) return;
        TransRes transRes = res.getTransition();
        if (transRes == null) return;

        // The start state is shown unless the second radio button is checked; the third button
        // also shows the start state, which saveTransform writes to both ends while that button is
        // checked.
        float trStartS = transRes.getStartScale();
        float trEndS = transRes.getEndScale();
        PointF trStartT = transRes.getStartTrans();
        PointF trEndT = transRes.getEndTrans();

        // Example: savedScale 2, a stored start scale of 1.5 and a start offset of (0.1, 0) on a
        // 1080 px screen give scale 3, tx = 108 + savedTransX and ty = savedTransY.
        float scale = savedScale * trStartS;
        float tx = trStartT.x * screenWidth + savedTransX;
        float ty = trStartT.y * screenWidth + savedTransY;

        if (radioSecond.isChecked()) {
            scale = savedScale * trEndS;
            tx = trEndT.x * screenWidth + savedTransX;
            ty = trEndT.y * screenWidth + savedTransY;
        }

        // The image is re-fitted before the offset is added, so the offset starts from the same
        // fitted state that revealPreview recorded as its reference.
        // The change listener is held back meanwhile, so the reset is not saved as the state.
        transImageView.setOnChangedListener(null);
        transImageView.resetMatrix();
        transImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The state goes into the view's own zoom and pan once it has been laid out: a layout after
        // a new bitmap resets them, and a matrix set from outside is overwritten by the zoom.
        final float s = scale, x = tx, y = ty;
        handler.postDelayed(() -> {
            if (transImageView != null) {
                // A zoom duration of 0 sets the scale without animation; scrollBy then moves by
                // the gap between the current and wanted offsets, so the view ends at x, y.
                transImageView.zoomTo(s, 0);
                transImageView.scrollBy(x - transImageView.getTransX(), y - transImageView.getTransY());
                // saveTransform is attached again only after the state is in place, so gestures
                // made during the 300 ms wait are not saved and later ones are.
                transImageView.setOnChangedListener(this::saveTransform);
            }
        }, 300);
    }

    private void setTimeViewEnable(boolean enable) {
        if (timeButton != null) {
            if (enable) {
                timeButton.setOnClickListener(new TimeEditClickListener());
                timeButton.setEnabled(true);
            } else {
                timeButton.setOnClickListener(null);
                timeButton.setEnabled(false);
            }
        }
    }

    /**
     * Shrinks the panel to 0 over 500 ms and turns the arrow back to its starting angle, reversing
     * expandPanel.
     */
    private void collapsePanel() {
        if (panel != null) {
            // Collapsing always starts from 160 dp, not from the current height. Expanding in
            // expandPanel starts from the current height.
            ValueAnimator anim = ValueAnimator.ofInt(ScreenUtils.dip2px(context, 160.0f), 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int h = (Integer) valueAnimator.getAnimatedValue();
                    if (panel != null) {
                        panel.getLayoutParams().height = h;
                        panel.requestLayout();
                    }
                }
            });
            anim.setDuration(500);
            anim.start();

            if (arrowView != null) {
                RotateAnimation rotateAnimation = new RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(0);
                rotateAnimation.setFillAfter(true);
                arrowView.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Slides the preview out to the right, reversing revealPreview: the margin goes from 0 to the
     * screen width over 500 ms while alpha falls to 0.
     */
    private void hideTransView() {
        if (transContainer == null) return;

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) transContainer.getLayoutParams();
        if (flp == null) {
            flp = new FrameLayout.LayoutParams(-1, -1);
            flp.height = ScreenUtils.dip2px(context, 60.0f);
            flp.gravity = 3;
            flp.leftMargin = 0;
            transContainer.setLayoutParams(flp);
        }

        // The frame that reaches this end value clears revealed, hides the container, drops the
        // bitmap and takes the preview out of the layout.
        int offsetX = screenWidth;
        // The container is made visible first so the slide-out can be seen even if it was hidden.
        transContainer.setVisibility(View.VISIBLE);

        ValueAnimator va = ValueAnimator.ofInt(0, offsetX);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator anim) {
                if (transContainer == null || transImageView == null) return;
                int leftMargin = (Integer) anim.getAnimatedValue();
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) transContainer.getLayoutParams();
                flp.leftMargin = leftMargin;
                transContainer.requestLayout();
                transImageView.setAlpha((screenWidth - leftMargin) * 1.0f / (screenWidth * 1.0f));
                if (leftMargin >= offsetX) {
                    revealed = false;
                    transContainer.setVisibility(View.INVISIBLE);
                    transImageView.setImageBitmap(null);
                    transImageView.setVisibility(View.GONE);
                }
            }
        });
        va.setDuration(500);
        va.start();
    }

    /**
     * Inflates trans_edit_layout into this view, finds its children, sizes them from the screen
     * width and wires the buttons; the list, preview, radio buttons and radio group are used
     * without null checks, so the layout must contain them.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trans_edit_layout, this, true);

        imgListView = (ImageListView2) findViewById(R.id.imageListView);

        // The collapsed height is whatever height the list has in the inflated layout.
        int listViewHeight = (imgListView).getLayoutParams().height;
        collapsedHeight = listViewHeight;
        expandedHeight = ScreenUtils.getScreenHeight(this.context) - ScreenUtils.dip2px(this.context, 110.0f);

        findViewById(R.id.trans_back).setOnClickListener(v -> {
            if (listener != null) listener.onBackClick();
        });

        findViewById(R.id.trans_done).setOnClickListener(v -> {
            if (listener != null) listener.onDoneClick();
        });

        findViewById(R.id.trans_full).setOnClickListener(v -> {
            if (listener != null) listener.onFullScreenClick();
        });

        // The save button reports onDoneClick, the same callback as the done button.
        findViewById(R.id.trans_save).setOnClickListener(v -> {
            if (listener != null) listener.onDoneClick();
        });

        initToolBar();

        transContainer = (FrameLayout) findViewById(R.id.trans_container);
        statusText = (TextView) findViewById(R.id.trans_status);

        screenWidth = ScreenUtils.getScreenWidth(context);

        transImageView = (ImageViewTouch) findViewById(R.id.trans_image);
        // The preview is made as tall as the screen is wide.
        transImageView.getLayoutParams().height = screenWidth;

        transImageView = (ImageViewTouch) findViewById(R.id.trans_image);
        transImageView.getLayoutParams().height = screenWidth;
        radioFirst = (RadioButton) findViewById(R.id.trans_first);
        radioSecond = (RadioButton) findViewById(R.id.trans_second);
        radioThird = (RadioButton) findViewById(R.id.trans_third);

        // Example: on a 1080 px screen with 50 dp = 150 px, radioWidth is 232; the close button is
        // 232 px wide and the group of three buttons is 699 px wide from a left margin of 232 px.
        int radioWidth = (screenWidth - ScreenUtils.dip2px(this.context, 50.0f)) / 4;
        (findViewById(R.id.trans_close)).getLayoutParams().width = radioWidth;
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.trans_group);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) radioGroup.getLayoutParams();
        if (lp != null) {
            lp.width = radioWidth * 3 + 3;
            lp.leftMargin = radioWidth;
        }

        // A double tap saves the transform 300 ms later rather than at once, the same delay
        // applyTransform waits before it restores the state.
        transImageView.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveTransform();
                    }
                }, 300);
            }
        });

        // Initial change listener; revealPreview, applyTransform and setCurSel detach it around
        // their own bitmap swaps and matrix resets and then attach it again.
        transImageView.setOnChangedListener(
                new ImageViewTouch.OnChangedListener() {
                    @Override
                    public void onChanged() {
                        saveTransform();
                    }
                });

        bindListeners();
    }

    /**
     * Wires the panel arrow, the duration button, the effect buttons, the close and hide buttons,
     * and the three radio buttons that choose which transition state is edited.
     */
    private void bindListeners() {
        arrowView = findViewById(R.id.arrow);
        (findViewById(R.id.trans_arrow_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel collapses when it has any height and expands when its height is 0, so
                // a tap during an animation goes by the height at that moment.
                if (panel != null) {
                    if (panel.getLayoutParams().height > 0)
                        collapsePanel();
                    else
                        expandPanel();
                }
            }
        });

        panel = findViewById(R.id.panel);

        timeButton = (ImageView) findViewById(R.id.trans_time_icon);
        // Opens or closes the duration dialog; see TimeEditClickListener.
        timeButton.setOnClickListener(new TimeEditClickListener());

        // Loads the next image and slides it in over the current one to adjust the transition.
        findViewById(R.id.trans_effect_view).setOnClickListener(
                v -> {
                    removeTimeEditView();
                    // Taps are ignored unless the preview container is INVISIBLE, so a preview
                    // that is already shown, or a container that is visible or gone, blocks a new
                    // reveal.
                    if (transContainer == null || transContainer.getVisibility() != View.INVISIBLE || imgListView == null)
                        return;

                    if (listener != null) listener.onVideoPause();

                    List<InputRes> select = imgListView.getSelectList();
                    if (select == null || select.size() <= 0) {
                        ToastUtils.showToastText(context, "Please select one image or video, first!", 0);
                        return;
                    }

                    // Resolves the resource to edit the same way revealPreview does, so that a
                    // toast can be shown when none is found.
                    currentRes = listener.getCurrentRes();

                    InputRes ir = null;
                    if (imgListView != null) {
                        List<InputRes> sel = imgListView.getSelectList();
                        if (sel != null && sel.size() > 0) {
                            ir = sel.get(sel.size() - 1);
                        }
                    }

                    if (currentRes != null) {
                        if (ir != null && currentRes != ir) {
                            int curIndex = srcOperator.indexOf(currentRes);
                            imgListView.setCurSelect(curIndex);
                        }
                    } else {
                        currentRes = ir;
                    }

                    if (currentRes == null) {
                        ToastUtils.showToastText(context, "Please select one image or video, first!", 0);
                        return;
                    }

                    // The next resource's bitmap is loaded asynchronously behind a loading
                    // indicator; the callback hides the indicator whether or not a bitmap came
                    // back. When there is no next resource nothing happens and no toast is shown.
                    int curIndex = srcOperator.indexOf(currentRes);
                    InputRes nextRes = srcOperator.getResAtIndex(curIndex + 1);
                    if (nextRes != null) {
                        if (listener != null) listener.showLoading(true);
                        srcOperator.loadResBitmap(
                                context.getApplicationContext(),
                                nextRes,
                                new ImageRequest.Callback2() {
                                    @Override
                                    public void onImageLoaded(Bitmap bitmap, InputRes res, String tag) {
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            // revealPreview resolves the current resource again
                                            // and reads the bitmap through getResBitmap.
                                            revealPreview(false);
                                        }
                                        if (listener != null) listener.showLoading(false);
                                    }
                                },
                                true);
                    }
                });

        findViewById(R.id.trans_effect_all).setOnClickListener(
                v -> {
                    // Each tap flips the enabled flag on the transition of every selected item,
                    // skipping items without one; e.g. with allSelected false a tap enables them
                    // all, sets allSelected and clears the button's selected look.
                    removeTimeEditView();
                    if (imgListView != null) {
                        List<InputRes> list = imgListView.getSelectList();
                        if (list != null && list.size() > 0) {
                            if (allSelected) {
                                allSelected = false;
                                findViewById(R.id.trans_effect_all).setSelected(true);
                                for (VideoImageRes r : list) {
                                    TransRes tr = r.getTransition();
                                    if (tr != null) tr.setEnabled(false);
                                }
                            } else {
                                allSelected = true;
                                findViewById(R.id.trans_effect_all).setSelected(false);
                                for (VideoImageRes r : list) {
                                    TransRes tr = r.getTransition();
                                    if (tr != null) tr.setEnabled(true);
                                }
                            }
                        } else {
                            ToastUtils.showToastText(context, "Please select the image or video first!", 0);
                        }
                    }
                });

        // Hides only the preview image, not the container, resolves the current resource as above
        // and passes it to onPreviewRes; revealed is left set, so showImageView can bring the
        // image back.
        findViewById(R.id.trans_close).setOnClickListener(v -> {
            if (transImageView != null) {
                transImageView.setVisibility(View.INVISIBLE);
                transImageView.requestLayout();
            }
            if (listener != null) {
                InputRes ir = null;
                currentRes = listener.getCurrentRes();
                if (imgListView != null) {
                    List<InputRes> select = imgListView.getSelectList();
                    if (select != null && select.size() > 0) {
                        ir = select.get(select.size() - 1);
                    }
                }

                if (currentRes != null) {
                    if (ir != null && currentRes != ir) {
                        int curIndex = srcOperator.indexOf(currentRes);
                        imgListView.setCurSelect(curIndex);
                    }
                } else {
                    currentRes = ir;
                }
                listener.onPreviewRes(currentRes);
            }
        });

        // The hide button slides the preview out; see hideTransView.
        findViewById(R.id.trans_hide).setOnClickListener(v -> hideTransView());

        // Each change of checked state pauses playback and shows the newly chosen state; when the
        // selection moves between buttons, the unchecked one reports too, so applyTransform can
        // run twice and the post queued last decides what is shown.
        radioFirst.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (listener != null) listener.onVideoPause();
                        applyTransform();
                    }
                });
        radioSecond.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (listener != null) listener.onVideoPause();
                        applyTransform();
                    }
                });
        radioThird.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (listener != null) listener.onVideoPause();
                        applyTransform();
                    }
                });
    }

    /**
     * A toolbar pick applies to the whole selection at once; with nothing selected it only shows a
     * toast.
     */
    private void initToolBar() {
        transToolBar = (TransToolBar) findViewById(R.id.trans_tool_bar);
        transToolBar.setOnItemClickListener(new TransAdapter.OnTransItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id, TransRes mTransRes) {
                if (imgListView != null) {
                    List<InputRes> select = imgListView.getSelectList();
                    if (select == null || select.size() <= 0) {
                        ToastUtils.showToastText(context, "Please select the image or video first!", 0);
                        return;
                    }

                    TransRes trans = mTransRes;
                    // The "Random" entry (no_trans, no one transition) is passed on as null: each
                    // selected item then gets a random transition, and the list is redrawn.
                    if (mTransRes.getNameResId() == R.string.no_trans) {
                        trans = null;
                    }
                    // The host applies the transition to the selection, and the list is then
                    // refreshed.
                    if (listener != null) listener.onTransSelected(select, trans);

                    refreshImageList();
                }
            }
        });
    }

    /**
     * Places and sizes the preview image: top margin, width and height are written into its
     * params, and a full-size set is made when it has none.
     */
    public void setImageLayout(int marginTop, int width, int height) {
        if (transImageView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) transImageView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(-1, -1);
            }
            lp.topMargin = marginTop;
            lp.width = width;
            lp.height = height;
            transImageView.setLayoutParams(lp);
        }
    }

    public void refreshImageList() {
        if (imgListView != null) {
            imgListView.refresh();
        }
    }

    public ImageListView2 getImgListView() {
        return imgListView;
    }

    /**
     * Switches the list between the collapsed and expanded heights over 500 ms and sets the
     * control layout's and preview container's bottom margins to the list's height on every frame.
     * The status text's visibility changes along with the expand flag.
     */
    public void toggleListHeight() {
        if (imgListView == null) return;

        final LinearLayout linearLayout = imgListView;
        int currentHeight = linearLayout.getLayoutParams().height;
        int newHeight = expandedHeight;
        // The new height is chosen from the list's own expand flag, and the animation starts from
        // the list's present height.
        if (imgListView.isExpanded()) {
            newHeight = collapsedHeight;
            imgListView.setExpandStatus(false);
            statusText.setVisibility(0);
        } else {
            imgListView.setExpandStatus(true);
            statusText.setVisibility(4);
        }

        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, newHeight);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int height = (Integer) valueAnimator.getAnimatedValue();
                        if (imgListView != null) {
                            imgListView.getLayoutParams().height = height;
                            imgListView.requestLayout();

                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) ((LinearLayout) findViewById(R.id.trans_control_layout)).getLayoutParams();
                            flp.bottomMargin = height;
                        }
                        if (transContainer != null) {
                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) transContainer.getLayoutParams();
                            flp.bottomMargin = height;
                        }
                    }
                });

        animator.setDuration(500);
        animator.start();
    }

    /**
     * Closes the duration dialog and clears the list selection; the transitions themselves are
     * left as they are.
     */
    public void reset() {
        removeTimeEditView();
        if (imgListView != null) {
            imgListView.clearSelection();
        }
    }

    /**
     * Called when the current resource changes from outside. It updates the preview if it is
     * showing, updates the duration dialog, and sets the all-button from the new resource's
     * transition.
     */
    public void setCurSel(InputRes inputRes) {
        currentRes = inputRes;
        // The preview is updated only while it is visible. If the new resource has a transition,
        // the next image is loaded and swapped in with the change listener detached; otherwise the
        // preview slides out.
        if (transImageView.getVisibility() == View.VISIBLE
                && srcOperator != null
                && currentRes != null) {
            if (currentRes.getTransition() != null) {
                int curIndex = srcOperator.indexOf(currentRes);
                InputRes nextRes = srcOperator.getResAtIndex(curIndex + 1);
                if (nextRes != null) {
                    if (listener != null) listener.showLoading(true);
                    srcOperator.loadResBitmap(
                            context.getApplicationContext(),
                            nextRes,
                            new ImageRequest.Callback2() {
                                @Override
                                public void onImageLoaded(
                                        Bitmap bitmap, InputRes res, String tag) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        if (transImageView != null) {
                                            transImageView.setOnChangedListener(null);
                                            transImageView.setImageBitmap(bitmap);
                                            transImageView.setOnChangedListener(
                                                    new ImageViewTouch.OnChangedListener() {
                                                        @Override
                                                        public void onChanged() {
                                                            saveTransform();
                                                        }
                                                    });
                                            // The stored state is applied only once the slide-in
                                            // has finished; before that, revealPreview's own
                                            // applyTransform call is pending.
                                            if (revealed) applyTransform();
                                        }
                                    }
                                    if (listener != null) listener.showLoading(false);
                                }
                            },
                            true);
                }
            } else {
                hideTransView();
            }
        }

        if (timeEditView != null && currentRes != null) {
            // An open duration dialog shows the new current resource's duration.
            timeEditView.setCurTimeMs(currentRes.getDuration());
        }

        if (currentRes != null) {
            // The all-button follows the current resource: an enabled transition clears its
            // selected look and sets allSelected, while a missing or disabled one does the
            // reverse.
            if (currentRes.getTransition() != null && currentRes.getTransition().isEnabled()) {
                findViewById(R.id.trans_effect_all).setSelected(false);
                allSelected = true;
            } else {
                findViewById(R.id.trans_effect_all).setSelected(true);
                allSelected = false;
            }
        }
    }

    /**
     * Stores the list listener and passes it to the list at once.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener imageListViewListener) {
        this.imageListViewListener = imageListViewListener;
        if (imgListView != null) {
            imgListView.setImageListViewListener(imageListViewListener);
        }
    }

    /**
     * Sets the TransEditListener behind every callback of this view; most handlers skip their
     * callbacks while it is null.
     */
    public void setImageListViewRandomListener(TransEditListener listener) {
        this.listener = listener;
    }

    public void setTransManager(TransResManager manager) {
    }

    /**
     * Stores the manager and passes it to the list. The effect and close handlers and the duration
     * dialog use it without null checks, so it has to be set before those controls are used.
     */
    public void setSrcOperator(SlideshowManager operator) {
        this.srcOperator = operator;
        if (imgListView != null) {
            imgListView.setInputOperator(operator);
        }
    }

    public void hideTimeEditView() {
        removeTimeEditView();
    }

    /**
     * Shows the preview image again after the close button hid it, at full opacity, but only if
     * the slide-in has finished.
     */
    public void showImageView() {
        if (revealed && transImageView != null) {
            transImageView.setVisibility(View.VISIBLE);
            transImageView.setAlpha(1.0f);
        }
    }

    /**
     * Host callbacks. getCurrentRes supplies the resource to edit, and onTransSelected receives
     * null for the random toolbar entry.
     */
    public interface TransEditListener {
        void onBackClick();

        void onDoneClick();

        InputRes getCurrentRes();

        void onTimeChanged(List<InputRes> list, float f);

        void onFullScreenClick();

        void onTransSelected(List<InputRes> list, TransRes transRes);

        void onPreviewRes(InputRes inputRes);

        void showLoading(boolean show);

        void onVideoPause();
    }

    /**
     * Toggles the duration dialog. A tap closes an open dialog. Otherwise it pauses playback,
     * builds a new dialog and adds it to time_edit_container at 90% of the screen width.
     */
    class TimeEditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (timeEditView != null) {
                removeTimeEditView();
            } else {
                removeTimeEditView();
                if (listener != null) {
                    listener.onVideoPause();
                }

                if (timeEditView == null) {
                    timeEditView = new TimeEditView(context);
                    timeEditView.setTimeEditViewChangedListener(
                            new TimeEditView.TimeEditListener() {
                                @Override
                                public void onTimeEditChanged(
                                        boolean isChange, float curValue) {
                                    // When the dialog reports isChange, the value goes to every
                                    // resource in the manager's list instead of only the
                                    // selection. An empty list gives a toast and a null one is
                                    // logged.
                                    if (listener != null && imgListView != null) {
                                        List<InputRes> select = imgListView.getSelectList();
                                        if (isChange) {
                                            select = srcOperator.getResList();
                                        }
                                        if (select != null) {
                                            if (select.size() != 0) {
                                                listener.onTimeChanged(select, curValue);
                                                imgListView.refresh();
                                            } else {
                                                ToastUtils.showToastText(
                                                        context, "Please select one !", 0);
                                            }
                                        } else {
                                            Log.e(
                                                    "SlideShow",
                                                    "BaseEditView imgListView.getSelectList is null!!!");
                                        }
                                    }
                                }
                            });

                    // The empty click listener makes the dialog clickable, so taps on its
                    // background are consumed by it and do not reach the views beneath; the touch
                    // listener returns false and leaves normal touch handling in place.
                    timeEditView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    timeEditView.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    return false;
                                }
                            });
                    // The dialog's close button removes it from time_edit_container if it is a
                    // child there.
                    View tv = timeEditView.findViewById(R.id.et_close);
                    if (tv != null) {
                        tv.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (timeEditView != null
                                                && ((FrameLayout) findViewById(R.id.time_edit_container))
                                                .indexOfChild(timeEditView)
                                                >= 0) {
                                            ((FrameLayout) findViewById(R.id.time_edit_container))
                                                    .removeView(timeEditView);
                                        }
                                    }
                                });
                    }
                }

                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) timeEditView.getLayoutParams();
                if (lp == null) {
                    lp = new FrameLayout.LayoutParams(-1, -2);
                }
                lp.gravity = 17;
                // Width is 90% of the screen width, e.g. 972 px on a 1080 px screen; the height
                // comes from the view's params, or the wrap-content height of a new set.
                lp.width =
                        (int)
                                (ScreenUtils.getScreenWidth(context)
                                        * 1.0f
                                        * 0.9f);
                // The dialog is added only if it is not already a child, so a repeated open never
                // adds it twice.
                if (((FrameLayout) findViewById(R.id.time_edit_container))
                        .indexOfChild(timeEditView)
                        < 0) {
                    ((FrameLayout) findViewById(R.id.time_edit_container))
                            .addView(timeEditView, lp);
                }
            }
        }
    }
}
