package org.ixvoro.videoeditor.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.VideoEffectView;

/**
 * Editor screen: a square preview, a seek bar in milliseconds, and toolbar buttons that open edit
 * panels. It also listens to the image list, the preview view and sticker changes.
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener
        , StickerManager.StickerListener {

    public enum EditTab {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background
    }

    private FrameLayout container;

    private VideoEffectView effectView = null;
    private SpecialEffectManager specialEffectManager = null;

    private View contentView;
    private FrameLayout previewContainer;
    private FrameLayout canvasLayout;
    private VideoImageShowView imageShowView;
    private FrameLayout overlayLayout;

    private LinearLayout toolbar;
    private ImageView currentIcon;

    private boolean busy = false;
    private boolean autoAdvance = false;
    private int selectedIndex = 0;
    private int progressMax = 100;
    private int lastProgress = 0;
    private int bottomInset = 0;

    VideoTitleEditView titleEditView;

    private int bottomBarHeight = 0;
    ImageView previewImage;
    View headerView;
    ImageListView imageListView;

    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping the canvas toggles between play and pause.
            if (imageShowView.isPlaying())
                imageShowView.pause();
            else
                imageShowView.start();
        }
    }

    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean seeking = false;
    private int panelWidth = 0;
    private int currentStep;

    private int containerSize;
    private View currentView = null;
    private SlideshowManager mediaManager = null;
    private int selectedIndex2 = -1;
    private int bottomHeight = 0;
    private VideoConvertParam convertParam2 = null;

    private int lastSelectedPos = -1;

    boolean isPreviewing = false;
    boolean isTransPlaying = false;
    StickerCollection stickerManager = new StickerCollection();
    int defaultStickerType = 1;
    ThemeLoader activeTheme = null;

    VideoThemeView themeView = null;
    public boolean isActionPending = false;
    Handler handler = new Handler();

    /**
     * Reuses one theme view. It is added to overlayLayout only once, but it is resized to
     * panelWidth, centered and brought to front on every call.
     */
    private void initThemeView() {
        if (themeView == null) {
            themeView = new VideoThemeView(this);
            themeView.setThemeViewListener(new ThemeListener(this));
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) themeView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = panelWidth;
        if (overlayLayout.indexOfChild(themeView) < 0) {
            overlayLayout.addView(themeView, layoutParams);
        }
        overlayLayout.bringChildToFront(themeView);
    }

    /**
     * Until convertParam2 is set, the preview gets mediaManager through setInputOperator; after
     * that, updateInputOperator is used instead.
     */
    private void applyInputOperator() {
        VideoImageShowView view = imageShowView;
        if (view != null) {
            if (convertParam2 == null) {
                view.setInputOperator(mediaManager);
            } else {
                view.updateInputOperator(mediaManager);
            }
        }
    }

    private static class ActivityClickListener extends SoftHolder<VideoEditorActivity> implements View.OnClickListener {

        public ActivityClickListener(VideoEditorActivity v) {
            super(v);
        }

        @Override
        public void onClick(View v) {
            // get2() may return null. The back click is then dropped rather than acted on.
            VideoEditorActivity activity = get2();
            if (activity == null) {
                return;
            }
            activity.requestSaveOrExit();

        }
    }

    private void initViews() {

        container = (FrameLayout) findViewById(R.id.edit_view_container);
        headerView = findViewById(R.id.header);
        previewImage = (ImageView) findViewById(R.id.previewImage);
        canvasLayout = (FrameLayout) findViewById(R.id.canvas_layout);
        imageShowView = (VideoImageShowView) findViewById(R.id.image_show_view);
        currentIcon = (ImageView) findViewById(R.id.play_icon);
        toolbar = (LinearLayout) findViewById(R.id.footer);
        overlayLayout = (FrameLayout) findViewById(R.id.overlay_container);
        contentView = findViewById(R.id.content_layout);

        // Space left below the square preview, the toolbar and the header
        int heiplus = ScreenUtils.dip2px(VideoEditorActivity.this, 170);
        int helf = ScreenUtils.dip2px(VideoEditorActivity.this, 40);
        // Example at density 3 with a 1920 px screen, panelWidth 1080 and bottomInset 0: 1920 -
        // 1080 - 510 - 120 = 210 px.
        bottomHeight = ScreenUtils.getScreenHeight(VideoEditorActivity.this) - panelWidth - heiplus - helf - bottomInset;
        // When the content does not fit and a navigation bar is showing, the bar is hidden with
        // immersive mode and its height is added back.
        if(bottomHeight < 0){
            if(org.ixvoro.ui.util.ScreenUtils.isNavigationBarShown(this)){
                org.ixvoro.ui.util.ScreenUtils.setImmersiveMode(this);
                bottomHeight = bottomHeight + org.ixvoro.ui.util.ScreenUtils.getNavigationBarHeight(VideoEditorActivity.this);
            }
        }
        // Clamped because a negative height would be read as LayoutParams.MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2).
        if (bottomHeight <= 0) bottomHeight = 0;
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
            contentView.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = bottomHeight;
        }

        layoutParams = previewContainer.getLayoutParams();
        if (layoutParams != null) {
            // Makes the preview container a square with side panelWidth.
            layoutParams.width = layoutParams.height = panelWidth;
        }

        findViewById(R.id.back).setOnClickListener(new ActivityClickListener(this));
        findViewById(R.id.done).setOnClickListener(new SaveClickListener());

        // Must be true before adjustLayoutSize, so the call takes its sizing branch, sets
        // currentStep and bottomBarHeight, and flips the flag back to false.
        isTransPlaying = true;
        adjustLayoutSize();

        // This cast requires canvasLayout's parent to be a FrameLayout. The canvas side is
        // min(currentStep, panelWidth); for example, a currentStep of 1410 with a panelWidth of
        // 1080 gives 1080.
        layoutParams = (FrameLayout.LayoutParams) canvasLayout.getLayoutParams();
        if (currentStep > panelWidth) {
            layoutParams.width = panelWidth;
            layoutParams.height = panelWidth;

            containerSize = panelWidth;
            imageShowView.setContainerWidthAndHeight(containerSize);
        } else {
            layoutParams.width = currentStep;
            layoutParams.height = currentStep;

            containerSize = currentStep;
            imageShowView.setContainerWidthAndHeight(containerSize);
        }
        imageShowView.setOnVideoViewListener(this);
        imageShowView.setOnStickerChangedListener(this);
        canvasLayout.setOnClickListener(new PlayPauseClickListener());

        initHelpPanel(canvasLayout);


        autoAdvance = false;
        selectedIndex = 0;
        progressMax = 100;
        progressBar = (SeekBar) findViewById(R.id.progress);
        currentTimeText = (TextView) findViewById(R.id.time_current);
        totalTimeText = (TextView) findViewById(R.id.time_total);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the preview. Calls to setProgress from code run while
                // seeking is false, so they update the bar without seeking.
                if (seeking) {
                    // Progress is in milliseconds and is shown as mm:ss; 75500 shows as "01:15".
                    currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));
                    if (imageShowView != null) {
                        imageShowView.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                if (imageShowView != null) {
                    // Muting is paired with the unmute in onStopTrackingTouch. Both must stay, or
                    // the listener stays muted after a drag.
                    imageShowView.reset();

                    imageShowView.setListenerMuted(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (imageShowView != null) {
                    imageShowView.setListenerMuted(false);
                }
            }
        });

        findViewById(R.id.btnTheme).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                // The tab switch is posted, so it runs after this click has been dispatched.
                // currentView is updated at once.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Theme);
                    }
                });
                logEvent("Function", "ThemeBtn");
            }
        });
        findViewById(R.id.btnCanvasEffect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap on the Effect button opens the Effect tab directly. The first tap
                // opens Effect_Edit when effects already exist, otherwise Effect.
                if (currentView == v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectTab(EditTab.Effect);
                        }
                    });
                } else {
                    currentView = v;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideToolbarViews();
                            // Created lazily, so size() is 0 until effects are added.
                            if (specialEffectManager == null) {
                                specialEffectManager = new SpecialEffectManager();
                            }
                            if (specialEffectManager.size() > 0) {
                                selectTab(EditTab.Effect_Edit);
                            } else {
                                selectTab(EditTab.Effect);
                            }
                        }
                    });
                }
                logEvent("Function", "Effect");
            }
        });
        findViewById(R.id.btnCut).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCutView();
                    }
                });
                logEvent("Function", "EditCut");
            }
        });
        findViewById(R.id.btnMusic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Audio);
                    }
                });
                logEvent("Function", "Music");
            }
        });
        findViewById(R.id.btnSticker).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The type is recorded even on a second tap. A second tap on the same button runs
                // onBackAction, so the button works as a toggle. Types: 1 sticker, 2 text, 3 GIF.
                defaultStickerType = 1;
                if (currentView == v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackAction();
                        }
                    });
                } else {
                    currentView = v;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleStickerClick(1);
                        }
                    });
                }
                logEvent("Function", "Sticker");
            }
        });
        findViewById(R.id.btnText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                defaultStickerType = 2;
                if (currentView == v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackAction();
                        }
                    });
                } else {
                    currentView = v;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideToolbarViews();
                            handleTextClick();
                        }
                    });

                }
                logEvent("Function", "Text");
            }
        });
        findViewById(R.id.btnGui).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Cut);
                    }
                });
                logEvent("Function", "Cut");
            }
        });
        findViewById(R.id.btnBgColor).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Background);
                    }
                });
                logEvent("Function", "Background");
            }
        });

        findViewById(R.id.edit_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.MainEditBtn);
                    }
                });
                logEvent("Function", "Edit");
            }
        });
        findViewById(R.id.btnBgColor).setVisibility(View.GONE);
        findViewById(R.id.btnFilter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentView = v;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.FitBg);
                    }
                });

                logEvent("Function", "FitBg");
            }
        });

        findViewById(R.id.btnGif).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                defaultStickerType = 3;
                if (currentView == v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackAction();
                        }
                    });
                } else {
                    currentView = v;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleStickerClick(3);
                        }
                    });
                }
                logEvent("Function", "Gif");
            }
        });
        findViewById(R.id.media_length).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this runs at once rather than posted, and it leaves
                // currentView unchanged.
                selectTab(EditTab.Time);
                logEvent("Function", "Time");
            }
        });
    }

    /**
     * Each call flips isTransPlaying. When the flag is true, the call computes sizes. Example at
     * density 3, screen 1920, lastProgress 0, panelWidth 1080: extraHeight = 1920 - 0 - 510 =
     * 1410, which is larger than 1080, so currentStep = 1410.
     */
    private void adjustLayoutSize() {
        if (!isTransPlaying) {
            isTransPlaying = true;
            int totalHeight = ScreenUtils.getScreenHeight(VideoEditorActivity.this);
            int extraHeight = totalHeight - lastProgress - bottomBarHeight - panelWidth;

            // The toolbars are shown again only if no height is left over and the preview mode is
            // on.
            if (extraHeight <= 0 && isPreviewing) {
                showToolbars(true, false);
            }
        } else {
            if (!isPreviewing) {
                hideToolbars(true, false);
            }
            isTransPlaying = false;

            bottomBarHeight = ScreenUtils.dip2px(VideoEditorActivity.this, 170);
            int totalHeight = ScreenUtils.getScreenHeight(VideoEditorActivity.this);
            int extraHeight = totalHeight - lastProgress - bottomBarHeight;


            if (extraHeight - panelWidth > 0) {
                currentStep = extraHeight;
                int restHeight = extraHeight - panelWidth;

                ScreenUtils.dip2px(VideoEditorActivity.this, 40);
            } else {
                // Too little room, so the step falls back to panelWidth. bottomBarHeight becomes
                // whatever height remains, but never less than 120 dp.
                currentStep = panelWidth;
                int newExtra = totalHeight - lastProgress - panelWidth;
                if (newExtra > ScreenUtils.dip2px(VideoEditorActivity.this, 120)) {
                    bottomBarHeight = newExtra;
                } else {
                    bottomBarHeight = ScreenUtils.dip2px(VideoEditorActivity.this, 120);
                }

            }
        }
    }

    private void handleIncomingFile(Intent data) {
        // fileType defaults to 0 when the extra is absent. Without filePath, the method returns
        // before switching tabs.
        int type = data.getIntExtra("fileType", 0);
        String path = data.getStringExtra("filePath");
        if (path == null) {
            return;
        }
        Sticker item = imageShowView.createSticker(type, path);
        if (stickerManager != null) {
            if (item != null) {
                autoAdvance = false;
                StickerItem item2 = new StickerItem();
                item2.textId = item.id;
                item2.textStyle = item;
                // Every sticker from an incoming file is stored as type 3, whatever fileType was.
                // The Gif tab is selected even if createSticker returned null.
                item2.type = 3;
                stickerManager.add(item2);
            }
        }
        selectTab(EditTab.Gif);
    }


    private BaseCutView cutView;

    /**
     * Only one cut view exists at a time. A new one is built only after the cutView field is back
     * to null.
     */
    private void showCutView() {
        if(cutView != null){
            return ;
        }
        cutView = new BaseCutView(this);
        imageListView = cutView.getImgListView();
        cutView.setInputOperator(mediaManager);
        cutView.setImageListViewListener(this);
        cutView.setBaseEditViewChangedListener(new BaseCutView.CutViewListener() {
            @Override
            public void onCancel() {
                // Cancel and confirm do the same thing here: clear busy and dismiss the view.
                busy = false;
                if (cutView != null) {
                    dismissCutView();
                }
            }

            @Override
            public void onConfirm() {
                busy = false;
                if (cutView != null) {
                    dismissCutView();
                }
            }

            @Override
            public InputRes getCurrentRes() {
                if (imageShowView != null && mediaManager != null) {
                    int curPlayMs = imageShowView.getCurPlayMs();
                    return mediaManager.getResAtIndex(curPlayMs);
                }
                return null;
            }

            @Override
            public void onCutChanged(InputRes res, int pos, int start, int end) {
                if (res == null) {
                    return;
                }
                if (mediaManager == null) {
                    return;
                }
                // Edits to a resource that is not in mediaManager are ignored.
                if (!mediaManager.contains(res)) {
                    return;
                }
                autoAdvance = false;
                res.startTime = start;
                res.endTime = end;
                // Clip bounds are written first, so the recomputed duration and the timeline start
                // include the new cut.
                int duration = mediaManager.updateDuration();

                int time = mediaManager.getStartTimeOf(res);
                // When the end handle was moved, the seek lands 12 ms before the clip's end so it
                // stays inside this clip. Example: a timeline start of 5000 with start 1000 and
                // end 4000 gives 5000 + 3000 - 12 = 7988.
                if (pos == end) {
                    time += end - start;
                    time -= 10;
                    time -= 2;
                }

                // The max is set before the progress, because SeekBar clamps progress to the
                // current max.
                progressBar.setMax(duration);
                progressBar.setProgress(time);
                currentTimeText.setText(String.format("%02d:%02d", time / 1000 / 60, time / 1000 % 60));
                //设置最大的结束时间
                totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));

                if (imageListView != null) {
                    imageListView.refresh();
                }
                if (imageShowView != null) {
                    imageShowView.setInputRes(res);
                    imageShowView.seekTo(time);
                }

            }

            @Override
            public void onVideoPause() {
                if (imageShowView != null) {
                    imageShowView.pause();
                }
            }
        });
        // Unlike the callbacks, this line needs mediaManager to be non-null. It passes 0 to the
        // same lookup that getCurrentRes uses.
        cutView.setCurSel(mediaManager.getResAtIndex(0));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cutView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The cut view spans the full screen width and is anchored to the bottom-left of the
        // container.
        layoutParams.width = ScreenUtils.getScreenWidth(VideoEditorActivity.this);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        // The view is added only once, so calling this again does not throw for a view that
        // already has a parent.
        if (container.indexOfChild(cutView) < 0) {
            container.addView(cutView, layoutParams);
        }
        animateEditViewIn();
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Playback is paused before the quality dialog appears.
            if (imageShowView != null) {
                if (imageShowView.isPlaying()) {
                    imageShowView.pause();
                }
            }

            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", "save_click");

            SpeedSelectDialog dialog = new SpeedSelectDialog(VideoEditorActivity.this,
                    new SpeedSelectDialog.OnSpeedSelectListener() {
                        @Override
                        public void onSpeedSelected(int quality) {
                            autoAdvance = false;
                            // The chosen quality is logged with a "P" suffix; a quality of 720
                            // logs "720P_click".
                            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", quality + "P_click");
                            exportVideo(quality);
                        }
                    });
            dialog.show();
        }
    }
}
