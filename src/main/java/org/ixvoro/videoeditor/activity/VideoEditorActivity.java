package org.ixvoro.videoeditor.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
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
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.bumptech.glide.Glide;
import androidx.fragment.app.FragmentTransaction;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.image.DeviceInfo;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.instatextview.textview.KeyboardLayoutResizer;
import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.activity.GifLibraryActivity;
import org.ixvoro.slideshow.activity.MineAndDraftActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.border.BorderRenderer;
import org.ixvoro.slideshow.border.WBBorderRes;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.homeflow.theme.ui.ThemeMaterialLib;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.save.TextDrawSaver;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.sticker.json.LibMaterialsActivity;
import org.ixvoro.slideshow.sticker.online.OnlineDownloadView;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.ActionDialog;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.player.core.VideoPlayerManager;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.text.TextDrawer;
import org.ixvoro.sys.text.draw.sticker.TextSticker;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.MainEditBarView;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.filter.FilterView;
import org.ixvoro.videoeditor.edit.view.fitbackground.FitBgBarView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectAnimation;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.json.VIThemeVIResScalePos;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.TextDialogFragment;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.OnCutView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.StickerPickerView;
import org.ixvoro.videoeffect.widget.VideoBgBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;
import org.norratec.onlinemusiclibrary.music.MusicLoader;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * The activity is its own listener for three sources: the clip lists inside the edit, cut, filter
 * and transition panels (selection, deletion, drag and the add tile), the preview view (play time,
 * layout size, pause and stop, cover and audio updates) and the sticker canvas (selection, removal
 * and changes of stickers).
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    /**
     * Created only by loadInterstitialAd, when the ad configuration allows it and the ad id is not
     * empty; showSaveOrExitDialog shows it only once it reports isLoaded, so a null or unloaded ad
     * is simply skipped.
     */
    private InterstitialAd interstitialAd;

    /**
     * The declaration order matters: selectTab compares tabs with compareTo to choose the slide
     * direction, onCreate and onResume compare the "bottom_type" intent extra with Gif.ordinal()
     * and Sticker.ordinal(), and scrollToItem scrolls by the ordinal, so reordering these values
     * changes all three behaviours.
     */
    public enum EditTab {Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background}

    private View contentView;
    /**
     * Holds the full-screen editing panels (cut, edit, filter, transition timeline) and the title
     * editor; the dismiss animations look children up here by indexOfChild before removing them.
     */
    private FrameLayout container;
    /**
     * Its top margin is animated by hideToolbars and showToolbars through ViewHolder, between
     * minus bottomInset and zero.
     */
    private FrameLayout bottomContainer;
    /**
     * The square preview canvas; its click toggles play and pause, and its width is the fallback
     * for baseWidth when saveWatermarkSticker runs before any onLayoutSizeChanged call.
     */
    private FrameLayout canvasLayout;
    /**
     * Read from the launching intent only in menu mode 1 with the Gif bottom type; the GIF itself
     * is later built by handleIncomingFile, which reads the intent extras again.
     */
    private String gifFilePath;
    private ImageView previewImage;
    /**
     * The preview frame; initViews makes it a panelWidth square, and the toolbar animations move
     * it by changing its top margin from lastProgress minus bottomInset to lastProgress.
     */
    private FrameLayout previewContainer;
    /**
     * Parent of the tab panels (theme, effect list, effect timeline, music bar, sticker control,
     * background, main edit bar, fit bar, time bar); slidePanels moves them sideways by their left
     * margin inside this frame.
     */
    private FrameLayout overlayLayout;
    /**
     * Toggled by the help layout click and by cover visibility and filter callbacks;
     * onImageViewClosed hides it before re-adding a clip.
     */
    private ImageView helpImage;
    /**
     * Its layout width and height set the on-screen size that saveWatermarkSticker scales up to
     * the output resolution.
     */
    private ImageView helpIcon;
    /**
     * The help layout; onLayoutSizeChanged places it in the bottom right of the drawn video, and
     * clicking the help image hides it and clears helpVisible.
     */
    private RelativeLayout contentLayout;
    private OnCutView bottomPanel;
    private MainEditBarView mainEditBar;
    private FitBgBarView fitBgView;
    /**
     * The clip edit panel; non-null means it is open, and initEditView uses that to close
     * everything instead of opening a second one.
     */
    private BaseEditView editView;
    /**
     * The trim panel; showCutView returns at once while it is non-null, and dismissCutView nulls
     * it when its slide-out reaches the screen width.
     */
    private BaseCutView cutView;
    /**
     * The filter panel built by initFilterView; it shows coverBitmap as its sample image.
     */
    FilterView cropView = null;
    FitCutView cutPanel = null;
    /**
     * The duration slider for all clips, added to overlayLayout; releaseViews and onDestroy remove
     * it from there directly.
     */
    private TimeSeekBar timeSeekBar;
    /**
     * The sticker picker panel placed in imageview_container; onActivityResult codes 10100 and
     * 10101 refresh it or select a group only while it is non-null.
     */
    private StickerPanel stickerView;
    /**
     * One panel shared by the Sticker, Text and Gif tabs; defaultStickerType decides which sticker
     * type it lists and what its add button creates.
     */
    StickerPickerView controlView;
    /**
     * Title editor for head and end titles, built lazily and re-added to container each time a
     * theme or title sticker is selected; removeTitleEditViews drops every instance first so only
     * one is shown.
     */
    VideoTitleEditView titleEditView;
    /**
     * The text editor from the layout; its add and finish callbacks are swapped between
     * StickerAddCall/FinishEditTextCall for ordinary text and
     * StickerSelectCallback/TextEditCallback while a head or end title is edited.
     */
    private InstaTextView3 textView;
    private LinearLayout toolbar;
    HorizontalScrollView tabScrollView;
    View maskView;
    private VideoEffectView effectView = null;
    private SpecialEffectAdapter effectCache;
    /**
     * Timeline of added effects, shown by the Effect_Edit tab; it shares specialEffectManager with
     * the preview so edits there show at once.
     */
    private SpecialEffectEditBar effectController = null;
    /**
     * Effects currently applied to the preview; created lazily in several places, reset by themes,
     * and copied into the export in exportProject.
     */
    private SpecialEffectManager specialEffectManager = null;

    /**
     * Export parameters: built by saveVideo, completed by exportProject with sticker images, GIFs
     * and effects, and parceled to the share screen or into a draft.
     */
    private VideoConvertParam convertParam;
    /**
     * True while a full-screen or sticker panel is open; the back key then calls releaseViews
     * instead of opening the save-or-exit dialog, and releaseViews clears it again.
     */
    private boolean busy = false;
    /**
     * Marks an export that is still valid: onActivityResult sets it from the share screen's
     * "isSaved" extra and nearly every edit sets it false, so saveVideo reuses convertParam and
     * exportProject goes straight to the share screen only when nothing changed.
     */
    private boolean autoAdvance = false;
    private int selectedIndex = 0;
    ImageListView imageListView;
    ImageListView2 imageListView2;
    private int progressMax = 100;
    /**
     * Set to 50 dp in onCreate; the top margin the preview animations start from and part of the
     * height sums in adjustLayoutSize.
     */
    private int lastProgress = 0;
    /**
     * Height left for the preview after the bottom bar, computed by adjustLayoutSize; initViews
     * makes the canvas the smaller of this and panelWidth.
     */
    private int currentStep;
    private int layoutHeight;
    /**
     * 50 dp, set in onCreate: how far hideToolbars and showToolbars move the preview and bottom
     * container, and part of the bottomHeight sum in initViews.
     */
    private int bottomInset = 0;
    /**
     * Height of the bottom tool bar: 170 dp at first, replaced by adjustLayoutSize with the space
     * below a square preview, but at least 120 dp.
     */
    private int bottomBarHeight = 0;
    private boolean animating = false;
    private ImageView currentIcon = null;
    /**
     * Seek bar in milliseconds; its maximum is the total play time and it is updated from
     * onTimeChanged, updateTimeline and the trim callbacks.
     */
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean pendingFlag = false;
    /**
     * Screen width, set in onCreate before initViews; every tab panel is this wide and slidePanels
     * moves panels by exactly this distance.
     */
    private int panelWidth = 0;
    /**
     * The bottom button pressed last; a second tap on the same Effect, Sticker, Text or Gif button
     * takes a different path from the first tap.
     */
    private View currentView = null;
    /**
     * The clip list shared with the preview and every panel; created in initInputRes, cleared and
     * nulled in onDestroy.
     */
    private SlideshowManager mediaManager = null;
    /**
     * From the "menu_mode" extra, default 2; only 1 makes onCreate read "bottom_type", and the
     * value is passed on to the media picker in onAddClick.
     */
    private int menuMode = 2;
    private boolean helpVisible = false;
    /**
     * -1 means the launching intent gave no GIF file type; onResume then skips the GIF start-up
     * path.
     */
    private int gifFileType = -1;
    /**
     * True until the first onResume runs the start-up tab logic, so that logic happens once per
     * activity.
     */
    private boolean autoPlay = true;
    /**
     * Start-up tab requested by the intent in menu mode 1, compared with EditTab ordinals; -1 when
     * none was given.
     */
    private int bottomType = -1;
    /**
     * Title shown for the background music; set from the music library result or from a draft, and
     * stored into the export.
     */
    private String audioTitle;
    int editPosition;

    /**
     * Sticker group named by the intent; onResume selects it in the sticker panel when it is not
     * empty.
     */
    private String pendingName = "";
    /**
     * Height given to content_layout in initViews: the screen height left below the square
     * preview, the 170 dp bar, the 40 dp header and bottomInset, never negative.
     */
    private int bottomHeight = 0;
    /**
     * SaveHandler that runs the export steps for messages 290, 291 and 292; created first thing in
     * onCreate and cleared after super.onDestroy.
     */
    private Handler uiHandler;
    private Handler delayHandler = new Handler();
    /**
     * Soft reference to a text dialog fragment; removeEditFragment removes that fragment and
     * clears the reference when the activity restarts.
     */
    private SoftReference<TextDialogFragment> cachedView;
    /**
     * The "draft" parcelable from the intent. When non-null the clip list comes from it,
     * applyConvertParam restores its theme, effects, stickers and music, the theme tab does not
     * auto-apply item 0, and several delayed preview stop() calls are skipped.
     */
    private VideoConvertParam draftParam = null;
    /**
     * True sends the export to the share screen; the OK choice of the exit dialog sets it false so
     * exportProject stores a draft and finishes, and exportProject sets it back to true after
     * that.
     */
    private boolean autoSaveEnabled = true;
    private int lastSelectedPos = -1;
    private String requestCode = "4934";
    private int lastPlayPos = -1;
    boolean editChanged = false;
    boolean exitRequested = false;
    /**
     * Width of the drawn video inside the canvas, from onLayoutSizeChanged; saveWatermarkSticker
     * uses it to scale preview pixels to output pixels.
     */
    int baseWidth;
    int baseHeight;

    /**
     * Starts as Effect, so the Theme tab opened by the first onResume counts as a change and its
     * panel slides in.
     */
    EditTab currentTab = EditTab.Effect;

    /**
     * Runs when an effect is picked in the effect list: a copy is added to specialEffectManager,
     * and on the main handler the preview gets the manager, restarts with the effect and the
     * Effect_Edit timeline is shown.
     */
    private VideoEffectView.SpecialEffectListener effectSelectListener = new VideoEffectView.SpecialEffectListener() {
        @Override
        public void onEffectSelected(int position, SpecialEffectRes res) {
            autoAdvance = false;
            // The manager may not exist yet when the effect list is the first effect screen used.
            if (specialEffectManager == null) {
                specialEffectManager = new SpecialEffectManager();
            }
            specialEffectManager.addEffect(res.copy());
            if (imageShowView != null) {
                Handler handler = mainHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageShowView != null && mediaManager != null) {
                                imageShowView.setSpecialEffectShowManager(specialEffectManager);
                                // The refresh runnable is queued on mediaManager before restart
                                // and restartPlay, so it runs as one of the manager's pending
                                // tasks for the restarted play.
                                mediaManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageShowView != null) {
                                            imageShowView.refreshEffect();
                                        }
                                    }
                                });
                                mediaManager.restart();
                                imageShowView.restartPlay();
                            }
                            // Runs even when the preview or manager is missing, so the timeline of
                            // effects is always shown after a pick that reached this handler.
                            selectTab(EditTab.Effect_Edit);
                        }
                    });
                }
            }
            // Only named effects are sent to analytics.
            if (!TextUtils.isEmpty(res.getName())) {
                FlurryEventUtils.logEvent(VideoEditorActivity.this, "slideshow_effect_use", "slideshow_effect_use", res.getName());
            }
        }

        @Override
        public void onEffectLocked(int position, SpecialEffectRes res, SpecialEffectAdapter adapter) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onApply() {
        }
    };
    /**
     * In-screen music list used only when backEnabled is false; removed by removeMusicSelectView
     * and by the back key.
     */
    MusicSelectView musicSelectView = null;
    /**
     * Path of the background music file, or null when there is none; re-attached to the preview in
     * onResume after returning from another screen.
     */
    String musicPath = null;
    int musicIndex = -1;
    protected boolean firstResume = true;
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Aspect ratio field of the preview image; the shown methods do not read it.
     */
    float imageRatio = 0.0F;
    boolean ratioChanged = false;
    VideoImageRes selectedImageRes = null;
    Bitmap thumbBitmap = null;
    TransEditView transEditView = null;
    /**
     * Built-in transition catalogue, fetched lazily with TransResManager.getInstance when random
     * transitions are needed.
     */
    TransResManager transManager = null;
    boolean transChanged = false;
    /**
     * Every sticker added to the video with its timing: type 1 image stickers, 2 text, 3 GIFs, 4
     * and 5 the head and end titles. exportProject reads start and end ratios from here, and the
     * control panel lists one type at a time.
     */
    StickerCollection stickerManager = new StickerCollection();
    /**
     * 1, 2 or 3: which sticker type the control panel and its add button work on; the Sticker,
     * Text and Gif buttons and tabs set it.
     */
    int defaultStickerType = 1;
    /**
     * Duration in milliseconds of the slide-up animation in slideViewFrom.
     */
    private int animDuration = 300;
    /**
     * The ThemeItem last applied; applyTheme returns when asked for the same object, and saveVideo
     * stores its url and type so a draft can find the theme again.
     */
    ThemeItem currentTheme = null;
    /**
     * Theme list panel; applyConvertParam uses it to look a saved theme name up by position.
     */
    VideoThemeView themeView = null;
    /**
     * Public flags for theme and title changes; the shown methods do not set them.
     */
    public boolean themeChanged = false;
    public boolean titleChanged = false;
    private VideoImageShowView imageShowView;
    /**
     * Handler used by the effect picker to run preview updates after the pick callback returns.
     */
    Handler mainHandler = new Handler();

    /**
     * Lets ObjectAnimator animate a "marginTop" property: the animator finds getMarginTop and
     * setMarginTop by that name. The wrapped view must have MarginLayoutParams.
     */
    private static class ViewHolder {
        private View view;
        public ViewHolder(View view){
            this.view = view;
        }

        // "marginTop" property of the panel animators.
        public int getMarginTop() {
            return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
        }

        /**
         * requestLayout is needed because changing the margin field alone does not move the view.
         */
        public void setMarginTop(int marginTop) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = marginTop;
            view.requestLayout();
        }
    }

    /**
     * Removes and releases every panel that marks the screen busy (bottomPanel, sticker picker,
     * clip edit, trim, filter, transition timeline, fit bar, time bar), nulls each field so the
     * show methods build fresh ones next time, and clears busy. The effect, music, control,
     * background and main edit panels stay; onDestroy releases those.
     */
    private void releaseViews() {
        if(bottomPanel != null){
            ViewGroup group = (ViewGroup) bottomPanel.getParent();
            // Removal is guarded by indexOfChild so a panel already taken out by a dismiss
            // animation is only released.
            if(group != null && group.indexOfChild(bottomPanel)>=0){
                group.removeView(bottomPanel);
            }
            bottomPanel.release();
            bottomPanel = null;
        }
        if(stickerView != null){
            ViewGroup group = (ViewGroup) stickerView.getParent();
            if(group != null && group.indexOfChild(stickerView)>=0){
                group.removeView(stickerView);
            }
            stickerView.release();
            stickerView = null;
        }
        if(editView != null){
            // The clip list belongs to the panel being released, so the shared reference is
            // dropped with it and later refresh calls skip it.
            imageListView = null;
            ViewGroup group = (ViewGroup) editView.getParent();
            if(group != null && group.indexOfChild(editView)>=0){
                group.removeView(editView);
            }
            editView.release();
            editView = null;
        }
        if(cutView != null){
            imageListView = null;
            ViewGroup group = (ViewGroup) cutView.getParent();
            if(group != null && group.indexOfChild(cutView)>=0){
                group.removeView(cutView);
            }
            cutView.releaseImages();
            cutView = null;
        }

        if(cropView != null){
            imageListView = null;
            ViewGroup group = (ViewGroup) cropView.getParent();
            if(group != null && group.indexOfChild(cropView)>=0){
                group.removeView(cropView);
            }
            cropView.release();
            cropView = null;
        }

        if(transEditView != null){
            // The transition timeline keeps its own clip list in imageListView2, which is dropped
            // together with the panel.
            imageListView2 = null;
            ViewGroup group = (ViewGroup) transEditView.getParent();
            if(group != null && group.indexOfChild(transEditView)>=0){
                group.removeView(transEditView);
            }
            transEditView.reset();
            transEditView = null;
        }

        if(fitBgView != null){
            ViewGroup group = (ViewGroup) fitBgView.getParent();
            if(group != null && group.indexOfChild(fitBgView)>=0){
                group.removeView(fitBgView);
            }
            fitBgView.release();
            fitBgView = null;
        }

        // The time bar is always added to overlayLayout, so it is removed from there rather than
        // from its parent.
        if(timeSeekBar != null){
            if(overlayLayout.indexOfChild(timeSeekBar)>=0){
                overlayLayout.removeView(timeSeekBar);
            }
            timeSeekBar.reset();
            timeSeekBar = null;
        }
        busy = false;
    }

    /**
     * Text-editor finish callbacks used while a head or end title is edited. Both paths return at
     * once when get() yields null. Cancel only closes the title editor; finish closes every title
     * editor and adds titleEditView back to container, leaving exactly one shown.
     */
    public static class TextEditCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {
        public TextEditCallback(VideoEditorActivity TEntity) {
            super(TEntity);
        }

        @Override
        public void onCancel() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            activity.removeTitleEditViews();
        }

        @Override
        public void onFinish() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            activity.removeTitleEditViews();
            activity.container.addView(activity.titleEditView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Opens the sticker picker for the current sticker type; for text stickers
     * a toast is shown once the maximum count is reached.
     */
    private void onBackAction(){
        // Type 1 opens the sticker picker, type 3 the GIF library; any other type starts a new
        // text sticker.
        if(defaultStickerType == 1){
            initStickerView();
        }else if(defaultStickerType == 3) {
            openGifLibrary();
        }else {
            if(stickerManager==null){
                stickerManager = new StickerCollection();
            }
            // The limit counts only text stickers (type 2), so image stickers and GIFs do not use
            // it up.
            if(stickerManager.sizeByType(2)>= 30){
                String error = String.format(getResources().getString(R.string.max_text_count), 30);
                ToastUtils.showToastText(getApplicationContext(), error,1);
            }else {
                // The control panel is torn down before the text editor opens, so selectTab builds
                // a new one when text editing finishes.
                if (controlView != null) {
                    ViewGroup group = (ViewGroup) controlView.getParent();
                    if (group != null) {
                        group.removeView(controlView);
                    }
                    controlView.release();
                    controlView = null;
                }
                if (textView != null) {
                    textView.addText();
                }
            }
        }
    }

    /**
     * Makes four header and menu views invisible; selectTab and the Effect and Text buttons call
     * it before they show their panel.
     */
    private void hideToolbarViews(){
        View contentLayout = findViewById(R.id.FrameLayout2);
        if(contentLayout!= null){
            contentLayout.setVisibility(View.INVISIBLE);
        }
        View exitView = findViewById(R.id.videoEditorExitButton);
        if(exitView!= null){
            exitView.setVisibility(View.INVISIBLE);
        }
        View saveView = findViewById(R.id.videoEditorSaveButton);
        if(saveView!= null){
            saveView.setVisibility(View.INVISIBLE);
        }
        View menuView = findViewById(R.id.videoEditorToolsMenuContainer);
        if(menuView!= null){
            menuView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires the help overlay: tapping the help layout toggles helpImage, tapping helpImage hides
     * the whole layout and clears helpVisible, which also stops exportProject from adding the
     * watermark.
     */
    private void initHelpPanel(FrameLayout container){
        helpIcon = (ImageView)findViewById(R.id.videoEditorHelpIcon);
        helpImage = (ImageView)findViewById(R.id.videoEditorHelpImage);
        helpImage.setVisibility(View.INVISIBLE);
        contentLayout = (RelativeLayout)findViewById(R.id.videoEditorHelpLayout);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpImage.setVisibility(helpImage.getVisibility() == View.INVISIBLE ? View.VISIBLE:View.INVISIBLE);
            }
        });
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.setVisibility(View.GONE);
                helpVisible = false;
            }
        });
    }
    /**
     * 随机添加切换图片方式
     */
    private void applyRandomTransitions(){
        if(imageShowView!=null){
            imageShowView.pause();
        }
        // A short pause after pausing the preview before the clips' transitions are swapped.
        try{
            Thread.sleep(50);
        }catch(Exception ex){
        }
        if(mediaManager!=null && mediaManager.getResCount()>0){
            if(transManager == null){
                transManager = TransResManager.getInstance(this.getApplicationContext());
            }
            // Seeded from the clock, so each call gives a different set of transitions.
            Random ra =new Random(System.currentTimeMillis());
            int maxCount = transManager.getCount();
            List<InputRes> list = mediaManager.getResList();
            for(VideoImageRes res:list){
                // nextInt() % (maxCount - 1) lies between -(maxCount - 2) and maxCount - 2; after
                // the sign flip and the + 1 below, the index lies in 1..maxCount - 1, so entry 0
                // is never picked. With maxCount 10: remainder -8..8, flipped 0..8, index 1..9.
                int random = ra.nextInt()%(maxCount-1);
                if(random<0){
                    random *= -1;
                }
                if(-1 == random ){
                    random++;
                    random = random%(maxCount-1);
                }
                TransRes newRes = transManager.getByIndex(random+1).copy();
                if(newRes == null){
                    newRes = transManager.getByIndex(1);
                }
                // The new transition takes over the enabled flag, duration, direction and start
                // and end points of the old one, so only its kind changes; a clip without a
                // transition gets an enabled one.
                TransRes oldRes = res.getTransition();
                if(oldRes != null) {
                    newRes.setEnabled(oldRes.isEnabled());
                    newRes.setDuration(oldRes.getDuration());
                    newRes.setDirection(oldRes.getDirection());
                    PointF p3 = oldRes.getStartPoint();
                    if(p3!=null){
                        newRes.setStartPoint(new PointF(p3.x,p3.y));
                    }
                    PointF p4 = oldRes.getEndPoint();
                    if(p4!=null) {
                        newRes.setEndPoint(new PointF(p4.x, p4.y));
                    }
                }else{
                    newRes.setEnabled(true);
                }
                res.setTransRes(newRes);
            }
        }
    }
    /**
     * Saves the watermark logo as a PNG into the given folder and adds it as an
     * overlay image in the bottom right corner of the output video.
     *
     * @param path folder the PNG is written to
     */
    private void saveWatermarkSticker(String path){
        final Bitmap bitmap = BitmapLoader2.decodeResource(getResources(), R.drawable.small_logo);
        if(bitmap == null || bitmap.isRecycled()){
            return;
        }
        // The index is always 0, so each export writes over the same watermark file in the given
        // folder.
        String strFileName = path + "/" + String.format("%s_%d.png", "video_sticker_watermask", 0);
        Log.i("InstaSticker", "Save Sticker : " + strFileName);
        ByteArrayOutputStream byteArrayOS = null;
        FileOutputStream outputStream = null; // 文件输出流
        try {
            byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
            byte[] array = byteArrayOS.toByteArray();
            final int nSize = array.length;
            outputStream = new FileOutputStream(strFileName);
            outputStream.write(array, 0, nSize);
            outputStream.close();
            byteArrayOS.close();
            VideoImage newIm = new VideoImage();
            newIm.imageFileName = strFileName;

            newIm.i_overlayX = 0;
            newIm.i_overlayY = 0;

            // The watermark covers the whole video, from 0 to durationMSecs.
            newIm.i_startMSec = 0 * convertParam.durationMSecs;
            newIm.i_endMSec = convertParam.durationMSecs;
            if(baseWidth == 0){
                baseWidth =    canvasLayout.getWidth();
            }
            // Preview-to-output scale. Example: output width 720, baseWidth 1080 and a 60 by 30
            // help icon give a 40 by 20 watermark.
            float tempScale = (float)convertParam.outputWidth/(float)baseWidth;
            int stickerWidth = helpIcon.getLayoutParams().width;
            int stickerHeight = helpIcon.getLayoutParams().height;
            float scaledWidth = stickerWidth*tempScale;
            float aspectRatio = stickerWidth/(float)stickerHeight;
            newIm.i_width = (int)scaledWidth;
            newIm.i_height = (int)(scaledWidth/aspectRatio);
            // Placed in the bottom right corner with a margin of 10 dp converted with this
            // device's density, applied in output pixels.
            newIm.i_overlayX = convertParam.outputWidth - newIm.i_width - ScreenUtils.dip2px(this, 10.0f);
            newIm.i_overlayY = convertParam.outputHeight - newIm.i_height - ScreenUtils.dip2px(this, 10.0f);

            if (convertParam.imags == null) {
                convertParam.imags = new ArrayList<>();
            }
            convertParam.imags.add(newIm);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The decoded logo is recycled in every path once its PNG bytes are written or the
            // write fails.
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    /**
     * Slides the trim panel in from the right: its left margin goes from the screen width to 0
     * over 300 ms; updates are skipped once cutView is null.
     */
    private void animateEditViewIn(){
        int screenWidth = ScreenUtils.getScreenWidth(this);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(screenWidth, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (cutView != null) {
                    int progress = (Integer) animation.getAnimatedValue();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cutView.getLayoutParams();
                    layoutParams.leftMargin = progress;
                    cutView.requestLayout();
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }
    /**
     * Set before leaving for the share or reverse screen after the preview's filters are cleared;
     * onResume then re-adds the music and rebuilds the player.
     */
    boolean isEditing = false;

    /**
     * Holds the head and end title stickers and whether each is checked; exportProject exports
     * type 4 and 5 stickers only while the matching flag is set.
     */
    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();
    Handler handler = new Handler();

    /**
     * Finishes an export: records the clips' MIME types on the application, then either reopens
     * the share screen for an unchanged export or fills convertParam with sticker images, the
     * watermark, GIF placements and effects, and finally opens the share screen or stores a draft
     * and finishes. SaveHandler calls it with the rendered sticker list or null.
     */
    private void exportProject(List<StickerInfo> stickers,String targetFilePath) {
        String  baseName = "";
        List<InputRes> inputRes = mediaManager.getResList();
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        if(inputRes != null && inputRes.size() > 0)
        {
            String lastName = "";
            String tmpStr = null;
            // A MIME type is appended only when it differs from the previous one found. Example:
            // clips of video/mp4, video/mp4, video/3gpp give "_video/mp4_video/3gpp".
            for(InputRes res : inputRes)
            {
                // Only video clips (type 0) are probed; images add nothing.
                if(res.type == 0)
                {
                    tmpStr = "";
                    try
                    {
                        mediaRetriever.setDataSource(res.sourcePath);
                        tmpStr = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    }
                    catch(Exception ex)
                    {
                    }

                    if(tmpStr != null && !tmpStr.equals(lastName))
                    {
                        baseName += "_" + tmpStr;
                        lastName = tmpStr;
                    }
                }
            }
        }

        try
        {
            SlideShowApplication application = (SlideShowApplication)getApplication();
            // Longer than three characters means at least one MIME type was found; otherwise the
            // source is tagged "_pic".
            if(baseName != null && baseName.length() > 3) {
                if (application != null)
                    application.sourceInfo = DeviceInfo.getDeviceModel() + "_" + DeviceInfo.getSystemVersion() + baseName;
            }
            else{
                if (application != null)
                    application.sourceInfo = DeviceInfo.getDeviceModel() + "_" + DeviceInfo.getSystemVersion() + "_pic";
            }

            mediaRetriever.release();
        }
        catch(Exception e)
        {
        }

        // Nothing changed since the last export, so the stored parameters go back to the share
        // screen with "isSaved" true and no stickers, GIFs or effects are rebuilt.
        if(autoAdvance && convertParam != null && autoSaveEnabled)
        {
            Intent intent = new Intent(this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", convertParam);
            intent.putExtras(bundle);
            intent.putExtra("isSaved", true);
            // The static flag is set to true for a reused export here and to false for a fresh
            // export below.
            SlideShowApplication.isInitialized = true;
            if (imageShowView != null) {
                isEditing = true;
                imageShowView.clearFilter();
                System.gc();
            }
            startActivityForResult(intent, 258);
            return;
        }

        if(stickers != null){
            // The image list is rebuilt from scratch on each export; the watermark is appended
            // afterwards.
            convertParam.imags = new ArrayList<VideoImage>();
            for(int i =0;i < stickers.size();i ++) {
                StickerInfo sticker = stickers.get(i);
                if(sticker != null) {
                    File i_file = new File(sticker.getFilePath());
                    if(i_file.exists()) {
                        StickerItem stickerItem = stickerManager.findById(sticker.id);
                        // Stickers without a collection entry are skipped, and GIFs (type 3) are
                        // exported through the gifs list below instead.
                        if(stickerItem == null || stickerItem.type == 3) {
                            continue;
                        }
                        VideoImage image = new VideoImage();
                        image.imageFileName = sticker.getFilePath();
                        image.i_overlayX = 0;
                        image.i_overlayY = 0;
                        // Ratios are fractions of the whole video. Example: startRatio 0.25 and
                        // endRatio 0.5 with durationMSecs 8000 give 2000 to 4000 ms.
                        image.i_startMSec = stickerItem.startRatio * convertParam.durationMSecs;
                        image.i_endMSec = stickerItem.endRatio * convertParam.durationMSecs;
                        image.i_overlayX += sticker.getX();
                        image.i_overlayY += sticker.getY();
                        image.i_width = sticker.getWidth();
                        image.i_height = sticker.getHeight();
                        image.scale = sticker.scale;
                        image.rotate = sticker.rotate;
                        image.trans = sticker.trans;
                        image.resType = 1;
                        if (stickerItem.textStyle instanceof TextSticker) {
                            image.textDrawSaver = new TextDrawSaver(((TextSticker) stickerItem.textStyle).getText());
                        }
                        int type = stickerItem.type;
                        image.stickerType = type;
                        // An endRatio of exactly 1 sets the end straight to durationMSecs.
                        if(stickerItem.endRatio == 1.0f)
                        {
                            image.i_endMSec = convertParam.durationMSecs;
                        }
                        // types 4 and 5 are only exported when enabled in the title editor
                        if((type != 4 && type != 5)
                                || (type == 4 && titleEditState.headChecked)
                                || (type == 5 && titleEditState.endChecked))
                        {
                            convertParam.imags.add(image);
                        }
                    }

                    // Once the sticker has been handled, its bitmap is detached from the
                    // StickerInfo and recycled.
                    Bitmap bitmap = sticker.getBitmap();
                    if(bitmap != null)
                    {
                        sticker.setBitmap(null);
                        if(!bitmap.isRecycled())
                        {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        else {
            convertParam.imags = null;
        }
        if(helpVisible)
        {
            saveWatermarkSticker(targetFilePath);
        }

        if(stickers != null)
        {
            convertParam.gifs = new ArrayList<VideoGif>();
            for(int i =0;i < stickers.size();i ++)
            {
                StickerInfo sticker = stickers.get(i);
                if(sticker != null)
                {
                    StickerItem stickerItem = stickerManager.findById(sticker.id);
                    if(stickerItem != null && stickerItem.textStyle != null && (stickerItem.textStyle instanceof GifSticker))
                    {

                        VideoGif gif = new VideoGif();
                        gif.imageFileName = ((GifSticker)stickerItem.textStyle).getSource();
                        gif.fileType = ((GifSticker)stickerItem.textStyle).getSourceType();
                        gif.i_startMSec = stickerItem.startRatio * convertParam.durationMSecs;
                        gif.i_endMSec = stickerItem.endRatio * convertParam.durationMSecs;
                        if(stickerItem.endRatio == 1.0f)
                        {
                            gif.i_endMSec =convertParam.durationMSecs;
                        }

                        int width = stickerItem.textStyle.getWidth();
                        int height = stickerItem.textStyle.getHeight();
                        // The four corners of the GIF in its own coordinates: bottom left, bottom
                        // right, top left, top right; mapPoints turns them into view pixels with
                        // the sticker's matrix.
                        float pts[] = new float[8];
                        pts[0] = 0;
                        pts[1] = height;

                        pts[2] = width;
                        pts[3] = height;

                        pts[4] = 0;
                        pts[5] = 0;

                        pts[6] = width;
                        pts[7] = 0;

                        stickerItem.textStyle.matrix.mapPoints(pts);
                        gif.scale = sticker.scale;
                        gif.rotate= sticker.rotate;
                        gif.trans = sticker.trans;

                        // normalize the corner points from view pixels to the -1..1 range, y pointing up
                        for(int j=0;j<8;j+=2)
                        {
                            // Example: on a 1000 by 1000 canvas, x 250 becomes 0.25 and then -0.5,
                            // and y 250 becomes 0.25, then -0.5, then 0.5 after the sign flip.
                            pts[j] = pts[j] / imageShowView.getSfcView_faces().getWidth();
                            pts[j] = pts[j] * 2 - 1;
                            pts[j+1] = pts[j+1] / imageShowView.getSfcView_faces().getHeight();
                            pts[j+1] = -(pts[j+1] * 2 - 1);
                        }

                        gif.coord = pts;
                        convertParam.gifs.add(gif);
                    }
                }
            }
        }
        else {
            convertParam.gifs = null;
        }

        if(specialEffectManager != null)
        {
            int size = specialEffectManager.size();
            if(size > 0)
            {
                ArrayList<SpecialEffectRes> lists = new ArrayList<SpecialEffectRes>();
                for(int i = 0;i < size;i ++)
                {
                    // Each effect is copied and its filter cleared before it goes into the
                    // parceled list, so the live effects in the manager keep their filters.
                    SpecialEffectRes res = specialEffectManager.getEffect(i).copy();
                    res.setFilter(null);
                    lists.add(res);
                    // Every exported effect is also logged by name.
                    logEvent("Effect",  res.getName());
                }

                convertParam.specialEffectLists = lists;
            }
            else {
                convertParam.specialEffectLists = null;
            }
        }
        else {
            convertParam.specialEffectLists = null;
        }

        // The normal save path: the share screen receives the parameters with "isSaved" false and
        // answers with request code 258.
        if(autoSaveEnabled) {
            Intent intent = new Intent(this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", convertParam);
            intent.putExtras(bundle);
            intent.putExtra("isSaved", false);
            SlideShowApplication.isInitialized = false;
            if (imageShowView != null) {
                isEditing = true;
                imageShowView.clearFilter();
                System.gc();
            }
            startActivityForResult(intent, 258);
        }
        else
        {
            // Draft path, taken after the exit dialog's OK: the parameters are stored under
            // "draft_" plus the current time and the activity finishes.
            MineAndDraftActivity.DraftEntity draft=new MineAndDraftActivity.DraftEntity(convertParam,0,"draft_" + System.currentTimeMillis(),System.currentTimeMillis());
            DraftStorage.saveDraft(this,draft,draft.getName());
            autoSaveEnabled = true;
            finish();
        }

        onExportFinished();
    }

    // saveVideo shows the process dialog before the stickers are rendered for the export.
    private void onExportFinished() {
        dismissProcessDialog();
    }

    // The preview is paused while the theme's worker thread edits the clip list.
    private void clearThemeState() {
        pausePreview();
    }

    // Runs the player's pending list changes (the splash clips a theme queued) and redraws.
    private void resetPreview() {
        if (imageShowView != null) {
            imageShowView.refreshPlayer();
        }
    }

    /**
     * Slides the clip edit panel in from the right over 300 ms by moving its left margin from the
     * screen width to 0.
     */
    private void slidePreviewIn() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ScreenUtils.getScreenWidth(this), 0});
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (editView != null) {
                    ((FrameLayout.LayoutParams) editView.getLayoutParams()).leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                    editView.requestLayout();
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * Waits for the next layout pass, scrolls the bottom bar to (index - 1) * 80 dp and removes
     * the listener so it runs once. Example: Gif has ordinal 5, which scrolls to 320 dp.
     */
    private void scrollToItem(final int index) {
        tabScrollView = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
        if (tabScrollView != null) {
            tabScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    tabScrollView.smoothScrollTo(ScreenUtils.dip2px(VideoEditorActivity.this, (float) ((index - 1) * 80)), 0);
                    tabScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Slides the filter panel in from the right over 300 ms by moving its left margin from the
     * screen width to 0.
     */
    private void slideTextEditIn() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ScreenUtils.getScreenWidth(this), 0});
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (cropView != null) {
                    ((FrameLayout.LayoutParams) cropView.getLayoutParams()).leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                    cropView.requestLayout();
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * Copies an asset to a file with a 4 KB buffer; on IOException the partial file is deleted, so
     * the exists() check in applyTheme does not take a truncated copy as finished.
     */
    private void copyAssetToFile(Context context, String assetName, File outFile) {
        try (InputStream in = context.getResources().getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    out.write(buffer, 0, read);
                } else {
                    in.close();
                    out.close();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            outFile.delete();
        }
    }

    /**
     * Bounces a view up and down with shrinking hops (10, 8, 5, 3 pixels) for one second, repeated
     * 8 times after the first run.
     */
    private void bounceView(View view) {
        if (view != null) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0.0f, -10.0f, 0.0f, -8.0f, 0.0f, -5.0f, 0.0f, -3.0f, 0.0f});
            objectAnimator.setDuration(1000);
            objectAnimator.setRepeatCount(8);
            objectAnimator.start();
        }
    }

    /**
     * Closes any busy panel, adds a 170 dp StickerPanel in front of the preview, marks the screen
     * busy and slides the panel up from 190 dp below. Picking a sticker adds it to the canvas and
     * the collection, closes the panel and opens the Sticker tab.
     */
    private void initStickerView() {

        releaseViews();
        RelativeLayout.LayoutParams layoutParams;

        this.stickerView = new StickerPanel(this);
        layoutParams = (RelativeLayout.LayoutParams) this.stickerView.getLayoutParams();
        int viewHeight = ScreenUtils.dip2px(this, 170);
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(-1, viewHeight);
        }

        this.stickerView.setLayoutParams(layoutParams);
        FrameLayout tempViewLayout = (FrameLayout) findViewById(R.id.imageview_container);
        if (tempViewLayout.indexOfChild(this.stickerView) < 0) {
            tempViewLayout.addView(this.stickerView, layoutParams);
        }
        tempViewLayout.bringChildToFront(this.stickerView);

        busy = true;

        this.stickerView.setOnStickerItemClickListener(new StickerPanel.OnStickerItemClickListener() {
            @Override
            public void onStickerSelected(DownloadSourceUtil stickerObj, int position) {
                // The picker hands out BitmapSticker objects; its bitmap is loaded asynchronously
                // before it goes onto the canvas.
                final BitmapSticker sticker = (BitmapSticker) stickerObj;
                sticker.loadBitmap(VideoEditorActivity.this, new StickerResource.LoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        int size = 0;
                        if (imageShowView != null) {
                            size = imageShowView.getStickerCount();
                        }

                        // at most 15 stickers on one video
                        if (size >= 15) {
                            String msg = getResources().getString(R.string.text_sticker_tips_coun);
                            ToastUtils.showToastText(getApplicationContext(), msg, 1);
                            return;
                        }

                        int id = -1;

                        if (imageShowView != null) {
                            id = imageShowView.addStickerFromBitmap(bitmap);
                        }

                        // An id of 0 or less means the canvas did not add the sticker, so no
                        // collection entry is created.
                        if (stickerManager != null && id > 0) {
                            StickerItem stickerItem = new StickerItem();
                            stickerItem.textId = id;
                            stickerItem.resource = sticker;
                            stickerManager.add(stickerItem);
                        }

                        autoAdvance = false;
                        if (imageShowView != null) {
                            // Playback jumps to the start so the new sticker is on screen.
                            imageShowView.seekTo(0);
                        }

                        if (stickerView != null) {
                            stickerView.release();
                        }

                        FrameLayout tempViewLayout = (FrameLayout) findViewById(R.id.imageview_container);
                        if (tempViewLayout.indexOfChild(stickerView) >= 0)
                            tempViewLayout.removeView(stickerView);
                        stickerView = null;
                        if (controlView != null) {

                            controlView.setStickerSource(stickerManager, defaultStickerType);
                        }

                        // Posted so the tab switch runs after this load callback returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectTab(EditTab.Sticker);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        String msg = "Resource Load faile !";
                        ToastUtils.showToastText(getApplicationContext(), msg, 1);
                    }
                });
            }

            @Override
            public void onGroupSelected(StickerCategory category, int position) {
                // Group downloads answer with request code 10100, which refreshes the panel if it
                // is still open.
                Intent intent = new Intent(VideoEditorActivity.this, OnlineDownloadView.class);
                intent.putExtra("resUniqid", category.getDescription());
                intent.putExtra("download_into", 1);
                startActivityForResult(intent, 10100);

            }

            @Override
            public void onCloseClicked() {
                // The materials library answers with request code 10101 and a "group_name" extra,
                // which the panel then selects.
                Intent intent = new Intent(VideoEditorActivity.this, LibMaterialsActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("index", 0);
                startActivityForResult(intent, 10101);
            }

            @Override
            public void onOutsideClicked() {

                // Touching outside closes the picker and returns to the Sticker tab.
                busy = false;
                if (stickerView != null) {
                    stickerView.release();

                    FrameLayout tempViewLayout = (FrameLayout) findViewById(R.id.imageview_container);
                    if (tempViewLayout.indexOfChild(stickerView) >= 0) {
                        tempViewLayout.removeView(stickerView);
                    }

                    stickerView = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectTab(EditTab.Sticker);
                        }
                    });
                }
            }
        });

        slideViewFrom(stickerView, ScreenUtils.dip2px(this, 190));
    }
    /**
     * Cleared at the end of applyConvertParam.
     */
    private VideoConvertParam pendingConvertParam = null;
    /**
     * The theme currently applied, or null when no theme is active; mediaManager receives the same
     * object through setTheme.
     */
    ThemeLoader activeTheme = null;

    /**
     * Back button handler; it only opens the save-or-exit dialog through requestSaveOrExit.
     */
    private static class ActivityClickListener extends SoftHolder<VideoEditorActivity> implements View.OnClickListener {

        public ActivityClickListener(VideoEditorActivity v) {
            super(v);
        }

        @Override
        public void onClick(View v) {
            // get() may return null. The back click is then dropped rather than acted on.
            VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }
            activity.requestSaveOrExit();

        }
    }

    /**
     * Save button handler: pauses playback and asks for a quality; the chosen value becomes the
     * short side of the output in saveVideo.
     */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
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
                            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", quality + "P_click");
                            saveVideo(quality);
                        }
                    });
            dialog.show();
        }
    }

    // mode 1: next index in order; mode 2: random index that avoids the previous one and its pair; else: random index other than the previous one
    private final int pickRandomIndex(Random random, int count, int mode, int avoidIndex) {
        int index = 0;
        if (mode == 1) {
            index = (avoidIndex + 1) % count;
        } else if (mode == 2) {
            // Example with count 4 and avoidIndex 2: a random 3 is odd and its pair 2 equals
            // avoidIndex, so it becomes 4, which differs from 2 and wraps to 0.
            index = Math.abs(random.nextInt() % count);
            if (index % 2 == 0) {
                // An even index is paired with the next odd one, so both members of the pair are
                // avoided.
                if (avoidIndex == index + 1) {
                    index += 2;
                }
            } else {
                if (avoidIndex == index - 1) {
                    index += 1;
                }
            }

            // One step further when the result would repeat the previous index; the final modulo
            // keeps it in range.
            if (avoidIndex == index) {
                index += 1;
            }

            index = index % count;
        } else {
            index = Math.abs(random.nextInt() % count);
            if (index == avoidIndex) {
                index += 1;
                index %= count;
            }
        }
        return index;
    }

    /**
     * Restores a draft into the fresh editor: the saved theme, special effects, text, image and
     * GIF stickers, clip durations and music. The first onResume calls it one second after the
     * Theme tab opens; with no draft it returns at once. The Log.e lines print elapsed
     * milliseconds after each step.
     */
    private void applyConvertParam(VideoConvertParam convertParam) {
        if (convertParam == null) {
            return;
        }
        // When the first clip's duration is anything other than 3000, every clip is later set to
        // that duration and the total is recomputed.
        int firstvalue = 3000;
        if (mediaManager != null && mediaManager.getResList() != null && mediaManager.getResList().size() > 0) {
            firstvalue = mediaManager.getResList().get(0).getDuration();
        }

        long t = System.currentTimeMillis();

        // The theme is found by its saved name in the theme list; position 0 is used when the
        // draft has none.
        int pos = !TextUtils.isEmpty(convertParam.themeName) ? themeView.indexOfTheme(convertParam.themeName) : 0;

        ThemeItem item = themeView.chooseItem(pos);
        if (item != null && mediaManager != null && mediaManager.getResList() != null) {
            currentTheme = item;
            String baseUrl = item.url;
            if (!TextUtils.isEmpty(baseUrl)) {
                VIThemeJson json = JsonLoader.loadJson(this,
                        baseUrl + File.separator + "config.json", item.type == 0, VIThemeJson.class);
                if (json != null) {
                    // the theme needs a newer version than this one supports
                    if (ThemeLoader.defaultIndex < json.supportVersion) {
                        return;
                    }
                    activeTheme = new ThemeLoader();
                    activeTheme.loadTheme(this,
                            json, baseUrl, item.type == 0);
                    if (activeTheme.themeJson != null) {
                        if (activeTheme.themeJson.effectList != null && mediaManager.getResList() != null) {
                            List<VIThemeEffectItem> effectList = activeTheme.themeJson.effectList;

                            // Each clip's layerIndex and its transition's effectId are matched to
                            // the effect item with that id in the loaded theme, which is stored in
                            // tag or effectItem.
                            for (InputRes i : mediaManager.getResList()) {
                                if (i.layerIndex >= 0)
                                    for (VIThemeEffectItem e : effectList) {
                                        if (i.layerIndex == e.id) {
                                            i.tag = e;
                                            break;
                                        }
                                    }
                                TransRes tr = i.getTransition();
                                if (tr != null && tr.effectId >= 0) {
                                    for (VIThemeEffectItem e : effectList) {
                                        if (tr.effectId == e.id) {
                                            tr.effectItem = e;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs even when themeJson is null, as long as the JSON loaded.
                    mediaManager.setTheme(activeTheme);
                }
            }
        }

        Log.e("tag", "theme:" + (System.currentTimeMillis() - t));
        if (convertParam.specialEffectLists != null) {
            if (specialEffectManager == null) {
                specialEffectManager = new SpecialEffectManager();
            }
            for (int i = 0; i < convertParam.specialEffectLists.size(); i++) {
                specialEffectManager.addEffect(convertParam.specialEffectLists.get(i));
                if (imageShowView != null && mediaManager != null) {
                    imageShowView.setSpecialEffectShowManager(specialEffectManager);
                    mediaManager.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // Pending manager tasks run now for each restored effect.
                    mediaManager.runPendingTasks();
                }
            }
        }

        Log.e("tag", "effect:" + (System.currentTimeMillis() - t));
        if (convertParam.imags != null) {
            if (stickerManager == null) {
                stickerManager = new StickerCollection();
            }
            if (imageShowView != null) {
                imageShowView.setStickerManager(stickerManager);
            }
            Bitmap bitmap;
            StickerItem sticker;
            // Text stickers are recreated at once from their saved drawer and transform; image
            // stickers are loaded asynchronously and added when their bitmap arrives.
            for (int i = 0; i < convertParam.imags.size(); i++) {
                final VideoImage image = convertParam.imags.get(i);
                if (image.textDrawSaver != null) {
                    TextDrawSaver drawSaver = image.textDrawSaver;
                    TextDrawer drawer = drawSaver.getDraftTextDrawer(this);
                    Sticker item1 = textView.createTextSticker(drawer, image.trans, image.rotate, image.scale);
                    if ((bitmap = item1.getBitmap()) != null) {
                        imageShowView.updateStickerBitmap(bitmap);
                    }

                    imageShowView.getSfcView_faces().invalidate();
                    sticker = new StickerItem();
                    sticker.textId = item1.id;
                    sticker.type = 2;
                    sticker.resource = null;
                    sticker.textStyle = item1;

                    // The saved times become ratios of the total. Example: 2000 ms in an 8000 ms
                    // video gives 0.25.
                    sticker.startRatio = image.i_startMSec / (float) convertParam.durationMSecs;
                    sticker.endRatio = image.i_endMSec / convertParam.durationMSecs;
                    // A restored head (4) or end (5) title also marks the title editor's matching
                    // slot as checked and stores its sticker.
                    if(image.stickerType == 4) {
                        sticker.type = 4;
                        if(titleEditState!=null){
                            titleEditState.headChecked =true;
                            titleEditState.headBitmap = item1;
                        }
                    }
                    if(image.stickerType == 5) {
                        sticker.type = 5;
                        if(titleEditState!=null) {
                            titleEditState.endChecked = true;
                            titleEditState.endBitmap = item1;
                        }
                    }
                    stickerManager.add(sticker);
                } else {
                    BitmapSticker imageSticker = new BitmapSticker();
                    imageSticker.setImageFileName(image.imageFileName);
                    // resType 0 loads from assets; any other value loads from the cache.
                    imageSticker.setSourceType(image.resType == 0 ? DownloadSourceUtil.DownloadSource.ASSERT : DownloadSourceUtil.DownloadSource.CACHE);
                    imageSticker.loadBitmap(this, new StickerResource.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap loadedBitmap) {
                            if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
                                int id = imageShowView.addStickerWithTransform(loadedBitmap, image.trans, image.rotate, image.scale);
                                if (stickerManager != null && id > 0) {
                                    StickerItem sticker = new StickerItem();
                                    sticker.textId = id;
                                    sticker.resource = imageSticker;
                                    sticker.startRatio = image.i_startMSec / (float) convertParam.durationMSecs;
                                    sticker.endRatio = image.i_endMSec / convertParam.durationMSecs;
                                    stickerManager.add(sticker);
                                }
                            }
                        }

                        @Override
                        public void onFailed() {
                        }
                    });

                }
            }
        }

        Log.e("tag", "sticker:" + (System.currentTimeMillis() - t));

        if (convertParam.gifs != null) {
            if (stickerManager == null) {
                stickerManager = new StickerCollection();
            }
            if (imageShowView != null) {
                imageShowView.setStickerManager(stickerManager);
            }

            for (int i = 0; i < convertParam.gifs.size(); i++) {
                VideoGif gif = convertParam.gifs.get(i);
                // GIFs are recreated on the canvas with their saved transform and stored as type 3
                // items.
                GifSticker gifSticker = (GifSticker) imageShowView.createStickerWithTransform(gif.fileType, gif.imageFileName, gif.trans, gif.rotate, gif.scale);
                if (stickerManager != null && gifSticker != null) {
                    StickerItem sticker = new StickerItem();
                    sticker.textStyle = gifSticker;
                    sticker.textId = gifSticker.id;
                    sticker.type = 3;
                    sticker.startRatio = gif.i_startMSec / (float) convertParam.durationMSecs;
                    sticker.endRatio = gif.i_endMSec / convertParam.durationMSecs;
                    stickerManager.add(sticker);
                }
            }
        }

        Log.e("tag", "gif:" + (System.currentTimeMillis() - t));

        // Applies the first clip's duration to all clips, as set up above.
        if (mediaManager != null && mediaManager.getResList() != null && firstvalue != 3000) {
            for (VideoImageRes res : mediaManager.getResList()) {
                res.setDuration(firstvalue);
            }
            if (mediaManager != null) {
                mediaManager.calcDuration();
            }
        }
        int volume;
        updateTimeline(false);

        Log.e("tag", "time:" + (System.currentTimeMillis() - t));
        if (!TextUtils.isEmpty(convertParam.audioPath)) {
            setBackgroundMusic(convertParam.audioPath, convertParam.audioStartMs, convertParam.audioEndMs);
            // The audio volume is stored as 0..1 and passed as a percentage; the first clip's
            // speed field holds the video volume that saveVideo wrote there, so setRange gets both
            // volumes as 0..100.
            volume = (int) (convertParam.audioVolume * 100);
            int speed = 100;
            if (mediaManager != null && mediaManager.getResList() != null && mediaManager.getResList().size() > 0) {
                InputRes res = mediaManager.getResList().get(0);
                speed = (int) (res.speed * 100);
            }
            imageShowView.setRange(speed, volume);
            audioTitle = convertParam.audioTitle;
        }

        pendingConvertParam = null;

        if (imageShowView != null) {
            // The restored preview waits stopped.
            imageShowView.stop();
        }

        Log.e("tag", "music:" + (System.currentTimeMillis() - t));
    }

    /**
     * Builds the shared sticker control panel once, then points it at the given sticker type and
     * adds it to the overlay. Its add button follows the type, and dragging a sticker's time range
     * seeks the preview to the edge that moved.
     */
    private void showControlView(int type) {
        defaultStickerType = type;
        int duration;

        if (controlView == null) {
            controlView = new StickerPickerView(this);
            // The panel needs the total play time to map time ranges to fractions; 0 when no
            // preview exists.
            duration = imageShowView != null ? imageShowView.getTotalTimeMs() : 0;
            controlView.setVideoDuration(duration);
            controlView.setControlListener(new StickerPickerView.ControlListener() {
                @Override
                public void onAddClick() {//增加贴纸\文字
                    switch (defaultStickerType) {
                        case 1:
                            initStickerView();
                            break;
                        case 3:
                            openGifLibrary();
                            break;
                        default:
                            if(stickerManager == null){
                                stickerManager = new StickerCollection();
                            }
                            if(stickerManager.sizeByType(2) >= 30){//文字数量限制在30以内
                                String tip = String.format(getResources().getString(R.string.max_text_count), 30);
                                ToastUtils.showToastText(getApplicationContext(), tip, Toast.LENGTH_LONG);
                            }else {

                                if (controlView != null) {
                                    ViewGroup parent = (ViewGroup) controlView.getParent();
                                    if (parent != null) {
                                        parent.removeView(controlView);
                                    }
                                    controlView.release();
                                    controlView = null;
                                }
                                if (textView != null) {
                                    textView.addText();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onStickerAdjusted(int index, float start, float end, boolean isReset) {
                    autoAdvance = false;
                    if (stickerManager != null) {
                        StickerItem sticker = stickerManager.getByType(index, defaultStickerType);
                        if (sticker != null) {
                            // Old and new ranges are compared in thousandths to decide which edge
                            // the user dragged.
                            int startTime = (int) (1000 * sticker.startRatio);
                            int endTime = (int) (1000 * sticker.endRatio);
                            float fraction;
                            boolean start_ = false;
                            // The start edge is used on reset, when the start changed, or when the
                            // end stayed; otherwise the end. Example: 0.2-0.5 changed to 0.2-0.6
                            // moves only the end, so the seek goes to 0.6.
                            if (isReset || (int) (1000 * start) != startTime || (int) (1000 * end) == endTime) {
                                fraction = start;
                                start_ = true;
                            } else {
                                fraction = end;
                            }
                            sticker.startRatio = start;
                            sticker.endRatio = end;
                            if (imageShowView != null) {
                                if (isReset) {
                                    imageShowView.selectSticker(-1);
                                }
                                imageShowView.selectSticker(sticker.textId);

                                // Only the seek bar and label use this value, nudged 10 ms into
                                // the range; the preview itself seeks by fraction. Example: total
                                // 10000 and end fraction 0.6 show 5990.
                                int seekTime = (int) (imageShowView.getTotalTimeMs() * fraction);
                                if (start_) {
                                    seekTime += 10;
                                } else {
                                    seekTime -= 10;
                                }
                                imageShowView.seekToFraction(fraction);
                                if (progressBar != null) {
                                    progressBar.setProgress(seekTime);
                                    currentTimeText.setText(String.format("%02d:%02d", seekTime / 1000 / 60, seekTime / 1000 % 60));
                                }
                            }
                        }
                    }
                }
            });
        }
        // Runs on every call, so an existing panel switches to the requested type.
        controlView.setStickerSource(stickerManager, type);
        imageShowView.setStickerManager(stickerManager);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) controlView.getLayoutParams();
        if (layout == null) {
            layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        layout.gravity = Gravity.CENTER;
        layout.width = panelWidth;
        if (overlayLayout.indexOfChild(controlView) < 0) {
            overlayLayout.addView(controlView, layout);
        }
        overlayLayout.bringChildToFront(controlView);
    }
    /**
     * True while the toolbars are hidden by hideToolbars; the bottom container's final margin
     * depends on it.
     */
    boolean isPreviewing = false;
    MusicControlBar musicController = null;

    VideoBgBar backgroundView = null;

    /**
     * Play time in milliseconds saved by savePlayPosition; timeOffset below is this minus the
     * start of clip currentIndex.
     */
    int lastSelectedIndex;
    /**
     * Clip index and offset saved by savePlayPosition; updateTimeline(true) seeks back to the same
     * offset in the same clip after the list or durations change.
     */
    int currentIndex = 0;
    int timeOffset = 0;

    /**
     * Highlights the tab's label and builds its panel on first use, then returns if the tab is
     * already current; otherwise it logs the tab, finds the panel of the current tab and slides
     * one out and the other in. Tabs without a name (Effect_Edit, Background, Cut_Edit) are not
     * logged.
     */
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
        // Every label is reset to white above so only the chosen tab is highlighted.
        int primaryColor = getResources().getColor(R.color.theme_primary);

        View nextView = null;
        View lastView = null;
        String name = null;
        if (tab == EditTab.Theme) {
            ((TextView) findViewById(R.id.txtTheme)).setTextColor(primaryColor);
            if(null == themeView){
                initThemeView();
                // On a fresh session the first theme is applied 100 ms after the list appears; a
                // draft restores its own theme through applyConvertParam instead.
                if(themeView !=null &&draftParam ==null){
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
            // The bar gets a bounce to draw attention each time the tab is chosen.
            View editBar = findViewById(R.id.eftEditBar);
            if (null != editBar) {
                editBar.setVisibility(View.VISIBLE);
                bounceView(editBar);
            }
            ((TextView) findViewById(R.id.txtEffect)).setTextColor(primaryColor);
            if (null == effectController) {
                showSpecialEffectBar();
            }
            if (null == specialEffectManager) {
                specialEffectManager = new SpecialEffectManager();
            }
            // The timeline is given the manager on every selection, so it reflects effects added
            // since it was built.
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
            defaultStickerType = 1;
            ((TextView) findViewById(R.id.txtSticker)).setTextColor(primaryColor);
            if (null == controlView) {
                showControlView(defaultStickerType);
            }
            if (null == stickerManager) {
                stickerManager = new StickerCollection();
            }
            // The shared panel is switched to the tab's type even when it already exists.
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
            // The Cut tab slides whatever cutPanel holds; a null panel is skipped by slidePanels.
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
            if (null != mediaManager) {
                // The "original" fit option is shown only when the project has a single clip that
                // is a video (type 0).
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

        // Coming back to the current tab only refreshes the highlight and panel content above; no
        // slide happens.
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
            // A tab earlier in the enum than or equal to the current one uses direction 1, a later
            // one direction 2.
            if (tab.compareTo(currentTab) <= 0) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        currentTab = tab;

        if (!sameTool) {
            slidePanels(nextView, lastView, direction);
        }
    }

    /**
     * Records where playback is, as clip index and offset inside that clip. Example: at 5300 ms in
     * clip 2, which starts at 4000 ms, the offset is 1300.
     */
    private void savePlayPosition() {
        if (null != imageShowView) {
            lastSelectedIndex = imageShowView.getCurPlayMs();
            currentIndex = imageShowView.getCurPlayIndex();
            timeOffset = lastSelectedIndex - mediaManager.getStartTime(currentIndex);
        }
    }


    /**
     * Moves two panels sideways together over 300 ms as xpos runs from panelWidth to 0. Direction
     * 1 brings the first panel in from the left (margin -panelWidth to 0) and pushes the second
     * out to the right; direction 2 brings the first in from the right and pushes the second out
     * to the left.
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
     * Returns the app folder under the public Movies directory, creating it if needed; returns an
     * empty string when external storage is not mounted, which saveVideo reports as "no sdcard".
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
     * Enters preview mode: the preview frame's top margin moves from lastProgress - bottomInset
     * down to lastProgress and, when asked, the bottom container from -bottomInset to 0. noAnim
     * shortens the 400 ms animation to 10 ms. Example with both values 50 dp: the margin goes from
     * 0 to 50 dp.
     */
    private void hideToolbars(boolean noAnim, boolean hideBottom) {
        isPreviewing = true;
        int duration = 400;
        if (noAnim) {
            duration = 10;
        }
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
                    // The final margin is set from isPreviewing when the animation ends, so if
                    // showToolbars ran meanwhile the later state wins.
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
     * Leaves preview mode by running the two margin animations of hideToolbars in reverse, with
     * the same durations.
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
     * Opens the app's own music library through an action limited to this package; the result
     * arrives as request code 2 with filePath, startTime, endTime and musicTitle extras.
     */
    private void openMusicLibrary() {
        Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the GIF library while fewer than 20 GIFs are placed, passing the sources already used
     * as the "used" extra; the chosen file returns as request code 3 and goes to
     * handleIncomingFile.
     */
    private void openGifLibrary() {
        int gifSize = stickerManager.sizeByType(3);
        if (gifSize < 20) {
            Intent intent = new Intent(this, GifLibraryActivity.class);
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
     * Slides the transition timeline in from the right over 300 ms by moving its left margin from
     * the screen width to 0.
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
     * Slides the trim panel out to the right over 300 ms; when the animated value reaches the
     * screen width, the last frame, the panel is removed from container, its images released and
     * the field nulled.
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

    /**
     * Redraws the timeline and seeks back to the saved clip and offset.
     */
    private void refreshTimeline() {
        updateTimeline(true);
    }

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
     * Clamps the saved clip index and offset, optionally seeks, then sets the seek bar and the
     * mm:ss labels from the preview's current and total time. Synchronized on the activity, like
     * onItemDeleted and onDragFinished. Example label: 75000 ms shows "01:15".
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
            // Falls back to the first clip when the saved index no longer resolves; returns when
            // the list is empty.
            ires = mediaManager.getResAtIndex(0);
        }
        if (null == ires) {
            return;
        }

        // A negative offset becomes 2 ms; one past the clip's cached length becomes 10 ms before
        // its end. Example: offset 1300 in a 1000 ms clip becomes 990.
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
            if (changePosition) {
                // With changePosition the preview goes back to the same point inside the same
                // clip, even when clips before it changed length.
                int startOfRes = mediaManager.getStartTimeOf(ires);
                imageShowView.seekTo(startOfRes + timeOffset);
            }
        }

        progressBar.setMax(duration);
        progressBar.setProgress(curPos);

        currentTimeText.setText(String.format("%02d:%02d", curPos / 1000 / 60, (curPos / 1000) % 60));
        totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, (duration / 1000) % 60));

    }


    /**
     * Slides the filter panel out to the right over 300 ms and removes and releases it when the
     * last frame is reached.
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

    /**
     * True: the music bar's select button opens the separate music library; false: an in-screen
     * MusicSelectView is shown instead.
     */
    protected boolean backEnabled = true;

    private boolean firstShow = true;

    /**
     * Finish callback of the ordinary text editor: once editing finishes, the Text tab is shown on
     * the next main-loop turn; cancel does nothing.
     */
    public static class FinishEditTextCall extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {

        public FinishEditTextCall(VideoEditorActivity t) {
            super(t);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {
            final VideoEditorActivity activity = get();
            if(activity == null) {
                return;
            }

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            });
        }
    }

    /**
     * Slides the transition timeline out to the right over 300 ms and, on the last frame, removes
     * it from container, resets it and nulls the field.
     */
    private void removeTextViewWithAnimation() {
        final int destMargin = ScreenUtils.getScreenWidth(this);
        ValueAnimator animator = ValueAnimator.ofInt(0, destMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (transEditView == null)
                    return;
                int margin = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) transEditView.getLayoutParams();
                lp.leftMargin = margin;
                transEditView.requestLayout();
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

    /**
     * Builds a new music bar, fills it from the current music and volumes, wires its buttons and
     * adds it off-screen to the right of the overlay for slidePanels to bring in.
     */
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
                // Without a stored title the file name after the last slash is shown; a path
                // ending in a slash, or with no slash past index 0, shows an empty title.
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

            int progress = 0;
            // The bar shows one balance value. Example: video volume 1.0 and music 0.6 give 100 -
            // 30 = 70; a video volume of 0.4 gives 20.
            if (videoVolume > 0.5)
                progress = 100 - (int) (musicVolume * 100 / 2);
            else
                progress = (int) (videoVolume * 100 / 2);
            musicController.setVolume(progress);

        } else {
            // Without music the bar shows only the video volume as 0..100.
            musicController.setVolume((int) (100.0 * videoVolume));
        }

        musicController.setOnCutClickListener(
                new MusicControlBar.ControlBarListener() {

                    @Override
                    public void onVolumeChangedByUser(int volume, int music) {
                        autoAdvance = false;
                        if (imageShowView != null)
                            imageShowView.setRange(volume, music);
                    }

                    @Override
                    public void adjustVolume(int volume, int music) {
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

                            // Pauses the preview and either leaves for the music library (request
                            // code 2) or shows the in-screen list in the root container.
                            if (backEnabled) {
                                openMusicLibrary();
                            } else {

                                musicSelectView = new MusicSelectView(VideoEditorActivity.this);
                                musicSelectView.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {
                                    @Override
                                    public void onBack() {
                                        removeMusicSelectView();
                                    }

                                    @Override
                                    public void onPlay(String path, int type, int index) {
                                        autoAdvance = false;
                                        if (path != null) {
                                            setBackgroundMusic(path, type, index);
                                        }
                                        removeMusicSelectView();
                                        if (musicController != null)
                                            musicController.setDeleteBtnState(true);
                                    }

                                    @Override
                                    public void onScanRequest() {

                                        try {
                                            Intent it = new Intent(VideoEditorActivity.this, MusicSelectActivity.class);
                                            it.putExtra("ProcMode", 86);
                                            // Local file scanning answers with request code 257
                                            // and an "AudioPath" extra, which is added to the
                                            // in-screen list.
                                            startActivityForResult(it, 257);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                // An empty click listener makes the view clickable, so taps on it
                                // do not reach the views underneath.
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
                                // Marks the screen busy while the in-screen list is up.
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
                        // Deleting music clears the path, stops audio playback and resets both
                        // volumes to 100.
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
        // Added one panel width to the right, outside the visible area, until slidePanels moves it
        // in.
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        lp.gravity = Gravity.CENTER;

        int index = overlayLayout.indexOfChild(musicController);
        if (index < 0) {
            overlayLayout.addView(musicController, lp);
            overlayLayout.bringChildToFront(musicController);
        }
    }

    /**
     * Requests an interstitial ad only when the ad configuration enables it and the ad id is not
     * empty.
     */
    private void loadInterstitialAd() {
        String adId = AdConfig.getVideoBackInterAdId();

        if (AdConfig.shouldShowBackInterAd() && !TextUtils.isEmpty(adId)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adId);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Builds the background bar once, sets its colour, blur and gallery pointer from the preview,
     * and raises it in the overlay. A new bar sets the preview's blur to 20.
     */
    private void showVideoBgBar() {
        int defbar = 20;
        if (backgroundView == null) {
            backgroundView = new VideoBgBar(this);
            backgroundView.setOnVideoBgListener(new VideoBgBar.VideoBgListener() {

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
                        // A blur of 0 is sent as 1, so the smallest blur the preview gets is 1.
                        if (blur == 0) {
                            imageShowView.setBlurSize(1);
                        } else {
                            imageShowView.setBlurSize(blur);
                        }
                    }
                }
            });
            backgroundView.setMaxBlurSize(defbar);
            if (imageShowView != null)
                imageShowView.setBlurSize(defbar);
        }
        int pincolor = Color.BLACK;
        int pinblur = defbar;
        boolean fill = true;
        if (imageShowView != null) {
            pincolor = imageShowView.getBgColor();
            pinblur = imageShowView.getBlurSize();
            fill = imageShowView.isFillEnabled();
        }
        backgroundView.setPointTo(pincolor);
        backgroundView.setBlurSize(pinblur);
        // The gallery pointer is hidden when the preview fills the frame and shown otherwise.
        if (fill ) {
            backgroundView.setGalleryPointerViewVisibility(false);
        } else {
            backgroundView.setGalleryPointerViewVisibility(true);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        lp.gravity = Gravity.CENTER;
        int index = overlayLayout.indexOfChild(backgroundView);
        if (index < 0) {
            overlayLayout.addView(backgroundView, lp);
        }
        overlayLayout.bringChildToFront(backgroundView);
    }

    /**
     * Builds the fit and background bar once, seeded with the preview's fit state, colour, blur
     * and fill (fit state 1 and black without a preview), and raises it in the overlay each time.
     */
    private void showFitBgBar() {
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
                        // As in the background bar, a blur of 0 is sent as 1.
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

    /**
     * Connects the text editor to the preview's sticker canvas in both directions and installs the
     * ordinary text callbacks; it must run after initViews, which looks the preview up.
     */
    private void initTextView() {
        textView = findViewById(R.id.textEdit_view);
        KeyboardLayoutResizer.attach(this);
        textView.getShowTextView().setStickerCanvasView(imageShowView.getSfcView_faces());
        imageShowView.setStickerData(textView.getShowTextView());
        textView.setFinishAddTextCall(new StickerAddCall(this));
        textView.setFinishEditTextCall(new FinishEditTextCall(this));
    }

    /**
     * Builds the "more" menu once and maps each item to a tab, a full-screen panel (clip edit,
     * filter, transitions) or the media picker; the full-screen items also set busy. FitBg is
     * hidden from this menu and AddRes shown.
     */
    private void showMainEditBar() {
        if (mainEditBar == null) {
            mainEditBar = new MainEditBarView(this);
            mainEditBar.setMainEditBarListener(new MainEditBarView.MainEditBarListener() {
                @Override
                public void onSelect(MainEditBarView.EditBarItem selectItem) {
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
                            showTransEditView();
                            logEvent("VideoEdit_Edit", "transfer");
                        } else if (selectItem == MainEditBarView.EditBarItem.FitBg) {
                            selectTab(EditTab.FitBg);
                            logEvent("VideoEdit_Edit", "fitBg");
                        } else if (selectItem == MainEditBarView.EditBarItem.AddRes) {
                            logEvent("VideoEdit_Edit", "addRes");
                            onAddClick();
                        }
                    }
                }

            });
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

    /**
     * Builds the effect timeline once, limits the add button to 30 effects, removes an effect when
     * one is picked and previews changed parameters, then attaches the manager to the timeline and
     * the preview and raises it in the overlay.
     */
    private void showSpecialEffectBar() {
        if (specialEffectManager == null) {
            specialEffectManager = new SpecialEffectManager();
        }
        if (effectController == null) {
            effectController = new SpecialEffectEditBar(getApplicationContext());
            // 100 ms is used as the duration when no preview exists yet.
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
                    // At 30 effects the limit message is posted instead of opening the effect
                    // list.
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

                            int oldIntensityi = (int) (mapItem.getIntensity() * 1000);
                            int oldRatioi = (int) (mapItem.getRatio() * 1000);
                            int newIntensityi = (int) (intensity * 1000);
                            int newRatioi = (int) (ratio * 1000);

                            float newCurveValue = intensity;
                            // The ratio drives the preview only when it alone changed. Example:
                            // intensity 0.3 unchanged and ratio 0.5 changed to 0.7 use 0.7; with a
                            // 10000 ms total the bar goes to 7000 and shows "00:07".
                            if (!intensityChanged && newIntensityi == oldIntensityi && newRatioi != oldRatioi)
                                newCurveValue = ratio;

                            mapItem.setIntensityAndRatio(intensity, ratio);

                            if (imageShowView != null) {
                                imageShowView.setSpeed(newCurveValue);

                                if (progressBar != null) {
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
        imageShowView.setSpecialEffectShowManager(specialEffectManager);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) effectController.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lp.width = panelWidth;
        lp.leftMargin = panelWidth;
        // Unlike the other panels this one sits at the bottom of the overlay and fills its height.
        lp.gravity = Gravity.BOTTOM;
        int index = overlayLayout.indexOfChild(effectController);
        if (index < 0) {
            overlayLayout.addView(effectController, lp);
        }
        overlayLayout.bringChildToFront(effectController);
    }

    /**
     * Created once and wired to effectSelectListener, then raised above the other overlays on
     * each call.
     */
    private void showVideoEffectView() {
        // The list is built once and wired to effectSelectListener; later calls only size and
        // raise it.
        if (effectView == null) {
            effectView = new VideoEffectView(this);
            effectView.setSpecialEffectViewListener(effectSelectListener);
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
    private View menuView;
    View topView;
    private ImageView coverImage;
    private boolean pendingRefresh = false;
    /**
     * Music range used when the track is attached again in onResume; -1 as the end is the value
     * when no range was set.
     */
    int musicStartMs = 0;
    int musicEndMs = -1;

    /**
     * Applies a theme, or removes the active one when newTheme is null. On a worker thread it
     * first strips what the previous theme added (splash clips, head and tail marks, overlays,
     * filters) and gives clips random transitions and alternating zoom, then loads the new theme
     * and sets effects, head and tail, transitions, mask animations, overlays, scale and position,
     * filters, border and background per clip. Music and timeline updates are posted to the main
     * handler.
     */
    final void applyTheme(final ThemeItem newTheme) {
        // Nothing happens when neither the manager nor the preview exists, or when the same theme
        // object is asked for again.
        if (mediaManager != null || imageShowView != null) {
            if (currentTheme == null && newTheme == null) {
                return;
            }
            if (currentTheme == newTheme) {
                return;
            }
        } else {
            return;
        }
        if (mediaManager == null) {
            ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
            return;
        }
        if (mediaManager.getResCount() == 0) {
            ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
            return;
        }
        autoAdvance = false;
        // The preview is paused before the worker thread starts changing clips.
        clearThemeState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                pausePreview();
                final TransResManager transManager = TransResManager.getInstance(VideoEditorActivity.this);
                final Random random = new Random(System.currentTimeMillis());
                // Effects are cleared here only when a theme was active before; the new theme
                // replaces or clears them again further down.
                if (activeTheme != null && specialEffectManager != null) {
                    specialEffectManager.reset();
                }
                boolean needRandom = false;
                for (int idx = 0; idx < mediaManager.getResCount(); idx++) {
                    InputRes res = mediaManager.getResAtIndex(idx);
                    if (res == null) {
                        continue;
                    }
                    // Head marks left by the previous theme: a colour or text splash (type 2 or 3)
                    // is removed, a real image keeps the clip but gets 1000 ms back when the old
                    // theme had a head effect.
                    if (res.isHeadRes) {
                        if (res.type != 2 && res.type != 3) {
                            if (res.type == 1 || res.type == 2) {
                                Theme themeInfo = activeTheme;
                                if (themeInfo != null && themeInfo.hasHeadEffect) {
                                    res.displayTime = 1000;
                                }
                            }
                        } else {
                            // solid or text splash inserted by the previous theme
                            mediaManager.removeRes(res);
                            // Stepping the index back keeps the clip that moved into this position
                            // from being skipped.
                            idx--;
                            // Once a splash has been removed, this flag stays set, so the clips
                            // visited after it keep their current transition and motion in this
                            // loop.
                            needRandom = true;
                        }
                    }
                    // Tail splashes of type 2 or 4 are removed the same way as head splashes.
                    if (res.isTailRes) {
                        if (res.type != 2 && res.type != 4) {
                            if (res.type == 1 || res.type == 2) {
                                Theme themeInfo = activeTheme;
                                if (themeInfo != null && themeInfo.hasTailEffect) {
                                    res.displayTime = 1000;
                                }
                            }
                        } else {
                            mediaManager.removeRes(res);
                            idx--;
                            needRandom = true;
                        }
                    }
                    // A clip that carried an overlay layer gets its thumbnail released because its
                    // look changes.
                    if (res.tag != null) {
                        mediaManager.releaseThumbnail(res);
                    }
                    // Every clip loses its head and tail marks, layer, tag and filter before the
                    // new theme is applied.
                    res.isHeadRes = false;
                    res.isTailRes = false;
                    res.layerIndex = -1;
                    res.tag = null;
                    res.setInstaFilter(null);
                    if (!needRandom) {
                        // Random built-in transition with index 1..maxCount - 1, computed as in
                        // applyRandomTransitions.
                        int maxCount = transManager.getCount();
                        int trIndex = random.nextInt() % (maxCount - 1);
                        if (trIndex < 0) {
                            trIndex *= -1;
                        }
                        if ((-1) == trIndex) {
                            trIndex = trIndex + 1;
                            trIndex = trIndex % (maxCount - 1);
                        }
                        TransRes transitionInfo = transManager
                                .getByIndex(trIndex + 1).copy();
                        if (transitionInfo == null) {
                            transitionInfo = transManager.getByIndex(1);
                        }
                        res.transRes = transitionInfo;

                        res.border = null;
                        res.setInstaFilter(null);
                        // Images (any type but 0) zoom in turn: even positions go from 1.0 to 1.05
                        // while shifting by -0.025, odd positions play the same motion backwards.
                        if (res.type != 0) {
                            if (idx % 2 == 0) {
                                res.startScale = 1.0f;
                                res.endScale = 1.05f;
                                res.startTrans = new PointF(0.0f, 0.0f);
                                res.endTrans = new PointF(-0.025f, -0.025f);
                            } else {
                                res.startScale = 1.05f;
                                res.endScale = 1.0f;
                                res.startTrans = new PointF(-0.025f, -0.025f);
                                res.endTrans = new PointF(0.0f, 0.0f);
                            }
                        }
                    }
                }
                if (newTheme != null) {
                    currentTheme = newTheme;
                    int type = newTheme.type;
                    String path = newTheme.url;
                    String cfg = path + File.separator + "config.json";
                    // Type 0 themes are read from the app's assets; others from files.
                    boolean assets = (type == 0);
                    VIThemeJson rawTheme = JsonLoader.loadJson(getApplicationContext(), cfg, assets, VIThemeJson.class);
                    if (rawTheme != null) {
                        int currentVersion = ThemeLoader.defaultIndex;
                        // A theme that needs a newer theme version than ThemeLoader.defaultIndex
                        // is refused and the worker stops.
                        if (currentVersion < rawTheme.supportVersion) {
                            ToastUtils.showToastText(getApplicationContext(), "You app is not support this theme,plaese update app!", Toast.LENGTH_LONG);
                            return;
                        }
                        final ThemeLoader oldTheme = activeTheme;
                        activeTheme = new ThemeLoader();
                        activeTheme.loadTheme(getApplicationContext(), rawTheme, path, assets);
                        mediaManager.setTheme(activeTheme);
                        List<SpecialEffectRes> filterList = activeTheme.filterList;
                        // A theme with its own filter list replaces all special effects with
                        // copies of it; a theme without one clears them.
                        if (filterList != null && filterList.size() > 0) {
                            if (specialEffectManager == null) {
                                specialEffectManager = new SpecialEffectManager();
                            }
                            specialEffectManager.reset();
                            for (SpecialEffectRes specItem : activeTheme.filterList) {
                                specialEffectManager.addEffect(specItem.copy());
                            }
                            imageShowView.setSpecialEffectShowManager(specialEffectManager);
                        } else {
                            if (specialEffectManager != null) {
                                specialEffectManager.reset();
                            }
                        }
                        // The position is saved before clips are inserted or removed, so the
                        // timeline can return to the same clip.
                        savePlayPosition();
                        VIThemeEffectItem headItem;
                        VIThemeEffectItem transItem;
                        if (activeTheme.hasHeadEffect) {
                            int headId;
                            if (activeTheme.themeJson != null && activeTheme.themeJson.effectList != null) {
                                headItem = null;
                                transItem = null;
                                headId = -1;
                                // In the theme's effect list, an item of effectType 0 becomes the
                                // head item and one of effectType 6 its transition; the last match
                                // of each wins.
                                for (VIThemeEffectItem item : activeTheme.themeJson.effectList) {
                                    if (item.effectType == 0) {
                                        headId = item.id;
                                        headItem = item;
                                    } else if (item.effectType == 6) {
                                        transItem = item;
                                    }
                                }
                            } else {
                                transItem = null;
                                headItem = null;
                                headId = -1;
                            }
                            // A non-zero headStartEndType marks the first clip itself as the head;
                            // zero inserts a separate splash clip in front.
                            if (activeTheme.headStartEndType != 0) {
                                InputRes firstRes = mediaManager.getResAtIndex(0);
                                if (firstRes != null) {
                                    firstRes.isHeadRes = true;
                                    firstRes.layerIndex = headId;
                                    firstRes.tag = headItem;
                                    // Only clip types 1 and 2 get the head duration; videos keep
                                    // their own length.
                                    if (firstRes.type == 1 || firstRes.type == 2) {
                                        firstRes.displayTime = activeTheme.headDuration;
                                    }
                                    if (transItem != null) {
                                        // transEffectType 1 names a built-in transition, copied
                                        // when found and cleared when not; other types are
                                        // converted from the theme item.
                                        if (transItem.transEffectType == 1) {
                                            TransRes temp = transManager.findByKey(transItem.effectName);
                                            if (temp != null) {
                                                firstRes.transRes = temp.copy();
                                            } else {
                                                firstRes.transRes = null;
                                            }
                                        } else {
                                            firstRes.transRes = activeTheme.convertItem(transItem);
                                        }
                                    }
                                }
                            } else {
                                if (mediaManager.getResCount() == 0) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                if (headItem != null) {
                                    InputRes emptyRes = new InputRes();
                                    float[] origins = headItem.bgColor;
                                    int color = Color.BLACK;
                                    // Without a colour the splash is type 3 on black; with one it
                                    // is type 2 in that colour.
                                    if (origins == null) {
                                        emptyRes.type = 3;
                                        emptyRes.backgroundColor = Color.BLACK;
                                    } else {
                                        emptyRes.type = 2;
                                        if (origins.length == 3) {
                                            // Colour channels are 0..1 floats scaled to 0..255.
                                            // Example: {1.0, 0.5, 0.0} gives 0xFFFF7F00, since 0.5
                                            // * 255 = 127.5 truncates to 127.
                                            int r1 = (int) (origins[0] * 0xFF);
                                            int g1 = (int) (origins[1] * 0xFF);
                                            int b1 = (int) (origins[2] * 0xFF);
                                            int a1 = 0xFF;
                                            color = (a1 & 0xFF) << 24 | (r1 & 0xFF) << 16 | (g1 & 0xFF) << 8 | (b1 & 0xFF);
                                        } else if (origins.length == 4) {
                                            // With four values the fourth is the alpha.
                                            int a1 = (int) (origins[3] * 0xFF);
                                            int r1 = (int) (origins[0] * 0xFF);
                                            int g1 = (int) (origins[1] * 0xFF);
                                            int b1 = (int) (origins[2] * 0xFF);
                                            color = (a1 & 0xFF) << 24 | (r1 & 0xFF) << 16 | (g1 & 0xFF) << 8 | (b1 & 0xFF);
                                        } else {
                                            color = Color.BLACK;
                                        }
                                        emptyRes.backgroundColor = color;
                                    }
                                    emptyRes.displayTime = activeTheme.headDuration;
                                    emptyRes.isHeadRes = true;
                                    emptyRes.tag = headItem;
                                    emptyRes.layerIndex = headItem.id;
                                    if (transItem != null) {
                                        if (transItem.transEffectType == 1) {
                                            TransRes temp = transManager.findByKey(transItem.effectName);
                                            if (temp != null) {
                                                emptyRes.transRes = temp.copy();
                                            } else {
                                                emptyRes.transRes = null;
                                            }
                                        } else {
                                            emptyRes.transRes = activeTheme.convertItem(transItem);
                                        }
                                    } else {
                                        // Without a head transition item the splash takes the
                                        // theme's first transition, or none.
                                        if (activeTheme.transList != null && activeTheme.transList.size() > 0) {
                                            emptyRes.transRes = activeTheme.transList.get(0);
                                        } else {
                                            emptyRes.transRes = null;
                                        }
                                    }
                                    mediaManager.insertRes(emptyRes, 0);
                                }
                            }
                        } else {
                            transItem = null;
                            headItem = null;
                        }
                        VIThemeEffectItem tailTransItem;
                        if (activeTheme.hasTailEffect) {
                            VIThemeEffectItem tailItem;
                            int tailId;
                            if (activeTheme.themeJson != null && activeTheme.themeJson.effectList != null) {
                                tailTransItem = null;
                                tailItem = null;
                                tailId = -1;
                                for (VIThemeEffectItem item : activeTheme.themeJson.effectList) {
                                    // An item of effectType 1 becomes the tail item and one of
                                    // effectType 7 the transition into it.
                                    if (item.effectType == 1) {
                                        tailId = item.id;
                                        tailItem = item;
                                    } else if (item.effectType == 7) {
                                        tailTransItem = item;
                                    }
                                }
                            } else {
                                tailTransItem = null;
                                tailItem = null;
                                tailId = -1;
                            }
                            TransRes customTrans;
                            if (tailTransItem != null) {
                                if (tailTransItem.transEffectType == 1) {
                                    customTrans = TransResManager.getInstance(VideoEditorActivity.this).findByKey(tailTransItem.effectName);
                                    if (customTrans != null) {
                                        customTrans = customTrans.copy();
                                    }
                                } else {
                                    customTrans = activeTheme.convertItem(tailTransItem);
                                }
                            } else {
                                customTrans = null;
                            }
                            // A non-zero tailStartEndType marks the last clip as the tail; zero
                            // appends a separate splash clip.
                            if (activeTheme.tailStartEndType != 0) {
                                InputRes lastRes = mediaManager.getResAtIndex(mediaManager.getResCount() - 1);
                                if (lastRes == null) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                lastRes.isTailRes = true;
                                // A single clip that is already the head keeps its head tag and
                                // layer.
                                if (!lastRes.isHeadRes) {
                                    lastRes.tag = tailItem;
                                    lastRes.layerIndex = tailId;
                                }
                                if (lastRes.type == 1 || lastRes.type == 2) {
                                    // A lone clip gets the tail time added to its own. Example:
                                    // 3000 ms plus a 1500 ms tail becomes 4502 ms; with more clips
                                    // the last one is set to the tail duration.
                                    if (mediaManager.getResCount() == 1) {
                                        lastRes.displayTime += activeTheme.tailDuration + 2;
                                    } else {
                                        lastRes.displayTime = activeTheme.tailDuration;
                                    }
                                }
                                // The tail transition is stored on the clip before the last one.
                                VideoImageRes lastRes2 = mediaManager.getResAtIndex(mediaManager.getResCount() - 2);
                                if (lastRes2 != null && tailTransItem != null) {
                                    lastRes2.transRes = customTrans;
                                }
                            } else {
                                if (mediaManager.getResCount() == 0) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                if (tailItem != null) {
                                    InputRes emptyRes = new InputRes();
                                    float[] colors = tailItem.bgColor;
                                    int color = Color.BLACK;
                                    if (colors == null) {
                                        // A tail splash without a colour is type 4 on black.
                                        emptyRes.type = 4;
                                        emptyRes.backgroundColor = Color.BLACK;
                                    } else {
                                        emptyRes.type = 2;
                                        if (colors.length == 3) {
                                            int a = 0xFF;
                                            int r = (int) (colors[0] * 0xFF);
                                            int g = (int) (colors[1] * 0xFF);
                                            int b = (int) (colors[2] * 0xFF);
                                            color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                                        } else if (colors.length == 4) {
                                            int a = (int) (colors[3] * 0xFF);
                                            int r = (int) (colors[0] * 0xFF);
                                            int g = (int) (colors[1] * 0xFF);
                                            int b = (int) (colors[2] * 0xFF);
                                            color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                                        } else {
                                            color = Color.BLACK;
                                        }
                                        emptyRes.backgroundColor = color;
                                    }
                                    emptyRes.displayTime = activeTheme.tailDuration;
                                    emptyRes.isTailRes = true;
                                    emptyRes.tag = tailItem;
                                    emptyRes.layerIndex = tailItem.id;
                                    if (!emptyRes.isHeadRes) {
                                        emptyRes.tag = tailItem;
                                        emptyRes.layerIndex = tailItem.id;
                                    }
                                    emptyRes.transRes = null;
                                    // The clip that is last before the splash is appended receives
                                    // the tail transition.
                                    VideoImageRes lastRes3 = mediaManager.getResAtIndex(mediaManager.getResCount() - 1);
                                    if (lastRes3 != null) {
                                        lastRes3.transRes = customTrans;
                                    }
                                    mediaManager.addRes(emptyRes);
                                }
                            }
                        } else {
                            tailTransItem = null;
                        }
                        // The player takes the changed list before the per-clip styling below.
                        imageShowView.refreshPlayer();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        // With theme transitions, each clip gets one picked by pickRandomIndex in
                        // the theme's use mode, except the first clip when a head transition was
                        // set and the clip before the last when a tail transition was set.
                        // lockScale is set on each.
                        List<TransRes> transResList = activeTheme.transList;
                        if (transResList != null && transResList.size() > 0) {
                            if (mediaManager != null && mediaManager.getResList() != null) {
                                int index = -1;
                                for (int m = 0; m < mediaManager.getResCount(); m++) {
                                    // the head and tail transitions set above are kept
                                    if ((m == 0 && transItem != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                        continue;
                                    }
                                    InputRes res = mediaManager.getResAtIndex(m);
                                    if (res != null) {
                                        index = pickRandomIndex(random, activeTheme.transList.size(), activeTheme.themeTransListUseType, index);
                                        TransRes transition = activeTheme.transList.get(index).copy();
                                        transition.lockScale = true;
                                        res.setTransRes(transition);
                                        // When the theme has no scale and position list, the next
                                        // clip starts at this transition's end scale and start
                                        // offset so the motion continues.
                                        boolean specialPos = activeTheme.scalePosList == null || activeTheme.scalePosList.size() == 0;
                                        if (specialPos) {
                                            float endScale = transition.getEndScale();
                                            int resIndex = mediaManager.indexOf(res);
                                            VideoImageRes nres = mediaManager.getResAt(resIndex + 1);
                                            if (nres != null) {
                                                float startScale2 = nres.startScale;
                                                float endScale2 = nres.endScale;
                                                PointF startOffset2 = nres.getStartTrans();
                                                PointF endOffset2 = nres.getEndTrans();
                                                // A next clip with its own active zoom keeps its end
                                                // scale and changes only its start; a still one gets
                                                // both ends set.
                                                if (nres.motionEnabled && !(Math.abs(startScale2 - endScale2) < 0.01)) {
                                                    nres.setStartScale(endScale);
                                                } else {
                                                    nres.setStartScale(endScale);
                                                    nres.setEndScale(endScale);
                                                }
                                                if (nres.motionEnabled && (!(Math.abs(startOffset2.x - endOffset2.x) < 0.01) || !(Math.abs(startOffset2.y - endOffset2.y) < 0.01))) {
                                                    nres.setStartTrans(new PointF(transition.getStartTrans().x, transition.getStartTrans().y));
                                                } else {
                                                    nres.setStartTrans(new PointF(transition.getStartTrans().x, transition.getStartTrans().y));
                                                    nres.setEndTrans(new PointF(transition.getStartTrans().x, transition.getStartTrans().y));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A theme without transitions removes them from every clip except the
                            // kept head and tail ones.
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                if ((m == 0 && transItem != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                    continue;
                                }
                                VideoImageRes res = mediaManager.getResAtIndex(m);
                                if (res != null) {
                                    res.setTransRes(null);
                                }
                            }
                        }
                        // Mask animations with materialId -2 go into one list and all others into
                        // the other; the same random index picks one from each.
                        VIThemeEffectItem mask = activeTheme.maskItem;
                        if (mask != null && mask.effectRes.screens.get(0).animations.size() > 0) {
                            List<VIThemeEffectAnimation> aniEffs = new ArrayList<VIThemeEffectAnimation>();
                            List<VIThemeEffectAnimation> preEffs = new ArrayList<VIThemeEffectAnimation>();
                            for (VIThemeEffectAnimation item : activeTheme.maskItem.effectRes.screens.get(0).animations) {
                                if (item.materialId == -2) {
                                    preEffs.add(item);
                                } else {
                                    aniEffs.add(item);
                                }
                            }
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                if ((m == 0 && transItem != null && transItem.effectRes != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                    continue;
                                }
                                VideoImageRes res = mediaManager.getResAtIndex(m);
                                // Clips without a transition have nothing to animate and are
                                // skipped.
                                if (res == null || res.transRes == null) {
                                    continue;
                                }
                                index = pickRandomIndex(random, aniEffs.size(), activeTheme.themeTransListUseType, index);
                                if (index >= 0 && index < aniEffs.size()) {
                                    VIThemeEffectAnimation info = aniEffs.get(index);
                                    activeTheme.applyAnimation(info, res.transRes, true);
                                    if (index < preEffs.size()) {
                                        info = preEffs.get(index);
                                        activeTheme.applyAnimation(info, res.transRes, true);
                                    } else {
                                        res.transRes.animStartScale = 1.0f;
                                        res.transRes.animEndScale = 1.0f;
                                        res.transRes.animStartOffset = new PointF(0.0f, 0.0f);
                                        res.transRes.animEndOffset = new PointF(0.0f, 0.0f);
                                    }
                                } else {
                                    res.transRes.setStartScale(1.0f);
                                    res.transRes.setEndScale(1.0f);
                                    res.transRes.setStartTrans(new PointF(0.0f, 0.0f));
                                    res.transRes.setEndTrans(new PointF(0.0f, 0.0f));
                                    res.transRes.animStartScale = 1.0f;
                                    res.transRes.animEndScale = 1.0f;
                                    res.transRes.animStartOffset = new PointF(0.0f, 0.0f);
                                    res.transRes.animEndOffset = new PointF(0.0f, 0.0f);
                                }
                            }
                        }
                        // Every clip that is neither head nor tail gets a random overlay layer; an
                        // overlay with a positive duration also sets the clip's display time.
                        List<VIThemeEffectItem> overlayList = activeTheme.overlayItems;
                        if (overlayList != null && overlayList.size() > 0) {
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResList().size(); m++) {
                                InputRes res = mediaManager.getResList().get(m);
                                if (!res.isHeadRes && !res.isTailRes) {
                                    index = pickRandomIndex(random, activeTheme.overlayItems.size(), activeTheme.resEffectListUseType, index);
                                    VIThemeEffectItem overlay = activeTheme.overlayItems.get(index);
                                    res.layerIndex = overlay.id;
                                    res.tag = overlay;
                                    if (overlay.duration > 0) {
                                        res.displayTime = overlay.duration;
                                    }
                                    mediaManager.releaseThumbnail(res);
                                }
                            }
                        }
                        // Each clip except colour and text splashes gets a duration and a start
                        // and end scale and offset from a random entry of the theme's list.
                        List<VIThemeVIResScalePos> scalePosInfo = activeTheme.scalePosList;
                        if (scalePosInfo != null && scalePosInfo.size() > 0) {
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                InputRes res = mediaManager.getResAtIndex(m);
                                if (res != null) {
                                    // solid or text splashes keep their own layout
                                    if ((res.isHeadRes && (res.type == 2 || res.type == 3))
                                            || (res.isTailRes && (res.type == 2 || res.type == 4))) {
                                        continue;
                                    }
                                    index = pickRandomIndex(random, activeTheme.scalePosList.size(), activeTheme.resScaleListUseType, index);
                                    if (index >= 0 && index <= activeTheme.scalePosList.size()) {
                                        VIThemeVIResScalePos posInfo = activeTheme.scalePosList.get(index);
                                        res.setDuration(posInfo.duration);
                                        if (posInfo.animation != null) {
                                            float[] scaleXs = posInfo.animation.scaleX;
                                            float startScale = 1.0f;
                                            float endScale = 1.0f;
                                            if (scaleXs != null) {
                                                // The first array value is the start and the second
                                                // the end; with one value both are equal. Example:
                                                // scaleX {1.0, 1.2} zooms from 1.0 to 1.2, {1.1}
                                                // stays at 1.1; no array leaves 1.0.
                                                if (scaleXs.length > 0) {
                                                    startScale = scaleXs[0];
                                                }
                                                endScale = startScale;
                                                if (scaleXs.length > 1) {
                                                    endScale = scaleXs[1];
                                                }
                                            }
                                            float[] transXs = posInfo.animation.transX;
                                            float startOffsetX = 0.0f;
                                            float endOffsetX = 0.0f;
                                            if (transXs != null) {
                                                startOffsetX = 0.0f;
                                                if (transXs.length > 0) {
                                                    startOffsetX = transXs[0];
                                                }
                                                endOffsetX = startOffsetX;
                                                if (transXs.length > 1) {
                                                    endOffsetX = transXs[1];
                                                }
                                            }
                                            float[] transYs = posInfo.animation.transY;
                                            float startOffsetY = 0.0f;
                                            float endOffsetY = 0.0f;
                                            if (transYs != null) {
                                                startOffsetY = 0.0f;
                                                if (transYs.length > 0) {
                                                    startOffsetY = transYs[0];
                                                }
                                                endOffsetY = startOffsetY;
                                                if (transYs.length > 1) {
                                                    endOffsetY = transYs[1];
                                                }
                                            }
                                            res.setStartScale(startScale);
                                            res.setEndScale(endScale);
                                            res.startTrans = activeTheme.computeOffset(startScale, startOffsetX, startOffsetY);
                                            res.endTrans = activeTheme.computeOffset(endScale, endOffsetX, endOffsetY);
                                            PointF startOffset = res.startTrans;
                                            final float ox = startOffset.x;
                                            final float oy = startOffset.y;
                                            // The previous clip, wrapping to the last one for the
                                            // first clip, has its transition matched to this
                                            // clip's starting scale and offset.
                                            int pindex = mediaManager.indexOf(res) - 1;
                                            if (pindex < 0) {
                                                pindex = mediaManager.getResCount() - 1;
                                            }
                                            InputRes pinfo = mediaManager.getResAt(pindex);
                                            if (pinfo != null) {
                                                TransRes trans = pinfo.getTransition();
                                                if (trans != null) {
                                                    if (trans.isEnabled()) {
                                                        float scale1 = trans.getStartScale();
                                                        float scale2 = trans.getEndScale();
                                                        PointF offset1 = trans.getStartTrans();
                                                        PointF offset2 = trans.getEndTrans();
                                                        float temp = Math.abs(scale1 - scale2);
                                                        // A transition without its own zoom gets both ends
                                                        // set to this clip's start scale; one with a zoom
                                                        // changes only its end.
                                                        if (temp < 0.01) {
                                                            trans.setStartScale(startScale);
                                                            trans.setEndScale(startScale);
                                                        } else {
                                                            trans.setEndScale(startScale);
                                                        }
                                                        // A locked transition whose offset moves keeps its
                                                        // start and ends at this clip's offset; otherwise
                                                        // both ends take the offset.
                                                        if (trans.lockScale && (!(Math.abs(offset1.x - offset2.x) < 0.01) || !(Math.abs(offset1.y - offset2.y) < 0.01))) {
                                                            trans.setEndTrans(new PointF(ox, oy));
                                                        } else {
                                                            trans.setStartTrans(new PointF(ox, oy));
                                                            trans.setEndTrans(new PointF(ox, oy));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // An entry without animation leaves the clip still at
                                        // scale 1 with a centred offset.
                                        res.setStartScale(1.0f);
                                        res.setEndScale(1.0f);
                                        res.startTrans = activeTheme.computeOffset(1.0f, 0.0f, 0.0f);
                                        res.endTrans = activeTheme.computeOffset(1.0f, 0.0f, 0.0f);
                                    }
                                }
                            }
                        }
                        List<InstaFilter> filterLists = activeTheme.instaFilterList;
                        if (filterLists != null && filterLists.size() > 0) {
                            int index = -1;
                            for (int im = 0; im < mediaManager.getResCount(); im++) {
                                InputRes res = mediaManager.getResAtIndex(im);
                                if (res != null) {
                                    if ((res.isHeadRes && (res.type == 2 || res.type == 3))
                                            || (res.isTailRes && (res.type == 2 || res.type == 4))) {
                                        continue;
                                    }
                                    // Filters use mode 0 of pickRandomIndex, which picks at random
                                    // and avoids the index used for the previous clip.
                                    index = pickRandomIndex(random, activeTheme.instaFilterList.size(), 0, index);
                                    res.setInstaFilter(activeTheme.instaFilterList.get(index));
                                }
                            }
                        }
                        String styleName = activeTheme.themeName;
                        // The "Push" style frames every clip with the border08 pieces; a clip's
                        // resources are released only when its border object changes.
                        if ("Push".equals(styleName)) {
                            String borderName = "border08", borderIcon = "border/border08/icon.png";
                            String borderLeft = "border/border08/l.png";
                            String borderRight = "border/border08/r.png";
                            String borderTop = "border/border08/t.png";
                            String borderBottom = "border/border08/b.png";
                            String borderLeftTop = "border/border08/l-t.png";
                            String borderLeftBottom = "border/border08/l-b.png";
                            String borderRightTop = "border/border08/r-t.png";
                            String borderRightBottom = "border/border08/r-b.png";
                            WBBorderRes border = BorderRenderer.createBorder(borderName, borderIcon, borderLeft, borderRight, borderTop, borderBottom, borderLeftTop, borderLeftBottom, borderRightTop, borderRightBottom);
                            for (int colIndex = 0; colIndex < mediaManager.getResCount(); colIndex++) {
                                InputRes video = mediaManager.getResAtIndex(colIndex);
                                if (video != null && video.border != border) {
                                    mediaManager.releaseResources(video);
                                    video.border = border;
                                }
                            }
                        }
                        if (activeTheme.themeJson != null) {
                            // Use type 0 gives clips the theme's image background (imageBgType),
                            // any other type the theme's solid backgroundColor; resources are
                            // released only when a clip's background actually changes.
                            if (activeTheme.resEffectListUseType == 0) {
                                for (int rows = 0; rows < mediaManager.getResCount(); rows++) {
                                    InputRes resItem = mediaManager.getResAtIndex(rows);
                                    if (resItem == null || (resItem.isHeadRes && (resItem.type == 2 || resItem.type == 3)) ||
                                            (resItem.isTailRes && (resItem.type == 2 || resItem.type == 4))) {
                                        continue;
                                    }
                                    if (resItem.usePrimary) {
                                        if (resItem.primaryKey != activeTheme.imageBgType) {
                                            mediaManager.releaseResources(resItem);
                                        }
                                    } else {
                                        mediaManager.releaseResources(resItem);
                                    }
                                    resItem.usePrimary = true;
                                    resItem.primaryKey = activeTheme.imageBgType;
                                }
                            } else {
                                for (int row = 0; row < mediaManager.getResCount(); row++) {
                                    InputRes resItem = mediaManager.getResAtIndex(row);
                                    if (resItem == null || (resItem.isHeadRes && (resItem.type == 2 || resItem.type == 3)) ||
                                            (resItem.isTailRes && (resItem.type == 2 || resItem.type == 4))) {
                                        continue;
                                    }
                                    if (!resItem.usePrimary) {
                                        if (resItem.backgroundColor != activeTheme.backgroundColor) {
                                            mediaManager.releaseResources(resItem);
                                        }
                                    } else {
                                        mediaManager.releaseResources(resItem);
                                    }
                                    resItem.usePrimary = false;
                                    resItem.backgroundColor = activeTheme.backgroundColor;
                                }
                            }
                            // The preview switches to the same background mode as the clips.
                            imageShowView.applyBackground(activeTheme.resEffectListUseType == 0, activeTheme.imageBgType, activeTheme.backgroundColor);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                        final VIThemeEffectItem headItemFinal = headItem;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Back on the main thread: timeline labels first, then the theme's
                                // music.
                                updateTimeline(false);
                                String pathName = activeTheme.musicFileName;
                                if (pathName != null) {
                                    // musicPathType 1 means the file name is relative to the theme
                                    // folder.
                                    if (activeTheme.musicPathType == 1) {
                                        pathName = activeTheme.themePath + File.separator + activeTheme.musicFileName;
                                    }
                                    if (activeTheme.sourceType == 0) {
                                        // copy the bundled music into the app's private music folder
                                        int index = pathName.lastIndexOf("/");
                                        String fileName;
                                        // The copy keeps the file name after the last slash and is
                                        // made only once; later uses reuse the existing file.
                                        if (index >= 0 && index < pathName.length()) {
                                            fileName = pathName.substring(index + 1);
                                        } else {
                                            fileName = pathName;
                                        }
                                        if (fileName != null && fileName.length() > 0) {
                                            File dir = getDir("Music", Context.MODE_PRIVATE);
                                            File audioFile = new File(dir, fileName);
                                            if (!audioFile.exists()) {
                                                copyAssetToFile(getApplicationContext(), pathName, audioFile);
                                            }
                                            pathName = audioFile.getAbsolutePath();
                                        } else {
                                            pathName = null;
                                        }
                                    }
                                    musicPath = pathName;
                                    musicStartMs = activeTheme.musicStartMs;
                                    musicEndMs = activeTheme.musicEndMs;
                                    imageShowView.addAudioTrack(musicPath, musicStartMs, musicEndMs);
                                    // A theme whose music cannot be resolved leaves the music bar
                                    // empty and disables its delete button.
                                    if (musicPath == null && musicController != null) {
                                        musicController.setMusicInfo(0, 0, 0, 0, "", 1.0f, 1.0f);
                                        musicController.setDeleteBtnState(false);
                                    }
                                }
                                // With a head splash the player is refreshed after one second so
                                // the new first clip shows; a fresh session is then stopped at the
                                // start. Without one the play icon hides at once and the delayed
                                // refresh and stop apply only to a fresh session.
                                if (headItemFinal != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetPreview();
                                            currentIcon.setVisibility(View.INVISIBLE);
                                            refreshTimeline();
                                            if (imageShowView != null) {
                                                // The preview is stopped only while draftParam is
                                                // null.
                                                if (draftParam == null) {
                                                    imageShowView.stop();
                                                }
                                            }
                                        }
                                    }, 1000);
                                } else {
                                    currentIcon.setVisibility(View.INVISIBLE);
                                    if (null != imageShowView) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageShowView != null) {
                                                    if (draftParam == null) {
                                                        imageShowView.stop();
                                                        refreshTimeline();
                                                        resetPreview();
                                                    }
                                                }
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        });
                    } else {
                        // Removing the theme: borders are dropped, clips get random built-in
                        // transitions if a theme was active, and the manager's theme is cleared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < mediaManager.getResCount(); i++) {
                                    InputRes res = mediaManager.getResAtIndex(i);
                                    if (res != null) {
                                        if (res.border != null) {
                                            mediaManager.releaseResources(res);
                                            res.border = null;
                                        }
                                    }
                                }
                                if (activeTheme != null) {
                                    int mCount = transManager.getCount();
                                    for (VideoImageRes res : mediaManager.getResList()) {
                                        int index = random.nextInt() % (mCount - 1);
                                        if (index < 0) {
                                            index *= -1;
                                        }
                                        if ((-1) == index) {
                                            index = index + 1;
                                            index = index % (mCount - 1);
                                        }
                                        TransRes transitionInfo = transManager.getByIndex(index + 1).copy();
                                        if (transitionInfo == null) {
                                            transitionInfo = transManager.getByIndex(1);
                                        }
                                        // The transition is detached from any theme layer and
                                        // effect item and enabled.
                                        transitionInfo.layerId = -1;
                                        transitionInfo.effectItem = null;
                                        transitionInfo.setEnabled(true);
                                        res.setTransRes(transitionInfo);
                                    }
                                }
                                savePlayPosition();
                                activeTheme = null;
                                mediaManager.setTheme(activeTheme);
                                refreshTimeline();
                                resetPreview();
                            }
                        });
                    }

                }
            }
        }).start();
    }
    View headerView;

    /**
     * Tapping the canvas toggles between playing and paused.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (imageShowView.isPlaying())
                imageShowView.pause();
            else
                imageShowView.start();
        }
    }
    /**
     * True only while the user drags the seek bar; onProgressChanged seeks the preview only then,
     * so setProgress calls from playback do not cause seeks.
     */
    private boolean seeking = false;

    private int containerSize;
    /**
     * Flag toggled by adjustLayoutSize; initViews sets it to true first so adjustLayoutSize runs
     * its layout branch.
     */
    boolean isTransPlaying = false;
    public boolean isActionPending = false;

    /**
     * Builds the theme list once with a ThemeListener and raises it in the overlay, one panel
     * wide.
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
     * Until draftParam is set, the preview gets mediaManager through setInputOperator; after
     * that, updateInputOperator is used instead.
     */
    private void applyInputOperator() {
        VideoImageShowView view = imageShowView;
        if (view != null) {
            if (draftParam == null) {
                view.setInputOperator(mediaManager);
            } else {
                view.updateInputOperator(mediaManager);
            }
        }
    }

    /**
     * Looks up the layout's views, sizes the bottom area and the square canvas, attaches the
     * preview listeners and wires every bottom button. It relies on panelWidth, bottomInset,
     * lastProgress and previewContainer, which onCreate sets before calling it.
     */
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
        // Example at 3x density: screen 2000, panelWidth 1080, 170 dp = 510, 40 dp = 120 and
        // bottomInset 150 leave 2000 - 1080 - 510 - 120 - 150 = 140.
        bottomHeight = ScreenUtils.getScreenHeight(VideoEditorActivity.this) - panelWidth - heiplus - helf - bottomInset;
        // When the sum is negative and the navigation bar is showing, the screen goes immersive
        // and the bar's height is added back.
        if(bottomHeight < 0){
            if(org.ixvoro.ui.util.ScreenUtils.isNavigationBarShown(this)){
                org.ixvoro.ui.util.ScreenUtils.setImmersiveMode(this);
                bottomHeight = bottomHeight + org.ixvoro.ui.util.ScreenUtils.getNavigationBarHeight(VideoEditorActivity.this);
            }
        }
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
            layoutParams.width = layoutParams.height = panelWidth;
        }

        findViewById(R.id.back).setOnClickListener(new ActivityClickListener(this));
        findViewById(R.id.done).setOnClickListener(new SaveClickListener());

        isTransPlaying = true;
        adjustLayoutSize();

        layoutParams = (FrameLayout.LayoutParams) canvasLayout.getLayoutParams();
        // The canvas is a square of the smaller of currentStep and panelWidth, and the preview is
        // told that size.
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
                if (seeking) {
                    currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));
                    if (imageShowView != null) {
                        imageShowView.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging starts: seeking is set and the preview's listener is muted until the
                // thumb is released.
                seeking = true;
                if (imageShowView != null) {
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
                // A second tap on the effect button opens the effect list; a first tap opens the
                // effect timeline when effects exist, else the list.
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
                defaultStickerType = 1;
                // A second tap on the sticker button adds a sticker right away; a first tap shows
                // the sticker list if any exist, else opens the picker.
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
                            addSticker(1);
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
                // A second tap on the text button starts a new text sticker; a first tap shows the
                // text list or, with no text yet, opens the editor.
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
                            showTextPanel();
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
        // The background button is hidden; the filter button below opens the FitBg tab instead.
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
                // The GIF button follows the sticker pattern with type 3.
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
                            addSticker(3);
                        }
                    });
                }
                logEvent("Function", "Gif");
            }
        });
        findViewById(R.id.media_length).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other buttons this one switches tabs directly, without posting.
                selectTab(EditTab.Time);
                logEvent("Function", "Time");
            }
        });
    }

    /**
     * Sizes the layout. Called from initViews with isTransPlaying true, it hides the toolbars
     * instantly, sets the bottom bar to 170 dp and takes the rest as currentStep; if that is not
     * more than panelWidth, currentStep becomes panelWidth and the bar gets what remains, but at
     * least 120 dp. Example: 2000 - 150 - 510 = 1340 exceeds 1080, so currentStep is 1340.
     */
    private void adjustLayoutSize() {
        if (!isTransPlaying) {
            isTransPlaying = true;
            int totalHeight = ScreenUtils.getScreenHeight(VideoEditorActivity.this);
            // In the other branch the toolbars are shown again only when there is no room and the
            // screen is previewing.
            int extraHeight = totalHeight - lastProgress - bottomBarHeight - panelWidth;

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

    /**
     * Creates a GIF sticker from the "fileType" and "filePath" extras of a GIF library result or
     * the launching intent, records it as type 3 and shows the Gif tab; a missing path does
     * nothing.
     */
    private void handleIncomingFile(Intent data) {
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
                item2.type = 3;
                stickerManager.add(item2);
            }
        }
        selectTab(EditTab.Gif);
    }

    /**
     * Opens the trim panel once: it shares mediaManager, starts at the first clip, fills the
     * screen width at the bottom left of container and slides in. Trim changes update the clip,
     * the total time and the seek position.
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
                    return mediaManager.getResAtTime(curPlayMs);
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
                if (!mediaManager.contains(res)) {
                    return;
                }
                autoAdvance = false;
                res.startTime = start;
                // The clip's trim points are replaced and the total duration recomputed before
                // seeking.
                res.endTime = end;
                int duration = mediaManager.updateDuration();

                int time = mediaManager.getStartTimeOf(res);
                // When the end handle moved, the seek lands just before the clip's new end.
                // Example: clip at 4000 ms trimmed to 500..3500 gives 4000 + 3000 - 12 = 6988.
                if (pos == end) {
                    time += end - start;
                    time -= 10;
                    time -= 2;
                }

                progressBar.setMax(duration);
                progressBar.setProgress(time);
                currentTimeText.setText(String.format("%02d:%02d", time / 1000 / 60, time / 1000 % 60));
                //设置最大的结束时间
                totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));

                if (imageListView != null) {
                    imageListView.refresh();
                }
                if (imageShowView != null) {
                    imageShowView.updateInputRes(res);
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
        cutView.setCurSel(mediaManager.getResAtIndex(0));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cutView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.width = ScreenUtils.getScreenWidth(VideoEditorActivity.this);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        if (container.indexOfChild(cutView) < 0) {
            container.addView(cutView, layoutParams);
        }
        animateEditViewIn();
    }
    private FrameLayout frameContainer;
    private int screenWidth = 0;
    private boolean isPrepared = false;
    private int progressValue = 0;
    private int progressOffset = 0;
    private int selectEffectIndex = -1;
    private String effectCachePath = "";
    private int effectLastSelectIndex = -1;
    Bitmap coverBitmap = null;

    /**
     * Acts as a toggle: an open clip edit panel closes every busy panel; otherwise a new one is
     * built, wired and slid in.
     */
    private void initEditView() {
        if (editView != null) {
            releaseViews();
        } else {
            busy=true;
            editView = new BaseEditView(this);
            imageListView = editView.getImgListView();
            editView.setInputOperator(mediaManager);
            editView.setImageListViewListener(this);
            int gap = ScreenUtils.dip2px(this, 50.0F);
            // Top of the preview image: half the space between the frame and the sticker
            // container, plus 50 dp; passed with the container size so the panel can lay out its
            // image in the same place.
            int top = (previewContainer.getLayoutParams().height - imageShowView.getStickerContainerViewHeight()) / 2;
            top += gap;
            editView.setImageLayout(top, imageShowView.getStickerContainerViewWidth(), imageShowView.getStickerContainerViewHeight());
            editView.setBaseEditViewChangedListener(new BaseEditView.EditViewListener() {
                @Override
                public void onUndo() {
                    busy=false;
                    if (editView != null) {
                        dismissEditView();
                    }
                }

                @Override
                public void onRedo() {
                    busy=false;
                    if (editView != null) {
                        dismissEditView();
                    }
                }

                @Override
                public InputRes getCurrentRes() {
                    InputRes res = null;
                    if (imageShowView != null && mediaManager != null) {
                        int curTime = imageShowView.getCurPlayMs();
                        res = mediaManager.getResAtTime(curTime);
                    }
                    return res;
                }

                @Override
                public void onTimeChanged(List<InputRes> resList, float ratio) {
                    // Durations are applied to the chosen clips through applyInputList, where the
                    // value counts seconds.
                    applyInputList(resList, ratio);
                }

                @Override
                public void onConfirm() {
                    autoAdvance=false;
                    if (imageShowView != null) {
                        imageShowView.pause();
                    }

                    // Position saved, pending manager tasks run, then the timeline returns to the
                    // same clip.
                    savePlayPosition();

                    if(mediaManager!=null){
                        mediaManager.runPendingTasks();
                    }
                    refreshTimeline();
                    if(imageListView!=null){
                        imageListView.refresh();
                    }
                }

                @Override
                public void onCutConfirmed(InputRes res, int startTime, int endTime, int oldEndTime) {
                    if(res==null||mediaManager==null||!mediaManager.contains(res)){
                        return;
                    }
                    autoAdvance=false;
                    res.startTime=startTime;
                    res.endTime=endTime;
                    int totalDur=mediaManager.calcDuration();
                    int seekTime=mediaManager.getStartTimeOf(res);
                    //如果end time不变，考虑得到的time应该是下一个clip的起始time
                    if(oldEndTime==endTime){
                        seekTime -= 10;
                        seekTime += endTime - startTime - 2;
                    }
                    progressBar.setMax(totalDur);
                    progressBar.setProgress(seekTime);
                    currentTimeText.setText(String.format("%02d:%02d", (seekTime/1000)/60,(seekTime/1000)%60));
                    totalTimeText.setText(String.format("%02d:%02d", (totalDur/1000)/60,(totalDur/1000)%60));
                    if(imageListView!=null){
                        imageListView.refresh();
                    }
                    if (imageShowView!=null){
                        //设置当前clip
                        imageShowView.updateInputRes(res);
                        imageShowView.seekTo(seekTime);
                    }
                }

                @Override
                public void onImageViewClosed(InputRes res) {
                    if (imageShowView != null) {
                        helpImage.setVisibility(View.INVISIBLE);
                        // The clip is passed back to the preview with addInputRes.
                        imageShowView.addInputRes(res);
                    }
                }

                @Override
                public void setLoading(boolean isLoading) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isLoading) {
                                showProcessDialog();
                            }else{
                                dismissProcessDialog();
                            }
                        }
                    });
                }

                @Override
                public void onReverseVideo(InputRes res) {
                    if (res == null) {
                        return;
                    }

                    // Only existing video files (type 0) can be reversed.
                    if (res.type != 0 || res.sourcePath == null) {
                        return;
                    }
                    try {
                        if (!new File(res.sourcePath).exists()) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    Intent intent = new Intent(VideoEditorActivity.this,VideoReverseActivity.class);
                    intent.putExtra("inputFile", res.sourcePath);
                    //select save path
                    intent.putExtra("outputPath", SlideShowStore.dcimPath+java.io.File.separator+"Reverse");
                    intent.putExtra("mNowStartTime",(int)res.startTime);
                    intent.putExtra("mNowEndTime",(int)res.endTime);
                    // The reverse screen receives the source duration kept in sourceOffset and the
                    // trim points.
                    intent.putExtra("mTotalMaxTime",(int)res.sourceOffset);
                    //insert the reversed clip after the source clip
                    if (mediaManager != null) {
                        // The reversed copy is inserted right after the source clip when the
                        // result comes back with request code 769.
                        intent.putExtra("mInsertPos", mediaManager.indexOf(res) + 1);
                    } else {
                        intent.putExtra("mInsertPos", -1);
                    }
                    // The shared player is released and the preview's filters cleared before
                    // leaving; onResume rebuilds them because isEditing is set.
                    VideoPlayerManager.getInstance().release();
                    if (imageShowView != null) {
                        isEditing = true;
                        imageShowView.clearFilter();
                        System.gc();
                    }
                    startActivityForResult(intent,769);
                }

                @Override
                public void onRotateChanged(List<InputRes> resList, int rotate, boolean isHorizontal, boolean isVertical) {
                    autoAdvance=false;
                    InputRes curRes=null;
                    //if mode is edit,stop playing
                    if (imageShowView!=null){
                        imageShowView.pause();
                        if (mediaManager!=null){
                            //now play clip
                            curRes=mediaManager.getResAtIndex(imageShowView.getCurPlayIndex());
                        }
                    }
                    if (resList!=null){

                        // When the playing clip is not among the rotated ones, the last rotated
                        // clip is the one sought to afterwards.
                        if (curRes==null||!resList.contains(curRes)){
                            if (resList.size()>0){
                                curRes=resList.get(resList.size()-1);
                            }
                        }

                        int res=0;
                        for (InputRes r:resList){
                            res=r.rotation+rotate;
                            // The angle is brought into 0..359. Example: 270 plus 180 gives 450,
                            // which becomes 90.
                            while(res<0){
                                res+=360;
                            }
                            while(res>=360){
                                res-=360;
                            }
                            boolean h=r.flipHorizontal,v=r.flipVertical;
                            //if the angle is 90 or 270，it has interchanged with h and v
                            if ((res+r.rotation==90)||(r.rotation+res==270)){
                                if (isHorizontal){
                                    v=!v;
                                }
                                if (isVertical){
                                    h=!h;
                                }
                            }else{
                                if (isHorizontal){
                                    h=!h;
                                }
                                if (isVertical){
                                    v=!v;
                                }
                            }
                            r.rotation=res;
                            r.flipHorizontal=h;
                            r.flipVertical=v;
                        }
                    }
                    if (imageShowView!=null){
                        if (curRes!=null&&mediaManager!=null){
                            int newPos=mediaManager.getStartTimeOf(curRes);
                            imageShowView.seekTo(newPos);

                        }else{
                            imageShowView.seekTo(imageShowView.getCurPlayMs());
                        }
                    }
                }

                @Override
                public void onFitBgChanged(List<InputRes> resList,boolean isVariable,int minMin,int fixedMill) {
                    if (mediaManager == null||resList==null||resList.size()<=0){
                        return;
                    }
                    autoAdvance=false;
                    for (InputRes res:resList){
                        // Clips of type 3 and 4 keep their background settings.
                        if (res.type == 3 ) {
                            continue;
                        }
                        if (res.type == 4 ) {
                            continue;
                        }
                        // A variable background is blurred with the given size; a fixed one uses
                        // the given colour.
                        res.blurBackground=(isVariable);
                        if (isVariable){
                            // The blur size is clamped to at least 1. A colour background takes
                            // fixedMill, the colour, unchanged.
                            res.blurSize = minMin;
                            if (res.blurSize < 1) {
                                res.blurSize = 1;
                            }
                        }else{
                            res.backgroundColor = fixedMill;
                        }
                        mediaManager.releaseResources(res);
                    }
                    if (imageShowView!=null){
                        // The loader is disabled and the current frame sought again to redraw it.
                        mediaManager.setLoaderEnabled(false);
                        imageShowView.seekTo(imageShowView.getCurPlayMs());
                    }
                    // The clip thumbnails are refreshed one second later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(imageListView!=null){
                                imageListView.refresh();
                            }
                        }
                    }, 1000);
                }

                @Override
                public void onFitTypeChanged(List<InputRes> resList,int blurRadius) {
                    if (mediaManager == null||resList==null||resList.size()<=0){
                        return;
                    }
                    autoAdvance=false;
                    for (InputRes res:resList){
                        // The value passed as blurRadius is stored as the clip's fit mode.
                        res.fitMode=blurRadius;
                        mediaManager.releaseResources(res);
                    }
                    if (imageShowView!=null){
                        imageShowView.seekTo(imageShowView.getCurPlayMs());
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(imageListView!=null){
                                imageListView.refresh();
                            }
                        }
                    }, 1000);
                }

                @Override
                public void onVideoPause() {
                    if (imageShowView!=null){
                        imageShowView.pause();
                    }
                }
            });
            editView.setCurSel(mediaManager.getResAtIndex(0));

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.width=ScreenUtils.getScreenWidth(this);
            lp.gravity = Gravity.LEFT|Gravity.BOTTOM;
            if (container.indexOfChild(editView)<0){
                container.addView(editView,lp);
            }

            slidePreviewIn();
        }
    }
    /**
     * Acts as a toggle like initEditView. Opening builds a filter panel with a sample image from
     * filter/mm.jpg, scaled down to at most 200 by 200 and kept in coverBitmap for later openings.
     */
    private void initFilterView(){
        if(cropView!=null){
            releaseViews();
        }
        else {
            busy=true;
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                Bitmap bmp = null;
                try (InputStream assetIn = getResources().getAssets().open("filter/mm.jpg")) {
                    bmp = BitmapFactory.decodeStream(assetIn);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bmp != null && !bmp.isRecycled()) {
                    if (bmp.getWidth() > 200 || bmp.getHeight() > 200) {
                        coverBitmap = BitmapLoader2.scaleBitmap(bmp, 200, 200);
                    } else {
                        coverBitmap = bmp;
                    }
                }
                // The decoded original is recycled when a scaled copy was made, and kept when it
                // is itself the cover.
                if (coverBitmap != bmp && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            cropView = new FilterView(this,0, coverBitmap);
            cropView.setSrcOperator(mediaManager);
            cropView.setImageListViewListener(this);
            imageListView = cropView.getImgListView();
            cropView.setOnBaseFilterViewListener(new FilterView.FilterActionListener() {
                @Override
                public void onCancel() {
                    busy=false;
                    if (cropView != null) {
                        dismissOverlayView();
                    }
                }

                @Override
                public void onConfirm() {
                    busy=false;
                    if (cropView != null) {
                        dismissOverlayView();
                    }
                }

                @Override
                public void onFilterApplied(List<InputRes> resList, InstaFilter filter) {
                    if (resList != null && resList.size() > 0) {
                        helpImage.setVisibility(View.VISIBLE);
                        if (mediaManager != null) {

                            // Only clips still in the manager get the filter.
                            for (InputRes res : resList) {
                                if (res != null) {
                                    if (mediaManager.contains(res)) {
                                        res.setInstaFilter(filter);
                                        autoAdvance = false;
                                    }
                                }
                            }
                            if (imageShowView != null && resList.size() > 0) {
                                InputRes res = resList.get(0);
                                if (res != null) {
                                    // The preview jumps to the first filtered clip; the list
                                    // thumbnails refresh a second later.
                                    int startTime = mediaManager.getStartTimeOf(res);
                                    imageShowView.enableAutoClean();
                                    imageShowView.seekTo(startTime);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (imageListView != null) {
                                                imageListView.refresh();
                                            }
                                        }
                                    }, 1000);
                                }
                            }

                        }
                    }

                }
            });
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cropView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.gravity = Gravity.BOTTOM;
            lp.width=ScreenUtils.getScreenWidth(this);
            if (container.indexOfChild(cropView)<0){
                container.addView(cropView,lp);
            }
            slideTextEditIn();
        }
    }
    private boolean stateFlag = false;

    private void showTransEditView()//分镜时间轴设置
    {
        // Acts as a toggle: a second call closes every busy panel.
        if (transEditView != null) {
            releaseViews();
            return;
        }
        busy = true;
        transEditView = new TransEditView(this, 0);//分镜 时间轴合并视图
        transEditView.setSrcOperator(mediaManager);

        final FrameLayout layout = previewContainer;
        // 60 dp plus half the gap between the preview frame and the sticker container.
        int imgLayoutTop = ScreenUtils.dip2px(this, 60.0F) + (layout.getLayoutParams().height - imageShowView.getStickerContainerViewHeight()) / 2;

        transEditView.setImageLayout(imgLayoutTop, imageShowView.getStickerContainerViewWidth(), imageShowView.getStickerContainerViewHeight());

        transEditView.setImageListViewListener(this);

        transEditView.setImageListViewRandomListener(new TransEditView.TransEditListener() {//分镜 时间轴合并 回调函数

            @Override
            public void onBackClick() {
                busy = false;

                if (transEditView != null) {
                    removeTextViewWithAnimation();
                }
            }

            @Override
            public void onDoneClick() {
                busy = false;
                if (transEditView != null) {
                    removeTextViewWithAnimation();
                }
            }

            @Override
            public InputRes getCurrentRes() {
                if (imageShowView != null) {
                    if (mediaManager != null) {
                        int ms = imageShowView.getCurPlayMs();
                        return mediaManager.getResAtTime(ms);
                    }
                }
                return null;
            }

            @Override//改变时长控件
            public void onTimeChanged(List<InputRes> list, float timeSec) {
                if (list != null && list.size() > 0) {
                    pausePreview(); //暂停正在播放的视频
                    currentIcon.setVisibility(View.VISIBLE);
                    savePlayPosition();
                    autoAdvance = false;
                    // The value is each clip's duration in milliseconds. Example: 2.5 seconds
                    // gives 2500.
                    int newStartTimeMs = (int) (timeSec * 1000.0F);
                    for (VideoImageRes resItem : list) {
                        resItem.setDuration(newStartTimeMs);
                    }
                    if (mediaManager != null) {
                        mediaManager.calcDuration();
                    }
                    refreshTimeline();
                }
            }

            @Override
            public void onFullScreenClick() {
                autoAdvance = false;
                applyRandomTransitions();
                TransEditView layout = transEditView;
                if (layout != null) {
                    layout.refreshImageList();
                }
            }

            @Override
            public void onTransSelected(List<InputRes> list, TransRes res) {
                if (list == null || list.size() <= 0 || imageShowView == null || mediaManager == null) {
                    return;
                }
                imageShowView.pause();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                TransRes transRes = null;
                boolean isRandom = false;
                savePlayPosition();
                if (res != null) {
                    isRandom = false;
                    transRes = res;
                    if ("Non".equalsIgnoreCase(transRes.getName())) {
                        transRes = null;
                    }
                } else {
                    isRandom = true;
                }
                if (transRes != null) {
                    for (VideoImageRes resItem : list) {
                        TransRes tc = transRes.copy();
                        tc.setDuration(1000);

                        TransRes cc = resItem.getTransition();
                        if (cc != null) {
                            tc.setEnabled(cc.isEnabled());
                            tc.setMode(cc.getMode());
                            tc.setDirection(cc.getDirection());
                            PointF pt = cc.getStartPoint();
                            if (pt != null) {
                                tc.setStartPoint(new PointF(pt.x, pt.y));
                            }
                            pt = cc.getEndPoint();
                            if (pt != null) {
                                tc.setEndPoint(new PointF(pt.x, pt.y));
                            }
                        } else {
                            tc.setEnabled(true);
                        }
                        resItem.setTransRes(tc);
                        autoAdvance = false;
                    }
                } else {
                    if (isRandom) {
                        if (transManager == null) {
                            transManager = TransResManager.getInstance(getApplicationContext());
                        }
                        Random rng = new Random(System.currentTimeMillis());
                        int count = transManager.getCount();
                        for (VideoImageRes resItem : list) {
                            // Random index in 1..count - 1, as in applyRandomTransitions.
                            int index = rng.nextInt() % (count - 1);
                            if (index < 0) {
                                index = -index;
                            }
                            if (-1 == index) {
                                index++;
                                index = index % (count - 1);
                            }
                            TransRes tc = transManager.getByIndex(index + 1).copy();
                            if (tc == null) {
                                tc = transManager.getByIndex(0);
                            }
                            TransRes cc = resItem.getTransition();
                            if (cc != null) {
                                tc.setEnabled(cc.isEnabled());
                                tc.setMode(cc.getMode());
                                tc.setDirection(cc.getDirection());
                                PointF pt = cc.getStartPoint();
                                if (pt != null) {
                                    tc.setStartPoint(new PointF(pt.x, pt.y));
                                }
                                pt = cc.getEndPoint();
                                if (pt != null) {
                                    tc.setEndPoint(new PointF(pt.x, pt.y));
                                }
                            } else {
                                tc.setEnabled(true);
                            }
                            resItem.setTransRes(tc);
                        }
                    } else {
                        for (VideoImageRes resItem : list) {
                            resItem.setTransRes(null);
                            autoAdvance = false;
                        }
                    }
                }
                // The preview shows the first selected clip; when that is the last clip it shows
                // the second selected one, if any.
                InputRes item = list.get(0);
                int index = mediaManager.indexOf(item);
                if (index >= 0) {
                    int count = mediaManager.getResCount();
                    if (index == count - 1) {
                        if (list.size() > 1) {
                            item = list.get(1);
                            int secondIndex = mediaManager.indexOf(item);
                            if (secondIndex >= 0) {
                                if (imageShowView != null) {
                                    imageShowView.seekToRes(item);
                                }
                            }
                        }
                    } else {
                        if (imageShowView != null) {
                            imageShowView.seekToRes(item);
                        }
                    }
                }
                updateTimeline(false);
            }

            @Override
            public void onPreviewRes(InputRes item) {//分镜播放位置
                if (imageShowView != null && mediaManager != null) {
                    currentIcon.setVisibility(View.INVISIBLE);
                    imageShowView.seekToRes(item);
                }
            }

            @Override
            public void showLoading(final boolean disable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disable) {
                            showProcessDialog();
                        } else {
                            dismissProcessDialog();
                        }
                    }
                });
            }

            @Override
            public void onVideoPause() {
                if (imageShowView != null) {
                    currentIcon.setVisibility(View.INVISIBLE);
                    imageShowView.pause();
                }
            }
        });
        imageListView2 = transEditView.getImgListView();
        FrameLayout.LayoutParams margin = (FrameLayout.LayoutParams) transEditView.getLayoutParams();
        if (margin == null) {
            margin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        margin.gravity = Gravity.BOTTOM;
        margin.width = ScreenUtils.getScreenWidth(this);

        //在主界面中显示的分镜时间轴编辑视图显示
        if (container.indexOfChild(transEditView) < 0) {
            container.addView(transEditView, margin);
        }

        slideOutTransView();
    }//end showTransEditView

    /**
     * Stores the track and range, resets both volumes to 100 and attaches the track to the preview
     * as looping audio; the file name is logged.
     */
    private void setBackgroundMusic(String musicPath, int start, int end)
    {
        this.musicPath = musicPath;
        this.musicStartMs = start;
        this.musicEndMs = end;
        if (imageShowView != null)
        {
            imageShowView.setRange(100, 100);
            imageShowView.addAudioTrack(musicPath, start, end);
            imageShowView.setCycleAudio(true);
        }
        // On a fresh session (no draftParam), playback stops and the play icon hides 100 ms
        // after the music is set.
        if (draftParam == null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentIcon.setVisibility(View.INVISIBLE);
                    if (imageShowView != null) {
                        imageShowView.stop();
                    }
                }
            }, 100L);
        if (musicPath != null)
        {
            String logString = new File(musicPath).getName();
            logEvent("SlideShowMusic", logString);
        }
    }//end setBackgroundMusic

    /**
     * Builds the export for the chosen quality, which becomes the short side of the output, unless
     * an unchanged export can be reused. Example: a 1080 by 1920 preview at 720 gives 720 by 1280;
     * 1920 by 1080 gives 1280 by 720.
     */
    private void saveVideo(int playHeight) {
        ThemeLoader theme = activeTheme;
        if (theme != null && theme.name != null) {
            Map<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("vtheme_use", activeTheme.name);
            FlurryAgent.logEvent("vtheme_use", eventMap);
        }
        if (mediaManager != null && mediaManager.getResCount() > 0) {
            if (imageShowView != null)
                imageShowView.pause();

            // Exports shorter than one second are refused with a message.
            if (imageShowView != null && imageShowView.getTotalTimeMs() >= 1000)
            {
                if (autoAdvance == false || convertParam == null) {
                    convertParam = imageShowView.getOutputParam();
                    convertParam.audioTitle = audioTitle; //当前音乐标题
                    //屏幕比例
                    float scaleRatio = (float) convertParam.outputWidth / convertParam.outputHeight;
                    if (convertParam.outputWidth >= convertParam.outputHeight)
                    {
                        convertParam.outputHeight = playHeight;
                        convertParam.outputWidth = (int) (playHeight * scaleRatio);
                    }
                    else
                    {
                        convertParam.outputWidth = playHeight;
                        convertParam.outputHeight = (int) (playHeight / scaleRatio);
                    }

                    int mode = 4;
                    convertParam.procMode = mode;
                    if (currentTheme != null) {
                        // The theme is saved by url and type, which applyConvertParam uses to find
                        // it again.
                        convertParam.themeName = currentTheme.url;
                        convertParam.themeSaveType = currentTheme.type;
                        logEvent("Effect", currentTheme.name);
                    } else {
                        convertParam.themeName = null;
                        convertParam.themeSaveType = 0;
                    }//end if

                    String outputDir = getOutputDirectory();
                    if (outputDir == null || outputDir.length() <= 0) {
                        ToastUtils.showToastText(getApplicationContext(), "no sdcard", Toast.LENGTH_LONG);
                        return;
                    }//end
                    if (!new File(outputDir).exists()) {
                        new File(outputDir).mkdirs();
                    }
                    // The file name is the app folder name, an underscore and the current time in
                    // milliseconds.
                    outputDir = new File(outputDir, SlideShowStore.rootDir + "_" + System.currentTimeMillis() + ".mp4").getPath();

                    convertParam.inputFileName = null;
                    convertParam.outputFileName = outputDir;
                    ArrayList<InputRes> resList2 = new ArrayList<>();

                    List<InputRes> resList = mediaManager.getResList();
                    for (InputRes res : resList)
                    {
                        if (res != null)
                        {
                            if (imageShowView != null) //原始视频的声音比例
                            {
                                // The speed field carries the preview's video volume;
                                // applyConvertParam reads it back when restoring a draft.
                                res.speed = imageShowView.getVideoVolume();
                            }
                            resList2.add(res);
                        }//end if
                    }
                    convertParam.mInputResAar = resList2; //视频、图片列表
                    // Stickers are filled in later by exportProject.
                    convertParam.imags = null;

                    String value = SlideShowStore.getTempsDir();
                    if (!value.endsWith(File.separator)) {
                        value = value + File.separator;
                    }
                    convertParam.tmpDirPath = value;

                    convertParam.videoFPS = 25;
                    convertParam.videoBPS = 0;
                    convertParam.videoIFI = 1;
                }
                // With stickers and a changed export, message 290 renders them to files first;
                // otherwise message 291 exports without them. Both run 50 ms later on SaveHandler.
                int stickerCount = imageShowView.getStickerCount();
                // 290 and 291 are handled by uiHandler
                if (stickerCount > 0 && autoAdvance == false) {
                    showProcessDialog();
                    uiHandler.sendEmptyMessageDelayed(290, 50L);
                } else {
                    uiHandler.sendEmptyMessageDelayed(291, 50L);
                }
            }
            else
            {
                String tips = String.format(getResources().getString(R.string.min_len_video), Integer.valueOf(1));
                ToastUtils.showToastText(getApplicationContext(), tips, Toast.LENGTH_LONG);
            }//end if
        } else {
            ToastUtils.showToastText(getApplicationContext(), "No Input Video or Image!", Toast.LENGTH_LONG);
        }//end if
    }// end saveVideo

    /**
     * Shows the list for the given type when stickers of that type exist; otherwise opens the
     * picker (type 1) or the GIF library (type 3).
     */
    private void addSticker(final int mode) {//添加贴图
        if (stickerManager == null) {
            stickerManager = new StickerCollection();
        }
        if (imageShowView != null) {
            imageShowView.setStickerManager(stickerManager);
        }
        int stickerCount = stickerManager.sizeByType(mode);
        if (stickerCount > 0) {
            selectTab((mode == 1 ? EditTab.Sticker : EditTab.Gif));
        } else {
            if (mode == 1) {
                initStickerView();
            } else if (mode == 3) {
                openGifLibrary();
            }
        }//end if
    }//end addSticker

    /**
     * Shows the text list when text stickers exist; otherwise opens the text editor for a new one.
     */
    private void showTextPanel() {
        if (stickerManager == null) {
            stickerManager = new StickerCollection();
        }
        int stickerCount = stickerManager.sizeByType(2);
        if (stickerCount > 0) {
            selectTab(EditTab.Text);
        } else {
            if (textView != null) {
                textView.addText();
            }
        }
    }//end showTextPanel

    /**
     * Builds the duration slider once, starting at the first clip's duration in seconds; moving it
     * sets every clip's duration through applyInputList. It is centred in the overlay, 120 dp high
     * with 20 dp side padding.
     */
    private void showTimeSeekBar() { //时长调整
        busy = true;
        if (timeSeekBar == null) {//时间编辑条
            releaseViews();
            timeSeekBar = new TimeSeekBar(this);
            if (mediaManager.getResCount() > 0)
                timeSeekBar.setCurSelTime(mediaManager.getResAtIndex(0).getDuration() / 1000.0F);
            timeSeekBar.setOnTimeSeekBarChangeListener(new TimeSeekBar.TimeSeekBarListener() {
                @Override
                public void onSeekValueChanged(TimeSeekBar bar, float timeSec) {
                    applyInputList(mediaManager.getResList(), timeSec);
                }
            });
        }
        FrameLayout.LayoutParams margin = (FrameLayout.LayoutParams) timeSeekBar.getLayoutParams();
        if (margin == null) {
            margin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        margin.height = ScreenUtils.dip2px(this, 120.0F);
        margin.gravity = Gravity.CENTER;
        timeSeekBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        final int padding = ScreenUtils.dip2px(this, 20.0F);
        timeSeekBar.setPadding(padding, 0, padding, 0);
        if (overlayLayout.indexOfChild(timeSeekBar) < 0) {
            overlayLayout.addView(timeSeekBar, margin);
            overlayLayout.bringChildToFront(timeSeekBar);
        }
    }//end showTimeSeekBar

    /**
     * Builds the clip list from the draft or from the shared selection, gives each clip a random
     * transition of 1000 ms and creates the manager with a thumbnail size and a 720 by 720 output.
     * An empty selection or a zero total closes the screen with a message.
     */
    private void initInputRes(VideoConvertParam param) {
        int defaultDuration = 1000;
        List<InputRes> resList = new ArrayList<InputRes>();

        if (param != null)
        {
            resList.addAll(param.mInputResAar);
        }
        else
        {
            final List<MediaItemRes> inputList = SlideShowStore.selectedMedia;
            if (inputList == null || inputList.size() <= 0) {
                ToastUtils.showToastRes(VideoEditorActivity.this, R.string.retry_input_video, Toast.LENGTH_LONG);
                finish();
                return;
            }//end if
            final TransResManager transManager = TransResManager.getInstance(this.getApplicationContext());
            final Random rng = new Random(System.currentTimeMillis());

            for (int i = 0; i < inputList.size(); i++) {
                MediaItemRes item = inputList.get(i);
                if (item == null)
                    continue;
                // Random index in 1..count - 1. Example: with 10 transitions, 1 to 9.
                int index = rng.nextInt(transManager.getCount() - 1) + 1;
                TransRes tr = transManager.getByIndex(index);
                tr.setDuration(defaultDuration);
                tr.setEnabled(true);

                if (item instanceof VideoMediaItem) {
                    InputRes resItem = new InputRes();
                    resItem.sourcePath = item.getPath();
                    resItem.type = 0;
                    VideoMediaItem lItem = (VideoMediaItem) item;
                    resItem.startTime = lItem.getClipStart();
                    resItem.endTime = lItem.getClipEnd();
                    resItem.brightness = lItem.getWidth();
                    resItem.contrast = lItem.getHeight();
                    resItem.saturation = lItem.getRotation();
                    resItem.sourceOffset = lItem.getDuration();
                    resItem.rotation = lItem.getRotation();
                    resItem.setTransRes(tr);
                    resItem.setSoundEnabled(true);
                    // New videos fit with mode 3 on a blurred black background of size 16.
                    resItem.fitMode = 3;
                    resItem.blurBackground = true;
                    resItem.backgroundColor = 0xFF000000;
                    resItem.blurSize = 16;
                    resItem.mediaItem = lItem;
                    resList.add(resItem);
                }//end video
                else
                {
                    InputRes resItem = new InputRes();
                    resItem.type = 1;
                    resItem.setMediaItem((ImageMediaItem) item);
                    resItem.displayTime = defaultDuration;
                    // New images show for 1000 ms and zoom from 1.0 to 1.05.
                    resItem.setStartScale(1.0F);
                    resItem.setStartTrans(new PointF(0.0F, 0.0F));

                    resItem.setEndScale(1.05F); //放大
                    resItem.setEndTrans(new PointF(-0.024999976F, -0.024999976F));
                    resItem.setTransRes(tr);
                    resList.add(resItem);
                }//end image
            }//end for
        }//end if

        mediaManager = new SlideshowManager(resList);

        // Thumbnail size: a quarter of the screen width minus 40 pixels.
        mediaManager.setLoaderSize((ScreenUtils.getScreenWidth(this) - 40) / 4);
        mediaManager.setOutputSize(720, 720);
        int videoTime = mediaManager.updateDuration();
        if (videoTime <= 0) {
            ToastUtils.showToastRes(VideoEditorActivity.this, R.string.retry_input_video, Toast.LENGTH_LONG);
            finish();
        }
    }//end initInputRes

    /**
     * Pauses the preview and waits 50 ms on the calling thread; the theme worker thread calls it
     * too.
     */
    final void pausePreview()
    {
        if (imageShowView != null) //暂停正在播放的视频
        {
            imageShowView.pause();
            try
            {
                Thread.sleep(50L);
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Logs one analytics event named after message, with message mapped to value as its only
     * parameter.
     */
    private void logEvent(String message, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(message, value);
        FlurryAgent.logEvent(message, map);
    }//end logEvent

    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
    }//end recycleBitmap

    /**
     * Removes and releases the in-screen music list if it is showing.
     */
    private void removeMusicSelectView() {
        LinearLayout selectView = musicSelectView;
        if (selectView != null) {
            ViewGroup parent = (ViewGroup) selectView.getParent();
            if (parent != null && parent.indexOfChild(musicSelectView) >= 0) {
                parent.removeView(musicSelectView);
            }
            musicSelectView.release();
            musicSelectView = null;
        }
    }

    /**
     * Pauses, shows the play icon and saves the position for later timeline updates.
     */
    public void onPlayPaused() {
        if (imageShowView != null) {
            imageShowView.pause();
            currentIcon.setVisibility(View.VISIBLE);
        }
        savePlayPosition();
    }

    /**
     * Walks the children backwards so removing one does not shift those not yet checked.
     */
    public void removeTitleEditViews() {
        FrameLayout layout = container;
        if (layout != null) {
            for (int index = layout.getChildCount() - 1; index >= 0; index--) {
                if (container.getChildAt(index) instanceof VideoTitleEditView) {
                    container.removeViewAt(index);
                }
            }
        }
    }

    /**
     * Each open panel puts back its preview image before the main player pauses.
     */
    public void onPlayStopped() {
        // The cut and filter panels show no preview of their own.
        BaseEditView edit = editView;
        if (edit != null) {
            edit.restoreImage();
        }
        TransEditView trans = transEditView;
        if (trans != null) {
            trans.showImageView();
        }
        VideoImageShowView show = imageShowView;
        if (show != null) {
            show.pause();
        }
    }
    int outputHeight;
    private int selectedPosition = 0;
    public boolean editFlag = false;

    /**
     * Places the help layout in the bottom right of the drawn video: each margin is half the
     * canvas-to-video gap plus 10 dp. Example: canvas 1080 and video 810 wide give a right margin
     * of 135 plus 10 dp.
     */
    @Override
    public void onLayoutSizeChanged(int baseWidth, int outputHeight) {
        this.baseWidth = baseWidth;
        this.outputHeight = outputHeight;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.rightMargin = (canvasLayout.getLayoutParams().width - baseWidth) / 2 + ScreenUtils.dip2px(VideoEditorActivity.this, 10f);
        params.bottomMargin = (canvasLayout.getLayoutParams().height - outputHeight) / 2 + ScreenUtils.dip2px(VideoEditorActivity.this, 10f);
        contentLayout.setLayoutParams(params);
    }

    /**
     * Deletes the files directly in the temp folder, or creates the folder when missing; a failed
     * creation shows a message.
     */
    public void clearOutputDir() {
        try {
            String picStorePath = SlideShowStore.getTempsDir();
            if (!picStorePath.endsWith(File.separator)) {
                picStorePath += File.separator;
            }
            File sdDir = new File(picStorePath);
            if (sdDir.exists()) {
                File[] files = sdDir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            new File(files[i].getPath()).delete();
                        }
                    }
                }
            } else {
                if (!sdDir.mkdirs()) {
                    ToastUtils.showToastText(getApplicationContext(),
                            "Write Sd Error!",
                            Toast.LENGTH_LONG);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestSaveOrExit() {
        showSaveOrExitDialog();
    }

    /**
     * Removes the cached text dialog fragment from its manager, allowing state loss, and drops the
     * reference.
     */
    public void removeEditFragment() {
        try {
            TextDialogFragment fragment = cachedView == null ? null : cachedView.get();
            if (fragment != null) {
                // Retrieve the FragmentManager the fragment belongs to.
                FragmentManager manager = fragment.getFragmentManager();
                if (manager != null) {
                    // Start a new FragmentTransaction.
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();

                    if (fragmentTransaction != null) {
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                }
                if (cachedView != null) {
                    cachedView.clear();
                    cachedView = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a view fromDy pixels below its place and slides it up over animDuration.
     */
    protected void slideViewFrom(View v, int fromDy) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromDy, 0);
        animation.setDuration(animDuration);
        v.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result invalidates the last export; only a share-screen result with code 2007
        // restores the flag.
        autoAdvance = false;
        switch (requestCode) {
            case 258:
                // From the share screen: result 2007 restores autoAdvance from "isSaved", result
                // 2008 closes the editor.
                if (resultCode == 2007) {
                    if (data != null) {
                        autoAdvance = data.getBooleanExtra("isSaved", false);
                    }
                } else if (resultCode == 2008) {
                    finish();
                }
                break;
            case 257:
                if (data != null) {
                    String path = data.getStringExtra("AudioPath");
                    // An empty path is ignored.
                    if (path == null || TextUtils.isEmpty(path)) {
                        return;
                    }
                    if (musicSelectView != null) {
                        ArrayList<String> items = new ArrayList<>();
                        items.add(path);
                        musicSelectView.setLocalSdMusicList(items);
                    }
                }
                break;

            case 2:
                // From the music library, RESULT_OK (-1) with data sets the track, title and
                // range, and the music bar shows a balance of 50.
                if (resultCode == -1 && data != null) {
                    FlurryEventUtils.logEvent(this, "slideshow_music_use", "slideshow_music_use", "music_use");
                    audioTitle = data.getStringExtra("musicTitle");
                    musicTitle = audioTitle;

                    String filePath = data.getStringExtra("filePath");
                    int startTime = data.getIntExtra("startTime", 0);
                    int endTime = data.getIntExtra("endTime", 0);
                    setBackgroundMusic(filePath, startTime, endTime);

                    if (musicController != null) {
                        musicController.setDeleteBtnState(true);
                        musicController.setVolume(50);
                    }
                }
                break;
            case 260:
                // Images added from the picker take the preview's current fit, fill, colour and
                // blur, a random transition and the zoom used for new images.
                List<ImageMediaItem> selectedImages = SlideShowStore.selectedImages;
                if (selectedImages != null && selectedImages.size() > 0) {

                    TransResManager manager = TransResManager.getInstance(getApplicationContext());
                    long now = System.currentTimeMillis();
                    Random rand = new Random(now);
                    for (int j = 0; j < SlideShowStore.selectedImages.size(); j++) {
                        int idx = manager.getCount();
                        // Random index in 1..count - 1 for each added image.
                        int rnd = rand.nextInt(idx - 1) + 1;
                        TransRes r = manager.getByIndex(rnd);

                        r.setDuration(1000);
                        r.setRepeat(true);

                        ImageMediaItem mi = SlideShowStore.selectedImages.get(j);
                        InputRes res = new InputRes();
                        res.type = 1;
                        res.setMediaItem(mi);
                        res.setStartScale(1.0F);
                        res.setStartTrans(new PointF(0.0F, 0.0F));
                        res.setEndScale(1.05F);
                        res.setEndTrans(new PointF(-0.024999976F, -0.024999976F));
                        res.setTransRes(r);
                        res.fitMode = imageShowView.getFitState();
                        res.blurBackground = imageShowView.isFillEnabled();
                        res.backgroundColor = imageShowView.getBgColor();
                        res.blurSize = imageShowView.getBlurSize();

                        mediaManager.addRes(res);
                    }
                    mediaManager.runPendingTasks();

                    int duration = imageShowView.getTotalTimeMs();
                    imageShowView.seekTo(0);
                    progressBar.setMax(duration);
                    currentTimeText.setText(String.format("%02d:%02d", 0 / 60, 0 % 60));
                    totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));

                    if (imageListView != null) {
                        imageListView.updateCountText();
                        imageListView.refresh();
                    }
                    if (imageListView2 != null) {
                        imageListView2.updateCountText();
                        imageListView2.refresh();
                    }
                }
                break;
            case 259:
                List<MediaItemRes> lists = SlideShowStore.selectedMedia;
                if (lists != null && lists.size() > 0) {
                    TransResManager manager = TransResManager.getInstance(getApplicationContext());
                    long now = System.currentTimeMillis();
                    Random rand = new Random(now);
                    // With a tail effect new media goes ahead of the tail: after position count -
                    // 2 when there are more than two clips, after -1 otherwise.
                    int direction = mediaManager.hasTailEffect ? 1 : -1;
                    for (int j = 0; j < SlideShowStore.selectedMedia.size(); j++) {
                        int idx = manager.getCount();
                        int rnd = rand.nextInt(idx - 1) + 1;
                        TransRes r = manager.getByIndex(rnd);
                        r.setDuration(1000);
                        r.setRepeat(true);
                        final MediaItemRes mri = SlideShowStore.selectedMedia.get(j);
                        final InputRes res = new InputRes();
                        if (mri instanceof VideoMediaItem) {
                            res.sourcePath = mri.getPath();
                            res.type = 0;
                            VideoMediaItem vi = (VideoMediaItem) mri;
                            res.startTime = vi.getClipStart();
                            res.endTime = vi.getClipEnd();
                            res.brightness = vi.getWidth();
                            res.contrast = vi.getHeight();
                            res.saturation = vi.getRotation();
                            res.sourceOffset = vi.getDuration();
                            res.rotation = vi.getRotation();
                            res.setTransRes(r);
                            res.setSoundEnabled(true);
                            res.fitMode = 3;
                            res.blurBackground = true;
                            res.backgroundColor = -16777216;
                            res.blurSize = 16;
                            res.mediaItem = vi;
                        } else {
                            res.sourcePath = null;
                            res.type = 1;
                            res.setMediaItem((ImageMediaItem) mri);
                            res.displayTime = 1000;
                            res.setStartScale(1.0F);
                            res.setStartTrans(new PointF(0.0F, 0.0F));
                            res.setEndScale(1.05F);
                            res.setEndTrans(new PointF(-0.024999976F, -0.024999976F));
                        }
                        res.setTransRes(r);
                        if (direction == -1) {
                            mediaManager.addRes(res);
                        } else if (mediaManager.getResCount() > 2) {
                            mediaManager.insertResAfter(res, mediaManager.getResCount() - 2);
                        } else {
                            mediaManager.insertResAfter(res, -1);
                        }
                    }
                    // The manager applies the additions, the preview returns to the start and the
                    // timeline and any open clip lists update.
                    mediaManager.runPendingTasks();
                    int duration = imageShowView.getTotalTimeMs();
                    imageShowView.seekTo(0);
                    progressBar.setMax(duration);
                    currentTimeText.setText(String.format("%02d:%02d", 0 / 60, 0 % 60));
                    totalTimeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                    if (imageListView != null) {
                        imageListView.updateCountText();
                        imageListView.refresh();
                    }
                    if (imageListView2 != null) {
                        imageListView2.updateCountText();
                        imageListView2.refresh();
                    }
                }
                break;
            case 3:
                if (resultCode == -1 && data != null) {
                    handleIncomingFile(data);
                }
                break;
            case 769:
                // A reversed clip comes back and is inserted at the requested position.
                if (data != null) {
                    boolean result = data.getBooleanExtra("reverse_result", false);
                    if (result) {
                        String reverse_output = data.getStringExtra("reverse_output");
                        if (reverse_output != null) {
                            int insertPos = data.getIntExtra("mInsertPos", -1);
                            try {
                                File outputFile = new File(reverse_output);
                                if (outputFile.exists()) {
                                    VideoInfo mediaInfo = VideoInfo.fromPath(reverse_output);

                                    if (mediaInfo != null) {
                                        if (mediaManager == null) {
                                            mediaManager = new SlideshowManager();
                                        }
                                        // The loader is reloaded when ResourceLoader reports it
                                        // was released.
                                        if (ResourceLoader.released) {
                                            mediaManager.reloadLoader();
                                        }

                                        TransResManager manager = TransResManager.getInstance(getApplicationContext());
                                        long now = System.currentTimeMillis();
                                        Random rand = new Random(now);
                                        int idx = manager.getCount();
                                        int rnd = rand.nextInt(idx - 1) + 1;
                                        TransRes r = manager.getByIndex(rnd);
                                        r.setDuration(1000);
                                        r.setRepeat(true);
                                        final InputRes res = new InputRes();
                                        res.sourcePath = reverse_output;
                                        res.type = 0;
                                        res.startTime = 0L;
                                        res.endTime = mediaInfo.getDuration();
                                        res.brightness = (int) mediaInfo.getWidth();
                                        res.contrast = (int) mediaInfo.getHeight();
                                        res.saturation = (int) mediaInfo.getRotation();
                                        res.sourceOffset = mediaInfo.getDuration();
                                        res.rotation = 0;
                                        res.setSoundEnabled(true);
                                        res.fitMode = 3;
                                        res.blurBackground = true;
                                        res.backgroundColor = -16777216;
                                        res.blurSize = 16;
                                        res.mediaItem = null;
                                        res.setTransRes(r);
                                        // The reversed clip goes at the position requested by
                                        // onReverseVideo, with a random transition and the usual
                                        // video background settings.
                                        mediaManager.insertRes(res, insertPos);
                                        mediaManager.runPendingTasks();
                                        int totalMs = imageShowView.getTotalTimeMs();
                                        progressBar.setMax(totalMs);
                                        totalTimeText.setText(String.format("%02d:%02d", totalMs / 1000 / 60, totalMs / 1000 % 60));

                                        if (imageListView != null) {
                                            imageListView.updateCountText();
                                            imageListView.refresh();
                                        }
                                        if (imageListView2 != null) {
                                            imageListView2.updateCountText();
                                            imageListView2.refresh();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 10100:
                // A downloaded sticker group refreshes the open picker.
                if (resultCode == -1 && data != null) {
                    if (stickerView == null) {
                        return;
                    }
                    stickerView.refresh();
                }
                break;

            case 10101:
                // A group picked in the materials library is selected in the open picker.
                if (resultCode == -1 && data != null) {
                    if (stickerView == null) {
                        return;
                    }
                    String group = data.getStringExtra("group_name");
                    stickerView.selectSticker(group);
                }
                break;

            case 261:
                // After the theme store, the theme list reloads and scrolls to the returned
                // "theme" id.
                if (resultCode == -1 && themeView != null) {
                    themeView.reloadThemes();
                    if (data != null) {
                        String id = data.getStringExtra("theme");
                        themeView.scrollToTheme(id);
                    }
                }
                break;
        }
    }

    /**
     * Asks whether to save before leaving. The ad is shown first if loaded; OK saves a 720 export
     * as a draft (autoSaveEnabled false) and finishes, the other choice finishes, and any
     * exception or error also finishes.
     */
    public void showSaveOrExitDialog() {
        new ActionDialog(new ActionDialog.DialogListener() {
            @Override
            public void onChoice(boolean ok) {
                try {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    if (ok) {
                        autoAdvance = false;
                        autoSaveEnabled = false;
                        saveVideo(720);
                    } else {
                        finish();
                    }

                } catch (Exception ex) {
                    finish();
                } catch (Throwable ex) {
                    finish();
                }
            }

            @Override
            public void cancel() {
            }
        }, this).show();
    }

    @Override
    public void onStickerReleased() {
        autoAdvance = false;
    }

    // A sticker moved or resized on the canvas: the export's sticker images are made again.
    @Override
    public void onStickersChanged() {
        autoAdvance = false;
    }

    // The slide index needs nothing here: the seek bar and time label follow onTimeChanged.
    @Override
    public void onPlayProgress(int index) {
    }

    /**
     * Drops the sticker from the collection. Removing a head or end title clears its slot in the
     * title state and returns early when the title editor exists; otherwise the control panel
     * lists the removed sticker's type, or the current type when none matched.
     */
    @Override
    public void onStickerRemoved(int stickerId) {
        autoAdvance = false;
        StickerItem sticker = null;
        if (stickerManager != null) {
            sticker = stickerManager.removeById(stickerId);
            if (sticker != null && sticker.type == 4) {
                if (titleEditView != null) {
                    titleEditState.headBitmap = null;
                    titleEditState.headChecked = false;
                    titleEditView.refreshHeadPreview();
                    titleEditView.setHeadSelect(false);
                    return;
                }
            }
            if (sticker != null && sticker.type == 5) {
                if (titleEditView != null) {
                    titleEditState.endBitmap = null;
                    titleEditState.endChecked = false;
                    titleEditView.refreshEndPreview();
                    titleEditView.setEndSelect(false);
                    return;
                }
            }
        }
        if (controlView != null) {
            if (sticker != null) {
                controlView.setStickerSource(stickerManager, sticker.type);
            } else {
                controlView.setStickerSource(stickerManager, defaultStickerType);
            }
        }
    }

    /**
     * A tapped sticker pauses playback and opens its tab: image, text or GIF; a head or end title
     * opens the title editor with callbacks for that side.
     */
    @Override
    public void onStickerSelected(int stickerId) {
        if (stickerManager == null) {
            return;
        }
        final StickerItem sticker = stickerManager.findById(stickerId);
        if (sticker == null) {
            return;
        }
        imageShowView.pause();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sticker.type == 1) {
                    selectTab(EditTab.Sticker);
                } else if (sticker.type == 2) {
                    selectTab(EditTab.Text);
                } else if (sticker.type == 3) {
                    selectTab(EditTab.Gif);
                } else if (sticker.type == 4 || sticker.type == 5) {
                    removeTitleEditViews();
                    if (textView != null) {
                        textView.setFinishAddTextCall(new StickerSelectCallback(VideoEditorActivity.this,
                                sticker.type == 4));
                        textView.setFinishEditTextCall(new TextEditCallback(VideoEditorActivity.this));
                    }

                    if (titleEditView == null) {
                        titleEditView = new VideoTitleEditView(VideoEditorActivity.this);
                        titleEditView.setHeadEndText(titleEditState);
                    }
                    titleEditView.setOnVideoTitleClickListener(new TitleEditListener(VideoEditorActivity.this));
                    container.addView(titleEditView, new ViewGroup.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                }
            }
        });
    }

    /**
     * Removes a clip asynchronously after saving the position; when removal finishes, the timeline
     * and list are refreshed on the main thread. Out-of-range indexes are ignored.
     */
    @Override
    public synchronized void onItemDeleted(int index) {
        Log.i("SlideShow", "onImageListViewItemDelete");

        if (mediaManager == null) {
            return;
        }

        savePlayPosition();

        if (index < 0 || index >= mediaManager.getResCount()) {
            return;
        }
        autoAdvance = false;
        final InputRes res = mediaManager.getResAtIndex(index);
        if (res == null) {
            return;
        }

        mediaManager.removeResAsync(res, new SlideshowManager.Callback2() {
            @Override
            public void onFinish() {
                Log.i("SlideShow", "onImageListViewItemDelete finish");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimeline();
                        if (imageListView != null) {
                            imageListView.updateCountText();
                            Log.i("SlideShow", "onImageListViewItemDelete updateGridView");
                            imageListView.refresh();
                        }
                    }
                });

            }
        });

        // The player is refreshed right away, without waiting for the removal to finish.
        if (imageShowView != null) {
            imageShowView.refreshPlayer();
        }


    }

    /**
     * Switched onto the UI thread with runOnUiThread; active restores the panels' images and shows
     * helpImage, inactive resets them and hides it.
     */
    @Override
    public void onCoverVisibilityChanged(final boolean isActive) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (isActive) {
                                  if (editView != null) {
                                      editView.restoreImage();
                                  }
                                  if (transEditView != null) {
                                      transEditView.showImageView();
                                  }
                              } else {
                                  if (editView != null) {
                                      editView.reset();
                                  }
                                  if (transEditView != null) {
                                      transEditView.hideTimeEditView();
                                  }

                              }
                              if (helpImage != null) {
                                  helpImage.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
                              }
                          }
                      }
        );
    }
    private LinearLayout menuLayout;

    private int currentPosition = -1;
    private String musicTitle;

    boolean isRotating = false;
    public boolean isExporting = false;

    /**
     * The leftSide flag picks the head title slot when true and the end title slot when false.
     * Every callback returns at once when get yields null.
     */
    public static class StickerSelectCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnAddTextListener {
        boolean leftSide;

        public StickerSelectCallback(VideoEditorActivity ctx, boolean leftSide) {
            super(ctx);
            this.leftSide = leftSide;
        }

        /**
         * An edited title text: the item is marked edited, the canvas bitmap refreshed and
         * selected, and the sticker stored as the head or end title with its preview refreshed.
         */
        @Override
        public void onTextUpdated(Sticker sticker) {
            VideoEditorActivity ctx = get();
            if (ctx == null) {
                return;
            }
            ctx.autoAdvance = false;
            StickerCollection collection = ctx.stickerManager;
            if (collection != null && sticker != null) {
                // Only the item whose id matches the sticker is marked edited; when no item
                // matches, nothing is marked.
                StickerItem stickerItem = collection.findById(sticker.id);
                if (stickerItem != null) {
                    stickerItem.edited = true;
                }
                if (ctx.imageShowView != null) {
                    ctx.imageShowView.deselectSticker();
                    Bitmap bitmap = sticker.getBitmap();
                    if (bitmap != null) {
                        ctx.imageShowView.updateStickerBitmap(bitmap);
                    }
                    ctx.imageShowView.setCurSelSticker(sticker);
                }
            }
            if (sticker != null) {
                if (leftSide) {
                    ctx.titleEditState.headBitmap = sticker;
                    ctx.titleEditView.refreshHeadPreview();
                } else {
                    ctx.titleEditState.endBitmap = sticker;
                    ctx.titleEditView.refreshEndPreview();
                }
            }
        }

        /**
         * A new title text becomes a type 4 item at the start or type 5 at the end, lasting 20% of
         * the video but at most 1.5 seconds. Example: 5000 ms gives 0.2; 20000 ms gives 1500 /
         * 20000 = 0.075.
         */
        @Override
        public void onTextAdded(Sticker sticker) {
            VideoEditorActivity ctx = get();
            if (ctx == null) {
                return;
            }
            ctx.autoAdvance = false;
            if (ctx.stickerManager == null) {
                ctx.stickerManager = new StickerCollection();
            }
            if (ctx.imageShowView != null) {
                ctx.imageShowView.setStickerManager(ctx.stickerManager);
            }
            if (sticker != null) {
                StickerItem item = new StickerItem();
                item.type = sticker.type;
                int duration = 0;
                int totalTime = 1;
                if (ctx.imageShowView != null) {
                    totalTime = ctx.imageShowView.getTotalTimeMs();
                    duration = (int) (totalTime * 0.2);
                }
                float rate = 0.2F;
                // Title stickers last at most 1.5 seconds
                if (duration > 1500) {
                    rate = 1500 * 1.0f / totalTime;
                }
                if (leftSide) {
                    item.startRatio = 0.0f;
                    item.endRatio = rate;
                    item.type = 4;
                } else {
                    item.startRatio = 1.0f - rate;
                    item.endRatio = 1.0f;
                    item.type = 5;
                }

                item.resource = null;
                item.textStyle = sticker;
                ctx.stickerManager.add(item);
                if (leftSide) {
                    if (ctx.titleEditState.headBitmap != null) {
                        // The old title is removed from the canvas by its sticker id before the
                        // new one takes its slot.
                        ctx.removeStickersOfType(ctx.titleEditState.headBitmap.id);
                    }
                    ctx.titleEditState.headBitmap = sticker;
                    ctx.titleEditView.refreshHeadPreview();
                } else {
                    if (ctx.titleEditState.endBitmap != null) {
                        ctx.removeStickersOfType(ctx.titleEditState.endBitmap.id);
                    }
                    ctx.titleEditState.endBitmap = sticker;
                    ctx.titleEditView.refreshEndPreview();
                }
                if (ctx.imageShowView != null) {
                    ctx.imageShowView.setCurSelSticker(sticker);
                    Bitmap bitmap = sticker.getBitmap();
                    if (bitmap != null) {
                        ctx.imageShowView.updateStickerBitmap(bitmap);
                    }
                    if (leftSide) {
                        // Playback jumps to where the new title starts: 0 for the head, the start
                        // ratio of the total for the end.
                        ctx.imageShowView.seekTo(0);
                    } else {
                        ctx.imageShowView.seekTo((int) (ctx.imageShowView.getTotalTimeMs() * item.startRatio));
                    }
                }
            }
        }
    }

    /**
     * Updates the music bar with play progress. The name is the stored title or the file name with
     * a known audio extension cut off. Example: "song.mp3" shows "song"; an extension at index 0
     * is kept.
     */
    @Override
    public void onAudioRefreshView(int progress, int duration, int startTime, int endTime, String title, float musicVolume,
            float videoVolume) {
        if (musicPath != null && musicController != null) {
            int lastSlash = musicPath.lastIndexOf("/");
            String musicName = musicTitle;
            if (musicName == null) {
                if (lastSlash > 0 && lastSlash < musicPath.length() - 1) {
                    musicName = musicPath.substring(lastSlash + 1, musicPath.length());
                    // Strip a known audio extension from the file name
                    int extIndex = musicName.indexOf(".mp3");
                    if (extIndex <= 0) {
                        extIndex = musicName.indexOf(".MP3");
                        if (extIndex <= 0) {
                            extIndex = musicName.indexOf(".WAV");
                            if (extIndex <= 0) {
                                extIndex = musicName.indexOf(".wav");
                                if (extIndex <= 0) {
                                    extIndex = musicName.indexOf(".aac");
                                }
                                if (extIndex <= 0) {
                                    extIndex = musicName.indexOf(".AAC");
                                }
                            }
                        }
                    }
                    if (extIndex > 0) {
                        musicName = musicName.substring(0, extIndex);
                    }
                } else {
                    musicName = "";
                }
            }
            MusicControlBar controlBar = musicController;
            if (controlBar != null) {
                controlBar.setMusicInfo(progress, duration, startTime, endTime, musicName, musicVolume, videoVolume);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup order: handler, storage paths, music loading, draft, panel width, insets, views,
        // text editor, clip list, player. Any exception during view and clip setup closes the
        // screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);

        uiHandler = new SaveHandler(this);
        SlideShowStore.rootDir = getString(R.string.root_dir);
        SlideShowStore.initPaths(this);
        MusicLoader.create().start(this);
        setProcessDialogType(1);
        try {
            // If reading the draft fails, draftParam stays null and setup continues without a
            // draft.
            draftParam = (VideoConvertParam) getIntent().getParcelableExtra("draft");
        } catch (Exception e) {

        }
        panelWidth = ScreenUtils.getScreenWidth(this);

        try {
            previewContainer = findViewById(R.id.img_frame);
            bottomContainer = findViewById(R.id.bottom_layout);

            bottomInset = ScreenUtils.dip2px(this, 50.0F);
            ScreenUtils.getScreenHeight(this);
            lastProgress = ScreenUtils.dip2px(this, 50.0F);
            initViews();
            initTextView();
            initInputRes(draftParam);
            // The preview receives mediaManager only after initInputRes has built it.
            applyInputOperator();
            int total = imageShowView.getTotalTimeMs();
            progressBar.setMax(total);

            currentTimeText.setText(String.format("%02d:%02d", 0, 0));
            totalTimeText.setText(String.format("%02d:%02d", total / 1000 / 60, total / 1000 % 60));
            menuMode = getIntent().getIntExtra("menu_mode", 2);

            // Menu mode 1 can ask for a starting Gif or Sticker tab with a file or sticker group.
            if (menuMode == 1) {
                bottomType = getIntent().getIntExtra("bottom_type", -1);

                if (bottomType == EditTab.Gif.ordinal()) {
                    gifFilePath = getIntent().getStringExtra("filePath");
                    gifFileType = getIntent().getIntExtra("fileType", -1);
                } else if (bottomType == EditTab.Sticker.ordinal()) {
                    pendingName = getIntent().getStringExtra("group_name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        loadInterstitialAd();

    }

    /**
     * Tears down all panels, the player and the clip list, deletes the temp files, and after
     * super.onDestroy clears the pending messages of all three handlers.
     */
    @Override
    protected void onDestroy() {
        releaseViews();

        if (imageShowView != null) {
            imageShowView.releaseVideoView();
        }

        if (timeSeekBar != null) {
            if (overlayLayout.indexOfChild(timeSeekBar) >= 0) {
                overlayLayout.removeView(timeSeekBar);
            }
            timeSeekBar.reset();
            timeSeekBar = null;
        }

        if (effectView != null) {
            ViewGroup parent = (ViewGroup) effectView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(effectView) >= 0) {
                    parent.removeView(effectView);
                }
            }
            effectView.release();
            effectView = null;
        }
        if (effectController != null) {
            ViewGroup parent = (ViewGroup) effectController.getParent();
            if (parent != null) {
                if (parent.indexOfChild(effectController) >= 0) {
                    parent.removeView(effectController);
                }
            }
            effectController.release();
            effectController = null;
        }
        if (musicController != null) {
            ViewGroup parent = (ViewGroup) musicController.getParent();
            if (parent != null) {
                if (parent.indexOfChild(musicController) >= 0) {
                    parent.removeView(musicController);
                }
            }
            musicController.release();
            musicController = null;
        }
        if (bottomPanel != null) {
            ViewGroup parent = (ViewGroup) bottomPanel.getParent();
            if (parent != null) {
                if (parent.indexOfChild(bottomPanel) >= 0) {
                    parent.removeView(bottomPanel);
                }

            }
            bottomPanel.release();
            bottomPanel = null;
        }
        if (backgroundView != null) {
            ViewGroup parent = (ViewGroup) backgroundView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(backgroundView) >= 0) {
                    parent.removeView(backgroundView);
                }
            }
            backgroundView.reset();
            backgroundView = null;
        }

        if (mainEditBar != null) {
            ViewGroup parent = (ViewGroup) mainEditBar.getParent();
            if (parent != null) {
                if (parent.indexOfChild(mainEditBar) >= 0) {
                    parent.removeView(mainEditBar);
                }
            }
            mainEditBar.reset();
            mainEditBar = null;
        }

        if (controlView != null) {
            ViewGroup parent = (ViewGroup) controlView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(controlView) >= 0) {
                    parent.removeView(controlView);
                }
            }
            controlView.release();
            controlView = null;
        }

        recycleBitmap(coverBitmap);

        removeMusicSelectView();

        if (mediaManager != null) {
            mediaManager.clear();
            mediaManager = null;
        }
        clearOutputDir();
        super.onDestroy();
        if (this.uiHandler != null) {
            this.uiHandler.removeCallbacksAndMessages(null);
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back always stays in the editor: it closes busy panels first, then the in-screen music list,
     * and otherwise opens the save-or-exit dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
            if (busy) {
                releaseViews();

                return true;
            }
            if (musicSelectView != null) {
                removeMusicSelectView();
                return true;
            }
            showSaveOrExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageShowView != null) {
            imageShowView.pause();
        }
    }

    /**
     * On return from a stopped state the text dialog fragment is removed and the saved effect
     * position selected again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        removeEditFragment();
        if (effectCache != null && currentPosition != -1) {
            effectCache.selectPosition(currentPosition);
        }
    }

    /**
     * After a share or reverse screen (isEditing), music is re-attached, the loader reloaded, the
     * player recreated and, 50 ms later, the clip list given back to it. The first resume also
     * handles the start-up tab: a GIF file, a sticker group, or the Theme tab followed one second
     * later by applyConvertParam.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isEditing) {
            isEditing = false;

            if (musicPath != null) {
                if (imageShowView != null) {
                    imageShowView.addAudioTrack(musicPath, musicStartMs, musicEndMs);
                    imageShowView.setCycleAudio(true);
                }
            }

            if (mediaManager == null) {
                mediaManager = new SlideshowManager();
            }

            if (mediaManager != null && mediaManager.getResCount() > 0) {
                mediaManager.reloadLoader();
                if (imageShowView != null) {
                    imageShowView.recreateVideoView();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (imageShowView != null) {
                            applyInputOperator();
                        }
                    }
                }, 50);

            }

        }
        if (autoPlay) {
            autoPlay = false;
            if (bottomType == EditTab.Gif.ordinal()) {
                // A GIF file is handled only when the intent supplied a file type, which means
                // gifFileType is not -1.
                if (gifFileType != -1) {
                    handleIncomingFile(getIntent());
                    scrollToItem(EditTab.Gif.ordinal());
                }

            } else if (bottomType == EditTab.Sticker.ordinal()) {
                addSticker(1);
                if (stickerView != null) {

                    // The sticker group is selected only when the picker opened, meaning no
                    // stickers of type 1 existed yet.
                    if (pendingName.length() > 0) {
                        stickerView.selectSticker(pendingName);
                        scrollToItem(EditTab.Sticker.ordinal());

                    }
                }
            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Theme);
                        if (themeView != null) {
                            showProcessDialog();
                            themeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    applyConvertParam(draftParam);
                                    dismissProcessDialog();
                                }
                            }, 1000);
                        }
                    }
                });
            }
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

    /**
     * Gives every listed clip the same duration in seconds, recomputes the total and returns to
     * the saved clip. Example: 2.5 gives 2500 ms.
     */
    public void applyInputList(List<InputRes> resList, float duration) {
        if (resList != null && resList.size() > 0) {
            pausePreview();

            currentIcon.setVisibility(View.VISIBLE);
            savePlayPosition();
            autoAdvance = false;
            int dur = (int) (duration * 1000);
            for (VideoImageRes res : resList) {
                res.setDuration(dur);
            }
            if (mediaManager != null) {
                mediaManager.calcDuration();
            }

            refreshTimeline();
        }
    }

    /**
     * Moves the seek bar to the play time, capped at its maximum; the label text is set through
     * handler.post.
     */
    @Override
    public void onTimeChanged(int time) {
        int max;
        if (time > progressBar.getMax()) {
            max = progressBar.getMax();
        } else {
            max = time;
        }
        if (time != progressBar.getProgress()) {
            progressBar.setProgress(max);
        }
        final int progress = max;
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));
            }
        });
    }

    /**
     * A clip tapped in any list pauses playback, seeks to the clip's start and selects it in every
     * open panel.
     */
    @Override
    public void onItemSelected(int index) {
        if (imageShowView != null) {
            pausePreview();
            if (mediaManager != null && index >= 0 && index < mediaManager.getResCount()) {
                InputRes curRes = mediaManager.getResAtIndex(index);

                imageShowView.seekTo(mediaManager.getStartTimeOf(curRes));

                if (editView != null) {
                    editView.setCurSel(curRes);
                }
                if (cutView != null) {
                    cutView.setCurSel(curRes);
                }
                if (transEditView != null) {
                    transEditView.setCurSel(curRes);
                }
            } else if (mediaManager != null && index == mediaManager.getResCount()) {
                // The item after the last one adds new media
                onAddClick();
            }
        }

    }

    /**
     * After the list order changes, the player and timeline are refreshed.
     */
    @Override
    public synchronized void onDragFinished() {
        if (imageShowView == null) {
            return;
        }

        autoAdvance = false;

        imageShowView.refreshPlayer();
        refreshTimeline();
    }

    /**
     * Removes canvas stickers whose id equals the argument; the callers pass a sticker id. The
     * loop runs backwards so removal does not skip entries.
     */
    public void removeStickersOfType(int type) {
        if (imageShowView == null) {
            return;
        }
        StickerCanvasView stickerLayout = imageShowView.getSfcView_faces();
        if (stickerLayout != null) {
            List<Sticker> stickers = stickerLayout.getStickers();
            if (stickers != null) {
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    Sticker mSticker = stickers.get(i);
                    if (mSticker != null) {
                        if (mSticker.id == type) {
                            stickers.remove(i);
                        }

                    }

                }
            }
        }
    }

    @Override
    public void onAddClick() {
        // The media picker in add mode, answered with request code 259; the shared selection is
        // cleared before picking more media, and menuMode is passed along.
        Intent intent = new Intent(this, TemplateMultiVideoSelectorActivity.class);
        SlideShowStore.selectedMedia = null;
        intent.putExtra("AddImage", true);
        intent.putExtra("menu_mode", menuMode);
        startActivityForResult(intent, 259);
    }

    // A touch on the slide list may start a drag: the preview stops first, as for a selection.
    @Override
    public void onDragStart() {
        pausePreview();
    }
    /**
     * Sticker files rendered by message 290; message 292 exports with this list again.
     */
    List<StickerInfo> selectedItems;

    /**
     * Default text callbacks. A new text becomes a type 2 item, is selected and shown from the
     * start; an edited one is marked edited and its bitmap refreshed. Both open the Text tab
     * afterwards.
     */
    public static class StickerAddCall extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnAddTextListener {
        public StickerAddCall(final VideoEditorActivity t) {
            super(t);
        }

        @Override
        public void onTextUpdated(Sticker item) {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            activity.autoAdvance = false;

            if (activity.stickerManager != null && item != null) {
                StickerItem found = activity.stickerManager.findById(item.id);
                if (found != null) {
                    found.edited = true;
                }
                if (activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();

                    Bitmap bmp = item.getBitmap();
                    if (bmp != null) {
                        activity.imageShowView.updateStickerBitmap(bmp);
                    }
                    activity.imageShowView.setCurSelSticker(item);
                }
            }

            // The tab opens 100 ms later.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            }, 100);
        }

        @Override
        public void onTextAdded(Sticker item) {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            activity.autoAdvance = false;

            if (activity.stickerManager == null) {
                activity.stickerManager = new StickerCollection();
            }

            if(item != null) {
                StickerItem s_item = new StickerItem();
                s_item.textId = item.id;
                s_item.type = 2;
                s_item.resource = null;
                s_item.textStyle = item;

                activity.stickerManager.add(s_item);

                if (activity.imageShowView != null) {
                    activity.imageShowView.setCurSelSticker(item);
                    Bitmap bmp = item.getBitmap();
                    if (bmp != null) {
                        activity.imageShowView.updateStickerBitmap(bmp);
                    }
                    activity.imageShowView.seekTo(0);
                }
            }

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            });
        }
    }

    /**
     * Title editor clicks. Head and end clicks point the text editor at StickerSelectCallback for
     * that side and edit the current title text or add a new one; apply, toggle and cancel restore
     * the default callbacks, drop unchecked titles and close the editor.
     */
    public static class TitleEditListener extends SoftHolder<VideoEditorActivity> implements VideoTitleEditView.TitleClickListener {
        public TitleEditListener(VideoEditorActivity entry) {
            super(entry);
        }

        @Override
        public void onHeadToggled() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));

                Sticker s_item = activity.titleEditState.headBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        @Override
        public void onEndToggled() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleEditViews();
        }

        @Override
        public void onStartClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleEditViews();
        }

        public void onEndTitleClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                Sticker s_item = activity.titleEditState.endBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        @Override
        public void onLeftClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));

                Sticker s_item = activity.titleEditState.headBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        @Override
        public void onCancelClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleEditViews();
        }

        @Override
        public void onHeadPreviewClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            // With a head title the preview goes to the start and selects it; without one the
            // editor opens for a new head title.
            if(activity.titleEditState.headBitmap != null && activity.imageShowView != null) {
                activity.imageShowView.seekTo(0);
                activity.imageShowView.selectSticker(activity.titleEditState.headBitmap.id);
            }else if(activity.titleEditState.headBitmap == null && activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity,true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                activity.textView.addText();
            }

            if(activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        // The head apply button commits the same flags as the end one.
        @Override
        public void onHeadApplied() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleEditViews();
        }

        @Override
        public void onEndApplied() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleEditViews();
        }

        @Override
        public void onRightClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                Sticker s_item = activity.titleEditState.endBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        @Override
        public void onEndPreviewClick() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if(activity.titleEditState.endBitmap != null && activity.imageShowView != null) {
                int endId = activity.titleEditState.endBitmap.id;
                activity.imageShowView.selectSticker(endId);

                if(activity.stickerManager != null) {
                    // The first type 5 item in the collection; when it is the end title, playback
                    // jumps to its start ratio of the total.
                    StickerItem dItem = activity.stickerManager.getByType(0, 5);
                    if (dItem != null && dItem.textId == endId) {
                        // jump to where the end title sticker starts
                        activity.imageShowView.seekTo((int) (activity.imageShowView.getTotalTimeMs() * dItem.startRatio));
                        activity.imageShowView.selectSticker(endId);
                    }
                }
            }else if(activity.titleEditState.endBitmap == null && activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity,false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                activity.textView.addText();
            }

            if(activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        /**
         * Puts back the ordinary text callbacks after title editing.
         */
        void resetTextCallbacks() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if (activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerAddCall(activity));
                activity.textView.setFinishEditTextCall(new FinishEditTextCall(activity));
            }
        }

        /**
         * Drops head and end titles whose slot is unchecked from the canvas and the collection,
         * clears the selection, redraws the stickers and resumes playback.
         */
        void refreshStickerSelection() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if (activity.titleEditState.headBitmap != null && !activity.titleEditState.headChecked) {
                activity.removeStickersOfType(activity.titleEditState.headBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearFirstSlot();
                }
            }
            if (activity.titleEditState.endBitmap != null && !activity.titleEditState.endChecked) {
                activity.removeStickersOfType(activity.titleEditState.endBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearSecondSlot();
                }

                if(activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();
                }
            }

            if (activity.imageShowView != null) {
                activity.imageShowView.deselectSticker();
                activity.imageShowView.refreshStickers();
                if(!activity.imageShowView.isPlaying()) {
                    activity.imageShowView.start();
                }
            }
        }
    }

    /**
     * Theme list events and theme downloads. A theme needing a download shows a loading image for
     * at least three seconds; the theme is applied when both the download and the wait are done.
     */
    public static class ThemeListener extends SoftHolder<VideoEditorActivity> implements VideoThemeView.ThemeViewListener, ThemeFileCache.ThemeDownloadListener {

        public ThemeListener(VideoEditorActivity activity) {
            super(activity);
        }

        /**
         * A finished download clears isLoading; before the three-second wait has passed it
         * returns, and DelayedLayoutRunnable calls it again. Then the pending theme is applied
         * after 500 ms, clearing the title checks first for selectable themes.
         */
        @Override
        public void onSuccess() {
            final VideoEditorActivity activity = get();
            if(activity == null) {
                return;
            }

            activity.isLoading = false;

            if(!activity.finishOnExit) {
                return;
            }

            activity.headerView.setVisibility(View.GONE);
            activity.previewImage.setImageBitmap(null);
            activity.pausePreview();

            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.pendingTheme == null) {
                        return;
                    }
                    if (activity.pendingTheme.selectable) {
                        if (activity.titleEditView != null) {
                            activity.titleEditView.setEndSelect(false);
                            activity.titleEditView.setHeadSelect(false);
                        }

                        if (activity.titleEditState != null) {
                            activity.titleEditState.endChecked = false;
                            activity.titleEditState.headChecked = false;
                        }

                        resetTextCallbacks();

                        refreshStickerSelection();
                    }

                    activity.applyTheme(activity.pendingTheme);
                }
            }, 500);
        }

        /**
         * A failed download hides the loading header and clears isLoading, so the delayed check
         * applies nothing.
         */
        @Override
        public void onError() {
            final VideoEditorActivity activity = get();
            if(activity == null) {
                return;
            }

            activity.headerView.setVisibility(View.GONE);
            activity.previewImage.setImageBitmap(null);
            activity.isLoading = false;
        }

        @Override
        public void onProgress(int p, int max) {

        }

        /**
         * Selecting a theme opens the title editor in container with a fresh listener.
         */
        @Override
        public void onThemeSelected(int position, ThemeItem item) {
            final VideoEditorActivity activity = get();
            if(activity == null) {
                return;
            }

            if (activity.titleEditView == null) {
                activity.titleEditView = new VideoTitleEditView(activity);
                activity.titleEditView.setHeadEndText(activity.titleEditState);
            }

            activity.titleEditView.setOnVideoTitleClickListener(new TitleEditListener(activity));

            activity.removeTitleEditViews();
            activity.container.addView(activity.titleEditView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onMaterialsStoreClick() {
            final FragmentActivity activity = get();
            if(activity == null) {
                return;
            }

            FlurryEventUtils.logEvent(activity, "slideshow_theme_use", "slideshow_theme_use", "Store_Click");
            Intent intent = new Intent(activity, ThemeMaterialLib.class);
            activity.startActivityForResult(intent, 261);
        }

        @Override
        public void onThemeApplied(final int position, final ThemeItem item) {
            final VideoEditorActivity activity = get();
            if(activity == null) {
                return;
            }

            if(item == null) {
                return;
            }

            // A theme of type 1 that is not on the device is downloaded first and applied by
            // onSuccess.
            if (item.type == 1) {
                if(!item.isDownloaded(activity.getApplication())) {
                    activity.headerView.setVisibility(View.VISIBLE);
                    Glide.with(activity).asGif().load(Integer.valueOf(R.drawable.theme_loading)).into(activity.previewImage);

                    activity.pendingTheme = item;
                    activity.isLoading = true;
                    activity.finishOnExit = false;

                    Handler handler = new Handler();
                    handler.postDelayed(new DelayedLayoutRunnable(this, activity), 3000);

                    ThemeFileCache downloader = new ThemeFileCache(activity);
                    downloader.downloadTheme(activity, item.themeConfig, this);
                    return;
                }
            }

            // Clearing pendingTheme means a late onSuccess from an earlier download applies
            // nothing rather than an older theme, and the loading header is hidden.
            activity.pendingTheme = null;
            activity.headerView.setVisibility(View.GONE);
            activity.previewImage.setImageBitmap(null);
            activity.pausePreview();

            // A local theme is applied 100 ms later, after the title checks are cleared for
            // selectable themes.
            long delayMillis = 100;

            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (item.selectable) {
                        if (activity.titleEditView != null) {
                            activity.titleEditView.setEndSelect(false);
                            activity.titleEditView.setHeadSelect(false);
                        }

                        if (activity.titleEditState != null) {
                            activity.titleEditState.endChecked = false;
                            activity.titleEditState.headChecked = false;
                        }

                        resetTextCallbacks();

                        refreshStickerSelection();
                    }

                    activity.applyTheme(item);
                }
            }, delayMillis);

            if (!TextUtils.isEmpty(item.name)) {
                FlurryEventUtils.logEvent(activity, "slideshow_theme_use", "slideshow_theme_use", item.name);
            }
        }

        void resetTextCallbacks() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if (activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerAddCall(activity));
                activity.textView.setFinishEditTextCall(new FinishEditTextCall(activity));
            }
        }

        /**
         * Same steps as in TitleEditListener, without resuming playback.
         */
        void refreshStickerSelection() {
            final VideoEditorActivity activity = get();
            if (activity == null) {
                return;
            }

            if (activity.titleEditState.headBitmap != null && !activity.titleEditState.headChecked) {
                activity.removeStickersOfType(activity.titleEditState.headBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearFirstSlot();
                }
            }
            if (activity.titleEditState.endBitmap != null && !activity.titleEditState.endChecked) {
                activity.removeStickersOfType(activity.titleEditState.endBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearSecondSlot();
                }

                if(activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();
                }
            }

            if (activity.imageShowView != null) {
                activity.imageShowView.deselectSticker();
                activity.imageShowView.refreshStickers();
            }
        }

        // Runs once the minimum loading time has passed; applies the theme if its download is already done
        private static class DelayedLayoutRunnable implements Runnable {
            private final ThemeListener listener;
            private final VideoEditorActivity activity;

            DelayedLayoutRunnable(ThemeListener listener, VideoEditorActivity activity) {
                this.listener = listener;
                this.activity = activity;
            }

            /**
             * The minimum wait is over; if the download already finished (isLoading false) and no
             * error hid the header, the theme is applied now.
             */
            @Override
            public void run() {
                activity.finishOnExit = true;
                if (!activity.isLoading && activity.headerView.getVisibility() == View.VISIBLE) {
                    listener.onSuccess();
                }
            }
        }
    }

    /**
     * True while a theme download runs.
     */
    public boolean isLoading = false;
    /**
     * False until three seconds have passed since a download started; onSuccess does nothing
     * before then.
     */
    public boolean finishOnExit = false;

    /**
     * Theme waiting for its download; cleared when a local theme is chosen.
     */
    public ThemeItem pendingTheme = null;

    /**
     * Runs the export steps on the main thread. The activity is held in a SoftReference, and
     * messages arriving after it is gone are ignored. The temp path is the app root, "." plus the
     * app name, then "tmp".
     */
    static class SaveHandler extends Handler {
        SoftReference<VideoEditorActivity> activityRef;

        public SaveHandler(VideoEditorActivity activityRef1) {
            activityRef = new SoftReference<>(activityRef1);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef == null) {
                return;
            }

            final VideoEditorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            String basePath = common.app.storage.AppStorage.getRootDir().toString();
            String fileName = activity.getResources().getString(R.string.app_name);
            String tmpPath = String.format("%s/.%s/tmp", basePath, fileName);

            // Message 290 prepares the temp folder, renders the stickers at the sticker
            // container's size (a panelWidth square when unknown) and the output width, then
            // exports.
            if (msg.what == 290) {
                File dir = new File(tmpPath);
                try {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else {
                        dir.delete();
                        dir.mkdirs();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                int width = activity.panelWidth;
                int height = activity.panelWidth;
                if (activity.imageShowView != null) {
                    width = activity.imageShowView.getStickerContainerViewWidth();
                    height = activity.imageShowView.getStickerContainerViewHeight();
                }
                if (width <= 0 || height <= 0) {
                    width = activity.panelWidth;
                    height = activity.panelWidth;
                }
                if (activity.imageShowView != null) {
                    activity.selectedItems = activity.imageShowView.createStickersFromFile(activity.getApplicationContext(), tmpPath, "video_sticker", width, height, activity.convertParam.outputWidth, null);
                }

                activity.exportProject(activity.selectedItems, tmpPath);
            } else if(msg.what == 292) {
                // 292 exports with the stickers already rendered; 291 exports without stickers.
                activity.exportProject(activity.selectedItems, tmpPath);
            } else if(msg.what == 291) {
                activity.exportProject(null, tmpPath);
            }

            super.handleMessage(msg);
        }
    }
}
