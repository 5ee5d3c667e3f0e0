package org.ixvoro.videoeditor.activity;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;

import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.instatextview.textview.KeyboardLayoutResizer;
import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.MainEditBarView;
import org.ixvoro.videoeditor.edit.view.fitbackground.FitBgBarView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.VideoBgBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

public class VideoEditorActivity extends FragmentActivityTemplate_two implements
        ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener,
        StickerManager.StickerListener {

    private ImageView currentIcon = null;

    private VideoImageShowView imageShowView;

    private MainEditBarView mainEditBar;

    private FrameLayout bottomContainer;

    protected boolean backEnabled = true;

    private InterstitialAd interstitialAd;

    private TextView currentTimeText = null;

    private SeekBar progressBar = null;

    /**
     * Width and left margin given to the overlay bars.
     */
    private int panelWidth = 0;

    private int menuMode = 2;

    private FrameLayout container, overlayLayout;

    private boolean busy = false;

    /**
     * Cleared by every user edit in the overlay panels.
     */
    private boolean autoAdvance = false;

    private boolean firstShow = true;

    private Handler mainHandler = new Handler();

    MusicControlBar musicController = null;

    MusicSelectView musicSelectView = null;

    String musicPath = null;

    private String audioTitle;

    VideoBgBar videoBgBar = null;

    TransEditView transEditView = null;

    VideoTitleEditView.TitleInfo titleInfo = new VideoTitleEditView.TitleInfo();

    private int currentStep;

    private VideoEffectView effectView = null;

    Handler handler = new Handler();

    private SpecialEffectEditBar effectController = null;

    private SpecialEffectManager specialEffectManager = null;

    private FitBgBarView fitBgView;

    public ThemeItem activeTheme2 = null;

    /**
     * Tabs accepted by selectTab.
     */
    public enum EditTab {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker,
        Text, MainEditBtn, FitBg, Cut, Time, Background
    }

    /**
     * Finish listener for text editing that reaches the activity through SoftHolder and returns to
     * the Text tab when editing ends.
     */
    public static class FinishEditTextCall extends SoftHolder<VideoEditorActivity>
            implements InstaTextView3.OnEditTextListener {

        public FinishEditTextCall(VideoEditorActivity act) {
            super(act);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
            // get() can return null, and then the callback does nothing.
            final VideoEditorActivity a = get();
            if (a == null)
                return;
            // Posting defers the tab switch until the text view's finish callback has returned.
            a.handler.post(new Runnable() {
                @Override
                public void run() {
                    a.selectTab(EditTab.Text);
                }
            });
        }

    }

    /**
     * Slides transEditView off to the right by animating its left margin from 0 to the screen
     * width over 300 ms, then detaches it.
     */
    private void removeTextViewWithAnimation() {
        final int destMargin = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(0, destMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The field can be cleared while the animation runs, so each frame checks it
                // first.
                if (transEditView == null)
                    return;
                int margin = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) transEditView.getLayoutParams();
                lp.leftMargin = margin;
                transEditView.requestLayout();
                // On the last frame the animated value equals destMargin exactly, so this branch
                // runs once. Clearing the field makes any later update return early.
                if (margin == destMargin && transEditView != null) {
                    int index = container.indexOfChild(transEditView);
                    if (index >= 0)
                        container.removeView(transEditView);
                    transEditView.reset();
                    transEditView = null;
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void showMusicBar() {
        musicController = new MusicControlBar(this);

        float videoVolume = 1.0f;
        float musicVolume = 1.0f;
        if (imageShowView != null) {
            videoVolume = imageShowView.getVideoVolume();
            musicVolume = imageShowView.getAudioVolume();
        }

        if (musicPath != null) {
            if (musicController != null) {
                // An explicit audioTitle wins. Otherwise the title is the text after the last '/',
                // so "dir/song.mp3" gives "song.mp3". A path with no '/' after its first
                // character, or one ending in '/', gives an empty title.
                int last = musicPath.lastIndexOf("/");
                String title = audioTitle;
                if (title == null) {
                    if (last > 0 && last < musicPath.length() - 1) {
                        title = musicPath.substring(last + 1, musicPath.length());
                    } else {
                        title = "";
                    }
                }
                musicController.setMusicInfo(0, 0, 0, 0, title, videoVolume, musicVolume);
                musicController.setDeleteBtnState(true);
            }

            // One slider encodes both levels. With video volume above 0.5 it is 100 minus half the
            // music volume, so video 1.0 and music 0.6 give 70. Otherwise it is half the video
            // volume, so 0.4 gives 20.
            int progress = 0;
            if (videoVolume > 0.5)
                progress = 100 - (int) (musicVolume * 100 / 2);
            else
                progress = (int) (videoVolume * 100 / 2);
            musicController.setVolume(progress);

        } else {
            // Without music the slider shows the video volume on a 0 to 100 scale.
            musicController.setVolume((int) (100.0 * videoVolume));
        }

        musicController.setOnCutClickListener(
                new MusicControlBar.ControlBarListener() {

                    @Override
                    public void onVolumeChangedByUser(int volume, int music) {
                        // Every user edit in these panels clears autoAdvance.
                        autoAdvance = false;
                        if (imageShowView != null)
                            imageShowView.setRange(volume, music);
                    }

                    @Override
                    public void adjustVolume(int volume, int music) {
                        // This only clears autoAdvance. The volume itself is applied in
                        // onVolumeChangedByUser.
                        autoAdvance = false;
                    }

                    @Override
                    public void onSelectClick() {
                        if (imageShowView != null) {
                            imageShowView.pause();

                            FlurryEventUtils.logEvent(VideoEditorActivity.this,
                                    "slideshow_music_use",
                                    "slideshow_music_use",
                                    "music_store_show");

                            currentIcon.setVisibility(View.VISIBLE);

                            // With backEnabled the external music library opens; otherwise an
                            // in-window selector covers the root container.
                            if (backEnabled) {
                                openMusicLibrary();
                            } else {

                                musicSelectView = new MusicSelectView(VideoEditorActivity.this);
                                musicSelectView.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {
                                    @Override
                                    public void onBack() {
                                        removeMusicView();
                                    }

                                    @Override
                                    public void onPlay(String path, int type, int index) {
                                        // A null path skips playback, but the selector still
                                        // closes and the delete button is still enabled.
                                        autoAdvance = false;
                                        if (path != null) {
                                            playMusic(path, type, index);
                                        }
                                        removeMusicView();
                                        if (musicController != null)
                                            musicController.setDeleteBtnState(true);
                                    }

                                    @Override
                                    public void onScanRequest() {

                                        try {
                                            Intent it = new Intent(VideoEditorActivity.this, MusicSelectActivity.class);
                                            it.putExtra("ProcMode", 86);
                                            // The pick comes back through onActivityResult with
                                            // request code 257. A failure to start is only
                                            // printed.
                                            startActivityForResult(it, 257);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                // The empty listener makes the selector consume taps so they do
                                // not fall through to the editor below.
                                musicSelectView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                FrameLayout container = (FrameLayout) findViewById(R.id.activity_root_container);
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) musicSelectView.getLayoutParams();
                                if (lp == null) {
                                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                                }
                                int index = container.indexOfChild(musicSelectView);
                                // busy is set before the selector is attached. The view is added
                                // only if absent and is always raised to the top.
                                busy = true;
                                if (index < 0) {
                                    container.addView(musicSelectView, lp);
                                }
                                container.bringChildToFront(musicSelectView);
                            }

                        }

                    }

                    @Override
                    public void onDeleteClick() {
                        FlurryEventUtils.logEvent(VideoEditorActivity.this,
                                "slideshow_music_use",
                                "slideshow_music_use",
                                "confirm");

                        autoAdvance = false;
                        // Deleting clears the stored path, stops playback and restores both volume
                        // ranges to 100.
                        musicPath = null;
                        if (imageShowView != null) {
                            imageShowView.stopPlayback();
                            imageShowView.setRange(100, 100);
                        }

                    }

                    @Override
                    public void onSeekStop() {
                        FlurryEventUtils.logEvent(VideoEditorActivity.this,
                                "slideshow_music_use",
                                "slideshow_music_use",
                                "volume_adjust");
                    }

                });
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) musicController.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Width and left margin both equal panelWidth, as for the other bars.
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        lp.gravity = Gravity.CENTER;

        int index = overlayLayout.indexOfChild(musicController);
        // This bar is brought to front only when first added, while the other panels are raised on
        // every call.
        if (index < 0) {
            overlayLayout.addView(musicController, lp);
            overlayLayout.bringChildToFront(musicController);
        }
    }

    private void loadInterstitialAd() {
        String adId = AdConfig.getVideoBackInterAdId();

        // The ad is requested only when the config allows it and the unit id is non-empty.
        // Otherwise interstitialAd is left as it was.
        if (AdConfig.shouldShowBackInterAd() && !TextUtils.isEmpty(adId)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adId);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    private void showVideoBgBar() {
        int defbar = 20;
        if (videoBgBar == null) {
            videoBgBar = new VideoBgBar(this);
            videoBgBar.setOnVideoBgListener(new VideoBgBar.VideoBgListener() {

                @Override
                public void onColorChanged(int color) {
                    autoAdvance = false;
                    if (imageShowView != null) {
                        imageShowView.setBgColor(color);
                    }
                }

                @Override
                public void onBlurChanged(int blur) {
                    autoAdvance = false;
                    if (imageShowView != null) {
                        imageShowView.pause();
                        // A blur of 0 from the bar is sent as 1, so the view never receives 0 from
                        // this listener.
                        if (blur == 0) {
                            imageShowView.setBlurSize(1);
                        } else {
                            imageShowView.setBlurSize(blur);
                        }
                    }
                }
            });
            // The default maximum and the initial blur of 20 are applied only when the bar is
            // first built.
            videoBgBar.setMaxBlurSize(defbar);
            if (imageShowView != null)
                imageShowView.setBlurSize(defbar);
        }
        // Every call resyncs colour, blur and the gallery pointer from the current view state. The
        // defaults apply only when there is no view.
        int pincolor = Color.BLACK;
        int pinblur = defbar;
        boolean fill = true;
        if (imageShowView != null) {
            pincolor = imageShowView.getBgColor();
            pinblur = imageShowView.getBlurSize();
            fill = imageShowView.isFillEnabled();
        }
        videoBgBar.setPointTo(pincolor);
        videoBgBar.setBlurSize(pinblur);
        // The gallery pointer is shown only when fill is off.
        if (fill ) {
            videoBgBar.setGalleryPointerViewVisibility(false);
        } else {
            videoBgBar.setGalleryPointerViewVisibility(true);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoBgBar.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        lp.gravity = Gravity.CENTER;
        int index = overlayLayout.indexOfChild(videoBgBar);
        if (index < 0) {
            overlayLayout.addView(videoBgBar, lp);
        }
        overlayLayout.bringChildToFront(videoBgBar);
    }

    private void showFitBgBar() {
        // This bar reads the view state only when it is first built, so later calls keep the bar's
        // own settings.
        if (fitBgView == null) {
            fitBgView = new FitBgBarView(this);
            int pincolor = Color.BLACK;
            int pinblur = 20;
            boolean fill = true;
            if (imageShowView != null) {
                fitBgView.setFitState(imageShowView.getFitState());
                int defbar = 20;
                fitBgView.setMaxBlurSize(defbar);
                pincolor = imageShowView.getBgColor();
                pinblur = imageShowView.getBlurSize();
                fill = imageShowView.isFillEnabled();
            } else {
                // Without a view the fit state starts at 1.
                fitBgView.setFitState(1);
                int defbar = 20;
                fitBgView.setMaxBlurSize(defbar);
            }
            fitBgView.setPointTo(pincolor);
            fitBgView.setBlurSize(pinblur);
            if (fill ) {
                fitBgView.setGalleryPointerViewVisibility(false);
            } else {
                fitBgView.setGalleryPointerViewVisibility(true);
            }
            fitBgView.setOnFitBgBarListener(new FitBgBarView.FitBgBarListener() {

                @Override
                public void onColorChanged(int color) {
                    autoAdvance = false;
                    if (imageShowView != null) {
                        imageShowView.setBgColor(color);
                    }
                }

                @Override
                public void onBlurChanged(int blur) {
                    autoAdvance = false;
                    if (imageShowView != null) {
                        // As in the background bar, 0 is sent as 1.
                        if (blur == 0) {
                            imageShowView.setBlurSize(1);
                        } else {
                            imageShowView.setBlurSize(blur);
                        }
                    }
                }

                @Override
                public void onFitSelected(int state) {
                    autoAdvance = false;
                    if (imageShowView != null) {
                        imageShowView.setFitState(state);
                    }
                }
            });
            // An empty click listener makes the panel clickable, so taps on it are consumed
            // instead of reaching the views underneath.
            fitBgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fitBgView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lp.gravity = Gravity.CENTER;
        lp.width = panelWidth;

        int index = overlayLayout.indexOfChild(fitBgView);
        if (index < 0) {
            overlayLayout.addView(fitBgView, lp);
        }
        overlayLayout.bringChildToFront(fitBgView);
    }

    private InstaTextView3 textView;

    /**
     * Requires imageShowView to be set. Links the text view and the show view in both directions,
     * then installs the add and finish callbacks.
     */
    private void initTextView() {
        textView = findViewById(R.id.textEdit_view);
        KeyboardLayoutResizer.attach(this);
        textView.getShowTextView().setStickerCanvasView(imageShowView.getSfcView_faces());
        imageShowView.setStickerData(textView.getShowTextView());
        textView.setFinishAddTextCall(new StickerAddCall(this));
        textView.setFinishEditTextCall(new FinishEditTextCall(this));
    }

    private void showMainEditBar() {
        if (mainEditBar == null) {
            mainEditBar = new MainEditBarView(this);
            mainEditBar.setMainEditBarListener(new MainEditBarView.MainEditBarListener() {
                @Override
                public void onSelect(MainEditBarView.EditBarItem selectItem) {
                    // Edit, Filter and Trans mark the activity busy before building their views.
                    // Text, Sticker, SpecialEffect and FitBg go through selectTab instead.
                    if (selectItem == MainEditBarView.EditBarItem.Edit) {
                        busy = true;
                        initEditView();
                        logEvent("VideoEdit_Edit", "edit");
                    } else if (selectItem == MainEditBarView.EditBarItem.Text) {
                        selectTab(EditTab.Text);
                        logEvent("VideoEdit_Edit", "text");
                    } else if (selectItem == MainEditBarView.EditBarItem.Filter) {
                        busy = true;
                        initFilterView();
                        logEvent("VideoEdit_Edit", "filter");
                    } else if (selectItem == MainEditBarView.EditBarItem.Sticker) {
                        selectTab(EditTab.Sticker);
                        logEvent("VideoEdit_Edit", "sticker");
                    } else if (selectItem == MainEditBarView.EditBarItem.SpecialEffect) {
                        selectTab(EditTab.Effect);
                        logEvent("VideoEdit_Edit", "effect");
                    } else if (selectItem != MainEditBarView.EditBarItem.MovieSticker
                            && selectItem != MainEditBarView.EditBarItem.MutiMusic
                            && selectItem != MainEditBarView.EditBarItem.RecordAudio) {
                        // MovieSticker, MutiMusic and RecordAudio do nothing here
                        if (selectItem == MainEditBarView.EditBarItem.Trans) {
                            busy = true;
                            setupTransEdit();
                            logEvent("VideoEdit_Edit", "transfer");
                        } else if (selectItem == MainEditBarView.EditBarItem.FitBg) {
                            selectTab(EditTab.FitBg);
                            logEvent("VideoEdit_Edit", "fitBg");
                        } else if (selectItem == MainEditBarView.EditBarItem.AddRes) {
                            logEvent("VideoEdit_Edit", "addRes");
                            Intent intent = new Intent(VideoEditorActivity.this, TemplateMultiVideoSelectorActivity.class);
                            // The shared selection is cleared before picking more media. The
                            // result returns with request code 259, and menuMode is passed along.
                            SlideShowStore.selectedMedia = null;
                            intent.putExtra("AddImage", true);
                            intent.putExtra("menu_mode", menuMode);
                            startActivityForResult(intent, 259);
                        }
                    }
                }

            });
            // The listener and visibility flags are set only when the bar is first built.
            mainEditBar.setFitBgVisible(false);
            mainEditBar.setAddResVisible(true);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainEditBar.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        lp.gravity = Gravity.CENTER;

        int index = overlayLayout.indexOfChild(mainEditBar);
        if (index < 0) {
            overlayLayout.addView(mainEditBar, lp);
        }
        overlayLayout.bringChildToFront(mainEditBar);
    }

    private int selectedIndex = 0;

    private void showSpecialEffectBar() {
        if (specialEffectManager == null) {
            specialEffectManager = new SpecialEffectManager();
        }
        if (effectController == null) {
            effectController = new SpecialEffectEditBar(getApplicationContext());
            // Duration falls back to 100 without a view and is read only when the bar is first
            // built.
            int duration = 100;
            if (imageShowView != null)
                duration = imageShowView.getTotalTimeMs();

            effectController.setVideoDuration(duration);
            effectController.setSpecialEffectEditBarListener(new SpecialEffectEditBar.SpecialEffectEditBarListener() {
                @Override
                public void onAddClicked() {
                    if (imageShowView != null)
                        imageShowView.pause();
                    if (specialEffectManager == null)
                        specialEffectManager = new SpecialEffectManager();
                    // At most 30 effects are allowed. At the limit a toast is posted and the tab
                    // is not opened.
                    if (specialEffectManager.size() >= 30) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String tip = String.format(getResources().getString(R.string.special_effect_reach_limit),
                                        30);
                                ToastUtils.showToastText(VideoEditorActivity.this.getApplicationContext(),
                                        tip, Toast.LENGTH_SHORT);
                            }
                        });
                    } else {
                        selectTab(EditTab.Effect);
                    }
                }

                @Override
                public void onEffectSelected(final int index) {
                    autoAdvance = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // 移除效果
                            if (specialEffectManager != null) {
                                SpecialEffectRes effect = specialEffectManager.removeEffect(index);
                                // The view is refreshed and loop playback enabled only when an
                                // effect was actually removed. The bar is refreshed either way.
                                if (effect != null) {
                                    if (imageShowView != null) {
                                        imageShowView.setSpecialEffectShowManager(specialEffectManager);
                                        imageShowView.enableLoopPlayback();
                                    }
                                }

                                if (effectController != null)
                                    effectController.setSpecialEffectManager(specialEffectManager);
                            }

                        }
                    });

                }

                @Override
                public void onEffectParamChanged(int index, float intensity,
                                                 float ratio, boolean intensityChanged) {
                    autoAdvance = false;
                    if (imageShowView != null)
                        imageShowView.pause();
                    if (specialEffectManager != null) {

                        SpecialEffectRes mapItem = specialEffectManager.getEffect(index);
                        if (mapItem != null) {

                            // Intensity and ratio are compared at 1/1000 precision, so 0.5004 and
                            // 0.5001 both become 500 and count as unchanged.
                            int oldIntensityi = (int) (mapItem.getIntensity() * 1000);
                            int oldRatioi = (int) (mapItem.getRatio() * 1000);
                            int newIntensityi = (int) (intensity * 1000);
                            int newRatioi = (int) (ratio * 1000);

                            // The curve follows intensity unless intensity is flagged unchanged,
                            // its scaled value matches the old one and only the ratio moved; then
                            // it follows ratio.
                            float newCurveValue = intensity;
                            if (!intensityChanged && newIntensityi == oldIntensityi && newRatioi != oldRatioi)
                                newCurveValue = ratio;

                            mapItem.setIntensityAndRatio(intensity, ratio);

                            if (imageShowView != null) {
                                imageShowView.setSpeed(newCurveValue);

                                if (progressBar != null) {
                                    // Progress is the curve value scaled to the total length. For
                                    // example, 0.5 with 20000 ms gives 10000, shown as "00:10".
                                    int progress = (int) (newCurveValue * imageShowView.getTotalTimeMs());
                                    progressBar.setProgress(progress);
                                    currentTimeText.setText(String.format("%02d:%02d",
                                            progress / 1000 / 60, (progress / 1000) % 60));
                                }
                            }
                        }

                    }
                }

            });
        }

        effectController.setSpecialEffectManager(specialEffectManager);
        // Requires imageShowView. Both the bar and the view get the same manager on every call.
        imageShowView.setSpecialEffectShowManager(specialEffectManager);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) effectController.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        // The effect bar sits at the bottom, while the other panels are centred.
        lp.gravity = Gravity.BOTTOM;
        int index = overlayLayout.indexOfChild(effectController);
        if (index < 0) {
            overlayLayout.addView(effectController, lp);
        }
        overlayLayout.bringChildToFront(effectController);
    }

    /**
     * Created once and wired to effectSelectionListener, then raised above the other overlays on
     * each call.
     */
    private void showVideoEffectView() {
        if (effectView == null) {
            effectView = new VideoEffectView(this);
            effectView.setSpecialEffectViewListener(effectSelectionListener);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) effectView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = Gravity.CENTER;
        lp.width = panelWidth;

        int index = overlayLayout.indexOfChild(effectView);
        if (index < 0) {
            overlayLayout.addView(effectView, lp);
        }
        overlayLayout.bringChildToFront(effectView);
    }

}
