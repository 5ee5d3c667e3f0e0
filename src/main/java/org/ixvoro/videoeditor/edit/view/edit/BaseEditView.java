/*
 * A FrameLayout that inflates the slideshow edit panel. It shows a list of selected resources, a
 * row of tool buttons (time, copy, keyframe view, rotate, cut, reverse, fit background, sound,
 * undo and redo) and a zoomable preview that slides in to edit a resource's start and end scale
 * and translation. Tool handlers read the list selection, close any other open popup through
 * removeEditViews, add one popup editor to the popup container, and pass results to
 * EditViewListener. For keyframes, showEditImage loads the bitmap and records a fit-to-screen
 * baseline, and updateImageMatrix applies the stored keyframe after a delay. It then attaches a
 * change listener whose syncResFromMatrix writes the user's zoom and pan back into selectedRes and
 * into the previous resource's transition. Most actions do nothing until setInputOperator and
 * setBaseEditViewChangedListener have supplied the manager and the listener.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.ixvoro.sys.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import org.ixvoro.image.ImageRequest;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.edit.view.TimeEditView;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.fitbackground.FitBgDialogView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.R;

public class BaseEditView extends FrameLayout {

    /**
     * Created when the view is constructed and used only for the 300 ms delayed posts that apply a
     * keyframe or read the matrix after a double tap.
     */
    private Handler handler = new Handler();
    /**
     * Comes from the inflated layout. Its getSelectList is the selection that every tool acts on,
     * and setCurSelect moves its highlight to match the resolved current resource.
     */
    private ImageListView imgListView;
    private ImageListView.ImageListViewListener imgListViewListener;
    /**
     * The popup editors are set when their tool opens and cleared by removeEditViews. Each tool's
     * handler treats its own non-null field as "already open" and closes it instead of opening a
     * second one.
     */
    private TimeEditView timeEditView;
    private RotateEditView rotateEditView;
    private CutEditView cutEditView;
    /**
     * The cut, reverse and time buttons are kept as fields because setCurSel enables and disables
     * them as the selection changes.
     */
    FrameLayout cutContainer = null;
    FrameLayout reverseContainer = null;
    FrameLayout timeContainer = null;
    FitBgDialogView fitBgView = null;

    private View mBottomView;
    /**
     * The sliding panel that holds the zoomable preview. The keyframe button opens it only while
     * it is INVISIBLE, and hideEditPanel sets it INVISIBLE again at the end of its slide-out.
     */
    private FrameLayout containerLayout;
    ImageViewTouch imageViewTouch;
    TextView titleText;
    private Context context;
    /**
     * The slideshow manager that supplies resource order, bitmaps, copies and insertion. Many
     * handlers call it without a null check once they are past their guards.
     */
    private SlideshowManager inputOperator = null;
    EditViewListener listener;
    /**
     * Both heights are in pixels, and the 100 defaults are replaced in init. toggleExpand animates
     * the list between them.
     */
    private int expandedHeight = 100;
    private int collapsedHeight = 100;
    /**
     * The state of the sound toggle for the whole view. When it is true, the next tap on the sound
     * button disables sound on every selected item and clears the flag.
     */
    private boolean selectAll = true;
    /**
     * Set true once the slide-in animation brings the panel within 5 px of its final position, and
     * set false when the slide-out finishes. restoreImage and setCurSel read it to decide whether
     * the preview is on screen.
     */
    private boolean imageHidden = false;

    /**
     * The screen width in pixels, read once in init. It also serves as the preview's height and as
     * the divisor that turns pixel translations into the relative values stored on a resource, on
     * both axes.
     */
    int screenWidth = 0;

    /**
     * The resource whose keyframes and settings the panel edits. showEditImage, the close and cut
     * handlers, setCurSel and the listener setter replace it.
     */
    InputRes selectedRes = null;

    /**
     * Detaches each open popup from whatever parent holds it, lets it clean up (resetSeekBar,
     * reset or release) and drops the reference. Editors that are not open are skipped, so this
     * method is called freely before any tool opens its own popup.
     */
    private void removeEditViews() {
        if (timeEditView != null) {
            ViewGroup parent = (ViewGroup) timeEditView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(timeEditView) >= 0) {
                    parent.removeView(timeEditView);
                }
            }
            timeEditView.resetSeekBar();
            timeEditView = null;
        }

        if (rotateEditView != null) {
            ViewGroup parent = (ViewGroup) rotateEditView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(rotateEditView) >= 0) {
                    parent.removeView(rotateEditView);
                }
            }
            rotateEditView.reset();
            rotateEditView = null;

            // The rotate handler turns the manager's loader off while the rotate popup is up, so
            // closing that popup is where it is turned back on.
            if (inputOperator != null) {
                inputOperator.setLoaderEnabled(true);
            }
        }

        if (cutEditView != null) {
            ViewGroup parent = (ViewGroup) cutEditView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(cutEditView) >= 0) {
                    parent.removeView(cutEditView);
                }
            }
            cutEditView.release();
            cutEditView = null;
        }

        if (fitBgView != null) {
            ViewGroup parent = (ViewGroup) fitBgView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(fitBgView) >= 0) {
                    parent.removeView(fitBgView);
                }
            }
            fitBgView.release();
            fitBgView = null;
        }
    }

    /**
     * The preview's fit-to-screen baseline, captured in showEditImage after the matrix reset and
     * before any keyframe is applied. Stored scales are multiples of originalScale, and
     * updateImageMatrix adds originalTransX and originalTransY back when it rebuilds a position.
     */
    Matrix originalMatrix = null;
    float originalScale = 1.0f;
    float originalTransX = 0.0f;
    float originalTransY = 0.0f;

    /**
     * Converts the preview's current zoom and pan into keyframe values on selectedRes. Scale is
     * divided by the baseline, so an originalScale of 0.5 and a current scale of 1.0 store 2.0.
     * Translation is truncated to whole pixels and divided by screenWidth, so a transX of 270 on a
     * 1080 px screen stores 0.25. The radio buttons choose the target. With the second checked,
     * only the end is written. Otherwise the start is written and the previous resource's
     * transition is updated, and with the third checked the end gets the same values too.
     */
    private void syncResFromMatrix() {
        if (imageViewTouch == null) {
            return;
        }

        if(selectedRes != null){
            float scale = imageViewTouch.getScale();
            scale /= originalScale;

            int transX = (int) imageViewTouch.getTransX();
            int transY = (int) imageViewTouch.getTransY();
            float relTransX = transX / (screenWidth * 1.0f);
            float relTransY = transY / (screenWidth * 1.0f);

            boolean needUpdateLastRes;
            // Reads secondRadio and thirdRadio directly, so this must not run before init has
            // assigned them. It is only reached through listeners that init and later methods
            // install.
            if(secondRadio.isChecked()){
                needUpdateLastRes = false;
                selectedRes.setEndScale(scale);
                selectedRes.setEndTrans(new PointF(relTransX, relTransY));
            }else{
                selectedRes.setStartScale(scale);
                selectedRes.setStartTrans(new PointF(relTransX, relTransY));
                needUpdateLastRes = true;
            }

            // The third button writes the end keyframe in addition to the start written above, so
            // the start and end hold the same scale and position.
            if(thirdRadio.isChecked()){
                selectedRes.setEndScale(scale);
                selectedRes.setEndTrans(new PointF(relTransX, relTransY));
            }

            // keep the end of the previous res's transition in step with this res's start
            if(needUpdateLastRes){
                // Finds the resource before this one in the manager's order. For index 0 the
                // result is -1 and wraps to the last resource. A resource that is not found gives
                // -1, then -2, and wraps the same way.
                int index = inputOperator.indexOf(selectedRes);
                index--;
                if(index<0){
                    index = inputOperator.getResCount() - 1;
                }

                InputRes prev = inputOperator.getResAt(index);
                if(prev!=null){
                    TransRes transRes = prev.getTransition();
                    if(transRes!=null && transRes.isEnabled()){
                        float transScaleStart = transRes.getStartScale();
                        float transScaleEnd = transRes.getEndScale();

                        PointF transStart = transRes.getStartTrans();
                        PointF transEnd = transRes.getEndTrans();

                        // A transition whose start and end scales differ by less than 0.01 is
                        // treated as static, and both ends take the new scale. Otherwise only its
                        // end follows. For example, 1.0/1.0 becomes 2.0/2.0, but 1.0/1.5 becomes
                        // 1.0/2.0.
                        if(Math.abs(transScaleStart - transScaleEnd)<0.01){
                            transRes.setStartScale(scale);
                            transRes.setEndScale(scale);
                        }else{
                            transRes.setEndScale(scale);
                        }

                        // The same rule as for scale, applied to position. Both axes must match
                        // within 0.01 for the start to be moved along with the end.
                        if(Math.abs(transStart.x-transEnd.x)<0.01
                                && Math.abs(transStart.y-transEnd.y)<0.01){
                            transRes.setStartTrans(new PointF(relTransX, relTransY));
                            transRes.setEndTrans(new PointF(relTransX, relTransY));
                        }else{
                            transRes.setEndTrans(new PointF(relTransX, relTransY));
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the keyframe preview. The resource is the listener's current one, falling back to the
     * last item of the list selection. If the listener's resource differs from that last item, the
     * list highlight moves to it. A missing or recycled bitmap starts an asynchronous load with
     * the loading indicator on and returns. Otherwise the bitmap is shown, the baseline is
     * captured, the stored keyframe is applied and the panel slides in from the right over 500 ms.
     */
    private void showEditImage(){
        if(listener == null || inputOperator == null){
            return;
        }

        selectedRes = listener.getCurrentRes();
        InputRes lastSelectRes = null;
        if(imgListView != null){
            List<InputRes> resList = imgListView.getSelectList();
            if(resList != null && resList.size() > 0){
                lastSelectRes = resList.get(resList.size()-1);
            }
        }
        if(selectedRes != null){
            if(lastSelectRes != null && selectedRes != lastSelectRes){
                int index = inputOperator.indexOf(selectedRes);
                imgListView.setCurSelect(index);
            }
        }else{
            selectedRes = lastSelectRes;
        }

        Bitmap bitmap = null;
        if(inputOperator != null && selectedRes != null) {
            bitmap = inputOperator.getResBitmap(selectedRes);
        }
        // The callback re-enters this method only for a usable bitmap, and the loading indicator
        // is cleared whether or not the load succeeded.
        if(selectedRes != null && (bitmap == null || bitmap.isRecycled())){
            if(listener != null) {
                listener.setLoading(true);
            }
            inputOperator.loadResBitmap(context.getApplicationContext(), selectedRes, new ImageRequest.Callback2() {
                @Override
                public void onImageLoaded(Bitmap bmp, InputRes res, String file) {

                    if(bmp != null && !bmp.isRecycled()) {
                        showEditImage();
                    }
                    if(listener != null) {
                        listener.setLoading(false);
                    }
                }
            }, true);
            return;
        }
        if(selectedRes == null || bitmap == null || bitmap.isRecycled()){
            return;
        }

        if(containerLayout == null || imageViewTouch == null){
            return;
        }

        // The fallback parameters are used only if the container has none. Width and left margin
        // are overwritten just below in either case.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        if(lp == null){
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.height = ScreenUtils.dip2px(context, 50.0f);
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = screenWidth;
            containerLayout.setLayoutParams(lp);
        }

        // The panel starts one full screen width to the right (leftMargin equal to the width) and
        // is animated to a margin of 0.
        int fromX = ScreenUtils.getScreenWidth(context);
        int toX = 0;
        lp.width = fromX;
        lp.leftMargin = fromX;
        containerLayout.setVisibility(View.VISIBLE);

        // The change listener is detached so that the bitmap swap and matrix reset below are not
        // written back into selectedRes by syncResFromMatrix.
        imageViewTouch.setOnChangedListener(null);
        if (!bitmap.isRecycled()) {
            imageViewTouch.setImageBitmap(bitmap);
        }
        // The preview starts almost transparent and fades in as the panel slides, through the
        // alpha set in the animation below.
        imageViewTouch.setAlpha(0.01f);
        imageViewTouch.setVisibility(View.VISIBLE);

        imageViewTouch.resetMatrix();
        imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageViewTouch.setScaleEnabled(true);
        imageViewTouch.setScrollEnabled(true);
        // Captured right after the reset to FIT_TO_SCREEN, so the baseline is the untouched fit,
        // before updateImageMatrix applies any stored zoom or pan.
        originalMatrix = new Matrix(imageViewTouch.getImageViewMatrix());
        originalScale = imageViewTouch.getScale();
        originalTransX = imageViewTouch.getTransX();
        originalTransY = imageViewTouch.getTransY();
        // updateImageMatrix attaches the listener once the stored keyframe has been applied.
        updateImageMatrix();

        ValueAnimator va = ValueAnimator.ofInt(fromX, toX);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取ValueAnimator中的当前动画数值

                if (containerLayout != null && imageViewTouch != null) {
                    int nextVal = (Integer) animation.getAnimatedValue();

                    FrameLayout.LayoutParams copyLp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
                    copyLp.leftMargin = nextVal;
                    containerLayout.requestLayout();

                    // Marks the preview as on screen near the end of the slide, within 5 px, since
                    // the last animated value may not land exactly on 0.
                    if (nextVal <= 5) {
                        imageHidden = true;
                    }

                    // The alpha rises as the margin shrinks. With screenWidth 1080 and a margin of
                    // 540 it is 0.5, and at 0 it is fully opaque.
                    imageViewTouch.setAlpha((screenWidth - nextVal) * 1.0f / (screenWidth * 1.0f));

                }
            }

        });

        // 设置动画的播放时长
        va.setDuration(500);
        // 启动动画
        va.start();
    }

    /**
     * Applies the stored keyframe to the preview. It uses the start keyframe unless the second
     * radio is checked, in which case it uses the end. The third radio therefore shows the start.
     * Example: with originalScale 0.5 and startScale 2.0 the target scale is 1.0. With startXY.x
     * 0.25, screenWidth 1080 and originalTransX 10, the target transX is 280. After the reset, a
     * runnable 300 ms later zooms and pans to the target and only then attaches the syncing
     * listener.
     */
    private void updateImageMatrix(){
        if(imageViewTouch == null || selectedRes == null || originalMatrix == null){
            return;
        }

        float startScale = selectedRes.getStartScale();
        float endScale = selectedRes.getEndScale();
        PointF startXY = selectedRes.getStartTrans();
        PointF endXY = selectedRes.getEndTrans();

        float targetScale = originalScale * startScale;
        float targetTransX = startXY.x*screenWidth + originalTransX;
        float targetTransY = startXY.y*screenWidth + originalTransY;

        if(secondRadio.isChecked()){
            targetScale = originalScale * endScale;
            targetTransX = endXY.x*screenWidth + originalTransX;
            targetTransY = endXY.y*screenWidth + originalTransY;
        }

        // Detached before the reset so the reset itself is not synced into the keyframe. It stays
        // detached until the delayed runnable re-attaches it.
        imageViewTouch.setOnChangedListener(null);
        imageViewTouch.resetMatrix();
        imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The keyframe goes into the view's own zoom and pan once it has been laid out: a layout
        // after a new bitmap resets them, and a matrix set from outside is overwritten by the zoom.
        final float scale = targetScale;
        final float transX = targetTransX;
        final float transY = targetTransY;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(imageViewTouch != null){
                    imageViewTouch.zoomTo(scale, 0);
                    // Zooming moves the translation, so the pan is applied afterwards as the
                    // difference between the target and wherever the zoom left the image.
                    imageViewTouch.scrollBy(transX - imageViewTouch.getTransX(), transY - imageViewTouch.getTransY());
                    imageViewTouch.setOnChangedListener(new ImageViewTouch.OnChangedListener() {
                        @Override
                        public void onChanged() {
                            syncResFromMatrix();
                        }
                    });
                }
            }
        }, 300);

    }

    /**
     * Toggles the cut popup. A second tap while it is open just closes it. Otherwise playback
     * pauses, and the resource is kept if it is still in the list selection or replaced by the
     * last selected item. A type-0 replacement goes through setCurSel so the tool buttons follow.
     * Only a type-0 resource opens the editor. Anything else shows a toast.
     */
    class CutClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (cutEditView != null) {
                removeEditViews();
                return;
            }

            if (listener != null) {
                listener.onVideoPause();
            }

            removeEditViews();

            if (imgListView != null) {
                List<InputRes> imgResList = imgListView.getSelectList();
                if (imgResList != null && imgResList.size() > 0) {
                    // resType 0 is a video
                    if (selectedRes != null) {
                        if (!imgResList.contains(selectedRes)) {
                            selectedRes = imgResList.get(imgResList.size() - 1);
                            if (selectedRes != null && selectedRes.type == 0) {
                                // setCurSel runs after removeEditViews, so cutEditView is null
                                // here and it takes the branch that enables or disables the cut
                                // and reverse buttons.
                                setCurSel(selectedRes);
                            }
                        }
                    } else {
                        selectedRes = imgResList.get(imgResList.size() - 1);
                        if (selectedRes != null && selectedRes.type == 0) {
                            setCurSel(selectedRes);
                        }
                    }

                    if (selectedRes == null || selectedRes.type != 0) {
                        ToastUtils.showToastText(context, "Please select an video, first!", 0);
                    } else {
                        int selectPosStartMs = (int) selectedRes.startTime;
                        int selectPosEndMs = (int) selectedRes.endTime;
                        // An end at or before the start is taken as "no trim", and the full source
                        // length is used instead. For example, start 2000 and end 0 with
                        // sourceOffset 10000 gives a range of 2000 to 10000 ms.
                        if (selectPosEndMs <= selectPosStartMs) {
                            selectPosEndMs = (int) selectedRes.sourceOffset;
                        }

                        cutEditView = new CutEditView(context,
                                selectPosStartMs, selectPosEndMs,
                                (int) selectedRes.sourceOffset);
                        // Each range change is sent at once, using the selectedRes field's value
                        // at callback time, not the resource that opened the popup.
                        cutEditView.setOnCutEditViewListener(new CutEditView.OnRangeChangedListener() {
                            @Override
                            public void onRangeChanged(int start, int end, int duration) {
                                if (listener != null) {
                                    listener.onCutConfirmed(selectedRes, start, end, duration);
                                }
                            }
                        });

                        // Setting a click listener makes the popup clickable, so taps on its
                        // background are consumed and do not reach the views beneath it. The touch
                        // listener returns false, which leaves normal handling in place.
                        cutEditView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        cutEditView.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });

                        View closeBtn = cutEditView.findViewById(R.id.et_close);
                        if (closeBtn != null) {
                            closeBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeEditViews();
                                }
                            });
                        }

                        ViewGroup.LayoutParams layoutParams = cutEditView
                                .getLayoutParams();
                        if (layoutParams == null) {
                            layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                        }

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                        // The popup is centered and 90% of the screen wide. On a 1080 px screen
                        // that is 972 px.
                        lp.gravity = Gravity.CENTER;
                        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 1.f * 0.9f);

                        // The check against the existing children stops the same editor from being
                        // added twice.
                        if (((FrameLayout) findViewById(R.id.base_edit_popup_container)).indexOfChild(cutEditView) < 0) {
                            ((FrameLayout) findViewById(R.id.base_edit_popup_container)).addView(cutEditView, layoutParams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the duration popup the same way as cut. A tap while it is open closes it, and
     * otherwise it pauses playback and shows a new TimeEditView. A changed duration goes to the
     * list selection, or to every resource when bAll is set, and the list is refreshed. An empty
     * selection shows a toast.
     */
    class TimeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (timeEditView != null) {
                removeEditViews();
                return;
            }

            removeEditViews();

            if (listener != null) {
                listener.onVideoPause();
            }

            if(timeEditView == null){
                timeEditView = new TimeEditView(context);
                timeEditView.setTimeEditViewChangedListener(new TimeEditView.TimeEditListener() {
                    @Override
                    public void onTimeEditChanged(boolean bAll, float timeSecond) {

                        if (listener != null && imgListView != null) {
                            List<InputRes> imgResList = imgListView.getSelectList();
                            if(bAll){
                                // bAll replaces the selection with the manager's full list, which
                                // makes inputOperator required at this point.
                                imgResList = inputOperator.getResList();
                            }
                            if (imgResList != null) {
                                if (imgResList.size() != 0) {
                                    listener.onTimeChanged(imgResList, timeSecond);
                                    imgListView.refresh();
                                } else {
                                    ToastUtils.showToastText(context, "Please select one !", 0);
                                }
                            } else {
                                Log.e("SlideShow", "BaseEditView imgListView.getSelectList is null!!!");
                            }
                        }
                    }
                });

                timeEditView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                timeEditView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                View closeBtn = timeEditView.findViewById(R.id.et_close);
                if (closeBtn != null) {
                    closeBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This close button only detaches the view from the popup container.
                            // timeEditView stays set, unlike the cut and rotate popups, whose
                            // close buttons go through removeEditViews.
                            if (timeEditView != null) {
                                if (((FrameLayout) findViewById(R.id.base_edit_popup_container)).indexOfChild(timeEditView) >= 0) {
                                    ((FrameLayout) findViewById(R.id.base_edit_popup_container)).removeView(timeEditView);
                                }
                            }
                        }
                    });
                }
            }

            ViewGroup.LayoutParams layoutParams = timeEditView
                    .getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
            lp.gravity = Gravity.CENTER;
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 1.f * 0.9f);

            if (((FrameLayout) findViewById(R.id.base_edit_popup_container)).indexOfChild(timeEditView) < 0) {
                ((FrameLayout) findViewById(R.id.base_edit_popup_container)).addView(timeEditView, layoutParams);
            }
        }
    }

    /**
     * Asks the listener to reverse the last item of the list selection if it is type 0. Otherwise
     * it shows a toast. It neither pauses playback nor closes open popups.
     */
    class ReverseClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            if (imgListView == null || listener == null) {
                Log.i("Test", "OnReverseVideoBtnClicked imgListView or mListener is null;");
            } else {
                List<InputRes> imgResList = imgListView.getSelectList();
                if (imgResList != null && imgResList.size() > 0) {
                    // This local variable shadows the field, so reversing does not change the
                    // resource the panel is editing.
                    InputRes selectedRes = imgResList
                            .get(imgResList.size() - 1);
                    if (selectedRes != null
                            && selectedRes.type == 0) {
                        listener.onReverseVideo(selectedRes);
                    } else {
                        ToastUtils.showToastText(context, "Please select one video, first!", 0);
                    }
                } else {
                    ToastUtils.showToastText(context, "Please select one video, first!", 0);
                }
            }
        }
    }

    /**
     * Switches the cut button between its real handler with a white label and an enabled icon, and
     * an inert state with a gray label and a disabled icon. In the inert state a no-op listener
     * replaces the handler, so taps are still consumed but do nothing.
     */
    private void setCutViewEnable(boolean enable) {
        if (cutContainer == null) {
            return;
        }

        if (enable) {
            cutContainer.setOnClickListener(new CutClickListener());

            ImageView cutIcon = (ImageView) cutContainer.findViewById(R.id.base_edit_cut_icon);
            if (cutIcon != null) {
                cutIcon.setEnabled(true);
            }
            TextView cutText = (TextView) cutContainer.findViewById(R.id.base_edit_cut_text);
            if (cutText != null) {
                cutText.setTextColor(Color.WHITE);
            }
        } else {
            ImageView cutIcon = (ImageView) cutContainer.findViewById(R.id.base_edit_cut_icon);
            if (cutIcon != null) {
                cutIcon.setEnabled(false);
            }
            TextView cutText = (TextView) cutContainer.findViewById(R.id.base_edit_cut_text);
            if (cutText != null) {
                cutText.setTextColor(Color.GRAY);
            }

            cutContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * The same switch as setCutViewEnable, applied to the reverse button with ReverseClickListener
     * as its real handler.
     */
    private void setReverseViewEnable(boolean enable) {
        if (reverseContainer == null) {
            return;
        }

        if (enable) {
            reverseContainer.setOnClickListener(new ReverseClickListener());

            ImageView reverseIcon = (ImageView) reverseContainer.findViewById(R.id.base_edit_reverse_icon);
            if (reverseIcon != null) {
                reverseIcon.setEnabled(true);
            }
            TextView reverseText = (TextView) reverseContainer.findViewById(R.id.base_edit_reverse_text);
            if (reverseText != null) {
                reverseText.setTextColor(Color.WHITE);
            }
        } else {
            ImageView reverseIcon = (ImageView) reverseContainer.findViewById(R.id.base_edit_reverse_icon);
            if (reverseIcon != null) {
                reverseIcon.setEnabled(false);
            }
            TextView reverseText = (TextView) reverseContainer.findViewById(R.id.base_edit_reverse_text);
            if (reverseText != null) {
                reverseText.setTextColor(Color.GRAY);
            }

            reverseContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * The same switch as setCutViewEnable, applied to the duration button with TimeClickListener
     * as its real handler.
     */
    private void setTimeViewEnable(boolean enable) {
        if (timeContainer == null) {
            return;
        }

        if (enable) {
            timeContainer.setOnClickListener(new TimeClickListener());

            ImageView timeIcon = (ImageView) timeContainer.findViewById(R.id.base_edit_time_icon);
            if (timeIcon != null) {
                timeIcon.setEnabled(true);
            }
            TextView timeText = (TextView) timeContainer.findViewById(R.id.base_edit_time_text);
            if (timeText != null) {
                timeText.setTextColor(Color.WHITE);
            }
        } else {
            ImageView timeIcon = (ImageView) timeContainer.findViewById(R.id.base_edit_time_icon);
            if (timeIcon != null) {
                timeIcon.setEnabled(false);
            }
            TextView timeText = (TextView) timeContainer.findViewById(R.id.base_edit_time_text);
            if (timeText != null) {
                timeText.setTextColor(Color.GRAY);
            }

            timeContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Slides the preview panel from a margin of 0 to one screen width over 500 ms while fading the
     * image out. On the final frame it hides the panel, detaches the syncing listener, clears the
     * bitmap and resets imageHidden. That re-enables the keyframe button, which checks for
     * INVISIBLE.
     */
    private void hideEditPanel(){
        if (containerLayout == null) {
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        if(lp == null){
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.height = ScreenUtils.dip2px(context, 50.0f);
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = 0;
            containerLayout.setLayoutParams(lp);
        }

        int fromX = 0;
        final int toX = screenWidth;

        containerLayout.setVisibility(View.VISIBLE);

        ValueAnimator va = ValueAnimator.ofInt(fromX, toX);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取ValueAnimator中的当前动画数值

                if (containerLayout != null && imageViewTouch != null) {
                    int nextVal = (Integer) animation.getAnimatedValue();

                    FrameLayout.LayoutParams copyLp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
                    copyLp.leftMargin = nextVal;
                    containerLayout.requestLayout();

                    imageViewTouch.setAlpha((screenWidth - nextVal) * 1.0f / (screenWidth * 1.0f));

                    // The final animated value equals toX, so this teardown runs once, when the
                    // slide-out completes.
                    if(nextVal >= toX){
                        imageHidden = false;
                        containerLayout.setVisibility(View.INVISIBLE);
                        imageViewTouch.setOnChangedListener(null);
                        imageViewTouch.setImageBitmap(null);
                        imageViewTouch.setVisibility(View.GONE);
                    }
                }
            }

        });

        // 设置动画的播放时长
        va.setDuration(500);
        // 启动动画
        va.start();
    }

    /**
     * Inflates the layout into this view, sizes the preview and buttons from the screen metrics,
     * and wires every tool button. Views found by id are dereferenced directly, so the layout must
     * contain each id used here.
     */
    private void init(Context context) {
        this.context = context;
        // 首先通过LayoutInflater来获取view，然后将该view添加到当前容器中
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_base_edit, this, true);

        imgListView = (ImageListView) this.findViewById(R.id.base_edit_image_list);
        mBottomView = this.findViewById(R.id.base_edit_bottom_bar);
        // The expanded height is whatever the layout declares for the list. The collapsed height
        // is the screen height minus two 50 dp bars, for example 1920 − 2 × 150 = 1620 px at
        // density 3.
        expandedHeight = imgListView.getLayoutParams().height;
        collapsedHeight = ScreenUtils.getScreenHeight(this.context) - ScreenUtils.dip2px(this.context, 50.0f) * 2;
        containerLayout = (FrameLayout) this.findViewById(R.id.base_edit_container);
        titleText = (TextView) findViewById(R.id.base_edit_status);
        screenWidth = ScreenUtils.getScreenWidth(context);
        imageViewTouch = (ImageViewTouch) this.findViewById(R.id.base_edit_image);
        // The preview is made square, with a height equal to the screen width, which matches the
        // use of screenWidth as the divisor for both translation axes.
        imageViewTouch.getLayoutParams().height = screenWidth;
        firstRadio = (RadioButton) findViewById(R.id.base_edit_first);
        secondRadio = (RadioButton) findViewById(R.id.base_edit_second);
        thirdRadio = (RadioButton) findViewById(R.id.base_edit_third);
        // Splits the width left after a 50 dp strip into quarters. The close button takes one
        // quarter and the radio group the other three, plus 3 px. For example, with 1080 px and
        // 150 px the quarter is 232, so the group is 699 px wide, offset by 232.
        int width = (screenWidth - ScreenUtils.dip2px(this.context, 50.0f))/4;
        findViewById(R.id.base_edit_close).getLayoutParams().width = width;
        FrameLayout.LayoutParams tempLp = (FrameLayout.LayoutParams)findViewById(R.id.base_edit_group).getLayoutParams();
        if(tempLp!=null){
            tempLp.width = width * 3 + 3;
            tempLp.leftMargin = width;
        }


        // Double taps are synced 300 ms later instead of at once, so the keyframe records the
        // matrix as it stands then.
        imageViewTouch.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncResFromMatrix();
                    }
                }, 300);
            }
        });

        // This first listener is replaced or removed by showEditImage, updateImageMatrix,
        // setCurSel and hideEditPanel as the preview's content changes.
        imageViewTouch.setOnChangedListener(new ImageViewTouch.OnChangedListener() {
            @Override
            public void onChanged() {
                syncResFromMatrix();
            }
        });

        // The no-op click listener makes the panel consume taps so they do not pass through to the
        // views behind it.
        containerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        containerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        timeContainer = (FrameLayout) findViewById(R.id.base_edit_time);
        timeContainer.setOnClickListener(new TimeClickListener());

        // Duplicates the selected resources, skipping types 3 and 4, and clears the head and tail
        // flags on every copy. A single item is inserted at its own index. Several items are
        // appended, unless the current last resource is a tail, in which case each goes in at
        // count − 2. onConfirm is called afterwards even when nothing was copied.
        findViewById(R.id.base_edit_copy).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeEditViews();

                if (inputOperator != null && imgListView != null) {
                    List<InputRes> imgResList = imgListView.getSelectList();
                    if (imgResList == null || imgResList.size() <= 0) {
                        ToastUtils.showToastText(context, "Please select one image or video, first!", 0);
                    } else {
                        if (imgResList.size() == 1) {
                            InputRes inputRes = imgResList.get(0);
                            if (inputRes.type != 3 && inputRes.type != 4) {
                                int index = inputOperator.indexOf(inputRes);
                                InputRes copyInput = inputRes.copy();
                                copyInput.isHeadRes = false;
                                copyInput.isTailRes = false;
                                inputOperator.insertRes(copyInput, index);
                            }
                        } else {
                            // The last resource is read once before the loop, so its tail status
                            // decides where every copy in this batch goes.
                            InputRes lastRes = inputOperator.getResAtIndex(inputOperator.getResCount() - 1);
                            for (InputRes inputRes : imgResList) {
                                if (inputRes != null) {
                                    InputRes copyInput = inputRes.copy();
                                    copyInput.isHeadRes = false;
                                    copyInput.isTailRes = false;

                                    if (inputRes.type != 3 && inputRes.type != 4) {
                                        // keep a trailing res at the end
                                        if (lastRes==null || !lastRes.isTailRes) {
                                            inputOperator.addRes(copyInput);
                                        } else {
                                            // The count grows with each insert, so each copy's
                                            // slot is recomputed. With 5 resources and a tail at
                                            // index 4, the first copy is inserted at index 3.
                                            inputOperator.insertRes(copyInput, inputOperator.getResCount() - 2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // Opens the keyframe preview only while the panel is INVISIBLE, that is, not already
        // shown. It closes popups and pauses playback first, and shows a toast when nothing is
        // selected.
        findViewById(R.id.base_edit_effect_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEditViews();

                if (containerLayout == null || containerLayout.getVisibility() != View.INVISIBLE){
                    return;
                }

                if (listener != null) {
                    listener.onVideoPause();
                }

                // This local variable shadows the field. showEditImage resolves the field itself.
                List<InputRes> selectedRes = imgListView.getSelectList();

                if (selectedRes != null && selectedRes.size() > 0) {
                    showEditImage();
                }
                else{
                    ToastUtils.showToastText(context, "Please select one image or video, first!", 0);
                }
            }
        });

        // Hides the preview image and reports the resolved resource to onImageViewClosed. The list
        // selection is consulted only when the listener has no current resource, and the result
        // may be null. The panel is not slid out here.
        findViewById(R.id.base_edit_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageViewTouch!=null) {
                    imageViewTouch.setVisibility(View.INVISIBLE);
                    imageViewTouch.requestLayout();
                }
                if(listener != null){
                    InputRes lastSelectRes = null;
                    selectedRes = listener.getCurrentRes();
                    if(selectedRes == null && imgListView!=null){
                        List<InputRes> resList = imgListView.getSelectList();
                        if(resList != null && resList.size() > 0){
                            lastSelectRes = resList.get(resList.size()-1);
                        }
                    }

                    if(selectedRes != null){
                        if(lastSelectRes != null && selectedRes != lastSelectRes){
                            int index = inputOperator.indexOf(selectedRes);
                            imgListView.setCurSelect(index);
                        }
                    }else{
                        selectedRes = lastSelectRes;
                    }

                    listener.onImageViewClosed(selectedRes);
                }
            }
        });

        // Toggles sound on every selected item using the shared selectAll flag, not each item's
        // own state. A selected icon means sound is off, which matches how setCurSel sets the icon
        // from a resource.
        findViewById(R.id.base_edit_sound).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEditViews();

                if (imgListView != null) {
                    List<InputRes> selectedRes = imgListView
                            .getSelectList();

                    if (selectedRes != null && selectedRes.size() > 0) {
                        if (selectAll) {
                            selectAll = false;
                            findViewById(R.id.base_edit_sound_icon).setSelected(true);

                            for(VideoImageRes videoImageRes : selectedRes){
                                videoImageRes.setSoundEnabled(false);
                            }
                        } else {
                            selectAll = true;
                            findViewById(R.id.base_edit_sound_icon).setSelected(false);

                            for(VideoImageRes videoImageRes : selectedRes){
                                videoImageRes.setSoundEnabled(true);
                            }
                        }
                    } else {
                        ToastUtils.showToastText(context, "Please select the image or video first!", 0);
                    }
                }
            }
        });

        // Cut and reverse start with their real handlers. setCurSel later enables or disables them
        // for the current selection.
        cutContainer = (FrameLayout) findViewById(R.id.base_edit_cut);
        cutContainer.setOnClickListener(new CutClickListener());

        reverseContainer = (FrameLayout) findViewById(R.id.base_edit_reverse);
        reverseContainer.setOnClickListener(new ReverseClickListener());

        // Toggles the rotate popup. It needs a non-empty selection whose first item is not null,
        // but that item is only checked, not passed on. Rotations go to the selection, or to every
        // resource when bAll is set. The manager's loader is disabled while the popup is open.
        findViewById(R.id.base_edit_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rotateEditView != null) {
                    removeEditViews();
                    return;
                }

                if (listener != null) {
                    listener.onVideoPause();
                }

                removeEditViews();

                if (imgListView != null) {
                    List<InputRes> imgResList = imgListView.getSelectList();
                    if (imgResList != null && imgResList.size() > 0) {
                        InputRes inputRes = imgResList.get(0);
                        if (inputRes != null) {

                            rotateEditView = new RotateEditView(context);
                            rotateEditView.setOnRotateEditViewListener(new RotateEditView.OnRotateListener() {
                                @Override
                                public void onRotateChanged(boolean bAll, final int rotateAngle,
                                                            final boolean horizontalFlip, final boolean verticalFlip) {
                                    if (listener != null && imgListView != null) {
                                        List<InputRes> imgResList = imgListView.getSelectList();
                                        if(bAll){
                                            imgResList = inputOperator.getResList();
                                        }
                                        if (imgResList != null) {
                                            if (imgResList.size() != 0) {
                                                listener.onRotateChanged(imgResList, rotateAngle, horizontalFlip, verticalFlip);
                                            } else {
                                                ToastUtils.showToastText(context, "Please select one, first!", 0);
                                            }
                                        } else {
                                            Log.e("SlideShow", "BaseEditView imgListView.getSelectList is null!!!");
                                        }
                                    }
                                }
                            });

                            rotateEditView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            rotateEditView.setOnTouchListener(new OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return false;
                                }
                            });

                            // removeEditViews re-enables the loader only when it finds
                            // rotateEditView set, so the two calls stay paired through that field.
                            if (inputOperator != null) {
                                inputOperator.setLoaderEnabled(false);
                            }
                            View closeBtn = rotateEditView.findViewById(R.id.et_close);
                            if (closeBtn != null) {
                                closeBtn.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeEditViews();
                                    }
                                });
                            }

                            ViewGroup.LayoutParams layoutParams = rotateEditView
                                    .getLayoutParams();
                            if (layoutParams == null) {
                                layoutParams = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                            }

                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                            lp.gravity = Gravity.CENTER;
                            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 1.f * 0.9f);

                            if (((FrameLayout) findViewById(R.id.base_edit_popup_container)).indexOfChild(rotateEditView) < 0) {
                                ((FrameLayout) findViewById(R.id.base_edit_popup_container)).addView(rotateEditView, layoutParams);
                            }
                        }
                    } else {
                        ToastUtils.showToastText(context, "Please select one image or video, first!", 0);

                    }
                }

            }
        });

        // Toggles the fit-background popup and forwards its choices for the current list
        // selection. Blur changes pass blur=true with black as the color. Color changes pass
        // blur=false with a blurPx of 1. The popup is filled in from selectedRes when there is
        // one.
        findViewById(R.id.base_edit_fit_bg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fitBgView != null) {
                    removeEditViews();
                    return;
                }
                removeEditViews();

                if (listener != null) {
                    listener.onVideoPause();
                }
                if (imgListView == null) {
                    return;
                } else {
                    List<InputRes> imgResList = imgListView.getSelectList();
                    if (imgResList == null || imgResList.size() == 0) {
                        ToastUtils.showToastText(context, "Please select one image or video, first!", 0);

                    } else {

                        if (fitBgView == null) {
                            fitBgView = new FitBgDialogView(context);
                        }
                        // The listener is set on each opening because removeEditViews releases and
                        // drops the previous FitBgDialogView.
                        fitBgView.setOnFitBgDialogListener(new FitBgDialogView.FitBgDialogListener() {
                            @Override
                            public void onReset() {
                                removeEditViews();
                            }

                            @Override
                            public void onFitSelected(int index) {
                                if (listener != null && imgListView != null) {
                                    List<InputRes> imgResList = imgListView.getSelectList();
                                    listener.onFitTypeChanged(imgResList, index);
                                }
                            }

                            @Override
                            public void onBlurChanged(int index) {
                                if (listener != null && imgListView != null) {
                                    List<InputRes> imgResList = imgListView.getSelectList();
                                    listener.onFitBgChanged(imgResList, true, index, Color.BLACK);
                                }
                            }

                            @Override
                            public void onColorChanged(int color) {
                                if (listener != null && imgListView != null) {
                                    List<InputRes> imgResList = imgListView.getSelectList();
                                    listener.onFitBgChanged(imgResList, false, 1, color);
                                }
                            }
                        });

                        fitBgView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        if(selectedRes!=null){
                            fitBgView.setFitState(selectedRes.fitMode);
                            fitBgView.setBlurSize(selectedRes.blurSize);
                            fitBgView.setBgColor(selectedRes.backgroundColor);
                        }

                        ViewGroup.LayoutParams layoutParams = fitBgView
                                .getLayoutParams();
                        if (layoutParams == null) {
                            layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                        }

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                        lp.gravity = Gravity.CENTER;
                        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 1.f * 0.9f);

                        if (((FrameLayout) findViewById(R.id.base_edit_popup_container)).indexOfChild(fitBgView) < 0) {
                            ((FrameLayout) findViewById(R.id.base_edit_popup_container)).addView(fitBgView, layoutParams);
                        }
                    }
                }
            }
        });

        findViewById(R.id.base_edit_undo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUndo();
                }
            }
        });

        findViewById(R.id.base_edit_redo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRedo();
                }
            }
        });

        // Only slides the panel out. The keyframe values already written by syncResFromMatrix stay
        // on the resource.
        findViewById(R.id.base_edit_hide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditPanel();
            }
        });

        // Each change of checked state pauses playback and reloads the preview from the keyframe
        // chosen by the radios. All three buttons share this behavior.
        firstRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener != null){
                    listener.onVideoPause();
                }
                updateImageMatrix();
            }
        });

        secondRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener != null){
                    listener.onVideoPause();
                }
                updateImageMatrix();
            }
        });

        thirdRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener != null){
                    listener.onVideoPause();
                }
                updateImageMatrix();
            }
        });

        // Sizes the tool buttons so that 5.5 of them span the screen, for example 1080 / 5.5 = 196
        // px each, leaving the half button as a visible cue that the row goes on.
        int ckeckBtnWidth = (int) (ScreenUtils.getScreenWidth(context)*1.0f/5.5f);
        findViewById(R.id.base_edit_time).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_copy).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_effect_view).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_rotate).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_cut).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_reverse).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_fit_bg).getLayoutParams().width = ckeckBtnWidth;
        findViewById(R.id.base_edit_sound).getLayoutParams().width = ckeckBtnWidth;
    }

    /**
     * Makes the preview fully visible again, but only after a slide-in has reached its end and no
     * slide-out has finished since.
     */
    public void restoreImage(){
        if(imageHidden){
            if(imageViewTouch != null){
                imageViewTouch.setVisibility(VISIBLE);
                imageViewTouch.setAlpha(1.0f);
            }
        }
    }
    /**
     * Overrides the preview's placement and size, replacing the square height set in init.
     */
    public void setImageLayout(int top, int width, int height){
        if(imageViewTouch!=null){
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imageViewTouch.getLayoutParams();
            if(lp == null){
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            lp.topMargin = top;
            lp.width = width;
            lp.height = height;
            imageViewTouch.setLayoutParams(lp);
        }
    }

    public ImageListView getImgListView() {
        return imgListView;
    }

    /**
     * Stores the listener and moves the list highlight to its current resource. The highlight is
     * moved only if setInputOperator ran first, since the index comes from the manager.
     */
    public void setBaseEditViewChangedListener(EditViewListener listener) {
        this.listener = listener;
        if(this.listener != null) {
            selectedRes = listener.getCurrentRes();
            if(selectedRes != null){
                if(imgListView != null && inputOperator != null) {
                    int index = inputOperator.indexOf(selectedRes);
                    imgListView.setCurSelect(index);
                }
            }
        }
    }

    /**
     * Makes selectedRes current and refreshes everything that depends on it. While the preview is
     * visible, the bitmap is reloaded asynchronously. The cut popup, or the cut and reverse
     * buttons, are updated for type 0, and the duration popup or button for the other types. The
     * fit-background popup and the sound icon are refilled from the resource.
     */
    public void setCurSel(InputRes selectedRes) {
        this.selectedRes = selectedRes;

        if(imageViewTouch.getVisibility() == View.VISIBLE
                && inputOperator != null && selectedRes != null) {
            if(listener != null) {
                listener.setLoading(true);
            }
            inputOperator.loadResBitmap(context.getApplicationContext(), selectedRes, new ImageRequest.Callback2() {
                @Override
                public void onImageLoaded(Bitmap bmp, InputRes res, String file) {

                    if(bmp != null && !bmp.isRecycled()) {
                        if (imageViewTouch != null){
                            imageViewTouch.setOnChangedListener(null);
                            imageViewTouch.setImageBitmap(bmp);

                            // When the panel is fully shown, the stored keyframe is applied to the
                            // new bitmap. Otherwise only the syncing listener is re-attached,
                            // without moving the image.
                            if(imageHidden){
                                updateImageMatrix();
                            }else{
                                imageViewTouch.setOnChangedListener(new ImageViewTouch.OnChangedListener() {
                                    @Override
                                    public void onChanged() {
                                        syncResFromMatrix();
                                    }
                                });
                            }
                        }
                    }
                    if(listener != null) {
                        listener.setLoading(false);
                    }
                }
            }, true);
        }

        if (cutEditView != null) {
            if (imgListView != null && this.selectedRes != null) {
                List<InputRes> selectedList = imgListView.getSelectList();
                if(selectedList!=null && selectedList.contains(this.selectedRes)){
                    if(this.selectedRes.type == 0){
                        int selectPosStartMs = (int) this.selectedRes.startTime;
                        // Range positions are also given as percentages of sourceOffset. For
                        // example, start 2000 and end 0 with sourceOffset 10000 give 20% and,
                        // after the fallback, 10000 ms or 100%.
                        int selectPosStartPer = (int) (selectPosStartMs * 1.0f
                                / ((int) (this.selectedRes.sourceOffset)) * 100);
                        int selectPosEndMs = (int) this.selectedRes.endTime;
                        // This fallback applies only to an end of 0 or less. CutClickListener's
                        // check is end ≤ start.
                        if (selectPosEndMs <= 0) {
                            selectPosEndMs = (int) this.selectedRes.sourceOffset;
                        }
                        int selectPosEndPer = (int) (selectPosEndMs * 1.0f
                                / ((int) (this.selectedRes.sourceOffset)) * 100);
                        // A zero or negative percentage, for example when an end in milliseconds
                        // truncates to 0%, is shown as the full 100%.
                        if (selectPosEndPer <= 0) {
                            selectPosEndPer = 100;
                        }

                        cutEditView.setRange(selectPosStartMs,
                                selectPosStartPer, selectPosEndMs, selectPosEndPer,
                                (int) this.selectedRes.sourceOffset, 100);
                    }else{
                        // A resource that is not type 0, or is not in the selection, closes the
                        // open cut popup and greys out the cut button.
                        removeEditViews();
                        setCutViewEnable(false);
                    }
                }else{
                    removeEditViews();
                    setCutViewEnable(false);
                }
            }else{
                removeEditViews();
                setCutViewEnable(false);
            }
        }else {
            if (imgListView == null || selectedRes == null) {
                setCutViewEnable(false);
                setReverseViewEnable(false);
            } else {
                List<InputRes> imgResList = imgListView.getSelectList();
                if (imgResList!=null && imgResList.contains(selectedRes)
                        && selectedRes.type == 0){
                    setCutViewEnable(true);
                    setReverseViewEnable(true);
                }else{
                    // Failing the first test, cut and reverse stay available only when exactly one
                    // item is selected and it is type 0.
                    if(imgResList==null || imgResList.size()!=1){
                        setCutViewEnable(false);
                        setReverseViewEnable(false);
                    }else{
                        InputRes tempImgRes = imgResList.get(0);
                        if(tempImgRes.type == 0){
                            setCutViewEnable(true);
                            setReverseViewEnable(true);
                        }else{
                            setCutViewEnable(false);
                            setReverseViewEnable(false);
                        }
                    }
                }
            }
        }

        if (timeEditView != null){
            // With the duration popup open, a type-0 resource disables the duration button. Any
            // other resource keeps it enabled and loads that resource's duration into the popup.
            if(this.selectedRes!=null && this.selectedRes.type == 0) {
                setTimeViewEnable(false);
            }else{
                setTimeViewEnable(true);

                if(selectedRes != null) {
                    timeEditView.setCurTimeMs(selectedRes.getDuration());
                }
            }
        }else{
            if (imgListView == null) {
                setTimeViewEnable(false);
            } else {
                List<InputRes> imgResList = imgListView.getSelectList();

                if (imgResList!=null){
                    boolean bPhoto = false;
                    for (InputRes inputRes : imgResList) {
                        // With the popup closed, the duration button is enabled if any selected
                        // item is type 1 or 2.
                        if (inputRes.type == 1 || inputRes.type == 2) {
                            bPhoto = true;
                            break;
                        }
                    }
                    if (bPhoto) {
                        setTimeViewEnable(true);
                    }else{
                        setTimeViewEnable(false);
                    }
                }else{
                    setTimeViewEnable(false);
                }
            }
        }

        if(this.selectedRes != null && fitBgView != null){
            fitBgView.setFitState(this.selectedRes.fitMode);
            fitBgView.setBlurSize(this.selectedRes.blurSize);
            fitBgView.setBgColor(this.selectedRes.backgroundColor);
        }
        if(this.selectedRes != null){
            if(this.selectedRes.isSoundEnabled()){
                findViewById(R.id.base_edit_sound_icon).setSelected(false);
            }else{
                findViewById(R.id.base_edit_sound_icon).setSelected(true);
            }
        }
    }

    /**
     * Kept in a field as well as passed on, although only the pass-through to the list takes
     * effect here.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        this.imgListViewListener = listener;
        if (this.imgListView != null) {
            this.imgListView.setImageListViewListener(listener);
        }
    }

    /**
     * Passed on to the list as well, so the list and this view work on the same manager.
     */
    public void setInputOperator(SlideshowManager inputOperator){
        this.inputOperator = inputOperator;
        if(imgListView != null) {
            imgListView.setInputOperator(inputOperator);
        }
    }

    /**
     * Callbacks through which the panel hands edits to its host. Duration, rotation, trimming,
     * reversing and fit changes are applied by the host. The panel itself writes only keyframes,
     * copies and sound flags. getCurrentRes is queried whenever the panel resolves which resource
     * it is editing.
     */
    public interface EditViewListener {
        void onTimeChanged(List<InputRes> inputResList, float timeS);

        void onReverseVideo(InputRes inputRes);

        InputRes getCurrentRes();

        void onConfirm();

        void onImageViewClosed(InputRes inputRes);

        void onCutConfirmed(InputRes res, int startTime, int endTime, int total);

        void onFitBgChanged(List<InputRes> imgResList, boolean blur, int blurPx, int bgColor);

        void onFitTypeChanged(List<InputRes> imgResList, int fitType);

        void onVideoPause();

        void setLoading(boolean loading);

        void onUndo();

        void onRedo();

        void onRotateChanged(List<InputRes> inputResList, int rotateAngle, boolean horizontalFlip, boolean verticalFlip);
    }

    /**
     * Choose which keyframe the preview edits. The second edits the end. The first and third show
     * the start, and the third also copies each change into the end.
     */
    RadioButton firstRadio;
    RadioButton secondRadio;
    RadioButton thirdRadio;

    /**
     * Animates the list's height from its current value over 500 ms. When the list reports
     * expanded, it goes to expandedHeight, is marked not expanded and shows the title. Otherwise
     * it goes to collapsedHeight, is marked expanded and hides the title. The bottom bar's and
     * panel's bottom margins track the same value. reset closes popups at once, without waiting
     * for the animation.
     */
    public void toggleExpand() {
        if (imgListView == null) {
            return;
        }
        final int curHeight = imgListView.getLayoutParams().height;

        int futureHeight = collapsedHeight;
        if (imgListView.isExpanded()) {
            futureHeight = expandedHeight;
            imgListView.setExpandStatus(false);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.INVISIBLE);
            imgListView.setExpandStatus(true);
        }

        ValueAnimator va = ValueAnimator.ofInt(curHeight, futureHeight);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取ValueAnimator中的当前动画数值
                int nextVal = (Integer) animation.getAnimatedValue();
                if (imgListView != null) {
                    ViewGroup.LayoutParams lp = imgListView.getLayoutParams();
                    lp.height = nextVal;
                    imgListView.requestLayout();

                    FrameLayout.LayoutParams listLayoutParams = (FrameLayout.LayoutParams) mBottomView.getLayoutParams();
                    listLayoutParams.bottomMargin = nextVal;
                }
                if (containerLayout != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
                    lp.bottomMargin = nextVal;
                }
            }

        });

        // 设置动画的播放时长
        va.setDuration(500);
        // 启动动画
        va.start();
        reset();
    }

    /**
     * Clears the list selection and closes any open popup. The preview panel is left as it is.
     */
    public void release() {
        if (imgListView != null) {
            imgListView.clearSelection();
        }

        removeEditViews();
    }

    public void reset() {
        removeEditViews();
    }

    /**
     * Every constructor calls init, so the layout and all handlers exist before the first setter
     * call.
     */
    public BaseEditView(Context context) {
        super(context);
        init(context);
    }

    public BaseEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
}
