/*
 * Hosts a thumbnail selection list with cancel and confirm buttons and, on demand, a trimming
 * panel for the chosen video resource. It relays the panel's range changes and the button presses
 * to a CutViewListener. The current resource is shared state: setBaseEditViewChangedListener seeds
 * it from the listener, setCurSel replaces it, and showCutView falls back to the last selected
 * item. While no panel exists, setCurSel and showCutView call each other, so the panel is built
 * once and later calls only refresh its range or visibility. toggleExpand animates the list
 * between its layout height and a near full-screen height.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.resouce.InputRes;

public class BaseCutView extends FrameLayout {
    private Context context = null;
    private ImageListView imageList;
    private CutEditView cutView;
    /**
     * Resource the trimming panel edits; it is read again inside the range callback, so reports
     * always name whichever resource is current at that moment.
     */
    InputRes currentRes = null;
    private ImageListView.ImageListViewListener imageListListener;
    CutViewListener listener;

    private SlideshowManager inputOperator = null;
    /**
     * Both are replaced in initView: the collapsed height comes from the inflated layout and the
     * expanded height from the screen size.
     */
    private int defaultHeight = 100, expandedHeight = 100;

    public BaseCutView(Context context) {
        super(context);
        initView(context);
    }

    public BaseCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_base_cut, this, true);

        imageList = findViewById(R.id.baseEditImgList);
        defaultHeight = imageList.getLayoutParams().height;
        // Expanded height is the screen height less 50dp; for example, 2000px at a 3.0 density
        // gives 2000 - 150 = 1850.
        expandedHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.dip2px(context, 50.0f);

        findViewById(R.id.baseEditCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        findViewById(R.id.baseEditConfirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // Returning true consumes touches that reach the list view itself, so its own onTouchEvent
        // never runs for them.
        imageList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Detaches the panel from its container and recycles its bitmaps. Clearing the field lets the
     * next showCutView build a fresh panel.
     */
    private void removeCutView() {
        if (cutView != null) {
            final ViewGroup vg = (ViewGroup) cutView.getParent();
            if (vg != null && vg.indexOfChild(cutView) >= 0) {
                vg.removeView(cutView);
            }
            cutView.release();
            cutView = null;
        }
    }

    /**
     * Each call reverses the list's expand state and animates its height from the current value.
     * The flag is flipped before the animation starts, so isExpanded already reports the target
     * state while it runs.
     */
    public void toggleExpand() {
        if (imageList != null) {
            int startHeight = imageList.getLayoutParams().height;
            int endHeight = expandedHeight;
            if (imageList.isExpanded()) {
                endHeight = defaultHeight;
                imageList.setExpandStatus(false);
            } else {
                imageList.setExpandStatus(true);
            }

            // For example, with a default height of 300 and an expanded height of 1850, expanding
            // animates 300 to 1850 over 500 ms; collapsing animates back to 300.
            ValueAnimator anim = ValueAnimator.ofInt(startHeight, endHeight);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int height = (int) animation.getAnimatedValue();
                    if (imageList != null) {
                        ViewGroup.LayoutParams layoutParams = imageList.getLayoutParams();
                        layoutParams.height = height;
                        imageList.requestLayout();
                    }
                }
            });
            anim.setDuration(500);
            anim.start();
        }
    }

    public void releaseImages() {
        if (imageList != null) {
            imageList.clearSelection();
        }
    }

    /**
     * Builds the trimming panel only for a selected resource of type 0; it does nothing if a panel
     * already exists or nothing is selected.
     */
    public void showCutView() {
        if (cutView != null) {
            return;
        }

        // Playback is paused before any checks, so it pauses even when no panel ends up being
        // shown.
        if (listener != null) {
            listener.onVideoPause();
        }

        if (imageList == null) {
            return;
        }

        List<InputRes> selectList = imageList.getSelectList();
        if (selectList == null || selectList.size() <= 0) {
            return;
        }

        // A current resource that is still selected is kept; otherwise the last item in the
        // selection is used. For type 0, setCurSel re-enters this method with the new choice.
        if (currentRes != null) {
            if (!selectList.contains(currentRes)) {
                currentRes = selectList.get(selectList.size() - 1);
                if (currentRes != null && currentRes.type == 0) {
                    setCurSel(currentRes);
                }
            }
        } else {
            currentRes = selectList.get(selectList.size() - 1);
            if (currentRes != null && currentRes.type == 0) {
                setCurSel(currentRes);
            }
        }

        // setCurSel above may already have built the panel.
        if (cutView != null) {
            return;
        }

        // Only type 0 resources get a panel.
        if (currentRes == null || currentRes.type != 0) {
            return;
        }

        int startTime = (int) currentRes.startTime;
        int videoDuration = (int) currentRes.sourceOffset;
        int endTime = (int) currentRes.endTime;
        // An end at or before the start means no trim end was stored, so the full source length
        // held in sourceOffset is used. For example, start 2000, end 0 and sourceOffset 10000 give
        // a range of 2000 to 10000.
        if (endTime <= startTime) {
            endTime = videoDuration;
        }
        cutView = new CutEditView(context, startTime, endTime, videoDuration);
        cutView.setOnCutEditViewListener(new CutEditView.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(int playPosition, int start, int end) {
                if (listener != null) {
                    listener.onCutChanged(currentRes, playPosition, start, end);
                }
            }
        });
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching views underneath.
        cutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
        cutView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        View closeBtn = cutView.findViewById(R.id.cutCancelBtn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCutView();
                }
            });
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cutView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.CENTER;
        // The panel is centred at 90% of the screen width; for example, 1080px gives 972px.
        layoutParams.width = (int) (1.0f * ScreenUtils.getScreenWidth(context) * 0.9f);

        // Guards against adding the panel to the content container twice.
        if (((FrameLayout) findViewById(R.id.content_part)).indexOfChild(cutView) < 0) {
            ((FrameLayout) findViewById(R.id.content_part)).addView(cutView, layoutParams);
        }
    }

    public ImageListView getImgListView() {
        return imageList;
    }

    /**
     * Besides storing the listener, this takes the current resource from it and highlights that
     * resource in the list. The highlight only happens if setInputOperator was called earlier.
     */
    public void setBaseEditViewChangedListener(CutViewListener listener) {
        this.listener = listener;
        if (listener != null) {
            currentRes = listener.getCurrentRes();
            if (currentRes != null && imageList != null && inputOperator != null) {
                int index = inputOperator.indexOf(currentRes);
                imageList.setCurSelect(index);
            }
        }
    }

    /**
     * With a panel already shown, this only updates it: it hides the panel for an unselected or
     * non-type-0 resource, and otherwise loads the resource's range into it. With no panel, it
     * tries to build one.
     */
    public void setCurSel(InputRes curSel) {
        currentRes = curSel;

        if (cutView != null) {
            if (imageList != null && curSel != null) {
                List<InputRes> selectList = imageList.getSelectList();
                if (selectList != null && selectList.contains(currentRes) && currentRes.type == 0) {
                    cutView.setVisibility(View.VISIBLE);
                } else {
                    cutView.setVisibility(View.GONE);
                    return;
                }

                int startTime = (int) currentRes.startTime;
                int videoDuration = (int) currentRes.sourceOffset;
                // Progress is a percentage of the source length; for example, start 2500 of 10000
                // gives 25.
                int startProgress = (int) (startTime * 1.0f / videoDuration * 100);
                int endTime = (int) currentRes.endTime;
                // Unlike showCutView, only a non-positive end falls back to the full length here.
                // A stored end of 0 therefore becomes sourceOffset, and its progress becomes 100.
                if (endTime <= 0) {
                    endTime = (int) currentRes.sourceOffset;
                }
                int endProgress = (int) (endTime * 1.0f / videoDuration * 100);
                if (endProgress <= 0) {
                    endProgress = 100;
                }
                cutView.setRange(startTime, startProgress, endTime, endProgress, videoDuration, 100);
            }
        } else {
            showCutView();
        }
    }

    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        imageListListener = listener;
        if (imageList != null) {
            imageList.setImageListViewListener(listener);
        }
    }

    /**
     * The manager is kept for index lookups in setBaseEditViewChangedListener and is also handed
     * to the list.
     */
    public void setInputOperator(SlideshowManager inputOperator) {
        this.inputOperator = inputOperator;
        if (imageList != null) {
            imageList.setInputOperator(inputOperator);
        }
    }

    /**
     * Implemented by the screen that owns playback; onCutChanged receives times in milliseconds
     * together with the resource being trimmed.
     */
    public interface CutViewListener {
        void onVideoPause();

        InputRes getCurrentRes();

        void onCutChanged(InputRes curSel, int playPosition, int start, int end);

        void onConfirm();

        void onCancel();
    }

}
