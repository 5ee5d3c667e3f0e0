package org.ixvoro.videoeditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.MainEditBarView;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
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

public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener,
        VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    /**
     * The ordinals of these constants are compared with the "bottom_type" intent extra in onCreate
     * and onResume, so reordering or inserting constants changes which tab an incoming value
     * selects.
     */
    public enum EditTab {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background
    }

    // Effect mode
    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectController = null;

    private SpecialEffectManager specialEffectManager = null;
    private LinearLayout menuLayout;

    private BaseEditView editView;
    private BaseCutView cutView;

    private TimeSeekBar timeSeekBar;

    private boolean busy = false;
    private boolean autoAdvance = false;
    private int selectedIndex = 0;
    private int progressMax = 100;
    private int lastProgress = 0;
    private int bottomInset = 0;
    private ImageView currentIcon = null;

    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private int panelWidth = 0;
    private View currentView = null;
    private SlideshowManager mediaManager = null;

    private MainEditBarView mainEditBar;
    private SpecialEffectAdapter effectCache;

    private int menuMode = 2;
    private int selectedIndex2 = -1;
    private ImageView previewImage2;
    private String gifFilePath;

    private boolean autoPlay = true;
    private StickerPanel stickerView;

    private int bottomType = -1;
    private String pendingName = "";

    private Handler uiHandler;
    private Handler delayHandler = new Handler();

    private VideoConvertParam convertParam2 = null;
    private RelativeLayout contentLayout;

    private int currentPosition = -1;
    boolean isEditing = false;

    MusicControlBar musicController = null;
    MusicSelectView musicSelectView = null;

    String musicPath = null;
    int musicStartMs = 0;
    int musicEndMs = -1;
    private String musicTitle;

    VideoBgBar backgroundView = null;

    boolean isRotating = false;

    Bitmap coverBitmap = null;

    StickerPickerView controlView;

    TransEditView transEditView = null;

    StickerCollection stickerManager = new StickerCollection();

    VideoThemeView themeView = null;

    private VideoImageShowView imageShowView;
    private FrameLayout previewContainer;
    private FrameLayout bottomContainer;
    private FitCutView fitCutView;
    private OnCutView cutPanel;
    public boolean isExporting = false;
    Handler handler = new Handler();

    /**
     * Toggles the preview: it pauses if playing and starts otherwise, so one button serves both
     * states.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean isPlaying = imageShowView.isPlaying();
            if (isPlaying) {
                imageShowView.pause();
            } else {
                imageShowView.start();
            }
        }
    }

    private FrameLayout overlayLayout, container;
    VideoTitleEditView titleEditView;

    private class ActivityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The preview is paused before the quality dialog opens so playback does not run
            // behind it.
            if (imageShowView != null && imageShowView.isPlaying()) {
                imageShowView.pause();
            }
            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", "save_click");
            // The chosen resolution is logged as, for example, "720P_click" and then passed to
            // exportVideo. Auto-advance is turned off first.
            SpeedSelectDialog dialog = new SpeedSelectDialog(VideoEditorActivity.this, new SpeedSelectDialog.OnSpeedSelectListener() {
                @Override
                public void onSpeedSelected(int resolution) {
                    autoAdvance = false;
                    FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", resolution + "P_click");
                    exportVideo(resolution);
                }
            });
            dialog.show();
        }
    }

    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();

    /**
     * The leftSide flag picks the head title slot when true and the end title slot when false.
     * Every callback returns at once when get2 yields null.
     */
    public static class StickerSelectCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnAddTextListener {
        boolean leftSide;

        public StickerSelectCallback(VideoEditorActivity ctx, boolean leftSide) {
            super(ctx);
            this.leftSide = leftSide;
        }

        @Override
        public void onTextUpdated(Sticker sticker) {
            VideoEditorActivity ctx = get2();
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
                    // The current selection is cleared before the bitmap is swapped, and the
                    // sticker is selected again afterwards.
                    ctx.imageShowView.deselectSticker();
                    Bitmap bitmap = sticker.getBitmap();
                    if (bitmap != null) {
                        ctx.imageShowView.updateStickerBitmap(bitmap);
                    }
                    ctx.imageShowView.setCurSelSticker(sticker);
                }
            }
            // The title slot is refreshed even when the collection is null, as long as a sticker
            // was given.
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

        @Override
        public void onTextAdded(Sticker sticker) {
            VideoEditorActivity ctx = get2();
            if (ctx == null) {
                return;
            }
            ctx.autoAdvance = false;
            // The collection is created lazily so that add() further down always has a target.
            if (ctx.stickerManager == null) {
                ctx.stickerManager = new StickerCollection();
            }
            if (ctx.imageShowView != null) {
                ctx.imageShowView.setStickerManager(ctx.stickerManager);
            }
            if (sticker != null) {
                StickerItem item = new StickerItem();
                item.type = sticker.type;
                // Without a preview, totalTime stays 1 and duration stays 0, so the default 20%
                // rate is kept.
                int duration = 0;
                int totalTime = 1;
                if (ctx.imageShowView != null) {
                    totalTime = ctx.imageShowView.getTotalTimeMs();
                    // The default window is 20% of the total time. For example, 5000 ms gives 1000
                    // ms, so rate stays 0.2.
                    duration = (int) (totalTime * 0.2);
                }
                float rate = 0.2F;
                // Title stickers last at most 1.5 seconds
                if (duration > 1500) {
                    // The window is capped at 1500 ms. For example, 10000 ms gives a duration of
                    // 2000, which is over the cap, so rate becomes 1500 / 10000 = 0.15. The
                    // division only runs when duration is above 1500, so totalTime is never 0
                    // here.
                    rate = 1500 * 1.0f / totalTime;
                }
                if (leftSide) {
                    item.startRatio = 0.0f;
                    item.endRatio = rate;
                    item.type = 4;
                } else {
                    // An end title takes the last rate fraction of the timeline, for example 0.85
                    // to 1.0 when rate is 0.15. A head title takes the first fraction.
                    item.startRatio = 1.0f - rate;
                    item.endRatio = 1.0f;
                    item.type = 5;
                }

                item.resource = null;
                item.textStyle = sticker;
                ctx.stickerManager.add(item);
                if (leftSide) {
                    // The new item is already added to the collection at this point. The canvas
                    // stickers of the previous slot occupant are removed by type before the slot
                    // reference is replaced, so the old reference must still be read here.
                    if (ctx.titleEditState.headBitmap != null) {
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
                        // Seeking to the start of the sticker's window makes the new title visible
                        // at once. For an end title that is totalTime * startRatio.
                        ctx.imageShowView.seekTo(0);
                    } else {
                        ctx.imageShowView.seekTo((int) (ctx.imageShowView.getTotalTimeMs() * item.startRatio));
                    }
                }
            }
        }
    }

    @Override
    public void onAudioRefreshView(int progress, int duration, int startTime, int endTime, String title, float musicVolume,
            float videoVolume) {
        // A stored musicTitle takes precedence; the name is derived from the path only when it is
        // null.
        if (musicPath != null && musicController != null) {
            int lastSlash = musicPath.lastIndexOf("/");
            String musicName = musicTitle;
            if (musicName == null) {
                // A name is taken only when the slash is past index 0 and is not the last
                // character. Otherwise, including when there is no slash, the name is empty.
                if (lastSlash > 0 && lastSlash < musicPath.length() - 1) {
                    musicName = musicPath.substring(lastSlash + 1, musicPath.length());
                    // Strip a known audio extension from the file name
                    int extIndex = musicName.indexOf(".mp3");
                    // The extensions are tried in a fixed order and the first one found wins. A
                    // hit at index 0 counts as no hit, so a name like ".mp3" stays whole. Because
                    // indexOf finds the first occurrence, "a.mp3.mp3" becomes "a". For example,
                    // "/sdcard/Music/song.mp3" gives "song".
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
                controlBar.refreshView(progress, duration, startTime, endTime, musicName, musicVolume, videoVolume);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);

        uiHandler = new SaveHandler(this);
        SlideShowStore.rootDir = getString(R.string.root_dir);
        SlideShowStore.initPaths(this);
        MusicLoader.getInstance().load(this);
        setProcessDialogType(1);
        try {
            // If reading the draft fails, convertParam2 stays null and setup continues without a
            // draft.
            convertParam2 = (VideoConvertParam) getIntent().getParcelableExtra("draft");
        } catch (Exception e) {

        }
        panelWidth = ScreenUtils.getScreenWidth(this);

        // Any exception during view setup finishes the activity. Even then, loadInterstitialAd
        // below still runs.
        try {
            previewContainer = findViewById(R.id.img_frame);
            bottomContainer = findViewById(R.id.bottom_layout);

            bottomInset = ScreenUtils.dip2px(this, 50.0F);
            ScreenUtils.getScreenHeight(this);
            lastProgress = ScreenUtils.dip2px(this, 50.0F);
            // initProject must run before the total time is read below, since the seek bar maximum
            // comes from the loaded project.
            initViews();
            initTextView();
            initProject(convertParam2);
            bindInputOperator();
            int total = imageShowView.getTotalTimeMs();
            progressBar.setMax(total);

            currentTimeText.setText(String.format("%02d:%02d", 0, 0));
            // The total time is formatted as mm:ss. For example, 125000 ms gives "02:05". Minutes
            // are not wrapped, so 100 minutes or more prints three digits.
            totalTimeText.setText(String.format("%02d:%02d", total / 1000 / 60, total / 1000 % 60));
            menuMode = getIntent().getIntExtra("menu_mode", 2);

            // The tab extras are read only when menu_mode is 1.
            if (menuMode == 1) {
                bottomType = getIntent().getIntExtra("bottom_type", -1);

                if (bottomType == EditTab.Gif.ordinal()) {
                    gifFilePath = getIntent().getStringExtra("filePath");
                    selectedIndex2 = getIntent().getIntExtra("fileType", -1);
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

    @Override
    protected void onDestroy() {
        // Each panel below is detached from its parent before release(), so no released view stays
        // in the hierarchy.
        releaseViews();

        if (imageShowView != null) {
            imageShowView.releaseVideoView();
        }

        if (timeSeekBar != null) {
            if (overlayLayout.indexOfChild(timeSeekBar) >= 0) {
                overlayLayout.removeView(timeSeekBar);
            }
            timeSeekBar.release();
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
        if (cutPanel != null) {
            ViewGroup parent = (ViewGroup) cutPanel.getParent();
            if (parent != null) {
                if (parent.indexOfChild(cutPanel) >= 0) {
                    parent.removeView(cutPanel);
                }

            }
            cutPanel.release();
            cutPanel = null;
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
            mainEditBar.release();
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

        removeMusicView();

        if (mediaManager != null) {
            mediaManager.clear();
            mediaManager = null;
        }
        clearOutputDir();
        super.onDestroy();
        // Pending messages and runnables on all three handlers are dropped, so delayed UI work
        // does not run after destruction.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Delayed tasks are cancelled first. A busy state releases views,
        // an open music selector is closed, and otherwise the exit dialog is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
            if (busy) {
                releaseViews();

                return true;
            }
            if (musicSelectView != null) {
                removeMusicView();
                return true;
            }
            showExitDialog();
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

    @Override
    protected void onRestart() {
        super.onRestart();
        removeEditFragment();
        // The effect selection is restored only when a position was recorded, that is, when it is
        // not -1.
        if (effectCache != null && currentPosition != -1) {
            effectCache.selectPosition(currentPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from an editing screen re-adds the audio track in looping mode and recreates
        // the video view. The operator is bound again 50 ms later on the shared handler, which
        // onDestroy clears.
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
                            bindInputOperator();
                        }
                    }
                }, 50);

            }

        }
        // The initial tab is opened only on the first resume, because autoPlay is cleared right
        // away.
        if (autoPlay) {
            autoPlay = false;
            if (bottomType == EditTab.Gif.ordinal()) {
                // A GIF file is handled only when the intent supplied a file type, which means
                // selectedIndex2 is not -1.
                if (selectedIndex2 != -1) {
                    handleIncomingFile(getIntent());
                    scrollToItem(EditTab.Gif.ordinal());
                }

            } else if (bottomType == EditTab.Sticker.ordinal()) {
                handleStickerClick(1);
                if (stickerView != null) {

                    if (pendingName.length() > 0) {
                        stickerView.selectGroup(pendingName);
                        scrollToItem(EditTab.Sticker.ordinal());

                    }
                }
            } else {

                // This is posted so that it runs after the current layout pass. The draft is
                // applied 1000 ms later while the progress dialog is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(EditTab.Theme);
                        if (themeView != null) {
                            showProcessDialog();
                            themeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    applyConvertParam(convertParam2);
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
     * A null or empty list changes nothing. Otherwise, each item gets the same duration, converted
     * from seconds to milliseconds (for example, 2.5 gives 2500). The totals are then recalculated
     * before the timeline is refreshed.
     */
    public void applyInputList(List<InputRes> resList, float duration) {
        if (resList != null && resList.size() > 0) {
            pausePreview();

            currentIcon.setVisibility(View.VISIBLE);
            savePlayPosition();
            autoAdvance = false;
            int dur = (int) (duration * 1000);
            for (VideoImageRes obj : resList) {
                obj.setDurationMs(dur);
            }
            if (mediaManager != null) {
                mediaManager.calcDuration();
            }

            refreshTimeline();
        }
    }

    @Override
    public void onPlayProgress(int time) {
        // The reported time is clamped to the seek bar maximum, so the bar and the label never go
        // past the total.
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
        // The time label is updated through the handler rather than directly from this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentTimeText.setText(String.format("%02d:%02d", progress / 1000 / 60, progress / 1000 % 60));
            }
        });
    }

    @Override
    public void onItemSelected(int index) {
        if (imageShowView != null) {
            pausePreview();
            // A valid index seeks the preview to that item's start time and selects the item in
            // every open editor. Negative indices and indices beyond the add slot are ignored.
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
                Intent intent = new Intent(this, TemplateMultiVideoSelectorActivity.class);
                // The index one past the last item opens the media picker in add mode with request
                // code 259. The shared selection is cleared first.
                SlideShowStore.selectedMedia = null;
                intent.putExtra("AddImage", true);
                intent.putExtra("menu_mode", menuMode);
                startActivityForResult(intent, 259);
            }
        }

    }

    /**
     * This is synchronized so that overlapping drag callbacks refresh the player and timeline one
     * at a time.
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

    public void removeStickersOfType(int type) {
        if (imageShowView == null) {
            return;
        }
        StickerCanvasView stickerLayout = imageShowView.getSfcView_faces();
        if (stickerLayout != null) {
            List<Sticker> stickers = stickerLayout.getStickers();
            if (stickers != null) {
                // The list is walked backwards so that removing an entry does not shift the
                // entries still to be visited.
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
    public void onImageListItemEvent(int index) {

    }

    @Override
    public void onImageListScrolled() {

    }

    public static class TextEditCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {

        public TextEditCallback(VideoEditorActivity ctx) {
            super(ctx);

        }

        @Override
        public void onCancel() {
            VideoEditorActivity ctx = get2();
            if (ctx == null) {
                return;
            }
            ctx.removeTitleViews();
        }

        @Override
        public void onFinish() {
            VideoEditorActivity ctx = get2();
            if (ctx == null) {
                return;
            }
            // Title views are removed before titleEditView is added again at full size, so it is
            // never attached twice.
            ctx.removeTitleViews();
            ctx.container.addView(ctx.titleEditView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
    }

}
