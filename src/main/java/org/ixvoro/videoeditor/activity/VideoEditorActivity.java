package org.ixvoro.videoeditor.activity;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerPanel;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.edit.view.MainEditBarView;
import org.ixvoro.videoeditor.edit.view.filter.FilterView;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.fitbackground.FitBgBarView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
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
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * The activity itself listens to the image list, the preview view and sticker events.
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    private InterstitialAd interstitialAd;

    public enum EditTab {Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background}

    private View contentView;
    private FrameLayout container;
    private FrameLayout bottomContainer;
    private FrameLayout canvasLayout;
    private String gifFilePath;
    private ImageView previewImage;
    private FrameLayout previewContainer;
    private FrameLayout overlayLayout;
    private ImageView previewImage2;
    private ImageView helpIcon;
    private RelativeLayout contentLayout;
    private OnCutView bottomPanel;
    private VideoBgBar bgBar;
    private MainEditBarView mainEditBar;
    private FitBgBarView fitBgView;
    private BaseEditView editView;
    private BaseCutView cutView;
    FilterView cropView = null;
    FitCutView cutPanel = null;
    private TimeSeekBar timeSeekBar;
    private StickerPanel stickerView;
    StickerPickerView controlView;
    List<StickerInfo> stickerInfos;
    VideoTitleEditView titleEditView;
    private InstaTextView3 textView;
    private LinearLayout toolbar;
    HorizontalScrollView tabScrollView;
    View maskView;
    private VideoEffectView effectView = null;
    private SpecialEffectAdapter effectCache;
    private SpecialEffectEditBar effectController = null;
    private SpecialEffectManager specialEffectManager = null;

    private VideoConvertParam convertParam;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private int selectedIndex = 0;
    ImageListView imageListView;
    ImageListView2 imageListView2;
    private int progressMax = 100;
    private int lastProgress = 0;
    private int currentStep;
    private int layoutHeight;
    private int bottomInset = 0;
    private int bottomBarHeight = 0;
    private boolean animating = false;
    private ImageView currentIcon = null;
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean pendingFlag = false;
    private int panelWidth = 0;
    private View currentView = null;
    private SlideshowManager mediaManager = null;
    private int menuMode = 2;
    private boolean helpVisible = false;
    private int selectedIndex2 = -1;
    private boolean autoPlay = true;
    private int bottomType = -1;
    private String audioTitle;
    int editPosition;

    private String pendingName = "";
    private int bottomHeight = 0;
    private Handler uiHandler;
    private Handler delayHandler = new Handler();
    private SoftReference<TextDialogFragment> cachedView;
    private VideoConvertParam convertParam2 = null;
    private boolean autoSaveEnabled = true;
    private int lastSelectedPos = -1;
    private String requestCode = "4934";
    private int lastPlayPos = -1;
    boolean editChanged = false;
    boolean exitRequested = false;
    int baseWidth;
    int baseHeight;

    EditTab currentTab = EditTab.Effect;

    private VideoEffectView.OnEffectSelectListener effectSelectListener = new VideoEffectView.OnEffectSelectListener() {
        @Override
        public void onEffectSelected(int position, SpecialEffectRes res) {
            // Picking an effect stops auto advance.
            autoAdvance = false;
            if (specialEffectManager == null) {
                specialEffectManager = new SpecialEffectManager();
            }
            // Effects are added, not replaced, so each selection stacks onto the same manager.
            specialEffectManager.addEffect(res.createEffect());
            if (imageShowView != null) {
                Handler handler = mainHandler;
                if (handler != null) {
                    // The view update is posted to mainHandler. refreshEffect is queued through
                    // mediaManager.queueEvent so it runs among that manager's events, and then
                    // both the manager and the preview restart playback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageShowView != null && mediaManager != null) {
                                imageShowView.setSpecialEffectShowManager(specialEffectManager);
                                mediaManager.queueEvent(new Runnable() {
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
                            // The tab switches to Effect_Edit even when the preview view or the
                            // manager is gone.
                            selectTab(EditTab.Effect_Edit);
                        }
                    });
                }
            }
            // Selections without a resource name are not logged.
            if (!TextUtils.isEmpty(res.getName())) {
                FlurryEventUtils.logEvent(VideoEditorActivity.this, "slideshow_effect_use", "slideshow_effect_use", res.getName());
            }
        }

        @Override
        public void onEffectUpdated(int position, SpecialEffectRes res, SpecialEffectAdapter adapter) {
        }
    };

    MusicControlBar musicControlBar = null;
    MusicSelectView musicSelectView = null;
    String musicPath = null;
    int musicStartTime = 0;
    int musicIndex = -1;
    protected boolean firstResume = true;
    int imageWidth = 0;
    int imageHeight = 0;
    float imageRatio = 0.0F;
    boolean ratioChanged = false;
    VideoImageRes selectedImageRes = null;
    Bitmap thumbBitmap = null;
    TransEditView transEditView = null;
    TransResManager transManager = null;
    boolean transChanged = false;
    StickerCollection stickerManager = new StickerCollection();
    int defaultStickerType = 1;
    private int animDuration = 300;
    ThemeItem currentTheme = null;
    ThemeLoader themeLoader = null;
    VideoThemeView themeView = null;
    VideoTitleEditView.TitleInfo titleInfo = new VideoTitleEditView.TitleInfo();
    public ThemeItem selectedTheme = null;
    public boolean themeChanged = false;
    public boolean titleChanged = false;
    private VideoImageShowView imageShowView;
    Handler mainHandler = new Handler();

    private static class ViewHolder {
        private View view;
        public ViewHolder(View view){
            this.view = view;
        }
    }

    /**
     * Each open editing panel is detached from its parent, released and its field nulled. Panels
     * that are null are skipped, and busy is cleared at the end.
     */
    private void releaseViews() {
        if(bottomPanel != null){
            ViewGroup group = (ViewGroup) bottomPanel.getParent();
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
            // imageListView is dropped together with the edit, cut or crop panel. imageListView2
            // goes with the transition panel.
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

        if(timeSeekBar != null){
            // Unlike the other panels, timeSeekBar is removed from overlayLayout directly, so
            // overlayLayout must be non-null here.
            if(overlayLayout.indexOfChild(timeSeekBar)>=0){
                overlayLayout.removeView(timeSeekBar);
            }
            timeSeekBar.reset();
            timeSeekBar = null;
        }
        busy = false;
    }

    /**
     * The activity is reached through getTarget(). Each callback returns early when that is null.
     */
    public static class TextEditCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {
        public TextEditCallback(VideoEditorActivity o) {
            super(o);
        }

        @Override
        public void onCancel() {
            VideoEditorActivity act = getTarget();
            if(act == null){
                return;
            }
            act.removeTitleViews();
        }

        @Override
        public void onFinish() {
            VideoEditorActivity act = getTarget();
            if(act == null){
                return;
            }
            act.removeTitleViews();
            // -1, -1 is MATCH_PARENT in both directions, so the title editor fills the container
            // again after the title views are removed.
            act.container.addView(act.titleEditView,new ViewGroup.LayoutParams(-1, -1));
        }
    }

    /**
     * Opens the sticker picker for the current sticker type; for text stickers
     * a toast is shown once the maximum count is reached.
     */
    private void onBackAction(){
        if(defaultStickerType == 1){
            initStickerView();
        }else if(defaultStickerType == 3) {
            openGifLibrary();
        }else {
            if(stickerManager==null){
                stickerManager = new StickerCollection();
            }
            // Only type 2 entries count toward the limit of 30.
            if(stickerManager.sizeByType(2)>= 30){
                String error = String.format(getResources().getString(R.string.max_text_count), 30);
                ToastUtils.showToastText(getApplicationContext(), error,1);
            }else {
                // The sticker picker is detached, released and its field nulled before text
                // editing starts.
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
     * INVISIBLE keeps each view's space in the layout. Any view not found in the current layout is
     * skipped.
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

    private void initHelpPanel(FrameLayout container){
        helpIcon = (ImageView)findViewById(R.id.videoEditorHelpIcon);
        previewImage2 = (ImageView)findViewById(R.id.videoEditorHelpImage);
        previewImage2.setVisibility(View.INVISIBLE);
        contentLayout = (RelativeLayout)findViewById(R.id.videoEditorHelpLayout);
        // Tapping the help layout toggles the help image.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previewImage2.setVisibility(previewImage2.getVisibility() == View.INVISIBLE ? View.VISIBLE:View.INVISIBLE);
            }
        });
        previewImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the help image hides the whole help layout with GONE and clears
                // helpVisible.
                contentLayout.setVisibility(View.GONE);
                helpVisible = false;
            }
        });
    }
    /**
     * 随机添加切换图片方式
     */
    private void applyRandomTransitions(){
        // Playback is paused and the calling thread then sleeps 50 ms before any transition is
        // replaced. An interrupted sleep is ignored.
        if(imageShowView!=null){
            imageShowView.pause();
        }
        try{
            Thread.sleep(50);
        }catch(Exception ex){
        }
        // With no manager or an empty image list, nothing changes beyond the pause.
        if(mediaManager!=null && mediaManager.getResCount()>0){
            if(transManager == null){
                transManager = TransResManager.getInstance(this.getApplicationContext());
            }
            // The generator is seeded from the clock, so each call gives a different mix.
            Random ra =new Random(System.currentTimeMillis());
            int maxCount = transManager.getCount();
            List<VideoImageRes> list = mediaManager.getResList();
            for(VideoImageRes res:list){
                // The remainder of nextInt() by maxCount-1 lies between -(maxCount-2) and
                // maxCount-2. After negation it runs from 0 to maxCount-2, so the index used below
                // runs from 1 to maxCount-1 and index 0 is never picked. Example: with maxCount
                // 10, a nextInt of -23 gives -5, then 5, then index 6. maxCount must be at least
                // 2, or the modulo divides by zero.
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
                // The old transition's auto flag, duration, direction and points carry over, so
                // only the transition type changes. The points are copied into new PointF objects
                // so the two resources share no mutable point.
                TransRes oldRes = res.getTransRes();
                if(oldRes != null) {
                    newRes.setAuto(oldRes.isAuto());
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
                    // An image without a previous transition gets the new one in auto mode.
                    newRes.setAuto(true);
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
        // The file name has a fixed index, so every call overwrites the same PNG in the folder.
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

            // The overlay spans the whole video, from 0 to durationMSecs.
            newIm.i_startMSec = 0 * convertParam.durationMSecs;
            newIm.i_endMSec = convertParam.durationMSecs;
            // This falls back to the canvas width while baseWidth is 0 and keeps that value. A
            // canvas width of 0 would make the scale infinite.
            if(baseWidth == 0){
                baseWidth =    canvasLayout.getWidth();
            }
            // This scales the on-screen logo size to output pixels. Example: an output 1280 wide
            // over a canvas 640 wide gives 2.0, so a 60x30 icon becomes 120x60.
            float tempScale = (float)convertParam.outputWidth/(float)baseWidth;
            // helpIcon's layout params must hold fixed pixel sizes. MATCH_PARENT and WRAP_CONTENT
            // are negative and would give a negative overlay size.
            int stickerWidth = helpIcon.getLayoutParams().width;
            int stickerHeight = helpIcon.getLayoutParams().height;
            float scaledWidth = stickerWidth*tempScale;
            float aspectRatio = stickerWidth/(float)stickerHeight;
            newIm.i_width = (int)scaledWidth;
            newIm.i_height = (int)(scaledWidth/aspectRatio);
            // The logo is anchored to the bottom right with a 10 dp margin. The margin is
            // converted with the screen density, not with the output scale.
            newIm.i_overlayX = convertParam.outputWidth - newIm.i_width - ScreenUtils.dip2px(this, 10.0f);
            newIm.i_overlayY = convertParam.outputHeight - newIm.i_height - ScreenUtils.dip2px(this, 10.0f);

            // The overlay is added only after the file has been written. Any failure is printed
            // and leaves convertParam.imags unchanged.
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
            // The decoded logo is recycled on every path, including success. The overlay refers
            // only to the written file.
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    /**
     * cutView slides in from the right as its left margin is animated from the screen width to 0
     * over 300 ms.
     */
    private void animateEditViewIn(){
        int screenWidth = ScreenUtils.getScreenWidth(this);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(screenWidth, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // If cutView is released during the animation, the remaining frames do nothing.
                if (cutView != null) {
                    int progress = (Integer) animation.getAnimatedValue();
                    // The cast requires cutView to sit in a FrameLayout.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cutView.getLayoutParams();
                    layoutParams.leftMargin = progress;
                    cutView.requestLayout();
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

}
