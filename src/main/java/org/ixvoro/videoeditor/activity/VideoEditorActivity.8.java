package org.ixvoro.videoeditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.ixvoro.engine.player.PlayerManager;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.filter.FilterView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;

/**
 * Editing screen that keeps a slideshow preview in sync with the edit and filter panels. It
 * receives image-list, preview and sticker callbacks. The busy flag is set while a panel is open
 * and cleared by that panel's closing callbacks.
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener,
        VideoImageShowView.VideoViewListener,StickerManager.StickerListener
{

    private SlideshowManager mediaManager = null;

    private FrameLayout container;
    private FrameLayout frameContainer;
    private VideoImageShowView imageShowView;
    private VideoEffectView effectEditView = null;
    private SpecialEffectEditBar effectEditorView = null;
    private FrameLayout previewContainer;
    private int screenWidth = 0;
    private ImageView iconImageView;
    private ImageView previewImage2 = null;
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private boolean isPrepared = false;
    private int progressValue = 0;
    private int progressMax = 100;
    private int progressOffset = 0;
    private int selectEffectIndex = -1;
    private String effectCachePath = "";
    private int effectLastSelectIndex = -1;
    boolean isEditing = false;
    private BaseEditView editView;
    ImageListView imageListView;
    private VideoConvertParam convertParam;
    Bitmap coverBitmap = null;
    VideoTitleEditView.TitleStyle titleStyle = new VideoTitleEditView.TitleStyle();
    Handler handler = new Handler();

    /**
     * Acts as a toggle. If the edit panel already exists, it is released instead of being opened
     * again. Otherwise the panel is built, wired to mediaManager and slid in.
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
            // Places the image area level with the preview's sticker container. If the preview is
            // 900 px high and the container 600 px, top is 150 plus the 50 dp gap.
            int top = (previewContainer.getLayoutParams().height - imageShowView.getStickerContainerViewHeight()) / 2;
            top += gap;
            editView.setImageLayout(top, imageShowView.getStickerContainerViewWidth(), imageShowView.getStickerContainerViewHeight());
            editView.setBaseEditViewChangedListener(new BaseEditView.EditViewListener() {
                @Override
                public void onUndo() {
                    // Only onUndo and onRedo clear busy for this panel. onConfirm leaves it set.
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
                        res = mediaManager.getResAtIndex(curTime);
                    }
                    return res;
                }

                @Override
                public void onTimeChanged(List<InputRes> resList, float ratio) {
                    applyInputList(resList, ratio);
                }

                @Override
                public void onConfirm() {
                    autoAdvance=false;
                    if (imageShowView != null) {
                        imageShowView.pause();
                    }

                    // The playback position is saved before pending tasks run, and the timeline is
                    // refreshed after them, so it reflects their changes.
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
                public void onCutConfirmed(InputRes res, int oldEndTime, int startTime, int endTime) {
                    if(res==null||mediaManager==null||!mediaManager.contains(res)){
                        return;
                    }
                    autoAdvance=false;
                    res.startTime=startTime;
                    res.endTime=endTime;
                    // The trimmed bounds are written first, so the total and the clip offset below
                    // include the new cut.
                    int totalDur=mediaManager.calcDuration();
                    int seekTime=mediaManager.getStartTimeOf(res);
                    //如果end time不变，考虑得到的time应该是下一个clip的起始time
                    if(oldEndTime==endTime){
                        seekTime -= 10;
                        seekTime += endTime - startTime - 2;
                    }
                    progressBar.setMax(totalDur);
                    progressBar.setProgress(seekTime);
                    // Shown as mm:ss, so 125000 ms gives "02:05". Minutes are not wrapped at 60.
                    currentTimeText.setText(String.format("%02d:%02d", (seekTime/1000)/60,(seekTime/1000)%60));
                    totalTimeText.setText(String.format("%02d:%02d", (totalDur/1000)/60,(totalDur/1000)%60));
                    if(imageListView!=null){
                        imageListView.refresh();
                    }
                    if (imageShowView!=null){
                        //设置当前clip
                        imageShowView.setInputRes(res);
                        imageShowView.seekTo(seekTime);
                    }
                }

                @Override
                public void onFitSelected(InputRes res) {
                    if (imageShowView != null) {
                        previewImage2.setVisibility(View.INVISIBLE);
                        imageShowView.addInputRes(res);
                    }
                }

                @Override
                public void setLoading(boolean isLoading) {
                    // The handler was created with the activity, so the panel is shown or hidden
                    // on that thread, whichever thread calls setLoading.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isLoading) {
                                showPreviewPanel();
                            }else{
                                hidePreviewPanel();
                            }
                        }
                    });
                }

                @Override
                public void onReverse(InputRes res) {
                    if (res == null) {
                        return;
                    }

                    // Only type 0 clips with a path to an existing file are sent for reversing.
                    // Anything else returns without feedback.
                    if (res.type != 0 || res.sourcePath == null) {
                        return;
                    }
                    try {
                        if (!new File(res.path).exists()) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    Intent intent = new Intent(VideoEditorActivity.this,VideoReverseActivity.class);
                    intent.putExtra("inputFile", res.path);
                    //select save path
                    intent.putExtra("outputPath", SlideShowStore.dcimPath+java.io.File.separator+"Reverse");
                    intent.putExtra("mNowStartTime",(int)res.startTime);
                    intent.putExtra("mNowEndTime",(int)res.endTime);
                    intent.putExtra("mTotalMaxTime",(int)res.totalTime);
                    //insert the reversed clip after the source clip
                    if (mediaManager != null) {
                        intent.putExtra("mInsertPos", mediaManager.indexOf(res) + 1);
                    } else {
                        intent.putExtra("mInsertPos", -1);
                    }
                    // The shared player is released and the preview filter cleared before the
                    // reverse screen starts. isEditing records that this screen left for an edit.
                    PlayerManager.getInstance().release();
                    if (imageShowView != null) {
                        isEditing = true;
                        imageShowView.clearFilter();
                        System.gc();
                    }
                    // The outcome comes back through onActivityResult with request code 769.
                    startActivityForResult(intent,769);
                }

                @Override
                public void onRotate(List<InputRes> resList, int rotate, boolean isHorizontal, boolean isVertical) {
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

                        // If the playing clip is not among the rotated ones, the preview follows
                        // the last clip of the list instead.
                        if (curRes==null||!resList.contains(curRes)){
                            if (resList.size()>0){
                                curRes=resList.get(resList.size()-1);
                            }
                        }

                        int res=0;
                        for (InputRes r:resList){
                            res=r.rotation+rotate;
                            // Brings the angle into 0..359, for example 270 + 180 = 450 becomes
                            // 90, and 0 - 90 becomes 270.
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
                            // Seeking to the clip's start, or to the current position, redraws the
                            // preview with the new rotation and flips.
                            imageShowView.seekTo(newPos);

                        }else{
                            imageShowView.seekTo(imageShowView.getCurPlayMs());
                        }
                    }
                }

                @Override
                public void onBackground(List<InputRes> resList,boolean isVariable,int minMin,int fixedMill) {
                    if (mediaManager == null||resList==null||resList.size()<=0){
                        return;
                    }
                    autoAdvance=false;
                    for (InputRes res:resList){
                        // Clips of type 3 and 4 keep their duration settings.
                        if (res.type == 3 ) {
                            continue;
                        }
                        if (res.type == 4 ) {
                            continue;
                        }
                        res.variableDuration=(isVariable);
                        if (isVariable){
                            // The variable mode's minimum is clamped to at least 1. The fixed mode
                            // takes fixedMill unchanged.
                            res.minDuration = minMin;
                            if (res.minDuration < 1) {
                                res.minDuration = 1;
                            }
                        }else{
                            res.fixedDuration = fixedMill;
                        }
                        // Each changed clip's resources are released only after its new fields are
                        // set.
                        mediaManager.releaseResources(res);
                    }
                    if (imageShowView!=null){
                        // The loader is disabled here before the re-seek. onBlur does not do this.
                        mediaManager.setLoaderEnabled(false);
                        imageShowView.seekTo(imageShowView.getCurPlayMs());
                    }
                    // The list is refreshed one second later. The check covers the panel having
                    // been closed in the meantime.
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
                public void onBlur(List<InputRes> resList,int blurRadius) {
                    if (mediaManager == null||resList==null||resList.size()<=0){
                        return;
                    }
                    autoAdvance=false;
                    for (InputRes res:resList){
                        res.blurSize=blurRadius;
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
            // The edit panel opens with the resource at index 0 selected.
            editView.setCurSel(mediaManager.getResAtIndex(0));

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.width=ScreenUtils.getScreenWidth(this);
            lp.gravity = Gravity.LEFT|Gravity.BOTTOM;
            // The panel is added only if it is not already a child, so the same view is never
            // attached twice.
            if (container.indexOfChild(editView)<0){
                container.addView(editView,lp);
            }

            slidePreviewIn();
        }
    }

    FilterView cropView=null;
    /**
     * Same toggle as initEditView, for the filter panel. It slides in with slideTextEditIn.
     */
    private void initFilterView(){
        if(cropView!=null){
            releaseViews();
        }
        else {
            busy=true;
            // The filter thumbnail source is decoded from assets only when no usable cover exists.
            // It is reused until it is recycled.
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                Bitmap bmp = null;
                try {
                    bmp = BitmapFactory.decodeStream(getResources().getAssets().open("filter/mm.jpg"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bmp != null && !bmp.isRecycled()) {
                    // Larger images are scaled to fit 200x200. A smaller image is used as is.
                    if (bmp.getWidth() > 200 || bmp.getHeight() > 200) {
                        coverBitmap = BitmapLoader2.scaleBitmap(bmp, 200, 200);
                    } else {
                        coverBitmap = bmp;
                    }
                }
                // When a scaled copy became the cover, the decoded original is recycled. When the
                // original itself is the cover, it is kept.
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
                        previewImage2.setVisibility(View.VISIBLE);
                        if (mediaManager != null) {

                            for (InputRes res : resList) {
                                if (res != null) {
                                    // Only resources still held by mediaManager receive the
                                    // filter. The rest of the list is ignored.
                                    if (mediaManager.contains(res)) {
                                        res.setInstaFilter(filter);
                                        autoAdvance = false;
                                    }
                                }
                            }
                            if (imageShowView != null && resList.size() > 0) {
                                InputRes res = resList.get(0);
                                if (res != null) {
                                    int startTime = mediaManager.getStartTimeOf(res);
                                    // Auto-clean is enabled before seeking to the first listed
                                    // clip's start, so the preview redraws there with the filter.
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
}
