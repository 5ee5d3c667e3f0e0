/*
 * Runs a single-clip video editing screen on Android. It gets a clip path from an intent extra, a
 * shared video or a saved draft, and previews it in a VideoShowView2. The user can then add
 * effects, music, stickers, text, GIFs, filters, a background, a cut range and picture-in-picture.
 * Toolbar taps post to uiHandler and end in switchMode, which builds each panel lazily inside the
 * shared overlay container and slides the previous panel out. Edit callbacks clear alreadySaved,
 * while stickerCollection, specialEffects and the music fields hold the state that export reads
 * back. Export runs exportVideo, then message 290 or 291 on uiHandler, then beginSaveVideo, which
 * fills exportParam and either opens the share screen or stores a draft.
 */
package org.ixvoro.videoeffect.activity;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import common.app.storage.AppStorage;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.instatextview.textview.KeyboardLayoutResizer;
import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.mediautils.audiodeal.PathUtils;
import org.ixvoro.slideshow.activity.GifLibraryActivity;
import org.ixvoro.slideshow.activity.MineAndDraftActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.ad.BackAdLayout;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.TextDrawSaver;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.sticker.json.LibMaterialsActivity;
import org.ixvoro.slideshow.sticker.online.OnlineDownloadView;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.utils.ActionDialog;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.activity.LoadingDialog;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.text.draw.sticker.TextSticker;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.videoeditor.widget.TextDialogFragment;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.useless.IActivity;
import org.ixvoro.videoeffect.widget.FilterBar;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.OnCutView;
import org.ixvoro.videoeffect.widget.PIPPresenter;
import org.ixvoro.videoeffect.widget.PIPPresenter2;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.StickerPickerView;
import org.ixvoro.videoeffect.widget.VideoBgBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.ixvoro.videoeffect.widget.VideoShowView2;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;
import org.norratec.onlinemusiclibrary.music.MusicLoader;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * The activity is its own listener for playback progress, sticker changes, toolbar clicks, filter
 * picks and PIP picks, so those callbacks all write the same fields that export later reads.
 */
