/*
 * Bottom editing bar for a slideshow: it shows the image list and opens a slide-in panel where the
 * current image's start and end zoom and pan are edited. Button clicks wired in initView act on
 * the shared srcList and on currentImage, and delegate moves, durations and bitmaps to the
 * EditViewListener. Opening the panel captures a baseline matrix, scale and translation.
 * applyImageMatrix and saveImageTransform convert between that baseline and the image's stored
 * values, which are fractions of the screen width. Call setSrcList before
 * setBaseEditViewChangedListener so the initial selection can be synced.
 */
package org.ixvoro.slideshow.edit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.imagezoom.ImageViewTouch;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.image.ToastUtils;

public class BaseEditView extends FrameLayout implements IEditView {
    private LinearLayout listContainer;
    /**
     * Both heights start at 100 as placeholders. initView replaces collapsedHeight with the list's
     * layout height and expandedHeight with the screen height minus two 50dp bars.
     */
    private int collapsedHeight = 100;
    private int expandedHeight = 100;
    private Context context;
    private ImageListView imageListView;
    private TimeEditView timeEditView;
    /**
     * True while the time overlay has been added to the root layout through the entry button.
     * Every other path that removes the overlay clears it.
     */
    private boolean timeEditShown = false;
    /**
     * Holds the value last pushed to every image by the dynamic effect button. It starts true
     * without writing anything to the images.
     */
    private boolean dynamicEffectEnabled = true;
    /**
     * Set when the slide-in animation ends and cleared when the slide-out finishes. restoreImage
     * acts only while it is true.
     */
    private boolean imageHidden = false;
    private FrameLayout panelLayout;
    TextView hintText;
    ImageViewTouch imageViewTouch;
    RadioButton radioFirst, radioSecond, radioThird;
    /**
     * Used as the unit for stored translations and as the height of the square image view, so X
     * and Y offsets share one scale.
     */
    int screenWidth = 0;

    //当前编辑的图片
    VideoImageRes currentImage = null;
    /**
     * Baseline captured by showEditImage after a reset and fit-to-screen. Stored transforms are
     * relative to it. Before the panel first opens, savedMatrix is null, so applyImageMatrix does
     * nothing, and saves are measured against scale 1 and translation 0.
     */
    Matrix savedMatrix = null;
    float savedScale = 1.0f, savedTransX = 0.0f, savedTransY = 0.0f;

    /**
     * Used only to delay the save after a double tap.
     */
    private Handler handler = new Handler();

    public BaseEditView(Context context) {
        super(context);
        initView(context);
    }

    public BaseEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    // the second radio button edits the end transform, otherwise the start transform is shown
    private void applyImageMatrix() {
        // Returns until showEditImage has set currentImage and the baseline. Example: savedScale
        // 1.2 and start scale 1.5 zoom to 1.8. A start translation of 0.1 on a 1080 px screen adds
        // 108 px to savedTransX. Y is also multiplied by screenWidth, because the view is square.
        if (imageViewTouch == null || currentImage == null || savedMatrix == null) return;
        float curST = currentImage.getStartScale();
        float curSE = currentImage.getEndScale();
        PointF curTST = currentImage.getStartTrans();
        PointF curTSE = currentImage.getEndTrans();
        float scale = savedScale * curST;
        float uTransX = savedTransX + (curTST.x * screenWidth);
        float uTransY = savedTransY + (curTST.y * screenWidth);
        if (radioSecond.isChecked()) {
            scale = savedScale * curSE;
            uTransX = savedTransX + (curTSE.x * screenWidth);
            uTransY = savedTransY + (curTSE.y * screenWidth);
        }
        // Resetting and refitting before applying a copy of the baseline keeps savedMatrix
        // unchanged, so switching radio buttons repeatedly never accumulates offsets.
        imageViewTouch.resetMatrix();
        imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Matrix curMatrix = new Matrix(savedMatrix);
        curMatrix.postTranslate(uTransX, uTransY);
        imageViewTouch.setImageMatrix(curMatrix);
        // Zooms to the target scale, animated over 200 ms.
        imageViewTouch.zoomTo(scale, 200);
    }

