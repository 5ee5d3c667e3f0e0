package org.ixvoro.videoeditor.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.List;
import java.util.Random;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.TextDrawSaver;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.text.TextDrawer;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.StickerPickerView;
import org.ixvoro.videoeffect.widget.VideoEffectView;

public class VideoEditorActivity extends FragmentActivityTemplate_two
        implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    private FrameLayout container;
    private FrameLayout overlayLayout;
    private FrameLayout bottomContainer;
    private VideoImageShowView imageShowView;
    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectController = null;
    private SpecialEffectManager specialEffectManager = null;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private int progressMax = 100;
    private int lastProgress = 0;
    private int bottomBarHeight = 0;
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;

    private int panelWidth = 0;
    private String audioTitle;

    private View currentView = null;
    private SlideshowManager mediaManager = null;
    private boolean autoPlay = true;
    private int bottomHeight = 0;
    private Handler delayHandler = new Handler();
    private VideoConvertParam pendingConvertParam = null;
    StickerPickerView controlView;
    StickerCollection stickerManager = new StickerCollection();
    int defaultStickerType = 1;
    ThemeItem currentTheme = null;
    ThemeLoader activeTheme = null;
    VideoThemeView themeView = null;
    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();
    private InstaTextView3 textView;
    private View contentView;
    private RelativeLayout contentLayout;
    private FitCutView cutPanel;


    public static class TextEditFinishListener extends SoftHolder<VideoEditorActivity>
            implements InstaTextView3.OnEditTextListener {
        public TextEditFinishListener(VideoEditorActivity activity) {
            super(activity);
        }

        @Override
        public void onCancel() {
            // The activity is held through SoftHolder. If it is already gone, the callback does
            // nothing.
            VideoEditorActivity activity = getRef();
            if (activity == null) {
                return;
            }
            activity.finishTextEdit();
        }

        @Override
        public void onFinish() {
            VideoEditorActivity activity = getRef();
            if (activity == null) {
                return;
            }
            activity.finishTextEdit();
            // After the title text edit ends, titleEditView is put back over the container at full
            // size.
            activity.container.addView(activity.titleEditView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private static class ActivityClickListener extends SoftHolder<VideoEditorActivity> implements View.OnClickListener {
        public ActivityClickListener(VideoEditorActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(View v) {
            VideoEditorActivity activity = getRef();
            if (activity == null) {
                return;
            }
            activity.requestSaveOrExit();
        }
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Playback is paused before the quality dialog opens. Choosing a quality also turns
            // autoAdvance off before the export starts.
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

    // mode 1: next index in order; mode 2: random index that avoids the previous one and its pair; else: random index other than the previous one
    private final int pickRandomIndex(Random random, int count, int mode, int avoidIndex) {
        int index = 0;
        if (mode == 1) {
            // count must be above zero in every mode, or the modulo throws ArithmeticException.
            index = (avoidIndex + 1) % count;
        } else if (mode == 2) {
            // The remainder lies between -(count-1) and count-1, so Math.abs gives 0..count-1.
            // Indexes pair up as (0,1), (2,3) and so on.
            index = Math.abs(random.nextInt() % count);
            // Landing beside the avoided index's pair partner moves on to the next pair. With
            // count 6 and avoidIndex 3, a draw of 2 becomes 4.
            if (index % 2 == 0) {
                if (avoidIndex == index + 1) {
                    index += 2;
                }
            } else {
                if (avoidIndex == index - 1) {
                    index += 1;
                }
            }

            if (avoidIndex == index) {
                index += 1;
            }

            // This wraps an index pushed to count or past it back to the start.
            index = index % count;
        } else {
            // With count 1 this always returns 0, even when 0 is the index to avoid.
            index = Math.abs(random.nextInt() % count);
            if (index == avoidIndex) {
                index += 1;
                index %= count;
            }
        }
        return index;
    }

    private void applyConvertParam(VideoConvertParam convertParam) {
        if (convertParam == null) {
            return;
        }
        // 3000 doubles as a "no first item" marker. Durations are copied to all items below only
        // when the first item's duration differs from it, so a first item of exactly 3000 ms also
        // leaves the durations alone.
        int firstvalue = 3000;
        if (mediaManager != null && mediaManager.getResList() != null && mediaManager.getResList().size() > 0) {
            // The first item's duration becomes the duration for every item further down.
            firstvalue = ((InputRes) mediaManager.getResList().get(0)).getDuration();
        }

        long t = System.currentTimeMillis();

        // An empty theme name falls back to the first theme. If chooseItem returns null, the theme
        // is skipped but the rest of the param is still applied.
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

                            // Each item is linked to the first effect whose id equals its
                            // layerIndex, and its transition to the one matching effectId. A
                            // negative value means no link.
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
                    // Type 2 is what the 30-item text limit in showControlView counts. The title
                    // types 4 and 5 set below replace it, so title stickers fall outside that
                    // limit.
                    sticker.type = 2;
                    sticker.resource = null;
                    sticker.textStyle = item1;

                    // Times become fractions of the whole video: 1500 ms of 6000 ms gives 0.25.
                    sticker.startRatio = image.i_startMSec / (float) convertParam.durationMSecs;
                    sticker.endRatio = image.i_endMSec / convertParam.durationMSecs;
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
                    imageSticker.setSourceType(image.resType == 0 ? DownloadSourceUtil.DownloadSource.ASSERT : DownloadSourceUtil.DownloadSource.CACHE);
                    // Image stickers load through a callback, so they join stickerManager only
                    // when onLoaded runs. That may be after this method has returned and after the
                    // text and GIF stickers from the same param, so the collection order can
                    // differ from convertParam.imags.
                    imageSticker.loadBitmap(this, new StickerResource.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap loadedBitmap) {
                            if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
                                int id = imageShowView.addStickerWithTransform(loadedBitmap, image.trans, image.rotate, image.scale);
                                // A sticker is recorded only when the view returned a positive id
                                // for it.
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
                GifSticker gifSticker = (GifSticker) imageShowView.createStickerWithTransform(gif.fileType, gif.imageFileName, gif.trans, gif.rotate, gif.scale);
                if (stickerManager != null && gifSticker != null) {
                    StickerItem sticker = new StickerItem();
                    sticker.textStyle = gifSticker;
                    sticker.textId = gifSticker.id;
                    // Type 3 matches the picker type that opens the GIF library.
                    sticker.type = 3;
                    sticker.startRatio = gif.i_startMSec / (float) convertParam.durationMSecs;
                    sticker.endRatio = gif.i_endMSec / convertParam.durationMSecs;
                    stickerManager.add(sticker);
                }
            }
        }

        Log.e("tag", "gif:" + (System.currentTimeMillis() - t));

        // firstvalue stays 3000 when the list is empty, so this loop never runs on an empty list.
        if (mediaManager != null && mediaManager.getResList() != null && firstvalue != 3000) {
            for (VideoImageRes res : mediaManager.getResList()) {
                // Every item gets the first item's duration, then calcDuration recomputes the
                // total. With 2500 ms and four items, the total is 10000 ms before transitions.
                res.setDuration(firstvalue);
            }
            if (mediaManager != null) {
                mediaManager.calcDuration();
            }
        }
        int volume;
        // This runs after the durations are recalculated, so the timeline reflects the new total.
        updateTimeline(false);

        Log.e("tag", "time:" + (System.currentTimeMillis() - t));
        if (!TextUtils.isEmpty(convertParam.audioPath)) {
            playMusic(convertParam.audioPath, convertParam.audioStartMs, convertParam.audioEndMs);
            volume = (int) (convertParam.audioVolume * 100);
            int speed = 100;
            if (mediaManager != null && mediaManager.getResList() != null && mediaManager.getResList().size() > 0) {
                InputRes res = (InputRes) mediaManager.getResList().get(0);
                // Speed and volume are passed as percentages: a speed of 1.0 gives 100, and an
                // audioVolume of 0.5 gives 50. They are set only when an audio path is present.
                speed = (int) (res.speed * 100);
            }
            imageShowView.setRange(speed, volume);
            audioTitle = convertParam.audioTitle;
        }

        pendingConvertParam = null;

        if (imageShowView != null) {
            // Loading leaves playback stopped whatever state it was in before.
            imageShowView.stop();
        }

        Log.e("tag", "music:" + (System.currentTimeMillis() - t));
    }

    private void showControlView(int type) {
        // The listener reads defaultStickerType when clicked, so the type from the latest call
        // applies, not the one at creation.
        defaultStickerType = type;
        int duration;

        if (controlView == null) {
            controlView = new StickerPickerView(this);
            // The duration is set only when the picker is created. Later calls reuse it unchanged
            // until it is released.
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
                            // At most 30 text stickers (type 2) are allowed. The count excludes
                            // title stickers.
                            if(stickerManager.sizeByType(2) >= 30){//文字数量限制在30以内
                                String tip = String.format(getResources().getString(2131755384), 30);
                                ToastUtils.showToastText(getApplicationContext(), tip, Toast.LENGTH_LONG);
                            }else {

                                // The picker is detached and released before text entry, so the
                                // next showControlView call builds a fresh one.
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
                public void onRangeChanged(int index, float start, float end, boolean isReset) {
                    autoAdvance = false;
                    if (stickerManager != null) {
                        StickerItem sticker = stickerManager.getByType(index, defaultStickerType);
                        if (sticker != null) {
                            // Both ranges are scaled by 1000 and truncated, so the edges are
                            // compared at a resolution of 0.001.
                            int startTime = (int) (1000 * sticker.startRatio);
                            int endTime = (int) (1000 * sticker.endRatio);
                            float fraction;
                            boolean start_ = false;
                            // The start edge wins on reset, on a changed start, or when the end
                            // did not move. Otherwise the end edge was dragged.
                            if (isReset || (int) (1000 * start) != startTime || (int) (1000 * end) == endTime) {
                                fraction = start;
                                start_ = true;
                            } else {
                                fraction = end;
                            }
                            sticker.startRatio = start;
                            sticker.endRatio = end;
                            if (imageShowView != null) {
                                // Clearing the selection first makes the following select take
                                // effect even when this sticker was already selected.
                                if (isReset) {
                                    imageShowView.selectSticker(-1);
                                }
                                imageShowView.selectSticker(sticker.textId);

                                // The shown time is nudged 10 ms inside the range, but the seek
                                // itself uses the unadjusted fraction.
                                int seekTime = (int) (imageShowView.getTotalTimeMs() * fraction);
                                if (start_) {
                                    seekTime += 10;
                                } else {
                                    seekTime -= 10;
                                }
                                imageShowView.seekToFraction(fraction);
                                if (progressBar != null) {
                                    progressBar.setProgress(seekTime);
                                    // The time is shown as minutes and seconds: 75000 ms shows as
                                    // "01:15". currentTimeText is assumed set whenever progressBar
                                    // is.
                                    currentTimeText.setText(String.format("%02d:%02d", seekTime / 1000 / 60, seekTime / 1000 % 60));
                                }
                            }
                        }
                    }
                }
            });
        }
        controlView.setStickerSource(stickerManager, type);
        imageShowView.setStickerManager(stickerManager);
        // Existing layout params are reused, so only the gravity and width are forced on each
        // call.
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) controlView.getLayoutParams();
        if (layout == null) {
            layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        layout.gravity = Gravity.CENTER;
        layout.width = panelWidth;
        // The picker is added once. Later calls only bring it to the front.
        if (overlayLayout.indexOfChild(controlView) < 0) {
            overlayLayout.addView(controlView, layout);
        }
        overlayLayout.bringChildToFront(controlView);
    }

}
