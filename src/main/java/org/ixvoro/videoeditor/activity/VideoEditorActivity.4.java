package org.ixvoro.videoeditor.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.activity.GifLibraryActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.MainEditBarView;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.widget.TextDialogFragment;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.VideoBgBar;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.StickerPickerView;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;

public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    // Target object for the "marginTop" animators.
    private static class ViewHolder {
        public ViewHolder(View view) {
            this.view = view;
        }

        private View view;
    }

    /**
     * The declaration order of these constants sets the panel slide direction in selectTab:
     * switching to a constant declared at or before the current one uses direction 1, a later one
     * uses direction 2. Reordering them changes which way panels move.
     */
    public enum EditTab {
        Theme,  //主题
        Effect,
        Cut_Edit,
        Effect_Edit,
        Audio, //音频
        Gif,
        Sticker,
        Text,
        MainEditBtn,
        FitBg,
        Cut,
        Time,
        Background //修改背景

    }

    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectController = null;

    private SpecialEffectManager specialEffectManager = null;

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Playback is paused before the quality dialog opens. The chosen quality is passed to
            // exportVideo after autoAdvance is cleared.
            if (imageShowView != null && imageShowView.isPlaying()) {
                imageShowView.pause();
            }
            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", "save_click");
            new SpeedSelectDialog(VideoEditorActivity.this, new SpeedSelectDialog.OnSpeedSelectListener() {

                @Override
                public void onSpeedSelected(int quality) {
                    autoAdvance = false;
                    FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", quality + "P_click");
                    exportVideo(quality);
                }
            }).show();
        }

    }

    private boolean autoAdvance = false;

    private VideoImageShowView imageShowView;
    private TimeSeekBar timeSeekBar;
    private SoftReference<TextDialogFragment> cachedView;

    private FrameLayout previewContainer;

    private int lastProgress = 0;
    private int bottomInset = 0;

    private FrameLayout container;
    private FrameLayout bottomContainer;
    private boolean animating = false;

    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;

    private int panelWidth = 0;
    private org.ixvoro.videoeditor.edit.view.fitbackground.FitBgBarView fitBgView;
    private SlideshowManager mediaManager = null;
    private VideoConvertParam convertParam2 = null;
    private MainEditBarView mainEditBar;
    private BaseCutView cutView;
    private BaseEditView editView;
    private FitCutView cutPanel;
    boolean isPreviewing = false;
    EditTab currentTab = EditTab.Effect;
    MusicControlBar musicController = null;

    VideoBgBar backgroundView = null;

    int lastSelectedIndex;
    int currentIndex = 0;
    int timeOffset = 0;

    org.ixvoro.videoeditor.edit.view.filter.FilterView cropView = null;

    TransEditView transEditView = null;
    StickerCollection stickerManager = new StickerCollection();
    StickerPickerView controlView;
    int defaultStickerType = 1;

    VideoThemeView themeView = null;

    Handler handler = new Handler();

    private void selectTab(EditTab tab) {
        hideToolbarViews();

        ((TextView) findViewById(R.id.txtCut)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtEffect)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtGif)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtSticker)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtText)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtMusic)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtTime)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtEdit)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtBackground)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txtTheme)).setTextColor(Color.WHITE);
        int primaryColor = getResources().getColor(R.color.theme_primary);

        View nextView = null;
        View lastView = null;
        String name = null;
        if (tab == EditTab.Theme) {
            ((TextView) findViewById(R.id.txtTheme)).setTextColor(primaryColor);
            if(null == themeView){
                initThemeView();
                // Item 0 is applied once, 100 ms after the theme panel is first created, and only
                // when no convert parameters are loaded.
                if(themeView !=null &&convertParam2 ==null){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            themeView.applyItem(0);
                        }
                    },100);
                }
            }
            nextView = themeView;
            name = "Theme";
        } else if (tab == EditTab.Effect) {
            ((TextView) findViewById(R.id.txtEffect)).setTextColor(primaryColor);
            if (null == effectView) {
                showVideoEffectView();
            }
            nextView = effectView;
            name = "Effect";
        } else if (tab == EditTab.Cut_Edit) {
            ((TextView) findViewById(R.id.txtCutEdit)).setTextColor(primaryColor);
        } else if (tab == EditTab.Effect_Edit) {
            // The effect edit bar shares the Effect highlight. It is shown and bounced on every
            // selection, not only the first.
            View editBar = findViewById(R.id.eftEditBar);
            if (null != editBar) {
                editBar.setVisibility(View.VISIBLE);
                bounceView(editBar);
            }
            ((TextView) findViewById(R.id.txtEffect)).setTextColor(primaryColor);
            if (null == effectController) {
                showSpecialEffectBar();
            }
            // One SpecialEffectManager is created and handed to the bar on every selection, so
            // effect state survives switching tabs.
            if (null == specialEffectManager) {
                specialEffectManager = new SpecialEffectManager();
            }
            effectController.setSpecialEffectManager(specialEffectManager);
            nextView = effectController;

        } else if (tab == EditTab.Audio) {
            ((TextView) findViewById(R.id.txtMusic)).setTextColor(primaryColor);
            if (null == musicController) {
                showMusicBar();
            }
            nextView = musicController;
            name = "Music";
        } else if (tab == EditTab.Sticker) {
            // Sticker, Text and Gif share controlView and stickerManager. Only the type passed to
            // setStickerSource changes: 1 for Sticker, 2 for Text, 3 for Gif.
            defaultStickerType = 1;
            ((TextView) findViewById(R.id.txtSticker)).setTextColor(primaryColor);
            if (null == controlView) {
                showControlView(defaultStickerType);
            }
            if (null == stickerManager) {
                stickerManager = new StickerCollection();
            }
            controlView.setStickerSource(stickerManager, defaultStickerType);
            nextView = controlView;

            View editBar = findViewById(R.id.stickerEditBar);
            if (null != editBar) {
                editBar.setVisibility(View.VISIBLE);
                bounceView(editBar);
            }
            name = "Sticker";
        } else if (tab == EditTab.Text) {
            defaultStickerType = 2;
            ((TextView) findViewById(R.id.txtText)).setTextColor(primaryColor);
            if (null == controlView) {
                showControlView(defaultStickerType);
            }
            if (null == stickerManager) {
                stickerManager = new StickerCollection();
            }
            controlView.setStickerSource(stickerManager, defaultStickerType);
            nextView = controlView;

            View editBar = findViewById(R.id.txtEditBar);
            if (null != editBar) {
                editBar.setVisibility(View.VISIBLE);
                bounceView(editBar);
            }
            name = "Text";
        } else if (tab == EditTab.Cut) {
            ((TextView) findViewById(R.id.txtCut)).setTextColor(primaryColor);
            nextView = cutPanel;
            name = "Cut";
        } else if (tab == EditTab.Background) {
            ((TextView) findViewById(R.id.txtBackground)).setTextColor(primaryColor);
            if (null == backgroundView) {
                showVideoBgBar();
            }
            nextView = backgroundView;
        } else if (tab == EditTab.MainEditBtn) {
            ((TextView) findViewById(R.id.txtEdit)).setTextColor(primaryColor);
            if (null == mainEditBar) {
                showMainEditBar();
            }
            nextView = mainEditBar;
            name = "Edit";
        } else if (tab == EditTab.FitBg) {
            ((TextView) findViewById(R.id.txtFrame)).setTextColor(primaryColor);
            if (null == fitBgView) {
                showFitBgBar();
            }
            // The original option is offered only when exactly one resource is loaded and its type
            // is 0. Otherwise it stays hidden.
            if (null != mediaManager) {
                fitBgView.setOriginalVisib(false);
                if (mediaManager.getResCount() == 1) {
                    InputRes inputRes = mediaManager.getResAtIndex(0);
                    if (null != inputRes && inputRes.type == 0) {
                        fitBgView.setOriginalVisib(true);
                    }
                }
            }
            nextView = fitBgView;
            name = "Frame";
        } else if (tab == EditTab.Time) {
            ((TextView) findViewById(R.id.txtTime)).setTextColor(primaryColor);

            if (null == timeSeekBar) {
                showTimeSeekBar();
            }
            nextView = timeSeekBar;
            name = "Time";
        } else if (tab == EditTab.Gif) {
            defaultStickerType = 3;
            ((TextView) findViewById(R.id.txtGif)).setTextColor(primaryColor);
            if (null == controlView) {
                showControlView(defaultStickerType);
            }
            if (null == stickerManager) {
                stickerManager = new StickerCollection();
            }
            controlView.setStickerSource(stickerManager, defaultStickerType);
            nextView = controlView;

            View editBar = findViewById(R.id.gifEditBar);
            if (null != editBar) {
                editBar.setVisibility(View.VISIBLE);
                bounceView(editBar);
            }
            name = "Gif";
        }

        // The lazy creation, highlight and sticker-source setup above run even when the tab is
        // already selected; only the analytics event and the slide are skipped for a repeat tap.
        if (tab == currentTab) {
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            FlurryEventUtils.logEvent(this, "slideshow_function_click", "slideshow_function_click", name);
        }

        if (currentTab == EditTab.Theme) {
            lastView = themeView;
        } else if (currentTab == EditTab.Effect) {
            lastView = effectView;
        } else if (currentTab == EditTab.Effect_Edit) {
            lastView = effectController;
        } else if (currentTab == EditTab.Audio) {
            lastView = musicController;
        } else if (currentTab == EditTab.Sticker) {
            lastView = controlView;
        } else if (currentTab == EditTab.Text) {
            lastView = controlView;
        } else if (currentTab == EditTab.Cut) {
            lastView = cutPanel;
        } else if (currentTab == EditTab.Background) {
            lastView = backgroundView;
        } else if (currentTab == EditTab.MainEditBtn) {
            lastView = mainEditBar;
        } else if (currentTab == EditTab.FitBg) {
            lastView = fitBgView;
        } else if (currentTab == EditTab.Time) {
            lastView = timeSeekBar;
        } else if (currentTab == EditTab.Gif) {
            lastView = controlView;
        }
        // Sticker, Text and Gif share one panel, so switching among them needs no slide.
        boolean sameTool = false;
        if ((currentTab == EditTab.Sticker || currentTab == EditTab.Text || currentTab == EditTab.Gif) && (tab == EditTab.Sticker || tab == EditTab.Text || tab == EditTab.Gif)) {
            sameTool = true;
        }
        int direction = 1;
        if (!sameTool) {
            if (tab.compareTo(currentTab) <= 0) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        // currentTab must change before the slide starts, so a tap during the 300 ms animation
        // compares against the new tab.
        currentTab = tab;

        if (!sameTool) {
            slidePanels(nextView, lastView, direction);
        }
    }

    /**
     * The field lastSelectedIndex receives a play time in ms, not an index. timeOffset is the time
     * into the current resource: at 7500 ms in a resource that starts at 5000 ms it is 2500.
     * mediaManager must be non-null whenever imageShowView is.
     */
    private void savePlayPosition() {
        if (null != imageShowView) {
            lastSelectedIndex = imageShowView.getCurPlayMs();
            currentIndex = imageShowView.getCurPlayIndex();
            timeOffset = lastSelectedIndex - mediaManager.getStartTime(currentIndex);
        }
    }


    /**
     * Animates xpos from panelWidth down to 0 over 300 ms. With panelWidth 720 and direction 1,
     * first moves from leftMargin -720 to 0 (enters from the left) while second moves from 0 to
     * 720. With direction 2, first goes from 720 to 0 and second from 0 to -720. A null view is
     * skipped, so a tab with no panel still slides the other one. Both views need FrameLayout
     * parents for the layout-params cast.
     */
    private void slidePanels(final View first, final View second, int animIndex) {
        final int direction = animIndex;
        ValueAnimator animator = ValueAnimator.ofInt(panelWidth, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int xpos = (Integer) animation.getAnimatedValue();
                if (direction == 1) {
                    if (null != first) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
                        params.leftMargin = -xpos;
                        first.requestLayout();
                    }

                    if (null != second) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) second.getLayoutParams();
                        params.leftMargin = panelWidth - xpos;
                        second.requestLayout();
                    }
                } else {
                    if (null != first) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
                        params.leftMargin = xpos;
                        first.requestLayout();
                    }

                    if (null != second) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) second.getLayoutParams();
                        params.leftMargin = xpos - panelWidth;
                        second.requestLayout();
                    }
                }


            }
        });
        animator.setDuration(300);
        animator.start();
    }


    /**
     * Returns an empty string when external storage is not mounted, so callers must treat "" as no
     * output directory. Otherwise it creates the rootDir folder under the public Movies directory
     * if needed.
     */
    private String getOutputDirectory() {
        String name = "";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            path += "/" + SlideShowStore.rootDir;
            File sdDir = new File(path);
            if (!sdDir.exists()) {
                sdDir.mkdirs();
            }
            name = path;
        }
        return name;
    }


    /**
     * isPreviewing is set before the animators start, so the bottom animator's end handler reads
     * the latest state. If showToolbars runs before this animation ends, the margin left in place
     * is the one for the toolbars shown. noAnim still animates, but over 10 ms.
     */
    private void hideToolbars(boolean noAnim, boolean hideBottom) {
        isPreviewing = true;
        int duration = 400;
        if (noAnim) {
            duration = 10;
        }
        // The preview's top margin moves from lastProgress - bottomInset to lastProgress, and the
        // bottom bar from -bottomInset to 0. showToolbars runs the same ranges in reverse.
        ObjectAnimator animator = ObjectAnimator.ofInt(new ViewHolder(previewContainer), "marginTop", lastProgress - bottomInset, lastProgress);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        if (hideBottom) {
            ObjectAnimator bottomanim = ObjectAnimator.ofInt(new ViewHolder(bottomContainer), "marginTop", bottomInset * -1, 0);
            bottomanim.setDuration(duration);
            bottomanim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The final margin comes from isPreviewing at end time, not from which method
                    // started the animation: 0 while previewing, -bottomInset otherwise.
                    if (isPreviewing) {
                        ((RelativeLayout.LayoutParams) bottomContainer.getLayoutParams()).topMargin = 0;
                    } else {
                        ((RelativeLayout.LayoutParams) bottomContainer.getLayoutParams()).topMargin = -bottomInset;
                    }
                    if (hideBottom) {
                        bottomContainer.requestLayout();
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            bottomanim.start();
        }

        animator.start();
        animating = false;
    }

    /**
     * Mirror of hideToolbars: isPreviewing is cleared first and both margins are animated back
     * toward the toolbar layout.
     */
    private void showToolbars(boolean noAnim, boolean hideBottom) {
        isPreviewing = false;
        int duration = 400;
        if (noAnim) {
            duration = 10;
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(new ViewHolder(previewContainer), "marginTop", lastProgress, lastProgress - bottomInset);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (hideBottom) {
            ObjectAnimator bottomanim = ObjectAnimator.ofInt(new ViewHolder(bottomContainer), "marginTop", 0, bottomInset * -1);
            bottomanim.setDuration(duration);
            bottomanim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isPreviewing) {
                        ((RelativeLayout.LayoutParams) bottomContainer.getLayoutParams()).topMargin = 0;
                    } else {
                        ((RelativeLayout.LayoutParams) bottomContainer.getLayoutParams()).topMargin = -bottomInset;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            bottomanim.start();
        }
        animator.start();
        animating = true;
    }

    /**
     * setPackage limits the implicit action to activities in this app. Request code 2 marks the
     * music result.
     */
    private void openMusicLibrary() {
        Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 2);
    }

    /**
     * Type 3 is the value the Gif tab passes. At most 20 GIFs are allowed; at 20 or more, only a
     * toast is shown.
     */
    private void openGifLibrary() {
        int gifSize = stickerManager.sizeByType(3);
        if (gifSize < 20) {
            Intent intent = new Intent(this, GifLibraryActivity.class);
            // A set removes duplicate sources before they are passed as "used" to the library
            // screen. Request code 3 marks its result.
            Set<String> exists = new HashSet<>();
            for (int i = 0; i < gifSize; i++) {
                Sticker s = stickerManager.getByType(i, 3).textStyle;
                if (null != s && (s instanceof GifSticker)) {
                    GifSticker gifSticker = (GifSticker) s;
                    exists.add(gifSticker.getSource());
                }
            }
            String[] source = exists.toArray(new String[exists.size()]);
            intent.putExtra("used", source);
            startActivityForResult(intent, 3);
        } else {
            ToastUtils.showToastRes(this, R.string.max_gif_count, Toast.LENGTH_SHORT);
        }
    }


    /**
     * Moves transEditView from leftMargin equal to the screen width to 0 over 300 ms. The null
     * check runs every frame because the field can be cleared during the animation.
     */
    private void slideOutTransView() {
        final int sw = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(sw, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (null != transEditView) {
                    int xpos = (Integer) animation.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) transEditView.getLayoutParams();
                    params.leftMargin = xpos;
                    transEditView.requestLayout();
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Slides cutView from leftMargin 0 to the screen width. On the last frame, where ValueAnimator
     * yields exactly the end value sw, it is removed from the container, its images are released
     * and the field is cleared. The null checks keep frames after that point from touching it.
     */
    private void dismissCutView() {
        final int sw = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(0, sw);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (null != cutView) {
                    int xpos = (Integer) animation.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cutView.getLayoutParams();
                    params.leftMargin = xpos;
                    cutView.requestLayout();

                    if (xpos == sw) {
                        if (null != cutView) {
                            // removeView runs only if the view is still a child, so release and
                            // clearing still happen when it was already detached.
                            int index = container.indexOfChild(cutView);
                            if (index >= 0) {
                                container.removeView(cutView);
                            }
                            cutView.releaseImages();
                            cutView = null;
                        }
                    }
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void refreshTimeline() {
        updateTimeline(true);
    }

    /**
     * Same slide-out and teardown as dismissCutView, for editView, which is released with
     * release().
     */
    private void dismissEditView() {
        final int sw = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(0, sw);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (null != editView) {
                    int xpos = (Integer) animation.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editView.getLayoutParams();
                    params.leftMargin = xpos;
                    editView.requestLayout();

                    if (xpos == sw) {
                        if (null != editView) {
                            int index = container.indexOfChild(editView);
                            if (index >= 0) {
                                container.removeView(editView);
                            }
                            editView.release();
                            editView = null;
                        }
                    }
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Clamps currentIndex to 0..count-1 and timeOffset into the resource, seeks when
     * changePosition is true, then redraws the seek bar and the mm:ss labels. It does nothing if
     * the manager, the player or every resource is missing.
     */
    private synchronized void updateTimeline(boolean changePosition) {
        if (null == mediaManager || null == imageShowView) {
            return;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex >= mediaManager.getResCount()) {
            currentIndex = mediaManager.getResCount() - 1;
        }
        InputRes ires = mediaManager.getResAtIndex(currentIndex);
        if (null == ires) {
            ires = mediaManager.getResAtIndex(0);
        }
        if (null == ires) {
            return;
        }

        // A negative offset becomes 2 ms. An offset beyond the resource becomes cachedLength - 10,
        // so for cachedLength 3000 an offset of 3500 becomes 2990 and stays inside the same
        // resource.
        if (timeOffset < 0) {
            timeOffset = 2;
        } else if (timeOffset > ires.cachedLength) {
            timeOffset = ires.cachedLength - 10;
        }

        int duration = imageShowView.getTotalTimeMs();
        int curPos = imageShowView.getCurPlayMs();
        if (curPos < 0) {
            curPos = 0;
            if (changePosition) {
                imageShowView.seekTo(0);
            }
        } else if (curPos > duration) {
            curPos = duration;
            if (changePosition) {
                imageShowView.seekTo(curPos);
            }
        } else {
            // Seeking to the resource start plus timeOffset restores the in-resource position
            // saved by savePlayPosition, even after resources before it change length.
            if (changePosition) {
                int startOfRes = mediaManager.getStartTimeOf(ires);
                imageShowView.seekTo(startOfRes + timeOffset);
            }
        }

        progressBar.setProgress(curPos);
        progressBar.setMax(duration);

        // Minutes do not wrap at 60: 125400 ms shows "02:05" and 3700000 ms shows "61:40".
        currentTimeText.setText(String.format("%02d:%02d", curPos / 1000 / 60, (curPos / 1000) % 60));
        totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, (duration / 1000) % 60));

    }


    /**
     * Same slide-out and teardown for cropView. Its last frame removes the view, releases it and
     * sets the field to null.
     */
    private void dismissOverlayView() {
        final int sw = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(0, sw);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (null != cropView) {
                    int xpos = (Integer) animation.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cropView.getLayoutParams();
                    params.leftMargin = xpos;
                    cropView.requestLayout();

                    if (xpos == sw) {
                        if (null != cropView) {
                            int index = container.indexOfChild(cropView);
                            if (index >= 0) {
                                container.removeView(cropView);
                            }
                            cropView.release();
                            cropView = null;
                        }
                    }
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }
}