    /**
     * Slides the edit panel out to the right and fades the image out. This reverses showEditImage.
     */
    private void showPanel() {
        if (null != panelLayout) {
            FrameLayout.LayoutParams lpRoot =
                    (FrameLayout.LayoutParams) panelLayout.getLayoutParams();
            // Params are built only when the panel has none. The margin of 0 matches where the
            // slide-out begins.
            if (lpRoot == null) {
                lpRoot = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lpRoot.height = ScreenUtils.dip2px(context, 50);
                lpRoot.gravity = Gravity.LEFT;
                lpRoot.leftMargin = 0;
                panelLayout.setLayoutParams(lpRoot);
            }
            final int Sw = screenWidth;
            panelLayout.setVisibility(VISIBLE);

            // The left margin runs from 0 to the screen width over 500 ms. Alpha is (width -
            // margin) / width, so at a margin of 540 on a 1080 px screen the image is at 0.5.
            ValueAnimator animator = ValueAnimator.ofInt(0, Sw);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (null == panelLayout || null==imageViewTouch) {
                        return;
                    }
                    int ml = ((int) animation.getAnimatedValue());
                    ((FrameLayout.LayoutParams) panelLayout.getLayoutParams()).leftMargin = ml;
                    panelLayout.requestLayout();

                    imageViewTouch.setAlpha((screenWidth - ml)*1.0f/(screenWidth*1.0f));
                    // On the last frame the panel turns INVISIBLE, which is what lets the edit
                    // entry button reopen it. The bitmap is released, the view goes GONE, and
                    // imageHidden is cleared so restoreImage cannot bring the image back.
                    if (ml >= Sw) {
                        imageHidden = false;
                        panelLayout.setVisibility(INVISIBLE);
                        imageViewTouch.setImageBitmap(null);
                        imageViewTouch.setVisibility(GONE);
                    }
                }
            });
            animator.setDuration(500);
            animator.start();
        }
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attach set to true, so the layout's children become children of this view
        // and findViewById can reach them.
        inflater.inflate(R.layout.base_edit_view_layout, this, true);
        imageListView = (ImageListView) findViewById(R.id.image_list_view);
        listContainer = (LinearLayout) findViewById(R.id.list_container);

        collapsedHeight = imageListView.getLayoutParams().height;
        // Example: a 1920 px screen where 50dp is 150 px gives 1920 - 300 = 1620.
        expandedHeight =
                (ScreenUtils.getScreenHeight(context) - (ScreenUtils.dip2px(context, 50))*2);
        panelLayout = (FrameLayout) findViewById(R.id.panel_layout);
        hintText = (TextView) findViewById(R.id.hint_text);
        screenWidth = ScreenUtils.getScreenWidth(context);
        imageViewTouch = (ImageViewTouch) findViewById(R.id.image);
        // The image area is a square of screen-width size.
        imageViewTouch.getLayoutParams().height = screenWidth;
        radioFirst = (RadioButton) this.findViewById(R.id.radio_0);
        radioSecond = (RadioButton) this.findViewById(R.id.radio_1);
        radioThird = (RadioButton) this.findViewById(R.id.radio_2);
        // Splits the width left after a 50dp margin into four cells. Example: (1080 - 150) / 4 =
        // 232. The rotate cell takes one cell; the radio row takes three cells plus 3 px and
        // starts one cell in.
        int w = (screenWidth - ScreenUtils.dip2px(context, 50)) / 4;
        this.findViewById(R.id.rotate_fl).getLayoutParams().width = w;
        View radioLl = this.findViewById(R.id.ll_radio);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) radioLl.getLayoutParams();
        if (null != lp) {
            lp.width = w * 3 + 3;
            lp.leftMargin = w;
        }
        imageViewTouch.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                // Saves 300 ms after the tap instead of immediately, so the transform is read as
                // it stands then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveImageTransform();
                    }
                }, 300);
            }
        });
        imageViewTouch.setOnChangedListener(new ImageViewTouch.OnChangedListener() {
            @Override
            public void onChanged() {
                // Every change reported by the image view is written back into currentImage for
                // the checked phase.
                saveImageTransform();
            }
        });
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching views underneath. The touch listener returns false, so normal handling still
        // runs.
        panelLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        panelLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        //编辑时间
        findViewById(R.id.time_edit_entry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle. A shown overlay is removed; otherwise it is created on first
                // use, or the existing one is added again.
                if (null != timeEditView && timeEditShown) {
                    timeEditShown = false;
                    // 隐藏
                    if (((FrameLayout) findViewById(R.id.root)).indexOfChild(timeEditView) >= 0) {
                        ((FrameLayout) findViewById(R.id.root)).removeView(timeEditView);
                    }
                } else {
                    if (null == timeEditView) {
                        // Created once and reused, so these listeners are attached only on the
                        // first open.
                        timeEditView = new TimeEditView(BaseEditView.this.context);
                        timeEditView.setTimeEditViewChangedListener(new TimeEditView.TimeEditListener() {
                            @Override
                            public void onTimeEditChanged(boolean addToAll, float second) {
                                // Without a listener or list view, a duration change is dropped.
                                if (null == listener || null==imageListView) return;
                                List<VideoImageRes> selList = imageListView.getSelectList();
                                if (null!=selList) {
                                    // An empty selection only shows a toast, even when the change
                                    // is meant for every image.
                                    if (0==selList.size()) {
                                        ToastUtils.showToastText(context, "BaseEditView please select on !!!", 0);
                                        return;
                                    }
                                    // addToAll applies the duration to the whole srcList;
                                    // otherwise only the selected images change.
                                    if (!addToAll) {
                                        listener.setDurationForImages(selList, second);
                                    } else {
                                        listener.setDurationForImages(srcList, second);
                                    }
                                    // Redraws the list so the new durations show.
                                    imageListView.refreshAdapter();
                                }else{
                                    Log.e("SlideShow", "BaseEditView imgListView.getSelectList is null!!!");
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
                        // The confirm button is optional in the overlay layout. When it exists, it
                        // closes the overlay the same way the toggle does.
                        View confirmView = timeEditView.findViewById(R.id.confirm_all_button);
                        if (confirmView != null) {
                            confirmView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (timeEditView != null) {
                                        timeEditShown = false;
                                        // 隐藏
                                        if (((FrameLayout) findViewById(R.id.root))
                                                .indexOfChild(timeEditView) >= 0) {
                                            ((FrameLayout) findViewById(R.id.root))
                                                    .removeView(timeEditView);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // Reuses the overlay's own params when present, but always recenters it and
                    // sets its width to 90% of the screen (972 px on a 1080 px screen).
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timeEditView
                            .getLayoutParams();
                    if (null == lp) {
                        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                    }
                    lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                    lp.width = (int) (ScreenUtils.getScreenWidth(context) * 1.0f * 0.9f);
                    // Adds only if the overlay is not already a child, since adding a view that
                    // already has a parent throws IllegalStateException.
                    if (((FrameLayout) findViewById(R.id.root)).indexOfChild(timeEditView) < 0) {
                        ((FrameLayout) findViewById(R.id.root)).addView(timeEditView, lp);
                    }

                    timeEditShown = true;
                }
            }
        });
        //复制图片
        findViewById(R.id.copy_image_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying first closes the time overlay.
                if (null != timeEditView && ((FrameLayout) findViewById(R.id.root))
                        .indexOfChild(timeEditView) >= 0) {
                    ((FrameLayout) findViewById(R.id.root)).removeView(timeEditView);
                }
                if (null != srcList && null != imageListView) {
                    List<VideoImageRes> selList = imageListView.getSelectList();
                    if (null!=selList && selList.size() > 0) {
                        // With one image selected, the copy is inserted at the original's index,
                        // which shifts the original one place right, so the copy sits just before
                        // it. With several selected, copies are appended to the end in selection
                        // order, skipping null entries.
                        if (selList.size() == 1) {
                            VideoImageRes video = selList.get(0);
                            int ix = srcList.indexOf(video);
                            VideoImageRes newV = video.copy();
                            srcList.add(ix, newV);
                        } else {
                            for (VideoImageRes video : selList) {
                                if (null != video) {
                                    VideoImageRes newV = video.copy();
                                    srcList.add(newV);
                                }
                            }
                        }
                    }
                }
                // The listener is told about a change even when nothing was copied.
                if (listener != null) {
                    listener.onImagesChanged();
                }
                timeEditShown = false;
            }
        });
        //编辑图片
        findViewById(R.id.edit_image_entry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only while the panel is INVISIBLE. showEditImage makes it VISIBLE and only
                // the end of showPanel hides it again, so taps during editing are ignored.
                if (null != panelLayout && panelLayout.getVisibility() == INVISIBLE) {
                    showEditImage();
                }
            }
        });
        // hides the preview and selects the current image
        findViewById(R.id.rotate_fl).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the preview without releasing its bitmap.
                if (null != imageViewTouch) {
                    imageViewTouch.setVisibility(INVISIBLE);
                    imageViewTouch.requestLayout();
                }
                if (null != listener) {
                    //获取图片
                    currentImage = listener.getCurrentImage();
                    VideoImageRes lastImage = null;
                    if (currentImage == null && imageListView != null) {
                        List<VideoImageRes> selList = imageListView.getSelectList();
                        if (selList != null && selList.size() > 0) {
                            lastImage = selList.get(selList.size() - 1);
                        }
                    }
                    if (null != currentImage) {
                        if (null != lastImage && currentImage != lastImage) {
                            int ix = srcList.indexOf(currentImage);
                            imageListView.setCurSelect(ix);
                        }
                    } else {
                        currentImage = lastImage;
                    }
                    listener.selectImage(currentImage);
                }
            }
        });
        //切换动态效果
        findViewById(R.id.dynamic_effect_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the time overlay. With an empty or missing list, it returns before the
                // flag, icon or images change.
                if (null != timeEditView && ((FrameLayout) findViewById(R.id.root))
                        .indexOfChild(timeEditView) >= 0) {
                    ((FrameLayout) findViewById(R.id.root)).removeView(timeEditView);
                }
                timeEditShown = false;
                if (null == srcList || srcList.size() <= 0) {
                    return;
                }
                // Flips the flag, marks the icon selected while effects are off, shows a toast,
                // and writes the new value to each image in srcList.
                if (dynamicEffectEnabled) {
                    dynamicEffectEnabled = false;
                    findViewById(R.id.base_edit_sound_icon).setSelected(true);
                    ToastUtils.showToastText(context, "\u52a8\u6001\u6548\u679c \u5173\u95ed !!!", 0);
                    for (VideoImageRes image : srcList) {
                        image.setDynamicEffectEnabled(false);
                    }
                } else {
                    dynamicEffectEnabled = true;
                    findViewById(R.id.base_edit_sound_icon).setSelected(false);
                    ToastUtils.showToastText(context, "\u52a8\u6001\u6548\u679c \u6253\u5f00 !!!", 0);
                    for (VideoImageRes image : srcList) {
                        image.setDynamicEffectEnabled(true);
                    }
                }
            }
        });
        //向左移动
        findViewById(R.id.move_left_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Reordering is left entirely to the listener.
                    listener.moveLeft();
                }
            }
        });
        //向右移动
        findViewById(R.id.move_right_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.moveRight();
                }
            }
        });
        //编辑完毕,恢复
        findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming ends editing by sliding the panel out.
                showPanel();
            }
        });
        radioFirst.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isFirst) {
                // Any radio change redisplays the transform for the phase now checked. The
                // checked-state argument is not used.
                applyImageMatrix();
            }
        });
        radioSecond.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isFirst) {
                applyImageMatrix();
            }
        });
        radioThird.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isFirst) {
                applyImageMatrix();
            }
        });
    }

    /**
     * The inverse of applyImageMatrix. Scale is divided by savedScale. Translation is the pixel
     * difference from the baseline, truncated to int, then divided by screenWidth. Example: scale
     * 1.8 with baseline 1.2 stores 1.5. X 300 with baseline 192 stores 108 / 1080 = 0.1.
     */
    private void saveImageTransform() {
        if (null != imageViewTouch) {
            if (currentImage != null) {
                float scale = imageViewTouch.getScale() / savedScale;
                int transX = (int) (imageViewTouch.getTransX() - savedTransX);
                int transY = (int) (imageViewTouch.getTransY() - savedTransY);
                float tx = transX / (screenWidth * 1.0f);
                float ty = transY / (screenWidth * 1.0f);
                // The second radio writes the end values. Any other state writes the start values.
                if(radioSecond.isChecked()){
                    currentImage.setEndScale(scale);
                    currentImage.setEndTrans(new PointF(tx, ty));
                }else {
                    currentImage.setStartScale(scale);
                    currentImage.setStartTrans(new PointF(tx, ty));
                }
                // The third radio also writes the end values, so editing in that mode makes start
                // and end identical.
                if (radioThird.isChecked()) {
                    currentImage.setEndScale(scale);
                    currentImage.setEndTrans(new PointF(tx, ty));
                }
            }
        }
    }

    //显示编辑界面
    private void showEditImage() {
        // Without a listener, nothing opens.
        if (null != listener) {
            Bitmap bm = listener.getCurrentBitmap();
            //获取图片
            currentImage = listener.getCurrentImage();
            VideoImageRes lastImage = null;
            // Unlike the rotate handler, the last selected entry is looked up even when the
            // listener already has a current image.
            if(null!=listener && null!=imageListView){
                List<VideoImageRes> selList = imageListView.getSelectList();
                if(selList!=null && selList.size()>0){
                    lastImage = selList.get(selList.size()-1);
                }
            }
            // When the listener's image differs from the last selected one, the list selection
            // moves to the listener's image. With no listener image, the last selected one is
            // edited.
            if (null != currentImage) {
                if (null != lastImage && currentImage != lastImage) {
                    int ix = srcList.indexOf(currentImage);
                    imageListView.setCurSelect(ix);
                }
            } else {
                currentImage = lastImage;
            }
            // Returns without changing the panel when there is no image, or when the bitmap is
            // missing or recycled.
            if (null == currentImage) {
                return;
            } else if (null == bm || bm.isRecycled()) {
                return;
            }
            if (null != panelLayout && null != imageViewTouch) {
                FrameLayout.LayoutParams lpRoot =
                        (FrameLayout.LayoutParams) panelLayout.getLayoutParams();
                // New params place the panel one screen width to the right, which is off-screen.
                if (lpRoot == null) {
                    lpRoot = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    lpRoot.height = ScreenUtils.dip2px(context, 50);
                    lpRoot.gravity = Gravity.LEFT;
                    lpRoot.leftMargin = screenWidth;
                    panelLayout.setLayoutParams(lpRoot);
                }
                // Width and margin are reset on every open, so the slide always starts fully
                // off-screen.
                int Sw = ScreenUtils.getScreenWidth(context);
                lpRoot.width = Sw;
                lpRoot.leftMargin = Sw;
                panelLayout.setVisibility(VISIBLE);
                if(!bm.isRecycled()) {
                    imageViewTouch.setImageBitmap(bm);
                }
                // Starts nearly transparent and fades in as the panel slides.
                imageViewTouch.setAlpha(0.01f);
                imageViewTouch.setVisibility(VISIBLE);
                imageViewTouch.resetMatrix();
                imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                imageViewTouch.setScaleEnabled(true);
                imageViewTouch.setScrollEnabled(true);

                // The baseline must be captured after the reset and fit but before
                // applyImageMatrix. Otherwise it would include this image's stored transform, and
                // every later save would be measured from the wrong point.
                savedMatrix = new Matrix(imageViewTouch.getImageViewMatrix());
                savedScale = imageViewTouch.getScale();
                savedTransX = imageViewTouch.getTransX();
                savedTransY = imageViewTouch.getTransY();
                //应用变换
                applyImageMatrix();

                // The margin runs from the screen width to 0 over 500 ms. Alpha rises from near 0
                // to 1 by the same formula as the slide-out.
                ValueAnimator animator = ValueAnimator.ofInt(Sw, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (null == panelLayout || null==imageViewTouch) {
                            return;
                        }
                        int ml = ((int) animation.getAnimatedValue());
                        ((FrameLayout.LayoutParams) panelLayout.getLayoutParams()).leftMargin = ml;
                        panelLayout.requestLayout();

                        // Marks the image as shown once the panel is within 5 px of its final
                        // position.
                        if(ml<=5){
                            imageHidden = true;
                        }

                        imageViewTouch.setAlpha((screenWidth - ml)*1.0f/(screenWidth*1.0f));
                    }
                });
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    public ImageListView getImgListView() {
        return imageListView;
    }

    /**
     * Animates the list between its collapsed and expanded heights, starting from its current
     * height. The hint is visible only when collapsed.
     */
    public void toggleListExpand() {
        if (null != imageListView) {
            int height = imageListView.getLayoutParams().height;
            int to = expandedHeight;
            int collapsed = collapsedHeight;
            if (imageListView.isExpanded()) {
                to = collapsed;
                imageListView.setExpandStatus(false);
                hintText.setVisibility(VISIBLE);
            } else {
                hintText.setVisibility(INVISIBLE);
                imageListView.setExpandStatus(true);
            }

            ValueAnimator animator = ValueAnimator.ofInt(height, to);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = ((int) animation.getAnimatedValue());
                    if (imageListView != null) {
                        imageListView.getLayoutParams().height = value;
                        imageListView.requestLayout();

                        ((FrameLayout.LayoutParams) listContainer.getLayoutParams()).bottomMargin =
                                value;
                    }
                    if (null != panelLayout) {
                        ((FrameLayout.LayoutParams) panelLayout.getLayoutParams()).bottomMargin =
                                value;
                    }
                }
            });
            animator.setDuration(500);
            animator.start();
            // Closes the time overlay as soon as the animation starts.
            hideTimeEdit();
        }
    }

    /**
     * Clears the list selection and resets the time slider. It does not remove views or listeners.
     */
    public void release() {
        if (imageListView != null) {
            imageListView.clearSelection();
        }
        if (timeEditView != null) {
            timeEditView.resetSeekBar();
        }
    }

    /**
     * Callbacks through which the host supplies the current image and bitmap and applies moves,
     * durations and list changes.
     */
    public interface EditViewListener {
        void moveLeft();

        void moveRight();

        VideoImageRes getCurrentImage();

        void setDurationForImages(List<VideoImageRes> imgs, float duration);

        void onImagesChanged();

        Bitmap getCurrentBitmap();

        void selectImage(VideoImageRes image);
    }

    private EditViewListener listener;
    /**
     * The caller's list itself is stored, so copies and dynamic effect changes made here alter the
     * caller's list in place.
     */
    private List<VideoImageRes> srcList = null;
    private ImageListView.ImageListViewListener imageListViewListener;

    /**
     * The two IEditView callbacks take no action here.
     */
    @Override
    public void cantWork() {
    }

    @Override
    public void didntWork() {
    }

    /**
     * Syncs the list selection to the listener's current image only if srcList is already set.
     */
    public void setBaseEditViewChangedListener(EditViewListener listener) {
        this.listener = listener;
        if (listener != null) {
            currentImage = listener.getCurrentImage();
            if (currentImage != null && null!=imageListView) {
                if(null!=srcList) {
                    int ix = srcList.indexOf(currentImage);
                    imageListView.setCurSelect(ix);
                }
            }
        }
    }

    /**
     * Records the new image, but the bitmap shown comes from the listener, and it is swapped only
     * while the preview is visible.
     */
    public void setCurSel(VideoImageRes sel) {
        currentImage = sel;
        if (imageViewTouch.getVisibility() == VISIBLE) {
            if (null != listener) {
                Bitmap bm = listener.getCurrentBitmap();
                if (null != bm && !bm.isRecycled()) {
                    imageViewTouch.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Kept here and forwarded to the list view.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener l) {
        this.imageListViewListener = l;
        if (null != imageListView) {
            imageListView.setImageListViewListener(l);
        }
    }

    /**
     * Shares the list with the list view, so both read and modify the same entries.
     */
    public void setSrcList(List<VideoImageRes> list) {
        srcList = list;
        if (null != imageListView) {
            imageListView.setSrcList(list);
        }
    }

    /**
     * Safe to call when no overlay exists; it then only clears the flag.
     */
    public void hideTimeEdit() {
        timeEditShown = false;
        if (timeEditView != null && ((FrameLayout) findViewById(R.id.root))
                .indexOfChild(timeEditView) >= 0) {
            ((FrameLayout) findViewById(R.id.root)).removeView(timeEditView);
        }
    }

    public boolean isTimeEditShowing() {
        return timeEditShown;
    }

    /**
     * Brings the image back at full opacity only after a slide-in has finished and before a
     * slide-out has completed.
     */
    public void restoreImage() {
        if(imageHidden && null!=imageViewTouch){
            imageViewTouch.setVisibility(VISIBLE);
            imageViewTouch.setAlpha(1.0f);
        }
    }
}