public class VideoEffectActivity extends FragmentActivityTemplate_two implements VideoShowView2.OnVideoViewListener,
        VideoShowView2.OnStickerChangedListener, View.OnClickListener, FilterBar.OnFilterClickListener,
        PIPPresenter.PIPSelectListener, IActivity {
    /**
     * Toolbar button tapped last. A second tap on the same sticker, text or GIF button goes to
     * handleToolbarReclick and adds a new item instead of reopening the panel. A second tap on the
     * effect button forces the effect picker.
     */
    View lastSelectedView = null;
    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectEditBar = null;
    private SpecialEffectManager specialEffects = null;
    /**
     * True while a panel that covers the editor is open (trim panel, sticker store, music list,
     * cut, filter or PIP bar). onKeyDown reads it so that the back key closes panels instead of
     * leaving the screen.
     */
    private boolean panelOpen = false;
    /**
     * Cleared by every edit callback and by every activity result, and restored from the share
     * screen's "isSaved" extra. While it is true and exportParam exists, exportVideo keeps the
     * previous parameters and beginSaveVideo jumps straight to the share page.
     */
    private boolean alreadySaved = false;
    private FrameLayout overlayContainer;
    /**
     * Set by the cut callbacks, and reset to 0 and the full source duration when a cut is
     * cancelled.
     */
    private int cutStart = 0;
    private int cutEnd = 100;
    /**
     * Set to 50dp in onCreate and subtracted from the screen height in toggleLayout.
     */
    private int topBarHeight = 0;
    /**
     * Records the last direction requested: hidePanels sets it true and animatePanels sets it
     * false.
     */
    boolean panelHidden = false;
    ImageView progressIcon = null;
    SeekBar seekBar = null;
    TextView currentTimeText = null;
    TextView totalTimeText = null;
    InstaTextView3 textEditor;
    /**
     * True only between touch start and touch stop on the seek bar. onProgressChanged from
     * playback calls seekBar.setProgress, which fires the bar's listener. Without this gate every
     * playback tick would seek the video back onto itself.
     */
    boolean userSeeking = false;
    FrameLayout bottomPanel;
    FrameLayout topPanel;
    /**
     * Read once in onCreate before initViews. It is the width given to every panel and the slide
     * distance used in animateSwitch.
     */
    int screenWidth = 0;
    private SpecialEffectAdapter filterEffectAdapter;
    private int savedFilterIndex;
    private LinearLayout bottomBarLayout;
    /**
     * Fixed at 50dp in onCreate. bottomPanelHeight starts at 0 and is recomputed in toggleLayout.
     */
    private int bottomBarHeight = 0;
    private int bottomPanelHeight = 0;
    private OnCutView cutPanel;
    private FitCutView fitCutView;
    private StickerManager stickerManager;
    private View toolbarView;
    /**
     * Height left for the toolbar after the square preview, a 170dp area, a 40dp button row and
     * the bottom bar, floored at 0. Half of its sum with bottomBarHeight is also the offset used
     * to hide the bottom panel.
     */
    private int availableHeight = 0;
    /**
     * Pending work on this handler is cleared on the back key and in onDestroy.
     */
    private Handler backHandler = new Handler();

    /**
     * Taken from the "draft" extra. When it is non-null, onCreate takes its input path from it and
     * restoreDraft replays it; restoreDraft then sets it back to null.
     */
    private VideoConvertParam draftParam = null;

    // false: save as draft, true: go to the share page
    private boolean shareAfterExport = true;

    boolean initializing = false;
    private int previewSize;
    private int previewAreaHeight;
    private int pendingIndex = -1;

    private FrameLayout previewContainer;
    private FilterBar filterBar;
    private PIPPresenter pipPresenter;

    /**
     * Read from the "pip" extra by readPipIntent. When it carries an overlay path, onCreate opens
     * PIP mode and the trim panel's confirm reapplies it.
     */
    private PIPRes pip;
    private String fallbackId = "4934";
    private ImageView watermarkView;
    private ImageView closeButton;
    private RelativeLayout adHintLayout;

    /**
     * Set when beginSaveVideo releases the player before opening the share screen. onResume then
     * reattaches audio and reloads the video once and clears it.
     */
    boolean needsReload = false;
    /**
     * True after animatePanels and false after hidePanels. The animation end listeners read it, so
     * the call made last decides the final margin even when an earlier animation ends later.
     */
    boolean panelShown = false;

    NativeAd nativeAd;
    VideoShowView2 videoView;
    BackAdLayout backAdLayout;
    /**
     * Held through a SoftReference, so get() may return null once the collector clears it;
     * dismissEditDialog checks for that.
     */
    private SoftReference<TextDialogFragment> editDialogRef;
    private View exportButton;
    private View saveQualityButton;
    /**
     * Path of the clip being edited. It comes from loadInputPath or from the draft, and onResume
     * reloads from it after a share round trip.
     */
    private String inputPath;
    /**
     * Last size reported by onVideoSizeChanged. writeWatermark falls back to the container's width
     * while it is still 0.
     */
    int previewWidth;
    int previewHeight;

    /**
     * Receives picks from the effect grid. The result of effect.copy() is appended to
     * specialEffects, which is created on first use. The view update is then posted: the view gets
     * the manager again, refreshes its effects, plays, and the edit bar replaces the grid.
     */
    private VideoEffectView.SpecialEffectListener effectListener = new VideoEffectView.SpecialEffectListener() {
        @Override
        public void onEffectSelected(final int position, final SpecialEffectRes effect) {
            alreadySaved = false;
            if (specialEffects == null) {
                specialEffects = new SpecialEffectManager();
            }
            specialEffects.addEffect(effect.copy());
            if (videoView != null) {
                // Posted so that the view calls and switchMode run on the main looper after the
                // picker's callback has returned.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        videoView.setSpecialEffectShowManager(specialEffects);
                        videoView.refreshSpecialEffects();
                        videoView.play();
                        // show the effect edit bar
                        switchMode(EditMode.Effect_Edit);
                    }
                });
            }
        }

        @Override
        public void onEffectLocked(int position, SpecialEffectRes effect, SpecialEffectAdapter adapter) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onApply() {
        }
    };

    // Current editing mode
    EditMode editMode = EditMode.Effect;

    /**
     * Attached to the export button. It routes through handleBackPress, so the tap shows the back
     * ad or the exit dialog, whose confirm saves a draft at a 720 short side.
     */
    protected class ExportClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            handleBackPress();
        }

    }

    /**
     * Attached to the quality button. It pauses playback, logs the tap and opens a selection
     * dialog. The chosen value is handed to exportVideo as the target short side of the output.
     */
    protected class SaveQualityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
            FlurryEventUtils.logEvent(VideoEffectActivity.this, "image_quality", "image_quality", "save_click");
            SpeedSelectDialog selectDialog = new SpeedSelectDialog(VideoEffectActivity.this,
                    new SpeedSelectDialog.OnSpeedSelectListener() {

                        @Override
                        public void onSpeedSelected(int speed) {
                            // Cleared so that exportVideo rebuilds exportParam at the newly chosen
                            // size even when nothing else changed since the last export.
                            alreadySaved = false;
                            FlurryEventUtils.logEvent(VideoEffectActivity.this, "image_quality", "image_quality", speed + "P_click");
                            exportVideo(speed);
                        }
                    });
            selectDialog.show();
        }
    }

    /**
     * Created empty in initViews, sized by exportVideo, filled by beginSaveVideo, and handed to
     * the share screen or the draft store.
     */
    private VideoConvertParam exportParam;

    /**
     * Title from the music library result or from a draft. When set it is shown instead of a title
     * taken from the file name.
     */
    private String audioTitle;

    /**
     * The declaration order matters: switchMode compares ordinals to choose the slide direction,
     * so reordering these values flips panel animations.
     */
    enum EditMode {Effect, Effect_Edit, Audio, Gif, Filter, Sticker, Text, Cut, Background, PIP}

    // Music related variables
    MusicControlBar musicBar = null;
    MusicSelectView musicSelectView = null;
    /**
     * The music path and its range are remembered so that onResume can reattach the same audio
     * after the player was released for the share screen.
     */
    String musicPath = null;
    int musicStartMs = 0;
    int musicEndMs = -1;

    // Background bar
    VideoBgBar backgroundBar = null;

    // ========== Panel layout ==========
    boolean layoutCollapsed = false;
    /**
     * Flips layoutCollapsed. Collapsing only hides the panels when the screen has no height left
     * over. Expanding shows the panels, resets the bottom panel to 170dp and recomputes
     * previewAreaHeight. initViews sets layoutCollapsed to true before its call, so start-up
     * always takes the expanding branch. Example at density 3 with a 1080 wide screen and top bar
     * 150: a height of 2000 gives 2000-150-510-1080 = 260 and a preview area of 1340.
     */
    private void toggleLayout() {
        if (!layoutCollapsed) {
            layoutCollapsed = true;
            // Height left once the top bar, the bottom panel and a square preview as wide as the
            // screen are taken out. When it is 0 or less and the panels are showing, they are
            // hidden with the 10 ms animation.
            int spareHeight = ScreenUtils.getScreenHeight(this) - topBarHeight - bottomPanelHeight - screenWidth;
            if (spareHeight <= 0) {
                if (panelShown) hidePanels(true, false);
            }

        } else {
            if (!panelShown) animatePanels(true, false);
            layoutCollapsed = false;
            bottomPanelHeight = ScreenUtils.dip2px(this, 170);
            int expandHeight = ScreenUtils.getScreenHeight(this) - topBarHeight - bottomPanelHeight - screenWidth;

            if (expandHeight > 0) {
                // the available preview area is higher than the screen width
                previewAreaHeight = ScreenUtils.getScreenHeight(this) - topBarHeight - bottomPanelHeight;
                // When the surplus is below 40dp the toggle button is removed from layout. With a
                // screen height of 1800 in the example above the surplus is 60, which is under 120
                // px, so the button goes.
                if (expandHeight < ScreenUtils.dip2px(this, 40)) {
                    View toggleButton = findViewById(R.id.btn_layout_toggle);
                    toggleButton.setVisibility(View.GONE);
                }
            } else {
                // the available preview area is not higher than the screen width
                previewAreaHeight = screenWidth;
                // The panel gets whatever remains under a square preview, but at least 120dp. A
                // screen height of 1600 gives 1600-150-1080 = 370, which is above 360, so
                // bottomPanelHeight becomes 370.
                expandHeight = ScreenUtils.getScreenHeight(this) - topBarHeight - screenWidth;
                if (expandHeight > ScreenUtils.dip2px(this, 120)) {
                    bottomPanelHeight = expandHeight;
                } else {
                    bottomPanelHeight = ScreenUtils.dip2px(this, 120);
                }
            }
        }
    }

    // ================================= UI Handler ==========================================
    Handler uiHandler = new Handler() {

        // The Handler is built by a field initializer while the activity is constructed on the
        // main thread, so it runs on the main looper. Message 290 renders sticker images first;
        // 291 and 292 call beginSaveVideo directly.
        @Override
        public void handleMessage(Message msg) {

            // Built on every message: a dot-prefixed folder named after the title string under
            // AppStorage's root, with "tmp" inside it.
            final String tempPath = String.format("%s/.%s/tmp", AppStorage.getRootDir().toString(),
                    VideoEffectActivity.this.getResources().getString(R.string.slideshow_str_title));

            switch (msg.what) {
                // Renders every sticker, text and gif item on the view into tempPath, then starts
                // the save with the resulting list.
                case 290:
                    // Recreates the folder before rendering: a missing folder is created, an
                    // existing one is deleted and created again. If any of that throws, creation
                    // is tried once more.
                    File tempDir = new File(tempPath);

                    try {
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        } else {
                            Log.i("Test", "confirm path:"+tempPath);
                            tempDir.delete();
                            tempDir.mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                    }

                    int unit = exportParam.outputHeight > exportParam.outputWidth ? exportParam.outputHeight
                            : exportParam.outputWidth;

                    // Size of the canvas the stickers are drawn against, taken from the live
                    // container when it has been laid out. The fallback assumes a screen-wide
                    // square, except when fitState is 1, where the output aspect is kept. Example
                    // with fitState 1 and a screen width of 1080: output 1280x720 gives 1080x607;
                    // output 720x1280 gives 1920, which is capped to a height of 1080 and a width
                    // of 607.
                    int stickerWidth = screenWidth;
                    int stickerHeight = screenWidth;
                    if (videoView != null) {
                        stickerWidth = videoView.getStickerContainerViewWidth();
                        stickerHeight = videoView.getStickerContainerViewHeight();
                        if (stickerWidth <= 0 || stickerHeight <= 0) {
                            stickerWidth = screenWidth;
                            if (exportParam.fitState == 1) {
                                stickerHeight = (int) (exportParam.outputHeight * screenWidth * 1.0f / exportParam.outputWidth);
                                if (stickerHeight > screenWidth) {
                                    stickerHeight = screenWidth;
                                    stickerWidth = (int) (exportParam.outputWidth * screenWidth * 1.0f / exportParam.outputHeight);
                                }
                            } else {
                                stickerHeight = screenWidth;
                            }
                        }
                    }
                    // Writes each sticker, text and GIF overlay to a file under tempPath with the
                    // "video_sticker" prefix. The returned list is kept in the field so that
                    // message 292 can reuse it without drawing again.
                    stickerInfoList = videoView.saveStickers(getApplicationContext(),
                            tempPath, "video_sticker", stickerWidth, stickerHeight, exportParam.outputWidth,
                            null);

                    beginSaveVideo(stickerInfoList, tempPath);
                    break;
                // Reuses the list from the last 290 render as it stands.
                case 292:
                    beginSaveVideo(stickerInfoList, tempPath);
                    break;
                // With a null list, beginSaveVideo sets both the image and GIF lists of
                // exportParam to null.
                case 291:
                    beginSaveVideo(null, tempPath);

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Runs on the background thread started in onCreate, so it must not touch views.
     */
    private void refreshStickers() {
        stickerManager.refresh();
    }

    /**
     * Handles the result of request 3 from the GIF library; a missing "filePath" ends it at once.
     * The GIF goes into the view first, and only a non-null result is also recorded as a type-3
     * item in the collection.
     */
    private void handleGifResult(Intent data) {
        int fileType = data.getIntExtra("fileType", 0);
        String path = data.getStringExtra("filePath");
        if (path == null) return;
        Sticker gifSticker = videoView.addGif(fileType, path);
        if (stickerCollection != null && gifSticker != null) {
            alreadySaved = false;
            StickerItem item = new StickerItem();
            item.textId = gifSticker.id;
            item.textStyle = gifSticker;
            item.type = 3;
            stickerCollection.add(item);
        }
        // open the panel to adjust the gif
        switchMode(EditMode.Gif);
    }

    /**
     * Play the selected music
     *
     * @param filePath music file path
     * @param startMs  music start position in milliseconds
     * @param endMs    music end position in milliseconds
     */
    private void playMusic(String filePath, int startMs, int endMs) {
        // Stores the path and range for onResume, then gives them to the view with cycling audio
        // switched on.
        musicPath = filePath;
        musicStartMs = startMs;
        musicEndMs = endMs;

        if (videoView != null) {
            videoView.setAudio(filePath, startMs, endMs);
            videoView.setCycleAudio(true);
        }

        // After 100 ms the spinner shown by the music select button is hidden and playback
        // restarts so the new track lines up with the video. The Handler is bound to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressIcon.setVisibility(View.INVISIBLE);
                if (videoView != null) {
                    videoView.restartPlay();
                }
            }
        }, 100);
    }

    /**
     * Created only by loadInterstitial. The exit dialog shows it, when it is loaded, before acting
     * on the user's choice.
     */
    private InterstitialAd interstitialAd;

    // 1: sticker, 2: text, 3: gif
    int mediaType = 1;

    // ========== Sticker related ==========
    StickerPanel stickerPanel;
    /**
     * The one collection of sticker, text and GIF items. The same instance is handed to the video
     * view and to the sticker picker, so timing edits in the picker and the lookups in
     * beginSaveVideo see the same entries.
     */
    StickerCollection stickerCollection = new StickerCollection();

    private StickerPickerView stickerPicker;

    /**
     * Duration in milliseconds of the slide-up in animateIn.
     */
    private int animDuration = 300;
    /**
     * When true, choosing music opens the library activity through an intent. When false, an
     * in-place MusicSelectView is used and onCreate starts MusicLoader.
     */
    protected boolean useOnlineLibrary = true;
    /**
     * Checked by beginSaveVideo before writeWatermark; the ad-hint close button sets it to false.
     */
    private boolean addWatermark = false;
    /**
     * Used by onActivityResult to close the loading dialogs 300 ms after the share screen returns.
     */
    Handler delayHandler = new Handler();

    /**
     * Refuses clips trimmed below 2000 ms with a toast. Otherwise it pauses and rewinds, rebuilds
     * exportParam when something changed or no parameters exist yet, and posts message 290 (render
     * stickers) or 291 (none) 50 ms later. The argument becomes the output's short side.
     */
    private void exportVideo(int outputHeight) {
        if (videoView.getEndTime() - videoView.getStartTime() >= 2000) {
            videoView.pause();
            videoView.seekTo(0);
            if (!alreadySaved || exportParam == null) {

                // getOutputDir returns an empty string when external storage is not mounted, which
                // stops the export here.
                String dir = getOutputDir();
                if (dir == null || dir.length() <= 0) {
                    ToastUtils.showToastText(this, "no sdcard", Toast.LENGTH_LONG);
                    return;
                }
                File file = new File(dir);
                if (!file.exists()) {
                    new File(dir).mkdirs();
                }
                // The output name is the root directory name, an underscore and the current
                // millisecond time, with ".mp4", inside the public Movies subfolder.
                dir = new File(dir, SlideShowStore.rootDir + "_" + System.currentTimeMillis() + ".mp4").getPath();

                VideoParam.VIDEO_HEIGHT = (int) videoView.getVideoHeight();
                VideoParam.VIDEO_WIDTH = (int) videoView.getVideoWidth();
                exportParam = videoView.getOutputParam();
                exportParam.audioTitle = audioTitle;

                // Keeps the view's output aspect while fixing the short side. For a landscape
                // 1920x1080 at 720, the ratio is 1.777, the height 720 and the width 1280. For a
                // portrait 1080x1920 at 720, the width is 720 and the height 1280.
                float ratio = exportParam.outputWidth * 1.0f / exportParam.outputHeight;
                if (exportParam.outputWidth >= exportParam.outputHeight) {
                    exportParam.outputHeight = outputHeight;
                    exportParam.outputWidth = (int) (outputHeight * ratio);
                } else {
                    exportParam.outputWidth = outputHeight;
                    exportParam.outputHeight = (int) (outputHeight / ratio);
                }
                exportParam.outputFileName = dir;
                // The image list is cleared here; beginSaveVideo rebuilds it from the rendered
                // sticker files and may append the watermark.
                exportParam.imags = null;
                exportParam.procMode = 3;
                // The temp folder path is given a trailing separator before being stored on the
                // parameters.
                String tempPath = SlideShowStore.getTempsDir();
                if (!tempPath.endsWith(File.separator)) {
                    tempPath += File.separator;
                }
                exportParam.tmpDirPath = tempPath;

            }
            // Stickers are rendered only when some exist and something changed. When alreadySaved
            // is true, beginSaveVideo returns to the share page before it reads the list, so
            // sending 291 loses nothing on that path.
            if (videoView.getStickerCount() > 0 && !alreadySaved) {
                uiHandler.sendEmptyMessageDelayed(290, 50);
            } else {
                uiHandler.sendEmptyMessageDelayed(291, 50);
            }
            Log.e("VideoEffectActivity", "onShareClick: 1 ");
        } else {
            ToastUtils.showToastText(this, String.format(getResources().getString(R.string.str_video_too_short), 2), Toast.LENGTH_LONG);
        }
    }

    /**
     * Result of the last sticker render, shared by messages 290 and 292.
     */
    List<StickerInfo> stickerInfoList;
    /**
     * Slides the view up from the given pixel offset below its place to its place over
     * animDuration.
     */
    protected void animateIn(View view, int from) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, from, 0);
        ta.setDuration(animDuration);
        view.startAnimation(ta);
    }


    /**
     * Type 1 means stickers and 3 means GIFs. The collection is handed to the view before anything
     * else. If items of that type exist, the shared picker panel is shown. Otherwise the store or
     * library opens so the first item can be added; other type values do nothing in that branch.
     */
    private void openStickerPanel(int type) {
        if (stickerCollection == null) {
            stickerCollection = new StickerCollection();
        }
        if (videoView != null) {
            videoView.setStickerManager(stickerCollection);
        }
        if (stickerCollection.sizeByType(type) > 0) {
            switchMode(type == 1 ? EditMode.Sticker : EditMode.Gif);
        } else {
            if (type == 1) {
                openStickerEditor();
            } else if (type == 3) {
                openGifLibrary();
            }
        }
    }

    /**
     * Same pattern for text, type 2: existing texts open the picker, and an empty set goes
     * straight to the text editor's add flow.
     */
    private void openTextPanel() {
        if (stickerCollection == null) {
            stickerCollection = new StickerCollection();
        }
        if (stickerCollection.sizeByType(2) > 0) {
            switchMode(EditMode.Text);
        } else if (textEditor != null) {
            textEditor.addText();
        }
    }

    /**
     * Confirm saves a draft: shareAfterExport is set to false so that beginSaveVideo stores the
     * draft and finishes, and the size is 720. Decline finishes at once, cancel stays, and any
     * exception or error while acting also finishes.
     */
    public void showExitDialog() {
        ActionDialog dialog = new ActionDialog(new ActionDialog.DialogListener() {

            @Override
            public void onChoice(boolean ok) {
                try {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    if (ok) {
                        alreadySaved = false;
                        shareAfterExport = false;
                        exportVideo(720);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                } catch (Throwable e) {
                    finish();
                }
            }

            @Override
            public void cancel() {
            }

        }, this);
        dialog.show();
    }

    /**
     * Tries the "videoUri" extra first, then an ACTION_SEND intent whose type starts with "video/"
     * and carries EXTRA_STREAM. Both are resolved to a file path by PathUtils. If neither gives a
     * non-empty path, a toast is shown and finish() is called. onCreate keeps running after that,
     * and loadVideo calls finish() too.
     */
    private void loadInputPath() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("videoUri")) {
                inputPath = PathUtils.getPath(this, (Uri) intent.getParcelableExtra("videoUri"));
            }
        }
        // the video may also be shared from another app
        if (inputPath == null) {
            final String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("video/")) {
                    Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        inputPath = PathUtils.getPath(this, uri);
                    }
                }
            }
        }
        if (inputPath != null && inputPath.length() > 0) {
            return;
        }
        ToastUtils.showToastRes(this, R.string.str_please_select_video, Toast.LENGTH_LONG);
        finish();
    }

    /**
     * Reads screenWidth, bottomPanel and bottomBarHeight, so onCreate must set them before calling
     * it. It sizes the toolbar and the preview, creates an empty exportParam and wires the seek
     * bar and every toolbar button.
     */
    private void initViews() {
        previewContainer = (FrameLayout) findViewById(R.id.container_preview);
        videoView = (VideoShowView2) findViewById(R.id.videoView);
        progressIcon = (ImageView) findViewById(R.id.progressIcon);
        bottomBarLayout = (LinearLayout) findViewById(R.id.layout_bar);
        overlayContainer = (FrameLayout) findViewById(R.id.layout_panels);
        toolbarView = findViewById(R.id.layout_toolbar);

        int adsHeight = ScreenUtils.dip2px(this, 170);
        int buttonHeight = ScreenUtils.dip2px(this, 40);

        int screenHeight = ScreenUtils.getScreenHeight(this);
        // Example at density 3 with a screen height of 2000 and a width of 1080:
        // 2000-1080-510-120-150 = 140. When the result is negative and a navigation bar is
        // showing, immersive mode is switched on and the bar's height is added back before
        // clamping at 0.
        availableHeight = screenHeight - screenWidth - adsHeight - buttonHeight - bottomBarHeight;
        if (availableHeight < 0 && org.ixvoro.ui.util.ScreenUtils.isNavigationBarShown(this)) {
            org.ixvoro.ui.util.ScreenUtils.setImmersiveMode(this);
            availableHeight += org.ixvoro.ui.util.ScreenUtils.getNavigationBarHeight(this);
        }
        if (availableHeight <= 0) availableHeight = 0;
        ViewGroup.LayoutParams layoutParams = toolbarView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, availableHeight);
            toolbarView.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = availableHeight;
        }

        // The bottom panel is forced to a square as wide as the screen.
        layoutParams = bottomPanel.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = screenWidth;
            layoutParams.height = screenWidth;
        }

        // setup the export button
        exportButton = findViewById(R.id.btnExport);
        exportButton.setOnClickListener(new ExportClickListener());

        saveQualityButton = findViewById(R.id.btn_save_quality);
        saveQualityButton.setOnClickListener(new SaveQualityClickListener());

        // Set first so that the following toggleLayout call takes its expanding branch and
        // computes previewAreaHeight and bottomPanelHeight.
        layoutCollapsed = true;
        toggleLayout();

        setupFloatingButtons(previewContainer);

        // The preview is a square whose side is the smaller of the screen width and
        // previewAreaHeight, and the video view's preview size is set to match.
        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        if (previewAreaHeight > screenWidth) {
            previewParams.width = screenWidth;
            previewParams.height = screenWidth;
            previewSize = screenWidth;
        } else {
            previewParams.width = previewAreaHeight;
            previewParams.height = previewAreaHeight;
            previewSize = previewAreaHeight;
        }
        videoView.setPreviewSize(previewSize, previewSize);
        videoView.setOnVideoViewListener(this);
        videoView.setOnStickerChangedListener(this);
        previewContainer.setOnClickListener(new PlayPauseClickListener());

        alreadySaved = false;

        // initialize export parameter
        exportParam = new VideoConvertParam();

        // Cut bounds start at 0 and 100 until a cut callback replaces them.
        cutStart = 0;
        cutEnd = 100;

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        currentTimeText = (TextView) findViewById(R.id.txt_time_current);
        totalTimeText = (TextView) findViewById(R.id.txt_time_total);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only touches made by the user seek the video; see userSeeking.
                if (userSeeking) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The time is shown as minutes and seconds of the position. 125000 ms
                            // shows as 02:05.
                            currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));

                            if (videoView != null) {
                                videoView.seekTo(progress);
                            }
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Set before the pause is posted, so progress events from the bar seek from the
                // first move.
                userSeeking = true;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.pause();
                        }
                    }
                });
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
            }
        });

        View effectButton = findViewById(R.id.btn_effect);
        effectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap on the effect button always shows the effect grid, so another
                // effect can be added. On a first tap the edit bar is shown when effects exist,
                // and the grid otherwise.
                if (lastSelectedView == v) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchMode(EditMode.Effect);
                        }
                    });
                } else {
                    lastSelectedView = v;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideToolbarIcons();
                            if (specialEffects == null) {
                                specialEffects = new SpecialEffectManager();
                            }
                            // Switch to the effect edit bar view
                            if (specialEffects.size() > 0) {
                                switchMode(EditMode.Effect_Edit);
                            } else {
                                switchMode(EditMode.Effect);
                            }
                        }
                    });
                }
                logEvent("VideoEffectFunction", "Effect");
            }
        });

        // setup the music button
        findViewById(R.id.txt_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Music always opens the audio bar; no second-tap behaviour applies here.
                lastSelectedView = view;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Audio);
                    }
                });
                logEvent("VideoEffectFunction", "Music");
            }
        });

        // Setup sticker button
        findViewById(R.id.btn_sticker).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // mediaType is set before either branch, so handleToolbarReclick and the picker
                // know the item type is stickers.
                mediaType = 1;
                if (lastSelectedView == v) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleToolbarReclick();
                        }
                    });
                } else {
                    lastSelectedView = v;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openStickerPanel(1);
                        }
                    });
                }
                logEvent("VideoEffectFunction", "Sticker");
            }
        });

        // Setup text button
        findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Same flow as the sticker button with mediaType 2. On a first tap the hint icons
                // are hidden before the text panel or editor opens.
                mediaType = 2;
                if (lastSelectedView == v) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleToolbarReclick();
                        }
                    });
                } else {
                    lastSelectedView = v;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideToolbarIcons();
                            openTextPanel();
                        }
                    });
                }
                logEvent("VideoEffectFunction", "Text");
            }
        });

        // Setup cut button
        findViewById(R.id.txt_cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the in-toolbar cut bar (FitCutView), which is a different view from the
                // start-up trim panel (OnCutView).
                lastSelectedView = v;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Cut);
                    }
                });
                logEvent("VideoEffectFunction", "Cut");
            }
        });

        // Setup the background button
        findViewById(R.id.txt_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the background colour and blur bar.
                lastSelectedView = v;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Background);
                    }
                });
                logEvent("VideoEffectFunction", "Background");
            }
        });
        // Hidden at start; the cut options 3, 4 and 5 make it visible.
        findViewById(R.id.txt_bg).setVisibility(View.GONE);

        // setup the toggle button
        findViewById(R.id.btn_layout_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted so that toggleLayout runs after the click returns.
                lastSelectedView = v;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleLayout();
                    }
                });
            }
        });

        // setup the gif button
        findViewById(R.id.btn_gif).setOnClickListener(this);

        // setup the filter button
        findViewById(R.id.txt_filter).setOnClickListener(this);

        // Setup PIP button
        findViewById(R.id.btn_pip).setOnClickListener(this);
    }

    /**
     * Measures the tool row with no size limit and scrolls to its full width. HorizontalScrollView
     * clamps the target, so the row ends up scrolled to its right end.
     */
    private void scrollToSelected() {
        HorizontalScrollView toolScroll = (HorizontalScrollView) findViewById(R.id.layout_tool_scroll);
        if (toolScroll != null) {
            View toolsView = findViewById(R.id.layout_tools);
            int scrollX = 0;
            if (toolsView != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                toolsView.measure(widthSpec, heightSpec);
                scrollX = toolsView.getMeasuredWidth();
            }
            toolScroll.smoothScrollTo(scrollX, 0);
        }
    }

    /**
     * Empty; onCreate calls it after setup, just before the interstitial loads.
     */
    private void setupExtra() {
    }

    /**
     * Protected and empty, so a subclass may override it. onCreate calls it once the panel
     * references and heights are set and before the views are wired.
     */
    protected void initHook() {
    }

    /**
     * Tapping the ad-hint layout toggles the close button. Tapping the close button hides the hint
     * layout and clears addWatermark. onCloseVisibilityChanged can also show or hide the close
     * button.
     */
    private void setupFloatingButtons(FrameLayout parent) {
        watermarkView = (ImageView) findViewById(R.id.img_watermark);
        ImageView adsClose = (ImageView) findViewById(R.id.ads_hide_close);
        closeButton = adsClose;
        adsClose.setVisibility(View.INVISIBLE);

        adHintLayout = (RelativeLayout) findViewById(R.id.ads_hide_button_layout);

        adHintLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeButton.setVisibility(closeButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hide the hint layout and the close button
                adHintLayout.setVisibility(View.GONE);

                // remove the watermark
                addWatermark = false;

            }
        });
    }

    /**
     * Writes the watermark drawable as a PNG into dir and appends an overlay entry to exportParam.
     * The entry covers the whole clip and sits at the bottom-right, 8dp in from each edge.
     * exportParam must already carry the output size and durationMSecs. The bitmap is recycled in
     * finally whatever happens.
     */
    private void writeWatermark(String dir) {
        Bitmap wm = BitmapLoader2.decodeResource(getResources(), R.drawable.watermark);
        if (wm == null || wm.isRecycled()) return;

        String savePath = dir + "/" + String.format("%s_%d.png", "video_sticker_watermask", 0);
        Log.i("InstaSticker", "Save Sticker : " + savePath);

        FileOutputStream fos = null;
        try {
            // write the file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            wm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            int totalSize = imageBytes.length;
            fos = new FileOutputStream(savePath);
            fos.write(imageBytes, 0, totalSize);
            fos.close();
            baos.close();

            // Add the watermark information to export param
            VideoImage sticker = new VideoImage();
            sticker.imageFileName = savePath;
            sticker.i_overlayX = 0;
            sticker.i_overlayY = 0;
            // Multiplying by 0 gives a start of 0, so the watermark shows from the first frame to
            // durationMSecs.
            sticker.i_startMSec = exportParam.durationMSecs * 0;
            sticker.i_endMSec = exportParam.durationMSecs;
            if (previewWidth == 0) previewWidth = previewContainer.getWidth();
            // Converts preview pixels to output pixels. An output width of 1280 over a preview of
            // 1080 gives 1.185, so a 200x100 watermark becomes 237 wide. The height keeps its 2:1
            // aspect, 237/2.0 = 118, and X lands at 1280-237 minus 8dp.
            float scale = (float) exportParam.outputWidth / previewWidth;
            int width = watermarkView.getLayoutParams().width;
            int height = watermarkView.getLayoutParams().height;
            float scaledWidth = width * scale;
            sticker.i_width = (int) scaledWidth;
            sticker.i_height = (int) (scaledWidth / ((float) width / height));
            sticker.i_overlayX = exportParam.outputWidth - sticker.i_width - ScreenUtils.dip2px(this, 8);
            sticker.i_overlayY = exportParam.outputHeight - sticker.i_height - ScreenUtils.dip2px(this, 8);
            if (exportParam.imags == null) {
                exportParam.imags = new ArrayList<>();
            }
            exportParam.imags.add(sticker);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (!wm.isRecycled()) wm.recycle();
        }
    }

    /**
     * Turns the rendered stickers into exportParam entries. First pass: image overlays for sticker
     * and text items. Second pass: corner coordinates for GIF items. Then come the effects, and
     * finally the share screen (shareAfterExport true) or a stored draft that finishes the screen.
     */
    private void beginSaveVideo(List<StickerInfo> stickerInfoList, String path) {
        // Nothing changed since the last export: the same parameters are reopened on the share
        // page with "isSaved" true, so no entries are rebuilt.
        if (alreadySaved && shareAfterExport) {
            // just open the share page
            Intent intent = new Intent(this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", exportParam);
            intent.putExtras(bundle);
            intent.putExtra("isSaved", true);
            SlideShowApplication.isInitialized = true;
            startActivityForResult(intent, 2005);
            return;
        }

        Log.e("VideoEffectActivity", "beginSaveVideo: 1");

        // Only entries whose file exists and whose item in the collection is not a GIF (type 3)
        // become images; GIFs are handled in the second pass. Times are ratios of the output
        // duration: a start of 0.25 and an end of 0.75 on 8000 ms give 2000 to 6000. An end ratio
        // of exactly 1.0 is set to the full duration.
        if (stickerInfoList != null) {
            exportParam.imags = new ArrayList<VideoImage>();
            for (int index = 0; index < stickerInfoList.size(); ++index) {
                StickerInfo stickerInfo = stickerInfoList.get(index);
                if (stickerInfo == null) {
                    continue;
                }
                if (new File(stickerInfo.getFilePath()).exists()) {
                    VideoImage sticker = new VideoImage();
                    sticker.imageFileName = stickerInfo.getFilePath();
                    sticker.i_overlayX = 0;
                    sticker.i_overlayY = 0;
                    StickerItem item = stickerCollection.findById(stickerInfo.id);
                    if (item == null || item.type == 3) continue;
                    sticker.i_startMSec = item.startRatio * exportParam.durationMSecs;
                    sticker.i_endMSec = item.endRatio * exportParam.durationMSecs;
                    sticker.i_overlayX = stickerInfo.getX() + 0;
                    sticker.i_overlayY = stickerInfo.getY() + 0;
                    sticker.i_width = stickerInfo.getWidth();
                    sticker.i_height = stickerInfo.getHeight();
                    sticker.scale = stickerInfo.scale;
                    sticker.rotate = stickerInfo.rotate;
                    sticker.trans = stickerInfo.trans;
                    sticker.resType = 1;
                    // Text items also carry a TextDrawSaver built from their text.
                    if (item.textStyle instanceof TextSticker) {
                        sticker.textDrawSaver = new TextDrawSaver(((TextSticker) item.textStyle).getText());
                    }
                    sticker.stickerType = item.type;
                    if (item.endRatio == 1.0f) sticker.i_endMSec = exportParam.durationMSecs;
                    exportParam.imags.add(sticker);
                }

                // Each rendered bitmap is detached and recycled after its entry is read, whether
                // or not it was added. Later reuse of this list, as in message 292, therefore
                // works from the saved file paths.
                Bitmap bitmap = stickerInfo.getBitmap();
                if (bitmap != null) {
                    stickerInfo.setBitmap(null);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        } else {
            exportParam.imags = null;
        }
        // Called after the image list is rebuilt, so the watermark is appended as its last entry.
        if (addWatermark)
            writeWatermark(path);
        Log.e("VideoEffectActivity", "beginSaveVideo: 2");

        // add gif export param
        if (stickerInfoList != null) {
            // Second pass over the same render list; only items whose sticker is a GifSticker
            // produce entries. Each entry keeps the GIF's source and type, ratio-based times like
            // the images, and the sticker's scale, rotation and translation.
            exportParam.gifs = new ArrayList<VideoGif>();
            for (int index = 0; index < stickerInfoList.size(); ++index) {
                StickerInfo stickerInfo = stickerInfoList.get(index);
                if (stickerInfo == null) continue;

                StickerItem item = stickerCollection.findById(stickerInfo.id);
                if (item.textStyle instanceof GifSticker) {
                    VideoGif gif = new VideoGif();
                    gif.imageFileName = ((GifSticker) item.textStyle).getSource();
                    gif.fileType = ((GifSticker) item.textStyle).getSourceType();
                    gif.i_startMSec = item.startRatio * exportParam.durationMSecs;
                    gif.i_endMSec = exportParam.durationMSecs * item.endRatio;
                    if (item.endRatio == 1.0f) gif.i_endMSec = exportParam.durationMSecs;

                    // compute the corner points of the gif
                    int valueX = item.textStyle.getWidth();
                    // The four corners in the GIF's own pixels, in the order (0,h), (w,h), (0,0),
                    // (w,0), are mapped through the sticker's matrix into surface pixels.
                    int valueY = item.textStyle.getHeight();
                    float[] coordsSrc = new float[8];
                    coordsSrc[0] = 0;
                    coordsSrc[1] = valueY;
                    coordsSrc[2] = valueX;
                    coordsSrc[3] = valueY;
                    coordsSrc[4] = 0;
                    coordsSrc[5] = 0;
                    coordsSrc[6] = valueX;
                    coordsSrc[7] = 0;
                    item.textStyle.matrix.mapPoints(coordsSrc);
                    gif.scale = stickerInfo.scale;
                    gif.rotate = stickerInfo.rotate;
                    gif.trans = stickerInfo.trans;
                    // map to normalized device coordinates
                    for (int i = 0; i < 8; i++) {
                        // The loop advances i twice per pass, handling one x and then one y. It
                        // maps surface pixels to the -1..1 range with y flipped. On a 1080x1080
                        // surface, x = 270 becomes 0.25*2-1 = -0.5 and y = 270 becomes -(0.5-1) =
                        // 0.5.
                        coordsSrc[i] /= (float) videoView.getSfcView_faces().getWidth();
                        coordsSrc[i] = coordsSrc[i] * 2 - 1;
                        i++;
                        coordsSrc[i] /= (float) videoView.getSfcView_faces().getHeight();
                        coordsSrc[i] = -(coordsSrc[i] * 2 - 1);
                    }

                    gif.coord = coordsSrc;
                    exportParam.gifs.add(gif);
                    logEvent("videoeffect_gif_use", gif.imageFileName);
                }
            }
        } else {
            exportParam.gifs = null;
        }
        Log.e("VideoEffectActivity", "beginSaveVideo: 3");

        // Special effects
        if (specialEffects != null) {
            // Each effect is stored via copy() with its filter set to null before it goes into the
            // parameters, and each name is logged. An empty or missing manager leaves the list
            // null.
            int size = specialEffects.size();
            if (size > 0) {
                ArrayList<SpecialEffectRes> list = new ArrayList<>();
                for (int index = 0; index < size; ++index) {
                    SpecialEffectRes effectRes = specialEffects.getEffect(index).copy();
                    effectRes.setFilter(null);
                    list.add(effectRes);
                    logEvent("Effect", effectRes.getName());
                }
                exportParam.specialEffectLists = list;
            } else {
                exportParam.specialEffectLists = null;
            }

        } else {
            exportParam.specialEffectLists = null;
        }
        // Only the audio file's name is logged as an analytics event.
        if (exportParam.audioPath != null && !TextUtils.isEmpty(exportParam.audioPath)) {
            File file = new File(exportParam.audioPath);
            logEvent("VideoEffectMusic", file.getName());
        }
        Log.e("VideoEffectActivity", "beginSaveVideo: 4");
        // The player is released before the share screen starts, and needsReload makes onResume
        // reload the audio and the video on return. The request code 2005 lets onActivityResult
        // read back the saved flag.
        if (shareAfterExport) {
            Intent intent = new Intent(this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", exportParam);
            intent.putExtras(bundle);
            intent.putExtra("isSaved", false);
            SlideShowApplication.isInitialized = false;
            if (videoView != null) {
                needsReload = true;
                videoView.releasePlayer();
                Log.e("VideoEffectActivity", "beginSaveVideo: 5");
            }
            Log.e("VideoEffectActivity", "beginSaveVideo: 6");
            startActivityForResult(intent, 2005);
        } else {
            // just save into draft
            MineAndDraftActivity.DraftEntity draft = new MineAndDraftActivity.DraftEntity(exportParam,
                    1, "draft_" + System.currentTimeMillis(),
                    System.currentTimeMillis());
            // The draft entity is named "draft_" plus the current milliseconds. shareAfterExport
            // goes back to true before the screen finishes.
            DraftStorage.saveDraft(this, draft, draft.getName());
            shareAfterExport = true;
            finish();
        }
        dismissProcessDialog();
        Log.e("VideoEffectActivity", "beginSaveVideo: 7");
    }

    /**
     * Hides the bouncing hint icons for effects, stickers and text when they are present. The GIF
     * hint is looked up without a null check.
     */
    private void hideToolbarIcons() {
        View effectHint = findViewById(R.id.effect_hint);
        if (effectHint != null) {
            effectHint.setVisibility(View.INVISIBLE);
        }
        View stickerHint = findViewById(R.id.sticker_hint);
        if (stickerHint != null) {
            stickerHint.setVisibility(View.INVISIBLE);
        }
        View textHint = findViewById(R.id.text_hint);
        if (textHint != null) {
            textHint.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.gif_hint).setVisibility(View.INVISIBLE);
    }

    /**
     * The preview is as wide as the screen and as tall as width times ratio: 9/16 on 1080 gives
     * 607. The video view gets the same size.
     */
    private void setPreviewRatio(float ratio) {
        ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
        params.width = screenWidth;
        params.height = (int) (screenWidth * ratio);
        previewContainer.requestLayout();
        if (videoView != null) {
            videoView.setPreviewSize(params.width, params.height);
        }
    }

    /**
     * Switch the bottom panel to the given editing mode
     *
     * @param next
     */
    private void switchMode(EditMode next) {

        // Resets every toolbar label to white, colours the one for the new mode, and builds or
        // refreshes that mode's panel before comparing modes. Asking for the current mode
        // therefore still refreshes its panel and label, with no animation. Any other switch
        // slides the panels, except between sticker, text and GIF, which share the same picker
        // view.
        hideToolbarIcons();

        ((TextView) findViewById(R.id.txt_effect)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_sticker)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_text)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_audio)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_cut)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_bg)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_gif)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_filter)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_pip)).setTextColor(Color.WHITE);

        int color = getResources().getColor(R.color.colorPrimary);

        View newView = null;

        if (next == EditMode.Effect) {
            ((TextView) findViewById(R.id.txt_effect)).setTextColor(color);
            // The effect grid is built once and then reused; its setup also places it in the
            // overlay container.
            if (effectView == null) setupEffectView();
            newView = effectView;
        } else if (next == EditMode.Effect_Edit) {
            View hint = findViewById(R.id.effect_hint);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
                bounceView(hint);
            }

            ((TextView) findViewById(R.id.txt_effect)).setTextColor(color);
            // The edit bar is built once, but the manager is bound again every time so it shows
            // the current list of effects.
            if (effectEditBar == null) setupEffectEditBar();
            if (specialEffects == null) {
                specialEffects = new SpecialEffectManager();
            }
            effectEditBar.setSpecialEffectManager(specialEffects);
            newView = effectEditBar;
        } else if (next == EditMode.Audio) {
            ((TextView) findViewById(R.id.txt_audio)).setTextColor(color);
            if (musicBar == null) setupMusicBar();
            newView = musicBar;
        } else if (next == EditMode.Sticker) {
            mediaType = 1;
            ((TextView) findViewById(R.id.txt_sticker)).setTextColor(color);

            // showStickerPicker runs only when no picker exists; the picker is bound to the
            // collection for the given type in every case.
            if (stickerPicker == null) {
                showStickerPicker(1);
            }
            if (stickerCollection == null) {
                stickerCollection = new StickerCollection();
            }
            stickerPicker.setStickerSource(stickerCollection, 1);
            newView = stickerPicker;
            View hint = findViewById(R.id.sticker_hint);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
                bounceView(hint);
            }
        } else if (next == EditMode.Text) {
            mediaType = 2;
            ((TextView) findViewById(R.id.txt_text)).setTextColor(color);

            if (stickerPicker == null) {
                showStickerPicker(2);
            }
            if (stickerCollection == null) {
                stickerCollection = new StickerCollection();
            }
            stickerPicker.setStickerSource(stickerCollection, 2);
            newView = stickerPicker;
            View hint = findViewById(R.id.text_hint);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
                bounceView(hint);
            }
        } else if (next == EditMode.Cut) {
            ((TextView) findViewById(R.id.txt_cut)).setTextColor(color);
            if (fitCutView == null) setupCutBar();
            newView = fitCutView;
        } else if (next == EditMode.Background) {
            ((TextView) findViewById(R.id.txt_bg)).setTextColor(color);
            if (backgroundBar == null) setupBackgroundBar();
            newView = backgroundBar;
        } else if (next == EditMode.Gif) {
            mediaType = 3;
            ((TextView) findViewById(R.id.txt_gif)).setTextColor(color);
            if (stickerPicker == null) {
                showStickerPicker(3);
            }
            if (stickerCollection == null) {
                stickerCollection = new StickerCollection();
            }
            stickerPicker.setStickerSource(stickerCollection, 3);
            newView = stickerPicker;
            View hint = findViewById(R.id.gif_hint);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
                bounceView(hint);
            }
        } else if (next == EditMode.Filter) {
            ((TextView) findViewById(R.id.txt_filter)).setTextColor(color);
            if (filterBar == null) {
                setupFilterBar();
            }
            newView = filterBar;
        } else if (next == EditMode.PIP) {
            ((TextView) findViewById(R.id.txt_pip)).setTextColor(color);
            if (pipPresenter == null) {
                setupPipPresenter();
            }
            // The PIP presenter supplies the view it manages rather than being a view itself.
            newView = pipPresenter.getStoreView();
        }

        // Same mode: the panel was refreshed above and no slide is needed.
        if (next == editMode) {
            return;
        }

        // The panel of the previous mode
        View oldView = null;
        // The view of the mode being left, which slides out in the same animation.
        if (editMode == EditMode.Effect) {
            oldView = effectView;
        } else if (editMode == EditMode.Effect_Edit) {
            oldView = effectEditBar;
        } else if (editMode == EditMode.Audio) {
            oldView = musicBar;
        } else if (editMode == EditMode.Sticker) {
            oldView = stickerPicker;
        } else if (editMode == EditMode.Text) {
            oldView = stickerPicker;
        } else if (editMode == EditMode.Cut) {
            oldView = fitCutView;
        } else if (editMode == EditMode.Background) {
            oldView = backgroundBar;
        } else if (editMode == EditMode.Gif) {
            oldView = stickerPicker;
        } else if (editMode == EditMode.Filter) {
            oldView = filterBar;
        } else if (editMode == EditMode.PIP) {
            oldView = pipPresenter.getStoreView();
        }
        // sticker, text and gif share one panel, so no animation between them
        if (!((editMode == EditMode.Sticker || editMode == EditMode.Text || editMode == EditMode.Gif)
                && (next == EditMode.Sticker || next == EditMode.Text || next == EditMode.Gif))) {
            // Moving to a mode declared earlier, or equal, slides with direction 1. For example
            // Audio to Effect goes from ordinal 2 to 0 and gives 1, while Effect to Cut gives 2.
            int direction = ((next.compareTo(editMode) <= 0) ? 1 : 2);
            editMode = next;
            animateSwitch(newView, oldView, direction);
        } else {
            editMode = next;
        }
    }

    // direction
    // 1: views slide from left to right
    // 2: views slide from right to left
    private void animateSwitch(final View newView, final View oldView, int direction) {

        // The animated value runs from the screen width down to 0 over 300 ms and drives left
        // margins. Direction 1 moves the new view from -w to 0 and the old one from 0 to w.
        // Direction 2 moves the new one from w to 0 and the old one from 0 to -w. Halfway on a
        // 1080 screen in direction 1, the margins are -540 and 540. Bars built with a leftMargin
        // of screenWidth start off-screen right.
        ValueAnimator anim = ValueAnimator.ofInt(screenWidth, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int leftMargin = (Integer) animation.getAnimatedValue();
                if (direction == 1) {
                    if (newView != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        params.leftMargin = -leftMargin;
                        newView.requestLayout();
                    }
                    if (oldView != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) oldView.getLayoutParams();
                        params.leftMargin = screenWidth - leftMargin;
                        oldView.requestLayout();
                    }
                } else {
                    if (newView != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        params.leftMargin = leftMargin;
                        newView.requestLayout();
                    }
                    if (oldView != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) oldView.getLayoutParams();
                        params.leftMargin = leftMargin - screenWidth;
                        oldView.requestLayout();
                    }
                }
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    private void stopVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    // =================================== Setup views ===============================================

    /**
     * Hide the bottom panels
     *
     * @param out     true for a short animation
     * @param withTop Move the top panel too
     */
    private void hidePanels(final boolean out, final boolean withTop) {
        // Slides the bottom panel down by pushing its bottom margin from 0 to (bottomBarHeight +
        // availableHeight)/2, for example (150+300)/2 = 225. When the flag is set, the top panel
        // also moves up by bottomBarHeight. A true first argument uses 10 ms instead of 400 ms.
        panelShown = false;
        int duration = out ? 10 : 400;
        // ObjectAnimator finds setMarginBottom on ViewWrapper by the property name "marginBottom",
        // which is why the view is wrapped.
        ObjectAnimator animator = ObjectAnimator.ofInt(new ViewWrapper(bottomPanel), "marginBottom", 0, (bottomBarHeight + availableHeight) / 2);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The final margin follows panelShown at the time the animation ends, so an
                // animatePanels call made during this animation wins.
                if (panelShown) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    lp.bottomMargin = 0;
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    lp.bottomMargin = (bottomBarHeight + availableHeight) / 2;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        if (withTop) {
            ObjectAnimator topAnimator = ObjectAnimator.ofInt(new ViewWrapper(topPanel), "marginTop", 0, bottomBarHeight * -1);
            topAnimator.setDuration(duration);
            topAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (panelShown) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
                        lp.topMargin = 0;
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
                        lp.topMargin = -bottomBarHeight;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            topAnimator.start();
        }
        animator.start();
        panelHidden = true;
    }

    /**
     * Show the bottom panels
     *
     * @param out     true for a short animation
     * @param withTop Move the top panel too
     */
    private void animatePanels(final boolean out, final boolean withTop) {

        // Reverse of hidePanels: the bottom margin goes from (bottomBarHeight + availableHeight)/2
        // back to 0, and the top margin from -bottomBarHeight to 0 when asked. panelShown is set
        // before the animators start so that end listeners of earlier hides keep the shown
        // margins.
        panelShown = true;
        int duration = out ? 10 : 400;
        ObjectAnimator animator = ObjectAnimator.ofInt(new ViewWrapper(bottomPanel), "marginBottom", (bottomBarHeight + availableHeight) / 2, 0);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (panelShown) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    lp.bottomMargin = 0;
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    lp.bottomMargin = (bottomBarHeight + availableHeight) / 2;
                }

                if (withTop) bottomPanel.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        if (withTop) {
            ObjectAnimator topAnimator = ObjectAnimator.ofInt(new ViewWrapper(topPanel), "marginTop", bottomBarHeight * -1, 0);
            topAnimator.setDuration(duration);
            topAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (panelShown) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
                        lp.topMargin = 0;
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
                        lp.topMargin = -bottomBarHeight;
                    }

                    if (withTop) topPanel.requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            topAnimator.start();
        }
        animator.start();
        panelHidden = false;
    }

    /**
     * Passes the native ad to the effect grid only when it has loaded. The grid is added to the
     * overlay container once, centred and as wide as the screen, and brought to the front on every
     * call.
     */
    private void setupEffectView() {
        if (effectView == null) {
            if (nativeAd != null && nativeAd.isAdLoaded()) {
                effectView = new VideoEffectView(this, nativeAd);
            } else {
                effectView = new VideoEffectView(this);
            }
            effectView.setSpecialEffectViewListener(effectListener);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        params.width = screenWidth;
        if (overlayContainer.indexOfChild(effectView) < 0) {
            overlayContainer.addView(effectView, params);
        }
        overlayContainer.bringChildToFront(effectView);
    }

    /**
     * Creates the manager when missing. On first use it builds the edit bar with the trimmed
     * duration, or 100 when no video view exists. Every call rebinds the manager to both the bar
     * and the video view and places the bar off-screen right, ready for animateSwitch.
     */
    private void setupEffectEditBar() {

        if (specialEffects == null) {
            specialEffects = new SpecialEffectManager();
        }

        if (effectEditBar == null) {
            effectEditBar = new SpecialEffectEditBar(getApplicationContext());
            int duration = 100;
            if (videoView != null) {
                int start = videoView.getStartTime();
                duration = videoView.getEndTime() - start;
            }
            effectEditBar.setVideoDuration(duration);

            effectEditBar.setSpecialEffectEditBarListener(new SpecialEffectEditBar.SpecialEffectEditBarListener() {

                // Any change pauses playback and updates the effect at that position with the new
                // values before the view seeks.
                @Override
                public void onEffectParamChanged(final int position, final float intensity, float ratio, final boolean userInteraction) {
                    alreadySaved = false;
                    if (videoView != null) {
                        videoView.pause();
                    }
                    if (specialEffects != null) {
                        SpecialEffectRes effectRes = specialEffects.getEffect(position);
                        if (effectRes != null) {
                            effectRes.setIntensityAndRatio(intensity, ratio);
                            if (videoView != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The edit bar's value is a fraction of the trimmed
                                        // duration. 0.5 on a 6000 ms cut seeks 3000 ms into it.
                                        videoView.setSeekRatio(intensity);
                                    }
                                });
                            }
                        }
                    }
                }

                // This callback removes the effect at the given position. The view and the bar are
                // refreshed only when removeEffect returned an entry.
                @Override
                public void onEffectSelected(final int position) {
                    alreadySaved = false;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (specialEffects != null) {
                                if (specialEffects.removeEffect(position) != null && videoView != null) {
                                    videoView.setSpecialEffectShowManager(specialEffects);
                                    videoView.refreshSpecialEffects();
                                }
                                if (effectEditBar != null)
                                    effectEditBar.setSpecialEffectManager(specialEffects);
                            }
                        }
                    });
                }

                @Override
                public void onAddClicked() {
                    // Adding is capped at 30 effects; below the cap the effect grid opens so the
                    // user can pick one.
                    if (videoView != null) videoView.pause();
                    if (specialEffects == null) {
                        specialEffects = new SpecialEffectManager();
                    }

                    if (specialEffects.size() >= 30) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToastText(VideoEffectActivity.this, String.format(getResources().getString(R.string.slideshow_st_max_special_effect_reached), 30), Toast.LENGTH_SHORT);
                            }});
                     } else {
                        switchMode(EditMode.Effect);
                    }
                }
            });
        }
        effectEditBar.setSpecialEffectManager(specialEffects);
        videoView.setSpecialEffectShowManager(specialEffects);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectEditBar.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.leftMargin = screenWidth;
        params.width = screenWidth;
        params.gravity = Gravity.BOTTOM;
        if (overlayContainer.indexOfChild(effectEditBar) < 0) {
            overlayContainer.addView(effectEditBar, params);
        }
        overlayContainer.bringChildToFront(effectEditBar);
    }

    /**
     * Built once. Its title comes from audioTitle or from the file name after the last '/'. With
     * music attached, the slider encodes both volumes: a video volume of 1.0 with an audio volume
     * of 0.6 gives 100-30 = 70, and a video volume of 0.4 gives 20. Without music, the slider is
     * the video volume times 100.
     */
    private void setupMusicBar() {
        if (musicBar != null) return;

        musicBar = new MusicControlBar(this);
        float videoVolume = 1.0f;
        float audioVolume = 1.0f;
        if (videoView != null) {
            videoVolume = videoView.getVideoVolume();
            audioVolume = videoView.getAudioVolume();
        }
        String title = "";
        if (musicPath != null) {
            int start = musicPath.lastIndexOf("/");
            title = audioTitle;
            if (title == null) {
                if (start > 0 && start < musicPath.length() - 1) {
                    title = musicPath.substring(start + 1, musicPath.length());
                } else {
                    title = "";
                }
            }
            musicBar.setMusicInfo(0, 0, 0, 0, title, videoVolume, audioVolume);
            musicBar.setDeleteBtnState(true);
            int prog;
            if (videoVolume > 0.5) {
                prog = 100 - (int) (audioVolume * 100.0f / 2.0f);
            } else {
                prog = (int) (videoVolume * 100.0f / 2.0f);
            }
            musicBar.setVolume(prog);
        } else {
            musicBar.setVolume((int) (videoVolume * 100.0));
        }
        // Pausing and showing the spinner happen only when a video view exists; playMusic hides
        // the spinner again after a track is chosen.
        musicBar.setOnCutClickListener(new MusicControlBar.ControlBarListener() {
            @Override
            public void onSelectClick() {
                if (videoView != null) {
                    videoView.pause();
                    progressIcon.setVisibility(View.VISIBLE);
                    if (useOnlineLibrary) {
                        openMusicLibrary();
                    } else {
                        musicSelectView = new MusicSelectView(VideoEffectActivity.this);

                        musicSelectView.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {
                            @Override
                            public void onBack() {
                                removeMusicPanel();
                            }

                            @Override
                            public void onPlay(String path, int startTimeMs, int endTimeMs) {
                                alreadySaved = false;
                                if (path != null) {
                                    playMusic(path, startTimeMs, endTimeMs);
                                }
                                removeMusicPanel();

                                if (musicBar != null) {
                                    musicBar.setDeleteBtnState(true);
                                }
                            }

                            @Override
                            public void onScanRequest() {
                                try {
                                    Intent intent = new Intent(VideoEffectActivity.this, MusicSelectActivity.class);
                                    intent.putExtra("ProcMode", 86);
                                    startActivityForResult(intent, 2006);

                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // An empty click listener makes the list clickable, so taps on it are
                        // consumed instead of reaching the editor underneath.
                        musicSelectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_panels_full);
                        FrameLayout.LayoutParams musicSelectViewParams = (FrameLayout.LayoutParams) musicSelectView.getLayoutParams();
                        if (musicSelectViewParams == null) {
                            musicSelectViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                        }

                        int index = layout.indexOfChild(musicSelectView);
                        panelOpen = true;

                        if (index < 0) {
                            layout.addView(musicSelectView, musicSelectViewParams);
                        }
                        layout.bringChildToFront(musicSelectView);
                    }
                }
            }

            @Override
            public void onDeleteClick() {
                // Clearing musicPath keeps onResume from reattaching the removed track; both
                // volumes return to 100.
                alreadySaved = false;
                musicPath = null;
                if (videoView != null) {
                    videoView.removeAudio();
                    videoView.setVolumes(100, 100);
                }
            }

            @Override
            public void onVolumeChangedByUser(int videoVolume, int audioVolume) {
                alreadySaved = false;
                if (videoView != null) {
                    videoView.setVolumes(videoVolume, audioVolume);
                }
            }

            @Override
            public void onSeekStop() {
            }

            @Override
            public void adjustVolume(int videoVolume, int audioVolume) {
                alreadySaved = false;
            }
        });

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) musicBar.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Starts off-screen right so animateSwitch can slide it in.
        params.leftMargin = screenWidth;
        params.width = screenWidth;
        params.gravity = Gravity.CENTER;

        if (overlayContainer.indexOfChild(musicBar) < 0) {
            overlayContainer.addView(musicBar, params);
            overlayContainer.bringChildToFront(musicBar);
        }
    }

    /**
     * The first call wires colour and blur changes to the view and sets a maximum and starting
     * blur of 20. Every call copies the view's current colour, blur and blur state into the bar.
     * The gallery pointer shows only when the background is not blurred.
     */
    private void setupBackgroundBar() {
        if (backgroundBar == null) {
            backgroundBar = new VideoBgBar(this);
            backgroundBar.setOnVideoBgListener(new VideoBgBar.VideoBgListener() {
                @Override
                public void onColorChanged(final int color) {
                    alreadySaved = false;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null) {
                                videoView.setBgColor(color);
                            }
                        }
                    });
                }

                @Override
                public void onBlurChanged(final int blur) {
                    alreadySaved = false;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null) {
                                videoView.pause();
                                // A blur of 0 from the bar is sent to the view as 1.
                                if (blur == 0) {
                                    videoView.setBlurSize(1);
                                } else {
                                    videoView.setBlurSize(blur);
                                }
                            }
                        }
                    });
                }
            });
            int blur = 20;
            backgroundBar.setMaxBlurSize(blur);
            if (videoView != null) {
                videoView.setBlurSize(blur);
            }
        }
        int color = Color.BLACK;
        int blur = 20;
        boolean isBlurBackground = true;
        if (videoView != null) {
            color = videoView.getBgColor();
            blur = videoView.getBlurSize();
            isBlurBackground = videoView.isBlurBackground();
        }
        backgroundBar.setPointTo(color);
        backgroundBar.setBlurSize(blur);
        if (isBlurBackground) {
            backgroundBar.setGalleryPointerViewVisibility(false);
        } else {
            backgroundBar.setGalleryPointerViewVisibility(true);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backgroundBar.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.leftMargin = screenWidth;
        params.width = screenWidth;
        params.gravity = Gravity.CENTER;

        if (overlayContainer.indexOfChild(backgroundBar) < 0) {
            overlayContainer.addView(backgroundBar, params);
        }
        overlayContainer.bringChildToFront(backgroundBar);
    }

    /**
     * Built once from the view's current range, using the full duration when no end is set yet.
     * Its callbacks mirror the start-up trim panel. Options 3, 4 and 5 also show the background
     * button and scroll the tool row after 100 ms.
     */
    private void setupCutBar() {
        if (fitCutView == null) {
            if (videoView != null) {
                int start = videoView.getStartTime();
                int end = videoView.getEndTime();
                if (end <= 0) end = videoView.getDuringTime();
                int duringTime = videoView.getDuringTime();
                fitCutView = new FitCutView(this, start, end, duringTime);
                fitCutView.setFitState(videoView.getFitState());
                fitCutView.setOnCutClickListener(new FitCutView.FitCutClickListener() {
                    @Override
                    public void onRangeAdjusted(int onCutStart, int onCutEnd, int onVideoTime) {
                        alreadySaved = false;
                        if (videoView != null) {
                            videoView.setCutRange(onCutStart, onCutEnd, onVideoTime);
                        }
                        cutStart = onCutEnd;
                        cutEnd = onVideoTime;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    // The seek bar's maximum becomes the trimmed duration and the
                                    // current time is counted from the cut start. A start of 3000
                                    // with playback at 5500 shows 00:02.
                                    int duration = videoView.getVideoCutDuration();
                                    int curTime = videoView.getCurPlayMs() - videoView.getStartTime();
                                    seekBar.setMax(duration);
                                    currentTimeText.setText(String.format("%02d:%02d", curTime / 1000 / 60, curTime / 1000 % 60));
                                    totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                                }
                            }
                        });

                    }

                    @Override
                    public void onOptionSelected(final int option) {
                        alreadySaved = false;
                        // Option 5 gives a 9:16 preview and any other option a square one.
                        if (option == 5) {
                            setPreviewRatio(9 / 16.0f);
                        } else {
                            setPreviewRatio(1.0f);
                        }

                        if (videoView != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView != null) {
                                        videoView.setFitState(option);
                                    }
                                    View backView = findViewById(R.id.txt_bg);
                                    if (backView != null) {
                                        if (option == 3 || option == 4 || option == 5) {
                                            backView.setVisibility(View.VISIBLE);
                                            uiHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollToSelected();
                                                }
                                            }, 100);

                                        } else {
                                            backView.setVisibility(View.GONE);

                                        }
                                    }
                                }
                            });

                        }
                    }
                });

                fitCutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
        // Set so the back key removes panels instead of leaving the screen.
        panelOpen = true;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fitCutView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        params.width = screenWidth;
        if (overlayContainer.indexOfChild(fitCutView) < 0) {
            overlayContainer.addView(fitCutView, params);
        }
        overlayContainer.bringChildToFront(fitCutView);
    }

    /**
     * Built once with the activity as its listener, then centred in the overlay container and
     * brought forward.
     */
    private void setupFilterBar() {
        if (filterBar == null) {
            filterBar = new FilterBar(this);
            filterBar.setFilterItemClickListener(this);
        }
        panelOpen = true;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterBar.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        params.width = screenWidth;
        if (overlayContainer.indexOfChild(filterBar) < 0) {
            overlayContainer.addView(filterBar, params);
        }
        overlayContainer.bringChildToFront(filterBar);
    }

    /**
     * An empty path finishes the screen instead of loading.
     */
    private void loadVideo() {
        if (videoView != null) {
            if (inputPath != null && inputPath.length() > 0) {
                videoView.setVideoPath(inputPath);
            } else {
                finish();
            }
        }
    }

    /**
     * Returns <Movies>/<root dir name> and creates it when needed. When external storage is not in
     * the mounted state, it returns an empty string, which exportVideo treats as no storage.
     */
    private String getOutputDir() {
        String dir;
        if (Environment.getExternalStorageState().equals("mounted")) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/"
                    + SlideShowStore.rootDir;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            dir = "";
        }
        return dir;
    }

    private void openGifLibrary() {
        int gifUsed = stickerCollection.sizeByType(3);
        // At most 20 GIFs; at the limit a toast replaces the library.
        if (gifUsed >= 20) {
            ToastUtils.showToastRes(this, R.string.str_gif_limit, Toast.LENGTH_SHORT);
        } else {
            Intent intent = new Intent(this, GifLibraryActivity.class);
            // The sources of the GIFs already placed are sent as "used", with duplicates removed
            // by the set. The result comes back as request 3.
            Set<String> filterSet = new HashSet<String>();
            for (int i = 0; i < gifUsed; i++) {
                Sticker sticker = stickerCollection.getByType(i, 3).textStyle;
                if (sticker != null && sticker instanceof GifSticker) {
                    filterSet.add(((GifSticker) sticker).getSource());
                }
            }
            String[] filterEntries = filterSet.toArray(new String[filterSet.size()]);
            intent.putExtra("used", filterEntries);
            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order; any exception in them finishes the screen.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_videoshow);

        // Set before anything builds output or temp paths from SlideShowStore.
        SlideShowStore.rootDir = getString(R.string.slideshow_str_title);

        // A bad or missing draft extra leaves draftParam null, and the screen falls back to import
        // mode.
        try {
            draftParam = (VideoConvertParam) getIntent().getParcelableExtra("draft");
        } catch (Exception e2) {
        }

        if (!useOnlineLibrary) {
            MusicLoader.create().start(this);
        }

        // The loading dialog stays up until the clip has loaded below.
        setProcessDialogType(LoadingDialog.LOADING_STYLE_CUSTOM);
        showProcessDialog();
        screenWidth = ScreenUtils.getScreenWidth(this);
        try {
            bottomPanel = (FrameLayout) findViewById(R.id.layout_bottom_panel);
            topPanel = (FrameLayout) findViewById(R.id.layout_top);
            // Must be set before initViews, which subtracts it when sizing the toolbar.
            bottomBarHeight = ScreenUtils.dip2px(this, 50);
            ScreenUtils.getRealScreenHeight(this);
            topBarHeight = ScreenUtils.dip2px(this, 50);

            initHook();

            stickerManager = StickerManager.getInstance(this);
            // Runs refreshStickers on a new thread while the views are wired.
            new Thread(this::refreshStickers).start();
            initViews();
            setupTextEditor();

            // Import mode without a draft; with a draft, its stored input path is used and an
            // empty one ends the screen.
            if (draftParam == null) {
                // import mode
                loadInputPath();
            } else {
                // draft mode
                inputPath = draftParam.inputFileName;
                if (TextUtils.isEmpty(inputPath)) {
                    ToastUtils.showToastRes(this, R.string.str_please_select_video, Toast.LENGTH_LONG);
                    finish();
                    return;
                }
            }
            // Runs before loadVideo. It returns false when there is no draft, which keeps the full
            // duration on the seek bar.
            boolean restore = restoreDraft(draftParam);

            loadVideo();
            // The clip is loaded: the dialog opened above closes, as the pickers close theirs.
            dismissProcessDialog();
            // The clip stays stopped until the user taps the preview.
            stopVideo();
            readPipIntent();

            // The seek bar covers the whole clip, or only the trimmed part when a draft was
            // restored.
            int length = videoView.getDuringTime();
            if (restore) length = videoView.getVideoCutDuration();
            seekBar.setMax(length);
            currentTimeText.setText(String.format("%02d:%02d", 0, 0));
            totalTimeText.setText(String.format("%02d:%02d", length / 1000 / 60, length / 1000 % 60));

            // A PIP passed in the intent opens the PIP store; otherwise the effect grid is shown
            // and its label coloured.
            if (pip != null && pip.getOverlayPath() != null) {
                switchMode(EditMode.PIP);
            } else {
                ((TextView) findViewById(R.id.txt_effect)).setTextColor(getResources().getColor(R.color.colorPrimary));
                setupEffectView();
            }
            // The panels are hidden at once (10 ms), top panel included. The trim panel then takes
            // the full area, and its confirm and cancel bring the panels back.
            hidePanels(true, true);
            setupTrimPanel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VideoEffectActivity", "onCreate: initView Error");
            finish();
        }
        // Also reached after a caught failure, since the catch does not return.
        setupExtra();

        loadInterstitial();
    }

    /**
     * Links the text editor's view to the sticker surface and to the video view. Added texts
     * become type-2 items in the collection, and updated ones are marked edited and redrawn. Each
     * path then switches to Text mode through uiHandler.
     */
    private void setupTextEditor() {
        textEditor = (InstaTextView3) findViewById(R.id.fullscreen_instatextview);
        KeyboardLayoutResizer.attach(this);
        textEditor.getShowTextView().setStickerCanvasView(videoView.getSfcView_faces());
        videoView.attachTextView(textEditor.getShowTextView());

        textEditor.setFinishAddTextCall(new InstaTextView3.OnAddTextListener() {
            @Override
            public void onTextUpdated(final Sticker item) {
                // The old bitmap is cleared by deselecting; the text's new bitmap is added and the
                // sticker selected again.
                alreadySaved = false;
                if (stickerCollection != null && item != null) {
                    StickerItem updatedItem = stickerCollection.findById(item.id);
                    if (updatedItem != null) {
                        updatedItem.edited = true;
                    }
                    if (videoView != null) {
                        videoView.clearSelectedSticker();
                        Bitmap bitmap = item.getBitmap();
                        if (bitmap != null) {
                            videoView.addTextBitmap(bitmap);
                        }
                        videoView.setCurSelSticker(item);
                    }
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Text);
                    }
                });
            }

            @Override
            public void onTextAdded(final Sticker item) {
                // A new text becomes a type-2 item keyed by its sticker id, the view jumps to 0,
                // and the text is selected.
                alreadySaved = false;
                if (stickerCollection == null) {
                    stickerCollection = new StickerCollection();
                }
                if (item != null) {
                    StickerItem textItem = new StickerItem();
                    textItem.textId = item.id;
                    textItem.type = 2;
                    textItem.resource = null;
                    textItem.textStyle = item;
                    stickerCollection.add(textItem);
                    if (videoView != null) {
                        videoView.setCurSelSticker(item);
                        Bitmap bitmap = item.getBitmap();
                        if (bitmap != null) {
                            videoView.addTextBitmap(bitmap);
                        }
                        videoView.seekTo(0);
                    }
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Text);
                    }
                });
            }
        });

        // Closing the editor with done goes back to the text panel; cancelling does nothing.
        textEditor.setFinishEditTextCall(new InstaTextView3.OnEditTextListener() {
            @Override
            public void onFinish() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMode(EditMode.Text);
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Deletes the plain files directly inside the temp folder, leaving subfolders alone, or
     * creates the folder when it is missing. Any exception is printed and ignored.
     */
    public void clearOutputDir() {
        try {
            String path = SlideShowStore.getTempsDir();
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            File localPathDir = new File(path);
            if (localPathDir.exists()) {
                File[] files = localPathDir.listFiles();
                for (int index = 0; index < files.length; ++index) {
                    if (files[index].isFile()) {
                        (new File(files[index].getPath())).delete();
                    }
                }
            } else {
                localPathDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called as the screen is destroyed. Temp files and open panels go first, then the video view,
     * then every lazily built bar is removed from its parent and released. Queued handler work is
     * dropped last, so no posted runnable touches the released views.
     */
    @Override
    protected void onDestroy() {
        clearOutputDir();
        removePanels();
        if (videoView != null) {
            videoView.destroyView();
            videoView.releaseResources();
        }
        if (effectView != null) {
            ViewGroup parent = (ViewGroup) effectView.getParent();
            if (parent != null && parent.indexOfChild(effectView) >= 0) {
                parent.removeView(effectView);
            }
            effectView.release();
            effectView = null;
        }
        if (effectEditBar != null) {
            ViewGroup parent = (ViewGroup) effectEditBar.getParent();
            if (parent != null && parent.indexOfChild(effectEditBar) >= 0) {
                parent.removeView(effectEditBar);
            }
            effectEditBar.release();
            effectEditBar = null;
        }
        if (musicBar != null) {
            ViewGroup parent = (ViewGroup) musicBar.getParent();
            if (parent != null && parent.indexOfChild(musicBar) >= 0) {
                parent.removeView(musicBar);
            }
            musicBar.release();
            musicBar = null;
        }

        if (fitCutView != null) {
            ViewGroup parent = (ViewGroup) fitCutView.getParent();
            if (parent != null && parent.indexOfChild(fitCutView) >= 0) {
                parent.removeView(fitCutView);
            }
            fitCutView.release();
            fitCutView = null;
        }
        if (backgroundBar != null) {
            ViewGroup parent = (ViewGroup) backgroundBar.getParent();
            if (parent != null && parent.indexOfChild(backgroundBar) >= 0) {
                parent.removeView(backgroundBar);
            }
            backgroundBar.reset();
            backgroundBar = null;
        }
        if (stickerPicker != null) {
            ViewGroup parent = (ViewGroup) stickerPicker.getParent();
            if (parent != null && parent.indexOfChild(stickerPicker) >= 0) {
                parent.removeView(stickerPicker);
            }
            stickerPicker.release();
            stickerPicker = null;
        }

        if (filterBar != null) {
            filterBar.release();
        }
        filterBar = null;

        if (pipPresenter != null) {
            pipPresenter.release();
        }
        pipPresenter = null;
        removeMusicPanel();
        super.onDestroy();
        // Posted runnables capture views that are now released, so both queues are emptied after
        // super.onDestroy.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (backHandler != null) {
            backHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Replays a saved draft into the view: its parameters, its effects, its stickers and its audio
     * with volumes.
     */
    private boolean restoreDraft(VideoConvertParam draft) {
        if (draft == null) return false;

        videoView.restoreParam(draft);

        // Each saved effect is appended to the manager, creating it if needed, and the manager is
        // bound to the view.
        if (draft.specialEffectLists != null) {
            if (specialEffects == null) {
                specialEffects = new SpecialEffectManager();
            }
            for (int index = 0; index < draft.specialEffectLists.size(); ++index) {
                SpecialEffectRes effectRes = draft.specialEffectLists.get(index);
                specialEffects.addEffect(effectRes);
                if (videoView != null) {
                    videoView.setSpecialEffectShowManager(specialEffects);
                }
            }
        }

        // Stickers are rebuilt by a StickerApplier queued on the view's message queue, so they are
        // applied after the current setup code has returned.
        videoView.post(new StickerApplier(this, draft));

        // restore audio
        if (!TextUtils.isEmpty(draft.audioPath)) {
            // Audio volume is the draft's fraction times 100, so 0.8 gives 80. Video volume is the
            // first input resource's speed value times 100, or 100 when there is none.
            playMusic(draft.audioPath, draft.audioStartMs, draft.audioEndMs);
            int audioVol = (int) (draft.audioVolume * 100.0f);
            int videoVol = 100;
            if (draft.mInputResAar != null && draft.mInputResAar.size() > 0) {
                videoVol = (int) (draft.mInputResAar.get(0).speed * 100.0f);
            }
            videoView.setVolumes(videoVol, audioVol);
            audioTitle = draft.audioTitle;
        }
        // Cleared so that a later call cannot replay the same draft.
        draftParam = null;
        return true;
    }

    /**
     * Handles only the back key and returns false for every other key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backHandler != null) {
                backHandler.removeCallbacksAndMessages(null);
            }
            // With a panel open, back undoes a pending trim, closes the trim and sticker panels
            // and consumes the key. With no panel open, it closes the music list or falls through
            // to handleBackPress.
            if (panelOpen) {
                // Same reset as the trim panel's cancel: the full range is restored, the panel is
                // removed and released, the panels slide back and the seek bar shows the whole
                // clip.
                if (cutPanel != null) {
                    panelOpen = false;
                    alreadySaved = false;
                    if (videoView != null) {
                        int duration = videoView.getDuringTime();
                        videoView.setCutRange(0, 0, duration);
                        cutStart = 0;
                        cutEnd = duration;
                    }
                    if (cutPanel != null) {
                        ViewGroup parent = (ViewGroup) cutPanel.getParent();
                        if (parent != null && parent.indexOfChild(cutPanel) >= 0) {
                            parent.removeView(cutPanel);
                        }
                        cutPanel.release();
                        cutPanel = null;
                    }
                    animatePanels(false, true);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null) {
                                int duration = videoView.getDuringTime();
                                seekBar.setMax(duration);
                                currentTimeText.setText(String.format("%02d:%02d", 0, 0));
                                totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                            }
                        }
                    });
                }
                removePanels();
                return true;
            } else {
                if (musicSelectView != null) {
                    removeMusicPanel();

                } else {
                    handleBackPress();
                }
            }
        }
        return false;
    }

    /**
     * Shows the full-screen back ad when it is ready, otherwise the exit dialog.
     */
    public void handleBackPress() {
        if (backAdLayout != null && backAdLayout.isFullScreen()) {
            backAdLayout.showBackAd();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null)
            videoView.pause();
    }

    /**
     * Closes a lingering text edit dialog, and selects the saved filter again when an adapter
     * exists and the index is not -1.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        dismissEditDialog();

        if (filterEffectAdapter != null && savedFilterIndex != -1) {
            filterEffectAdapter.setSelectedPosition(savedFilterIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after beginSaveVideo released the player. The current audio and video volumes
        // are read before each reload and written back, since the reload would otherwise reset
        // them. Playback then resumes.
        if (needsReload) {
            needsReload = false;
            if (musicPath != null && videoView != null) {
                float audioVolume = videoView.getAudioVolume();
                videoView.setAudio(musicPath, musicStartMs, musicEndMs);
                videoView.setCycleAudio(true);
                videoView.setAudioVolume(audioVolume);
            }
            if (inputPath != null && videoView != null) {
                float videoVolume = videoView.getVideoVolume();
                if (inputPath == null || inputPath.length() <= 0) {
                    finish();
                    return;
                }
                videoView.reloadVideo(inputPath, true);
                videoView.setVideoVolume(videoVolume);
                stopVideo();
                videoView.resumePlay();
            }
        }
        // The PIP store is refreshed on every resume once it exists.
        PIPPresenter presenter = pipPresenter;
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onVideoCompletion() {
    }

    @Override
    public void onProgressChanged(final int progress) {
        // Posted so the seek bar is touched on the main thread. userSeeking is false during
        // playback, so the listener does not seek back.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
                currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));
            }
        });
    }

    /**
     * The preview container takes the size the video reports; zero or negative sizes are ignored.
     * previewWidth later scales the watermark.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            previewWidth = width;
            previewHeight = height;
            ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
            params.width = width;
            params.height = height;
            previewContainer.requestLayout();
            if (videoView != null) {
                videoView.setPreviewSize(params.width, params.height);
            }
        }
    }

    @Override
    public void onAudioRefreshView(int vCurrent, int aCurrent, int allPosition, int position, String musicName, float vProgress, float aProgress) {
        // Nothing to show without music and a music bar.
        if (musicPath == null || musicBar == null) return;
        int nameStart = musicPath.lastIndexOf("/");
        String musicTitle = audioTitle;
        if (musicTitle == null) {
            if (nameStart > 0 && nameStart < musicPath.length() - 1) {
                musicTitle = musicPath.substring(nameStart + 1, musicPath.length());

                // Strip the extension name
                int eIndex = musicTitle.indexOf(".mp3");
                // The title is the file name with the first listed extension removed, and only
                // when the match starts after the first character. "song.mp3" becomes "song".
                if (eIndex <= 0) eIndex = musicTitle.indexOf(".MP3");
                if (eIndex <= 0) eIndex = musicTitle.indexOf(".WAV");
                if (eIndex <= 0) eIndex = musicTitle.indexOf(".wav");
                if (eIndex <= 0) eIndex = musicTitle.indexOf(".aac");
                if (eIndex <= 0) eIndex = musicTitle.indexOf(".AAC");
                if (eIndex > 0) musicTitle = musicTitle.substring(0, eIndex);
            } else {
                musicTitle = "";
            }
        }
        if (musicBar != null)
            musicBar.setMusicInfo(vCurrent, aCurrent, allPosition, position, musicTitle, vProgress, aProgress);
    }

    /**
     * Shared click handler for the PIP, filter and GIF buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_pip) {
            lastSelectedView = v;
            switchMode(EditMode.PIP);
            logEvent("VideoEffectFunction", "PIP");
        } else if (id == R.id.txt_filter) {
            lastSelectedView = v;
            switchMode(EditMode.Filter);
            logEvent("VideoEffectFunction", "Filter");

        } else if (id == R.id.btn_gif) {
            // Same two-tap pattern as stickers, with mediaType 3: a repeat tap opens the GIF
            // library and a first tap opens the GIF panel.
            mediaType = 3;
            if (lastSelectedView == v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleToolbarReclick();
                    }
                });
            } else {
                lastSelectedView = v;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openStickerPanel(3);
                    }
                });
            }
            logEvent("VideoEffectFunction", "Gif");
        }
    }

    /**
     * Logs an analytics event named by the key, with a single entry that maps the key to the
     * value.
     */
    private void logEvent(String key, String value) {
        Map<String, String> param = new HashMap<String, String>();
        param.put(key, value);
        com.flurry.android.FlurryAgent.logEvent(key, param);
    }

    /**
     * The picker is bound to the type of the item at that index, or to the current mediaType when
     * there is none.
     */
    @Override
    public void onStickerIndexChanged(int index) {
        alreadySaved = false;
        StickerItem item = null;
        if (stickerCollection != null) {
            item = stickerCollection.get(index);
        }
        if (stickerPicker != null) {
            if (item != null) {
                stickerPicker.setStickerSource(stickerCollection, item.type);
            } else {
                stickerPicker.setStickerSource(stickerCollection, mediaType);
            }
        }
    }

    @Override
    public void onStickerTapped(final int index) {
        if (stickerCollection != null) {
            // The argument is looked up as an item id. Types 1 and 2 open their panels, and any
            // other type opens the GIF panel.
            final StickerItem item = stickerCollection.findById(index);
            if (item != null) {
                videoView.pause();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item.type == 1) {
                            switchMode(EditMode.Sticker);
                        } else if (item.type == 2) {
                            switchMode(EditMode.Text);
                        } else {
                            switchMode(EditMode.Gif);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onEdited() {
        alreadySaved = false;
    }

    @Override
    public void onCloseVisibilityChanged(final boolean show) {
        // runOnUiThread runs the change at once on the main thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closeButton != null) {
                    closeButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onStickerSetEmpty() {
        // called when there are no remaining items in sticker collection
        if (stickerPicker != null) {
            // The picker is dropped once the collection is empty; the next sticker, text or GIF
            // mode builds a new one through showStickerPicker.
            ViewGroup parent = (ViewGroup) stickerPicker.getParent();
            if (parent != null) {
                parent.removeView(stickerPicker);
            }
            stickerPicker.release();
            stickerPicker = null;
        }
    }

    @Override
    public void onFilterSelected(GPUFilterType filterType) {
        alreadySaved = false;
        if (videoView != null) {
            videoView.setFilter(filterType);
        }
    }

    @Override
    public void onPIPSelected(PIPRes pip) {
        if (videoView != null) {
            alreadySaved = false;
            // A PIP frame always uses a square preview.
            setPreviewRatio(1.0f);
            videoView.setPIP(pip);
        }
    }

    public void dismissEditDialog() {
        try {
            // When the soft reference is set and not yet cleared, the dialog is removed with its
            // own fragment manager and the reference is dropped. Failures are printed and ignored.
            Fragment fragment = editDialogRef == null ? null : editDialogRef.get();
            if (fragment != null) {
                androidx.fragment.app.FragmentManager fragmentManager = fragment.getFragmentManager();
                if (fragmentManager != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (transaction != null) {
                        transaction.remove(fragment);
                        transaction.commit();
                    }
                }
                if (editDialogRef != null) {
                    editDialogRef.clear();
                    editDialogRef = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingFragment() {
        try {
            // processDialog comes from the base class. It is dismissed allowing state loss,
            // removed with a transaction as well, and the field cleared. Exceptions are ignored.
            LoadingDialog dialog = processDialog;
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
                androidx.fragment.app.FragmentTransaction transaction = dialog.getFragmentManager().beginTransaction();
                if (transaction != null) {
                    transaction.remove(dialog);
                    transaction.commit();
                }
                processDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result clears the saved flag first; the share branch below may set it again.
        alreadySaved = false;
        // From the share screen: the loading dialogs close after 300 ms. The returned "isSaved"
        // flag lets an export with no new edits reopen the share page without building the
        // parameters again.
        if (requestCode == 2005 && resultCode == 2007) {
            if (data != null) {
                // give the progress dialog some time to refresh
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProcessDialog();
                        dismissLoadingFragment();
                    }
                }, 300);
                alreadySaved = data.getBooleanExtra("isSaved", false);
            }
        } else if (resultCode == 2008) {
            // Checked before the request codes, so a 2008 result from any request closes the
            // editor.
            finish();
        } else if (requestCode == 2006) {
            // A file picked from the local scan is added to the in-place music list when that list
            // is open.
            if (data != null) {
                String path = data.getStringExtra("AudioPath");
                if (path != null && TextUtils.isEmpty(path) == false && musicSelectView != null) {
                    ArrayList<String> sdList = new ArrayList<String>();
                    sdList.add(path);
                    musicSelectView.setLocalSdMusicList(sdList);
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            // Music library result: the title is kept for display and the track plays over the
            // given range, with 0 used for missing times.
            audioTitle = data.getStringExtra("musicTitle");
            playMusic(data.getStringExtra("filePath"), data.getIntExtra("startTime", 0), data.getIntExtra("endTime", 0));
            if (musicBar != null) {
                musicBar.setDeleteBtnState(true);
            }

        } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            handleGifResult(data);

        } else if (requestCode == 256 && resultCode == RESULT_OK && data != null) {
            // PIP store result: a PIP with an overlay is applied and its name shown in the
            // presenter.
            PIPRes selectedPip = (PIPRes) data.getParcelableExtra("pip");
            if (selectedPip != null && selectedPip.getOverlayPath() != null) {
                onPIPSelected(selectedPip);
                if (pipPresenter != null) {
                    pipPresenter.setStoreUrl(selectedPip.getName());
                }
            }
        } else if (requestCode == 10100 && resultCode == RESULT_OK && data != null) {
            // Return from the download screen refreshes the open sticker store.
            if (stickerPanel == null) return;
            stickerPanel.refresh();

        } else if (requestCode == 10101 && resultCode == RESULT_OK && data != null) {
            if (stickerPanel == null) return;
            // Return from the material library selects the returned group in the open sticker
            // store.
            String group = data.getStringExtra("group_name");
            stickerPanel.selectSticker(group);
        }
    }

    /**
     * Builds the shared picker once with the trimmed duration, then binds it to the collection for
     * the type and places it centred in the overlay container. The add button follows mediaType:
     * store for 1, GIF library for 3, and new text otherwise, capped at 30 texts.
     */
    private void showStickerPicker(int type) {
        mediaType = type;

        if (stickerPicker == null) {
            stickerPicker = new StickerPickerView(VideoEffectActivity.this);
            int duration = 0;
            if (videoView != null){
                int start = videoView.getStartTime();
                duration = videoView.getEndTime() - start;
            }
            stickerPicker.setVideoDuration(duration);
            stickerPicker.setControlListener(new StickerPickerView.ControlListener() {
                @Override
                public void onAddClick() {
                    if (mediaType == 1) {
                        openStickerEditor();
                    } else if (mediaType == 3) {
                        openGifLibrary();
                    } else {
                        if (stickerCollection == null) {
                            stickerCollection = new StickerCollection();
                        }
                        if (stickerCollection.sizeByType(2) >= 30) {
                            ToastUtils.showToastText(VideoEffectActivity.this, String.format(getResources().getString(R.string.str_limit), 30), Toast.LENGTH_LONG);
                        } else {
                            // The picker is removed and released before the text editor opens;
                            // switchMode Text builds a new one afterwards.
                            if (stickerPicker != null) {
                                ViewGroup parent = (ViewGroup) stickerPicker.getParent();
                                if (parent != null) {
                                    parent.removeView(stickerPicker);
                                }
                                stickerPicker.release();
                                stickerPicker = null;
                            }
                            if (textEditor != null) {
                                textEditor.addText();
                            }
                        }
                    }
                }

                @Override
                public void onStickerAdjusted(int id, float start, float end,
                                              boolean startMovedMost) {
                    alreadySaved = false;
                    if (stickerCollection != null) {
                        // The id is used as the position among items of the current type, as in
                        // openGifLibrary's loop.
                        StickerItem item = stickerCollection.getByType(id, mediaType);
                        if (item != null) {
                            int oldStart = (int) (item.startRatio * 1000.0f);
                            int oldEnd = (int) (item.endRatio * 1000.0f);
                            float changedRatio;
                            // Ratios are compared in thousandths. When only the end moved, the
                            // preview follows the end; otherwise it follows the start. Example:
                            // old 0.2 to 0.5, new 0.2 to 0.7 on a 10000 ms cut gives startMs 2000
                            // and a seek to 7000.
                            if (!startMovedMost && oldStart == (int) (start * 1000.0f)
                                    && oldEnd != (int) (end * 1000.0f)) {
                                // only the end was moved, follow it
                                changedRatio = end;
                            } else {
                                changedRatio = start;
                            }
                            item.startRatio = start;
                            item.endRatio = end;
                            int startMs = (int) (start * videoView.getVideoCutDuration());
                            int changedMs = (int) (videoView.getVideoCutDuration() * changedRatio);
                            if (videoView != null) {
                                // When the flag is set, seekSticker is first called with -1 and 0,
                                // then with the item's id and start.
                                if (startMovedMost) {
                                    videoView.seekSticker(-1, 0);
                                }
                                videoView.seekSticker(item.textId, startMs);
                                videoView.setSeekRatio(changedRatio);
                                if (seekBar != null) {
                                    seekBar.setProgress(changedMs);
                                }
                            }
                        }
                    }
                }
            });

        }
        // Rebinds the picker and the view to the collection on every call, since either may have
        // been rebuilt.
        stickerPicker.setStickerSource(stickerCollection, type);
        videoView.setStickerManager(stickerCollection);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerPicker.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        params.width = screenWidth;
        if (overlayContainer.indexOfChild(stickerPicker) < 0) {
            overlayContainer.addView(stickerPicker, params);
        }
        overlayContainer.bringChildToFront(stickerPicker);
    }

    /**
     * Removes the in-place music list from its parent, releases it and clears the field.
     */
    private void removeMusicPanel() {
        if (musicSelectView != null) {
            ViewGroup parent = (ViewGroup) musicSelectView.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(musicSelectView);
                if (index >= 0) {
                    parent.removeView(musicSelectView);
                }
            }
            musicSelectView.release();
            musicSelectView = null;
        }
    }

    /**
     * Loads an interstitial only when the ad config enables it and supplies a non-empty unit id.
     */
    private void loadInterstitial() {
        String adUnitId = AdConfig.getVideoBackInterAdId();
        if (AdConfig.shouldShowBackInterAd() && !TextUtils.isEmpty(adUnitId)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Builds the start-up trim panel from the view's current range, using the full duration when
     * no end is set. It is placed over the full area with a height of 170dp when the bar layout is
     * taller than 120dp, and 140dp otherwise. Confirm, cancel and range callbacks keep the seek
     * bar in step with the cut.
     */
    private void setupTrimPanel() {
        if (cutPanel == null) {
            int start = videoView.getStartTime();
            int end = videoView.getEndTime();
            if (end <= 0) {
                end = videoView.getDuringTime();
            }
            int duringTime = videoView.getDuringTime();
            cutPanel = new OnCutView(VideoEffectActivity.this, start, end, duringTime, videoView.getFitState());
            cutPanel.setOnCutClickListener(new OnCutView.CutClickListener() {
                @Override
                public void onRangeAdjusted(int onCutStart, int onCutEnd, int onVideoTime) {
                    alreadySaved = false;
                    if (videoView != null) {
                        videoView.setCutRange(onCutStart, onCutEnd, onVideoTime);
                    }
                    cutStart = onCutEnd;
                    cutEnd = onVideoTime;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null) {
                                int duration = videoView.getVideoCutDuration();
                                int curTime = videoView.getCurPlayMs() - videoView.getStartTime();
                                seekBar.setMax(duration);
                                currentTimeText.setText(String.format("%02d:%02d", curTime / 1000 / 60, curTime / 1000 % 60));
                                totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                            }
                        }
                    });

                }

                @Override
                public void onOptionSelected(final int option) {
                    alreadySaved = false;
                    // Same option handling as the cut bar, without the toolbar scroll.
                    if (option == 5) {
                        setPreviewRatio(9 / 16.0f);
                    } else {
                        setPreviewRatio(1.0f);
                    }
                    if (videoView != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    videoView.setFitState(option);
                                }
                                View v = findViewById(R.id.txt_bg);
                                if (v != null) {
                                    if (option == 3 || option == 4 || option == 5) {
                                        v.setVisibility(View.VISIBLE);
                                    } else {
                                        v.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancel() {
                    // Cancel drops the trim: the whole clip is restored and the seek bar resets to
                    // 0 over the full duration.
                    panelOpen = false;
                    alreadySaved = false;
                    if (videoView != null) {
                        int duration = videoView.getDuringTime();
                        videoView.setCutRange(0, 0, duration);
                        cutStart = 0;
                        cutEnd = duration;
                    }
                    if (cutPanel != null) {
                        ViewGroup parent = (ViewGroup) cutPanel.getParent();
                        if (parent != null && parent.indexOfChild(cutPanel) >= 0) {
                            parent.removeView(cutPanel);
                        }
                        cutPanel.release();
                        cutPanel = null;
                    }
                    animatePanels(false, true);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null) {
                                int duration = videoView.getDuringTime();
                                seekBar.setMax(duration);
                                currentTimeText.setText(String.format("%02d:%02d", 0, 0));
                                totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                            }
                        }
                    });
                }
                @Override
                public void onConfirm() {
                    panelOpen = false;
                    int duration = videoView.getDuringTime();
                    // A trim is rejected only when the source is longer than 2000 ms and the kept
                    // range is shorter. A 10000 ms clip cut to 1500 shows the warning and keeps
                    // the panel. A 1500 ms clip passes here, but exportVideo still refuses
                    // anything under 2000.
                    boolean wrongParam = (duration > 2000)
                            && (videoView.getEndTime() - videoView.getStartTime() < 2000);
                    if (wrongParam) {
                        ToastUtils.showToastText(VideoEffectActivity.this, String.format(getResources().getString(R.string.slideshow_str_trim_empty_warn), 2), Toast.LENGTH_LONG);
                        return;
                    }
                    if (cutPanel != null) {
                        ViewGroup parent = (ViewGroup) cutPanel.getParent();
                        if (parent != null && parent.indexOfChild(cutPanel) >= 0) {
                            parent.removeView(cutPanel);
                        }
                        cutPanel.release();
                        cutPanel = null;
                    }
                    animatePanels(false, true);

                    // A PIP passed in the intent is applied once the trim is accepted.
                    if (pip != null && pip.getOverlayPath() != null) {
                        onPIPSelected(pip);
                        if (pipPresenter != null) {
                            pipPresenter.setStoreUrl(pip.getName());
                        }
                    }
                }
            });
            // An empty click listener makes the panel consume taps so they don't reach the editor
            // beneath.
            cutPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        panelOpen = true;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cutPanel.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.gravity = Gravity.BOTTOM;
        // The panel height depends on the bar layout's height.
        if (bottomBarLayout.getLayoutParams().height > ScreenUtils.dip2px(this, 120)) {
            params.height = ScreenUtils.dip2px(this, 170);
        } else {
            params.height = ScreenUtils.dip2px(this, 140);
        }
        cutPanel.setLayoutParams(params);
        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_panels_full);
        if (layout.indexOfChild(cutPanel) < 0) {
            layout.addView(cutPanel, params);
        }
        layout.bringChildToFront(cutPanel);
    }

    /**
     * Removes and releases the trim panel and the sticker store when present, then clears
     * panelOpen.
     */
    private void removePanels() {
        if (cutPanel != null) {
            ViewGroup parent = (ViewGroup) cutPanel.getParent();
            if (parent != null && parent.indexOfChild(cutPanel) >= 0) {
                parent.removeView(cutPanel);
            }
            cutPanel.release();
            cutPanel = null;
        }
        if (stickerPanel != null) {
            ViewGroup parent = (ViewGroup) stickerPanel.getParent();
            if (parent != null && parent.indexOfChild(stickerPanel) >= 0) {
                parent.removeView(stickerPanel);
            }
            stickerPanel.release();
            stickerPanel = null;
        }
        panelOpen = false;
    }

    /**
     * Second tap on the sticker, text or GIF button. It opens the store for stickers or the
     * library for GIFs, or removes the picker and starts a new text, capped at 30 texts.
     */
    private void handleToolbarReclick() {
        if (mediaType == 1) {
            openStickerEditor();
        } else if (mediaType == 3) {
            openGifLibrary();
        } else {
            if (stickerCollection == null) {
                stickerCollection = new StickerCollection();
            }
            if (stickerCollection.sizeByType(2) >= 30) {
                ToastUtils.showToastText(this, String.format(getResources().getString(R.string.str_limit), 30), Toast.LENGTH_LONG);
            } else {
                if (stickerPicker != null) {
                    ViewGroup parent = (ViewGroup) stickerPicker.getParent();
                    if (parent != null) {
                        parent.removeView(stickerPicker);
                    }
                    stickerPicker.release();
                    stickerPicker = null;
                }
                if (textEditor != null) {
                    textEditor.addText();
                }
            }
        }
    }

    private void openMusicLibrary() {
        Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
        // The implicit library action is limited to this app's own package, and the result comes
        // back as request 2.
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 2);
    }

    /**
     * Reads the optional PIP passed in the launch intent.
     */
    private void readPipIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            pip = (PIPRes) intent.getParcelableExtra("pip");
        }
    }

    private void setupPipPresenter() {
        if (pipPresenter == null) {
            // Built once and refreshed at once, then centred in the overlay container. panelOpen
            // is set so the back key clears it.
            pipPresenter = new PIPPresenter2(this);
            pipPresenter.setOnPIPSelectedListener(this);
            pipPresenter.refresh();
        }
        panelOpen = true;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pipPresenter.getStoreView().getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        params.width = screenWidth;
        if (overlayContainer.indexOfChild(pipPresenter.getStoreView()) < 0) {
            overlayContainer.addView(pipPresenter.getStoreView(), params);
        }
        overlayContainer.bringChildToFront(pipPresenter.getStoreView());
    }

    private void bounceView(final View hint) {
        if (hint != null) {
            // Keyframes bounce the hint with shrinking height.
            ObjectAnimator anim = ObjectAnimator.ofFloat(hint, "translationY",
                    new float[]{0.0f, -10.0f, 0.0f, -8.0f, 0.0f, -5.0f, 0.0f, -3.0f, 0.0f});
            anim.setDuration(1000);
            // Eight repeats after the first run give nine runs of 1000 ms, about nine seconds.
            anim.setRepeatCount(8);
            anim.start();
        }
    }

    private void openStickerEditor() {
        // Removes any open panels first, so only one sticker store exists. The new store is 170dp
        // high in its own layer and slides up from 190dp below.
        removePanels();
        stickerPanel = new StickerPanel(VideoEffectActivity.this);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerPanel.getLayoutParams();
        int height = ScreenUtils.dip2px(this, 170);
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        stickerPanel.setLayoutParams(params);
        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_sticker_panel);
        int index = layout.indexOfChild(stickerPanel);
        if (index < 0) {
            layout.addView(stickerPanel, params);
        }
        layout.bringChildToFront(stickerPanel);
        videoView.getStickerCount();
        panelOpen = true;
        stickerPanel.setOnStickerItemClickListener(new StickerPanel.OnStickerItemClickListener() {
            @Override
            public void onOutsideClicked() {
                // Tapping outside the store opens the material library; its result arrives as
                // request 10101.
                Intent intent = new Intent(VideoEffectActivity.this, LibMaterialsActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("index", 0);
                startActivityForResult(intent, 10101);
            }

            @Override
            public void onCloseClicked() {
                // Close removes the store and shows the sticker picker.
                panelOpen = false;
                if (stickerPanel != null) {
                    stickerPanel.release();
                    FrameLayout layout = (FrameLayout) findViewById(R.id.layout_sticker_panel);
                    int index = layout.indexOfChild(stickerPanel);
                    if (index >= 0) {
                        layout.removeView(stickerPanel);
                    }
                    stickerPanel = null;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchMode(EditMode.Sticker);
                        }
                    });
                }
            }

            @Override
            public void onGroupSelected(StickerCategory category, int index) {
                // Choosing a category opens its download screen with the category's description as
                // "resUniqid"; the result comes back as request 10100.
                Intent intent = new Intent(VideoEffectActivity.this, OnlineDownloadView.class);
                String id = category.getDescription();
                intent.putExtra("resUniqid", id);
                intent.putExtra("download_into", 1);
                startActivityForResult(intent, 10100);
            }

            @Override
            public void onStickerSelected(final DownloadSourceUtil resource, int index) {
                // The chosen resource must be a BitmapSticker, because the cast runs before its
                // bitmap loads.
                final BitmapSticker sticker = (BitmapSticker) resource;
                sticker.loadBitmap(VideoEffectActivity.this, new StickerResource.LoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // At 50 stickers a toast is shown and nothing is added.
                        if (videoView.getStickerCount() >= 50) {
                            ToastUtils.showToastText(VideoEffectActivity.this, getResources().getString(R.string.str_sticker_limit), Toast.LENGTH_LONG);
                            return;
                        }
                        int stickerId = -1;
                        if (videoView != null) {
                            stickerId = videoView.addSticker(bitmap);
                        }
                        // The item enters the collection only when the view returned a positive
                        // id; -1 means no view was present.
                        if (stickerCollection != null && stickerId > 0) {
                            StickerItem item = new StickerItem();
                            item.textId = stickerId;
                            item.resource = sticker;
                            stickerCollection.add(item);
                        }

                        alreadySaved = false;
                        // Rewinds, closes the store, rebinds any picker and then shows the sticker
                        // picker through uiHandler.
                        videoView.seekTo(0);
                        stickerPanel.release();
                        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_sticker_panel);
                        int index = layout.indexOfChild(stickerPanel);
                        if (index >= 0) {
                            layout.removeView(stickerPanel);
                        }
                        stickerPanel = null;
                        if (stickerPicker != null) {
                            stickerPicker.setStickerSource(stickerCollection, mediaType);
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                switchMode(EditMode.Sticker);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        ToastUtils.showToastText(VideoEffectActivity.this, "Resource Load faile !", Toast.LENGTH_LONG);
                    }
                });
            }
        });
        animateIn(stickerPanel, ScreenUtils.dip2px(this, 190));
        stickerManager.refresh();
    }

    /**
     * Empty implementations required by IActivity.
     */
    @Override
    public void iaa() {
    }

    @Override
    public void iab() {
    }

    @Override
    public void iac() {
    }

    /**
     * Wraps a view so that ObjectAnimator can set its margins through setMarginBottom and
     * setMarginTop. The view's layout params must be MarginLayoutParams, and each setter asks for
     * a new layout.
     */
    private static class ViewWrapper {
        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public void setMarginBottom(int margin) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.bottomMargin = margin;
            view.requestLayout();
        }

        public void setMarginTop(int margin) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.topMargin = margin;
            view.requestLayout();
        }
    }

    /**
     * Tapping the preview pauses a playing clip and plays a paused one.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.play();
            }
        }
    }

}
