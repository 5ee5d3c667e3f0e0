package org.ixvoro.videoeditor.activity;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.flurry.android.FlurryAgent;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.edit.view.edit.BaseCutView;
import org.ixvoro.videoeditor.edit.view.edit.BaseEditView;
import org.ixvoro.videoeditor.edit.view.filter.FilterView;
import org.ixvoro.videoeditor.edit.view.trans.TransEditView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.OnCutView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Main editing screen. It holds the preview player, the input list manager and the edit panels,
 * and it receives image-list, playback and media-source callbacks. The busy flag is set while the
 * storyboard or duration panel is open.
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements
        ImageListView.OnImageListListener, VideoImageShowView.OnPlayListener, StickerManager.StickerListener {
    private FrameLayout overlayLayout;//时长编辑页面
    private VideoConvertParam convertParam;
    private String audioTitle;//歌曲名称
    private VideoImageShowView imageShowView;
    private FrameLayout previewContainer;//VideoImageShowView 的layout界面
    private FrameLayout bottomContainer;
    ImageListView2 imageListView2;
    private BaseCutView cutView;
    private BaseEditView editView;//分镜编辑
    private InstaTextView3 textView;
    private Handler uiHandler;
    private ImageView previewImage2;
    private TimeSeekBar timeSeekBar;//时长调整条界面
    private FrameLayout container;
    private int currentStep;
    private OnCutView bottomPanel;
    private FitCutView cutPanel;
    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectController = null;
    private SpecialEffectManager specialEffectManager = null;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private int progressMax = 100;
    private int bottomBarHeight = 0;
    private ImageView currentIcon = null;//预览视频播放按钮
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean stateFlag = false;
    private int panelWidth = 0;
    private SlideshowManager mediaManager = null;//输入资源管理类
    private int bottomType = -1;
    private Handler delayHandler = new Handler();
    private VideoConvertParam convertParam2 = null;
    MusicSelectView musicSelectView = null;
    String musicPath = null;//背景音乐路径
    int musicStartMs = 0;
    int musicEndMs = -1;
    FilterView cropView = null;
    TransEditView transEditView = null;//分镜编辑窗口
    TransResManager transManager = null;
    StickerCollection stickerManager = new StickerCollection();
    ThemeItem currentTheme = null;//当前选择的主题
    ThemeLoader activeTheme = null;
    VideoTitleEditView.TitleInfo titleInfo = new VideoTitleEditView.TitleInfo();
    Handler handler = new Handler();

    /**
     * Click listener that reaches the activity through SoftHolder. get2() is checked for null, so
     * a click that arrives after the activity is gone does nothing.
     */
    private static class ActivityClickListener extends SoftHolder<VideoEditorActivity> implements View.OnClickListener {
        public ActivityClickListener(VideoEditorActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(View v) {
            VideoEditorActivity activity = get2();
            if (activity != null) {
                activity.requestSaveOrExit();
            }
        }
    }

    public enum EditTab
    {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background
    }

    /**
     * This works as a toggle. If the storyboard panel already exists, it is released and nothing
     * new is built. Otherwise busy stays true until cancel or confirm clears it.
     */
    private void showTransEditView()//分镜时间轴设置
    {
        if (transEditView != null) {
            releaseViews();
            return;
        }
        busy = true;
        transEditView = new TransEditView(this, 0);//分镜 时间轴合并视图
        transEditView.setSrcOperator(mediaManager);

        final FrameLayout layout = previewContainer;
        // Top of the image area is 60dp plus half the gap between the preview container height and
        // the sticker area height. For example, at density 3 with a 1000px container and an 800px
        // sticker area: 180 + 100 = 280px.
        int imgLayoutTop = ScreenUtils.dip2px(this, 60.0F) + (layout.getLayoutParams().height - imageShowView.getStickerContainerViewHeight()) / 2;

        transEditView.setImageLayout(imgLayoutTop, imageShowView.getStickerContainerViewWidth(), imageShowView.getStickerContainerViewHeight());

        transEditView.setImageListViewListener(this);

        transEditView.setImageListViewRandomListener(new TransEditView.TransEditListener() {//分镜 时间轴合并 回调函数

            @Override
            public void onCancel() {
                busy = false;

                if (transEditView != null) {
                    removeTextViewWithAnimation();
                }
            }

            @Override
            public void onConfirm() {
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
                        InputRes item = mediaManager.getResAtIndex(ms);
                        return item;
                    }
                }
                return null;
            }

            @Override//改变时长控件
            public void onDurationChanged(List<InputRes> list, float timeSec) {
                // A null or empty selection changes nothing.
                if (list != null && list.size() > 0) {
                    // Playback is paused and its position saved before any durations change.
                    pausePreview(); //暂停正在播放的视频
                    currentIcon.setVisibility(View.VISIBLE);
                    savePlayPosition();
                    autoAdvance = false;
                    // Seconds are turned into milliseconds, so 2.5 becomes 2500. Every selected
                    // item gets the same value, then calcDuration recomputes the total before the
                    // timeline refreshes.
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
            public void onRandomClick() {
                autoAdvance = false;
                applyRandomTransitions();
                TransEditView layout = transEditView;
                if (layout != null) {
                    layout.refreshImageList();
                }
            }

            @Override
            public void onTransChanged(List<InputRes> list, TransRes res) {
                // Nothing is done without a selection, a player and a manager.
                if (list == null || list.size() <= 0 || imageShowView == null || mediaManager == null) {
                    return;
                }
                imageShowView.pause();
                // Waits 50 ms after pausing before the transitions are replaced. Interrupts are
                // ignored.
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                TransRes transRes = null;
                boolean isRandom = false;
                savePlayPosition();
                // A non-null res is an explicit choice, and the name "Non" (any case) removes the
                // transition. A null res means each item gets a random transition.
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
                        // Each item gets its own copy with a fixed 1000 ms duration. Enabled
                        // state, mode, direction and the start and end points carry over from the
                        // item's old transition, with the points copied into new PointF objects.
                        // An item that had no transition is enabled.
                        TransRes tc = transRes.copy();
                        tc.setDuration(1000);

                        TransRes cc = resItem.getTransRes();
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
                        // The absolute value of the remainder is 0..count-2, and the +1 below
                        // turns it into 1..count-1, so entry 0 is never picked. The manager needs
                        // at least two entries, because count-1 is used as a divisor.
                        Random rng = new Random(System.currentTimeMillis());
                        int count = transManager.getCount();
                        for (VideoImageRes resItem : list) {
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
                            TransRes cc = resItem.getTransRes();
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
                        // Explicit "Non" clears the transition of every selected item.
                        for (VideoImageRes resItem : list) {
                            resItem.setTransRes(null);
                            autoAdvance = false;
                        }
                    }
                }
                // The preview seeks to the first selected item. If that item is the last one in
                // the manager, it seeks to the second selected item instead, when there is one and
                // it is managed. An unmanaged first item causes no seek.
                InputRes item = list.get(0);
                int index = mediaManager.indexOf(item);
                if (index >= 0) {
                    int nn = mediaManager.getResCount();
                    if (index == nn - 1) {
                        if (list.size() > 1) {
                            item = list.get(1);
                            int ii = mediaManager.indexOf(item);
                            if (ii >= 0) {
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
            public void onResSelected(InputRes item) {//分镜播放位置
                if (imageShowView != null && mediaManager != null) {
                    currentIcon.setVisibility(View.INVISIBLE);
                    imageShowView.seekToRes(item);
                }
            }

            @Override
            public void onLoadingChanged(final boolean disable) {
                // Show and dismiss are posted to the handler, so they run on the thread that
                // created the activity, whatever thread reports the loading change.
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
        // Keeps the panel's own image list so it can be reached from elsewhere in the activity.
        imageListView2 = transEditView.getImgListView();
        FrameLayout.LayoutParams margin = (FrameLayout.LayoutParams) transEditView.getLayoutParams();
        if (margin == null) {
            margin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // The panel is pinned to the bottom at full screen width and added to the container only
        // once.
        margin.gravity = Gravity.BOTTOM;
        margin.width = ScreenUtils.getScreenWidth(this);

        //在主界面中显示的分镜时间轴编辑视图显示
        if (container.indexOfChild(transEditView) < 0) {
            container.addView(transEditView, margin);
        }

        slideOutTransView();
    }//end showTransEditView

    /**
     * The path and range are stored even when there is no player yet, so they can be applied
     * later.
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
        // On a fresh session (no convertParam2), playback stops and the play icon hides 100 ms
        // after the music is set.
        if (convertParam2 == null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentIcon.setVisibility(View.INVISIBLE);
                    if (imageShowView != null) {
                        imageShowView.stop();
                    }
                }
            }, 100L);
        // Only the file name is logged, never the full path.
        if (musicPath != null)
        {
            String logString = new File(musicPath).getName();
            logEvent("SlideShowMusic", logString);
        }
    }//end setBackgroundMusic

    /**
     * Saving needs at least one input and at least 1000 ms of total time; otherwise a toast is
     * shown. The conversion parameters are rebuilt unless autoAdvance is set and parameters
     * already exist.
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
                        convertParam.themeName = currentTheme.url;
                        convertParam.themeSaveType = currentTheme.type;
                        logEvent("Effect", currentTheme.name);
                    } else {
                        convertParam.themeName = null;
                        convertParam.themeSaveType = 0;
                    }//end if

                    String outputDir = getOutputDirectory();
                    // Without an output directory the save stops here, before any message is
                    // queued.
                    if (outputDir == null || outputDir.length() <= 0) {
                        ToastUtils.showToastText(getApplicationContext(), "no sdcard", Toast.LENGTH_LONG);
                        return;
                    }//end
                    if (!new File(outputDir).exists()) {
                        new File(outputDir).mkdirs();
                    }
                    // The file name is rootDir_<current millis>.mp4, so each save in a different
                    // millisecond gets its own file.
                    outputDir = new File(outputDir, SlideShowStore.rootDir + "_" + System.currentTimeMillis() + ".mp4").getPath();

                    convertParam.inputFileName = null;
                    convertParam.outputFileName = outputDir;
                    ArrayList<InputRes> resList2 = new ArrayList<>();
                    mediaManager.clear();

                    List<InputRes> resList = mediaManager.getResList();
                    for (InputRes res : resList)
                    {
                        // Null entries are dropped from the list passed to conversion.
                        if (res != null)
                        {
                            if (imageShowView != null) //原始视频的声音比例
                            {
                                res.speed = imageShowView.getVideoVolume();
                            }
                            resList2.add(res);
                        }//end if
                    }
                    convertParam.mInputResAar = resList2; //视频、图片列表
                    convertParam.imags = null;

                    String value = SlideShowStore.getTempsDir();
                    // The temp path always ends with a separator, so file names can be appended
                    // directly.
                    if (!value.endsWith(File.separator)) {
                        value = value + File.separator;
                    }
                    convertParam.tmpDirPath = value;

                    convertParam.videoFPS = 25;
                    convertParam.videoBPS = 0;
                    convertParam.videoIFI = 1;
                }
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
                // The 1 in the message matches the 1000 ms minimum checked above.
                String tips = String.format(getResources().getString(R.string.min_len_video), Integer.valueOf(1));
                ToastUtils.showToastText(getApplicationContext(), tips, Toast.LENGTH_LONG);
            }//end if
        } else {
            ToastUtils.showToastText(getApplicationContext(), "No Input Video or Image!", Toast.LENGTH_LONG);
        }//end if
    }// end saveVideo

    /**
     * Mode 1 is stickers and mode 3 is GIFs. If stickers of that type already exist, the matching
     * tab opens (any mode other than 1 opens Gif). If none exist, mode 1 opens the sticker view,
     * mode 3 opens the GIF library, and other modes do nothing.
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

    private void showTextPanel() {
        if (stickerManager == null) {
            stickerManager = new StickerCollection();
        }
        // Type 2 entries are text. Existing text opens the Text tab; otherwise a new text is
        // added.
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
     * The bar is created once, and other panels are released only on that first creation.
     * mediaManager must already exist.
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
                public void onTimeChanged(TimeSeekBar bar, float timeSec) {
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
        // The bar is added to the overlay only once, and it is brought to the front when it is
        // added.
        if (overlayLayout.indexOfChild(timeSeekBar) < 0) {
            overlayLayout.addView(timeSeekBar, margin);
            overlayLayout.bringChildToFront(timeSeekBar);
        }
    }//end showTimeSeekBar

    /**
     * Saved parameters reuse their input list as is. Otherwise the list is built from the selected
     * media, and an empty selection finishes the activity without creating mediaManager.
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
                // Picks a transition in 1..count-1, so entry 0 is never used. At least two
                // transitions must exist.
                int index = rng.nextInt(transManager.getCount() - 1) + 1;
                TransRes tr = transManager.getByIndex(index);
                tr.setDuration(defaultDuration);
                tr.setEnabled(true);

                // Video items become type 0 and keep their trim, color, offset and rotation
                // values. Anything else is cast to ImageMediaItem, so any other item type would
                // fail here.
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
                    resItem.setStartScale(1.0F);
                    resItem.setStartTrans(new PointF(0.0F, 0.0F));

                    // Images zoom from 1.0 to 1.05 over their duration. The end offset of about
                    // -0.025 on each axis is half of that 0.05 growth.
                    resItem.setEndScale(1.05F); //放大
                    resItem.setEndTrans(new PointF(-0.024999976F, -0.024999976F));
                    resItem.setTransRes(tr);
                    resList.add(resItem);
                }//end image
            }//end for
        }//end if

        mediaManager = new SlideshowManager(resList);

        // Thumbnail size is a quarter of the screen width less 40px, so a 1080px screen gives 260.
        mediaManager.setLoaderSize((ScreenUtils.getScreenWidth(this) - 40) / 4);
        mediaManager.setOutputSize(720, 720);
        int videoTime = mediaManager.updateDuration();
        // A zero total duration finishes the activity. Nothing follows in this method, so there is
        // no early return.
        if (videoTime <= 0) {
            ToastUtils.showToastRes(VideoEditorActivity.this, R.string.retry_input_video, Toast.LENGTH_LONG);
            finish();
        }
    }//end initInputRes

    /**
     * Blocks the calling thread for 50 ms after pausing. Interrupts are swallowed.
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
     * The event name is also used as the single key of its parameter map.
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
     * The view is detached only if a parent still holds it. It is then released and the field
     * nulled, so a second call does nothing.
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
     * Shows the play icon and saves the position, even when there is no player.
     */
    @Override
    public void onPlayPaused() {
        if (imageShowView != null) {
            imageShowView.pause();
            currentIcon.setVisibility(View.VISIBLE);
        }
        savePlayPosition();
    }

    /**
     * The loop walks backwards, so removing a child does not shift the indexes still to be
     * checked.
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
     * Each open panel stops its own preview before the main player pauses.
     */
    @Override
    public void onPlayStopped() {
        BaseEditView edit = editView;
        if (edit != null) {
            edit.stopPreview();
        }
        BaseCutView cut = cutView;
        if (cut != null) {
            cut.stopPreview();
        }
        FilterView filter = cropView;
        if (filter != null) {
            filter.stopPreview();
        }
        TransEditView trans = transEditView;
        if (trans != null) {
            trans.stopPreview();
        }
        VideoImageShowView show = imageShowView;
        if (show != null) {
            show.pause();
        }
    }
}
