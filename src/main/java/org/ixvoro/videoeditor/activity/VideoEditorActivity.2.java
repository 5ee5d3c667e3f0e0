package org.ixvoro.videoeditor.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.image.DeviceInfo;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.activity.MineAndDraftActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.TextDrawSaver;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.json.LibMaterialsActivity;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.sticker.online.OnlineDownloadView;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.text.draw.sticker.TextSticker;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.filter.FilterView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.StickerPickerView;

public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
	private SpecialEffectManager specialEffectManager = null;
    private FrameLayout overlayLayout;
    private VideoConvertParam convertParam;
    private VideoImageShowView imageShowView;
    private FrameLayout container;
    StickerPickerView controlView;
    private FrameLayout bottomContainer;
    private BaseEditView editView;
    private StickerPanel stickerView;
    HorizontalScrollView scrollView;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private SlideshowManager mediaManager = null;
    private int selectedIndex2 = -1;
    private boolean autoSaveEnabled = true;
    boolean isEditing = false;

    private boolean helpVisible = false;
    FilterView cropView = null;
    StickerCollection stickerManager = new StickerCollection();
    int defaultStickerType = 1;

    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();
    Handler handler = new Handler();

    /**
     * Rebuilds the sticker, gif and effect lists of convertParam and then opens ShareActivity or
     * stores a draft. convertParam must be non-null on every path except the early return below,
     * since it is written without a check.
     */
    private void exportProject(List<StickerInfo> stickers,String targetFilePath) {
        String  baseName = "";
        List<InputRes> inputRes = mediaManager.getResList();
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        if(inputRes != null && inputRes.size() > 0)
        {
            String lastName = "";
            String tmpStr = null;
            for(InputRes res : inputRes)
            {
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

                    // Consecutive entries with the same mime type add only one suffix, but
                    // non-adjacent repeats are added again. For example video/mp4, video/mp4,
                    // video/3gpp, video/mp4 gives "_video/mp4_video/3gpp_video/mp4". A failed
                    // probe leaves tmpStr empty, which still counts as a change.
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
            // baseName is either empty or starts with "_", so the length check requires at least
            // one probed mime type longer than two characters. Otherwise "_pic" is used.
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

        // With autoAdvance on, the existing convertParam is passed unchanged with isSaved true.
        // The sticker, gif and effect lists are not rebuilt, and onExportFinished is not called.
        if(autoAdvance && convertParam != null && autoSaveEnabled)
        {
            Intent intent = new Intent(this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", convertParam);
            intent.putExtras(bundle);
            intent.putExtra("isSaved", true);
            SlideShowApplication.isInitialized = true;
            if (imageShowView != null) {
                // isEditing is set and the preview filter dropped before handing over to
                // ShareActivity. Both export paths use request code 258.
                isEditing = true;
                imageShowView.clearFilter();
                System.gc();
            }
            startActivityForResult(intent, 258);
            return;
        }

        if(stickers != null){
            convertParam.imags = new ArrayList<VideoImage>();
            for(int i =0;i < stickers.size();i ++) {
                StickerInfo sticker = stickers.get(i);
                if(sticker != null) {
                    File i_file = new File(sticker.getFilePath());
                    if(i_file.exists()) {
                        StickerItem stickerItem = stickerManager.findById(sticker.id);
                        // continue also skips the bitmap release at the end of this iteration, so
                        // skipped stickers keep their bitmap.
                        if(stickerItem == null || stickerItem.type == 3) {
                            continue;
                        }
                        VideoImage image = new VideoImage();
                        image.imageFileName = sticker.getFilePath();
                        image.i_overlayX = 0;
                        image.i_overlayY = 0;
                        // Timing is stored as a fraction of the clip. For example, startRatio 0.25
                        // with durationMSecs 8000 gives 2000.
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
                        // An end ratio of exactly 1.0 is pinned to the full duration, so the
                        // sticker lasts to the last frame.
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

                    // Runs whenever the file exists check passed or failed, as long as the item
                    // was not skipped above. Only the file path goes into the export, so the
                    // in-memory bitmap can be released here.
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
                        // Corners in the sticker's own pixels, in the order bottom-left,
                        // bottom-right, top-left, top-right. mapPoints turns them into view pixels
                        // using the sticker's current matrix.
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
                            pts[j] = pts[j] / imageShowView.getSfcView_faces().getWidth();
                            // Example with a view 1080 wide: x 540 becomes 0.5, then 0.
                            pts[j] = pts[j] * 2 - 1;
                            pts[j+1] = pts[j+1] / imageShowView.getSfcView_faces().getHeight();
                            // Example with a view 1920 high: y 0 (top edge) becomes 1, and y 1920
                            // becomes -1.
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
                    // The filter is cleared on the object returned by copy() before it goes into
                    // the parcel. Each effect name is also logged.
                    SpecialEffectRes res = specialEffectManager.getEffect(i).copy();
                    res.setInstaFilter(null);
                    lists.add(res);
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

        // When auto-save is off, the param is stored as a draft instead. The flag is then set back
        // to true and the editor closes.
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
            // The name and the timestamp come from two separate clock reads, so they can differ by
            // a millisecond.
            MineAndDraftActivity.DraftEntity draft=new MineAndDraftActivity.DraftEntity(convertParam,0,"draft_" + System.currentTimeMillis(),System.currentTimeMillis());
            DraftStorage.saveDraft(this,draft,draft.getName());
            autoSaveEnabled = true;
            finish();
        }

        // Reached after both branches above, including after finish().
        onExportFinished();
    }

    private void slidePreviewIn() {
        // Slides editView in from the right by animating leftMargin from the screen width to 0
        // over 300 ms. The null check covers editView being cleared while the animation runs.
        ValueAnimator valueAnimator = (ValueAnimator) ValueAnimator.ofInt(new int[]{ScreenUtils.getScreenWidth(this), 0});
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

    private void scrollToItem(final int index) {
        scrollView = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
        if (scrollView != null) {
            // Scrolling waits for the next layout pass so the scroll view has its size. The
            // listener removes itself after the first call.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Leaves one 80 dp item visible to the left of the target. For example, index
                    // 3 scrolls to 160 dp. Index 0 gives -80 dp, which the scroll view clamps to
                    // 0.
                    scrollView.smoothScrollTo(ScreenUtils.dip2px(VideoEditorActivity.this, (float) ((index - 1) * 80)), 0);
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    private void slideTextEditIn() {
        // Same slide-in as slidePreviewIn, applied to cropView.
        ValueAnimator valueAnimator = (ValueAnimator) ValueAnimator.ofInt(new int[]{ScreenUtils.getScreenWidth(this), 0});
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

    private void copyAssetToFile(Context context, String assetName, File outFile) {
        try {
            InputStream in = context.getResources().getAssets().open(assetName);
            FileOutputStream out = new FileOutputStream(outFile);
            // Copies in 4 KB chunks. Streams are closed when read returns -1. An IOException is
            // only printed, so the caller gets no signal.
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
        }
    }

    private void bounceView(View view) {
        if (view != null) {
            // Damped bounce: each peak is smaller, and every keyframe returns to 0 so the view
            // ends at rest.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0.0f, -10.0f, 0.0f, -8.0f, 0.0f, -5.0f, 0.0f, -3.0f, 0.0f});
            objectAnimator.setDuration(1000);
            // A repeat count of 8 means nine runs in total, about 9 seconds.
            objectAnimator.setRepeatCount(8);
            objectAnimator.start();
        }
    }

    private void initStickerView() {

        // Clears any previous panel before a new StickerPanel is created.
        releaseViews();
        RelativeLayout.LayoutParams layoutParams;

        this.stickerView = new StickerPanel(this);
        layoutParams = (RelativeLayout.LayoutParams) this.stickerView.getLayoutParams();
        // The panel is 170 dp high and fills the width. It slides in from 190 dp below its place.
        int viewHeight = ScreenUtils.dip2px(this, 170);
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(-1, viewHeight);
        }

        this.stickerView.setLayoutParams(layoutParams);
        FrameLayout tempViewLayout = (FrameLayout) findViewById(R.id.imageview_container);
        // Adding the panel only when it is absent prevents a second add of the same child.
        if (tempViewLayout.indexOfChild(this.stickerView) < 0) {
            tempViewLayout.addView(this.stickerView, layoutParams);
        }
        tempViewLayout.bringChildToFront(this.stickerView);

        // busy stays true while the panel is open and is cleared in onBackClicked.
        busy = true;

        this.stickerView.setOnStickerItemClickListener(new StickerPanel.OnStickerItemClickListener() {
            @Override
            public void onItemClicked(DownloadSourceUtil stickerObj, int position) {
                final BitmapSticker sticker = (BitmapSticker) stickerObj;
                sticker.loadBitmap(VideoEditorActivity.this, new StickerResource.LoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        int size = 0;
                        if (imageShowView != null) {
                            // Without a preview view the count stays 0, so the limit check always
                            // passes.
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

                        // Only a positive id from the preview counts as added. Otherwise no
                        // StickerItem is recorded.
                        if (stickerManager != null && id > 0) {
                            StickerItem stickerItem = new StickerItem();
                            stickerItem.textId = id;
                            stickerItem.resource = sticker;
                            stickerManager.add(stickerItem);
                        }

                        // Adding a sticker switches off the auto-advance export path and restarts
                        // playback from the start.
                        autoAdvance = false;
                        if (imageShowView != null) {
                            imageShowView.seekTo(0);
                        }

                        // The panel closes itself after one pick, and the sticker list in
                        // controlView is refreshed with the new item.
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

                        // The tab switch is posted so it runs after this callback has removed the
                        // panel.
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
            public void onGroupClicked(StickerCategory category, int position) {
                // The category description is sent as the download id. Results come back under
                // request code 10100.
                Intent intent = new Intent(VideoEditorActivity.this, OnlineDownloadView.class);
                intent.putExtra("resUniqid", category.getDescription());
                intent.putExtra("download_into", 1);
                startActivityForResult(intent, 10100);

            }

            @Override
            public void onCloseClicked() {
                // Opens the materials library; results come back under request code 10101.
                Intent intent = new Intent(VideoEditorActivity.this, LibMaterialsActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("index", 0);
                startActivityForResult(intent, 10101);
            }

            @Override
            public void onBackClicked() {

                // busy is cleared even when no panel is present. The tab switch happens only when
                // a panel was closed.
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

    public enum EditTab {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text,  MainEditBtn, FitBg, Cut, Time, Background
    }


}
