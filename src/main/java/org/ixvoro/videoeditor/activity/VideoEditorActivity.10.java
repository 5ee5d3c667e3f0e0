package org.ixvoro.videoeditor.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.ads.InterstitialAd;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.ActionDialog;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.TextDialogFragment;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.StickerPickerView;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener,
        VideoImageShowView.VideoViewListener, StickerManager.StickerListener {

    private FrameLayout overlayLayout;

    private String audioTitle;

    private VideoImageShowView imageShowView;
    ImageListView imageListView;
    ImageListView2 imageListView2;

    private BaseEditView editView;
    private StickerPanel stickerView;
    StickerPickerView controlView;
    private InstaTextView3 textView;
    VideoTitleEditView titleEditView;
    private InterstitialAd interstitialAd;
    private RelativeLayout contentLayout;
    private ImageView previewImage2;
    private ImageView previewImage;
    private SoftReference<TextDialogFragment> cachedView;
    private FrameLayout container;
    private FrameLayout canvasLayout;
    int baseWidth;
    private FitCutView cutPanel;
    int outputHeight;

    private LinearLayout toolbar;

    private SpecialEffectManager specialEffectManager = null;

    private boolean autoAdvance = false;
    private int selectedPosition = 0;

    private ImageView currentIcon = null;
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private SlideshowManager mediaManager = null;
    private int menuMode = 2;
    private boolean autoSaveEnabled = true;

    MusicControlBar musicController = null;
    MusicSelectView musicSelectView = null;

    TransEditView transEditView = null;
    StickerCollection stickerManager = new StickerCollection();

    int defaultStickerType = 1;

    private int animDuration = 300;

    VideoThemeView themeView = null;
    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();
    public boolean editFlag = false;
    Handler handler = new Handler();


    class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (imageShowView.isPlaying()) {
                imageShowView.pause();
            } else {
                imageShowView.start();
            }
        }

    }


    /**
     * Tabs the editor can switch to; selectTab is called with Sticker, Text and Gif depending on
     * the selected sticker's type.
     */
    public enum EditTab {
        Theme,
        Effect,
        Cut_Edit,
        Effect_Edit,
        Audio,
        Gif,
        Sticker,
        Text,
        MainEditBtn,
        FitBg,
        Cut,
        Time,
        Background
    }

    @Override
    public void onLayoutSizeChanged(int baseWidth, int outputHeight) {
        this.baseWidth = baseWidth;
        this.outputHeight = outputHeight;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        // Left and top are zeroed so only the right and bottom insets apply. The inset is half the
        // gap between canvas and video plus 10dp; a 1080 px canvas with a 960 px video gives 60 px
        // plus 10dp.
        params.rightMargin = (canvasLayout.getLayoutParams().width - baseWidth) / 2 + ScreenUtils.dip2px(VideoEditorActivity.this, 10f);
        params.bottomMargin = (canvasLayout.getLayoutParams().height - outputHeight) / 2 + ScreenUtils.dip2px(VideoEditorActivity.this, 10f);
        contentLayout.setLayoutParams(params);
    }

    /**
     * Deletes only plain files in the temp folder; subfolders are kept. If the folder is missing
     * it is created, and a toast is shown if that fails. listFiles returns null when the path
     * cannot be read as a folder, so that case is skipped.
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
     * The fragment is held softly and may already be gone; the cached reference is cleared only
     * when the fragment was still reachable. Any error is printed and the fragment may stay
     * attached.
     */
    public void removeEditFragment() {
        try {
            TextDialogFragment fragment = cachedView == null ? null : cachedView.get();
            if (fragment != null) {
                // Retrieve the FragmentManager the fragment belongs to.
                FragmentManager manager = fragment.getFragmentManager();
                if (manager != null) {
                    // Start a new FragmentTransaction.
                    FragmentTransaction fragmentTransaction = manager.a();

                    if (fragmentTransaction != null) {
                        fragmentTransaction.l(fragment);
                        fragmentTransaction.g();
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
     * The view starts fromDy pixels below its place (above if negative) and slides back over
     * animDuration ms.
     */
    protected void slideViewFrom(View v, int fromDy) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromDy, 0);
        animation.setDuration(animDuration);
        v.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result clears auto-advance first; some branches set it again, and several return
        // early without touching the rest of the state.
        autoAdvance = false;
        switch (requestCode) {
            case 258:
                // Only this branch reads the "isSaved" extra; the other result code closes the
                // editor.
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
                    // An empty or missing path ends handling here without changing the music list.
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
                // -1 is Activity.RESULT_OK; cancelled pickers leave the current music untouched.
                if (resultCode == -1 && data != null) {
                    FlurryEventUtils.logEvent(this, "slideshow_music_use", "slideshow_music_use", "music_use");
                    audioTitle = data.getStringExtra("musicTitle");

                    String filePath = data.getStringExtra("filePath");
                    int startTime = data.getIntExtra("startTime", 0);
                    int endTime = data.getIntExtra("endTime", 0);
                    playMusic(filePath, startTime, endTime);

                    if (musicController != null) {
                        musicController.setDeleteBtnState(true);
                        // After a new track is chosen, the delete button is enabled and the volume
                        // is reset to 50.
                        musicController.setVolume(50);
                    }
                }
                break;
            case 260:
                List<ImageMediaItem> selectedImages = SlideShowStore.selectedImages;
                if (selectedImages != null && selectedImages.size() > 0) {

                    TransResManager manager = TransResManager.getInstance(getApplicationContext());
                    // Each result builds a new generator seeded with the clock, so transitions
                    // differ between additions.
                    long now = System.currentTimeMillis();
                    Random rand = new Random(now);
                    for (int j = 0; j < SlideShowStore.selectedImages.size(); j++) {
                        int idx = manager.getCount();
                        // Picks a transition index from 1 to count - 1, so index 0 is never
                        // chosen; with a count of 5 the result is 1 to 4. Random.nextInt throws
                        // for a bound of zero or less, so at least two transitions must exist.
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
                        // The offset is about -(1.05 - 1) / 2, matched to the 1.05 end scale set
                        // above; keep the two values in step if either changes.
                        res.setEndTrans(new PointF(-0.024999976F, -0.024999976F));
                        res.setTransRes(r);
                        res.fitMode = imageShowView.getFitState();
                        res.blurBackground = imageShowView.isFillEnabled();
                        res.backgroundColor = imageShowView.getBgColor();
                        res.blurSize = imageShowView.getBlurSize();

                        mediaManager.addRes(res);
                    }
                    // Pending add tasks are run before the total time is read, so the duration and
                    // seek bar include the new items.
                    mediaManager.runPendingTasks();

                    int duration = imageShowView.getTotalTimeMs();
                    imageShowView.seekTo(0);
                    progressBar.setMax(duration);
                    currentTimeText.setText(String.format("%02d:%02d", 0 / 60, 0 % 60));
                    // Duration is in milliseconds and shown as minutes:seconds; 125000 ms shows
                    // "02:05". The current time is reset to "00:00" because playback is moved to
                    // the start.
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
                    // When the slideshow has a tail effect, new media goes in before the last item
                    // so that item stays last; otherwise it is appended.
                    int direction = mediaManager.hasTailEffect ? 1 : -1;
                    for (int j = 0; j < SlideShowStore.selectedMedia.size(); j++) {
                        int idx = manager.getCount();
                        // Same transition pick as for images: index 1 to count - 1, and at least
                        // two transitions are needed or nextInt throws.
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
                            // -16777216 is 0xFF000000, opaque black as an ARGB int.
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
                            // With no "mInsertPos" extra, -1 is passed to insertRes.
                            int insertPos = data.getIntExtra("mInsertPos", -1);
                            try {
                                File outputFile = new File(reverse_output);
                                if (outputFile.exists()) {
                                    VideoInfo mediaInfo = VideoInfo.fromPath(reverse_output);

                                    if (mediaInfo != null) {
                                        // The manager is created here if missing, so a reversed
                                        // clip can be inserted before any other media exists.
                                        if (mediaManager == null) {
                                            mediaManager = new SlideshowManager();
                                        }
                                        if (ResourceLoader.released) {
                                            mediaManager.reloadLoader();
                                        }

                                        TransResManager manager = TransResManager.getInstance(getApplicationContext());
                                        long now = System.currentTimeMillis();
                                        Random rand = new Random(now);
                                        int idx = manager.getCount();
                                        // Needs at least two transitions, as in the other
                                        // branches; the exception would be caught and printed
                                        // below, and the clip would not be inserted.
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
                                        mediaManager.insertRes(res, insertPos);
                                        mediaManager.runPendingTasks();
                                        // Playback position is not reset here, unlike the other
                                        // add paths; only the seek bar maximum and total time are
                                        // updated.
                                        int du = imageShowView.getTotalTimeMs();
                                        progressBar.setMax(du);
                                        totalTimeText.setText(String.format("%02d:%02d", du / 1000 / 60, du / 1000 % 60));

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
                if (resultCode == -1 && data != null) {
                    // Results that arrive while no sticker panel exists are ignored.
                    if (stickerView == null) {
                        return;
                    }
                    stickerView.refresh();
                }
                break;

            case 10101:
                if (resultCode == -1 && data != null) {
                    if (stickerView == null) {
                        return;
                    }
                    String group = data.getStringExtra("group_name");
                    stickerView.selectSticker(group);
                }
                break;

            case 261:
                // Themes are reloaded on any OK result; scrolling happens only when data came
                // back.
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

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Playback is paused before the quality dialog so the preview does not run behind it.
            if (imageShowView != null && imageShowView.isPlaying()) {
                imageShowView.pause();
            }
            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", "save_click");
            SpeedSelectDialog speedSelectDialog = new SpeedSelectDialog(VideoEditorActivity.this, new SpeedSelectDialog.OnSpeedSelectListener() {
                @Override
                public void onSpeedSelected(int videoHeight) {
                    autoAdvance = false;
                    FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", videoHeight + "P_click");
                    // The chosen video height goes straight to export; auto-advance is cleared
                    // first.
                    exportVideo(videoHeight);
                }
            });
            speedSelectDialog.show();
        }
    }

    public void showSaveOrExitDialog() {
        new ActionDialog(new ActionDialog.DialogListener() {
            @Override
            public void onChoice(boolean ok) {
                try {
                    // The interstitial is shown only when already loaded, and before the choice is
                    // acted on.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    if (ok) {
                        autoAdvance = false;
                        // Saving from this dialog turns off auto-save and always exports at 720.
                        autoSaveEnabled = false;
                        exportVideo(720);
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


    private static class ViewHolder {

        private View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    @Override
    public void onStickerReleased() {
        autoAdvance = false;
    }


    /**
     * Holds the activity through SoftHolder so a pending text callback does not keep it alive;
     * once the activity is gone the callbacks do nothing.
     */
    public static class TextEditCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {

        public TextEditCallback(VideoEditorActivity ref) {
            super(ref);
        }

        @Override
        public void onCancel() {
            VideoEditorActivity videoEditorActivity = get();
            if (videoEditorActivity == null) {
                return;
            }
            videoEditorActivity.removeTitleViews();
        }

        @Override
        public void onFinish() {
            VideoEditorActivity videoEditorActivity = get();
            if (videoEditorActivity == null) {
                return;
            }

            // Title views are removed before re-adding, because addView throws if the view already
            // has a parent.
            videoEditorActivity.removeTitleViews();
            videoEditorActivity.container.addView(videoEditorActivity.titleEditView, new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


    }

    @Override
    public void onStickerRemoved(int stickerId) {
        autoAdvance = false;
        StickerItem sticker = null;
        if (stickerManager != null) {
            sticker = stickerManager.removeById(stickerId);
            // Removing a head or end title sticker clears that title's bitmap and check state. It
            // returns early, leaving the sticker picker unchanged, but only when the title editor
            // exists.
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
        // The picker is refreshed with the removed sticker's type, or the default type when no
        // sticker matched the id.
        if (controlView != null) {
            if (sticker != null) {
                controlView.setStickerSource(stickerManager, sticker.type);
            } else {
                controlView.setStickerSource(stickerManager, defaultStickerType);
            }
        }
    }

    @Override
    public void onStickerSelected(int stickerId) {
        if (stickerManager == null) {
            return;
        }
        final StickerItem sticker = stickerManager.findById(stickerId);
        if (sticker == null) {
            return;
        }
        // Playback is paused right away; the tab switch is posted so it runs after the current
        // event finishes.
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
                    // Old title views are removed first so the title editor is never added twice.
                    removeTitleViews();
                    if (textView != null) {
                        textView.setFinishAddTextCall(new StickerSelectCallback(VideoEditorActivity.this,
                                sticker.type == 4));
                        textView.setFinishEditTextCall(new TextEditCallback(VideoEditorActivity.this));
                    }

                    // The title editor is built once and reused; it is filled from the shared
                    // title state only when created.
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

    @Override
    public synchronized void onItemDeleted(int index) {
        Log.i("SlideShow", "onImageListViewItemDelete");

        if (mediaManager == null) {
            return;
        }

        // The play position is saved even when the index turns out to be out of range.
        savePlayPosition();

        if (index < 0 || index >= mediaManager.getResCount()) {
            return;
        }
        autoAdvance = false;
        final InputRes res = mediaManager.getResAtIndex(index);
        if (res == null) {
            return;
        }

        // Removal is asynchronous. The timeline and list refresh are posted to the handler, which
        // was made on the main thread with the activity, so views are touched only there.
        mediaManager.removeResAsync(res, new SlideshowManager.RemoveCallback() {
            @Override
            public void onFinished() {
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

        if (imageShowView != null) {
            // The player is refreshed right away, before the async removal reports it has
            // finished.
            imageShowView.refreshPlayer();
        }


    }

    @Override
    public void onCoverVisibilityChanged(final boolean isActive) {
        // Runs on the UI thread because this callback may arrive from elsewhere and touches views.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // When the cover is active, the edit image and transition image are
                              // restored; when it is not, they are reset or hidden, and the second
                              // preview follows the same state.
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
                              if (previewImage2 != null) {
                                  previewImage2.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
                              }
                          }
                      }
        );
    }

}
