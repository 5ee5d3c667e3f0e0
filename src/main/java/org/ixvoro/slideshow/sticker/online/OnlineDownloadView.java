/*
 * Activity that shows one online sticker group, picked by the "resUniqid" extra, with a preview,
 * an item grid and one action button that either downloads or applies the group. A download starts
 * a FileDownloader for the zip; its ZipDownloadCallback turns progress and the outcome into
 * messages 1, 2 and 3 for handler. Message 2 fetches the group icon, then onDownloadFinished
 * records the group in StickerManager and switches the progress views to Apply. applyAndFinish
 * rebuilds the group's items from the extracted files and either returns a result or opens the
 * editor selector, depending on "download_into". onCreate reads the extras before initViews and
 * populate.
 */
package org.ixvoro.slideshow.sticker.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import beauty.musicvideo.videoeditor.videoshow.R;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.sticker.DownloadView;
import org.ixvoro.slideshow.sticker.StickerDirs;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import org.ixvoro.sys.onlineImage.OnlineImageLoader;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.dobest.sysutillib.zip.ZipUtil;

public class OnlineDownloadView extends Activity implements View.OnClickListener, IStickerOnline {

    /**
     * Set to this activity in onCreate and used by the views, loaders and handler below.
     */
    Context context;

    String resourceId;
    StickerCategory sticker;

    ImageView previewImage;
    TextView nameText;
    MyGridView gridView;
    FrameLayout backButton;
    FrameLayout actionButton;
    TextView actionText;
    private LinearLayout progressContainer;
    private RoundedRectProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * From the "init_page" extra; applyAndFinish returns the group name as a result only when
     * downloadInto is 2 and this is 0.
     */
    int initPage = 0;
    StickerPreviewAdapter adapter = null;

    /**
     * From the "download_into" extra, default 0. Values 1 to 4 choose how onDownloadFinished
     * updates StickerManager and how applyAndFinish exits; any other value skips the manager
     * update and opens the selector.
     */
    int downloadInto;
    private boolean isForResult;

    private boolean isApplyMode = false;

    private int screenWidth = 0;

    /**
     * Created in populate only when the sticker starts at state 0, so it stays null for a group
     * that opens already in state 2.
     */
    private DownloadView applyView = null;

    private StickerManager stickerManager = null;

    private InterstitialAd interstitialAd;


    /**
     * Uses the application's shared ad. If there is none, or it is neither loaded nor loading,
     * releaseResources is called first; whatever ad the application then holds is kept for
     * onBackPressed.
     */
    private void loadInterstitialAd() {
        SlideShowApplication application = (SlideShowApplication) getApplication();
        if (application != null && (application.interstitialAd == null || (!application.interstitialAd.isLoaded() && !application.interstitialAd.isLoading()))) {
            application.releaseResources();
        }
        if (application != null && application.interstitialAd != null) {
            interstitialAd = application.interstitialAd;
        }
    }

    /**
     * Listener handed to FileDownloader. Progress and the final outcome become messages for
     * handler so that view updates run on the handler's thread; onError itself runs on the
     * download thread.
     */
    public class ZipDownloadCallback implements FileDownloader.DownloadListener {
        private String zipPath;
        private String targetDir;

        /**
         * Number of entries the extracted directory must hold, taken from sticker.getSize(); -1 is
         * only the field default.
         */
        private int expectedCount = -1;

        public ZipDownloadCallback(int expectedCount, String zipPath, String tragetDir) {
            this.zipPath = zipPath;
            this.targetDir = tragetDir;
            this.expectedCount = expectedCount;
        }

        @Override
        public void onError() {
            // Removes a partial zip. FileDownloader still calls onSuccess after this, which then
            // has no zip to extract.
            deleteFile(zipPath);
        }

        @Override
        public void onProgress(Integer... value) {
            // arg1 carries the 0-100 percentage computed by FileDownloader.
            Message message = new Message();
            message.what = 1;
            message.arg1 = value[0];
            handler.sendMessage(message);
        }

        @Override
        public void onSuccess(Object result) {
            try {
                unzip(zipPath, targetDir);
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteFile(zipPath);

            File f = new File(targetDir);
            if (f.isDirectory()) {
                File[] subs = f.listFiles();
                if (subs.length > 0) {
                    for (File file : subs) {
                        if (file.isDirectory()) {
                            deleteDirectory(file);
                        }
                    }

                    // Only plain files remain after subdirectories are removed. Example:
                    // expectedCount 12 with 12 files and one nested folder leaves 12 and sends
                    // message 2; 11 files, or none, counts as failure.
                    if (f.listFiles().length == 0 || f.listFiles().length != expectedCount) {
                        // 解压错误，需要删除文件夹
                        onUnzipFailed(f);
                    } else {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                } else {
                    // 解压错误，需要删除文件夹
                    onUnzipFailed(f);
                }
            } else {
                // 解压错误，需要删除文件夹
                onUnzipFailed(f);
            }
        }

        /**
         * Deletes one level only: direct children, then the directory. A child that is itself a
         * non-empty directory is not removed, and then the parent delete also fails.
         */
        public void deleteDirectory(File file) {
            if (file.isDirectory()) {
                File[] fs = file.listFiles();
                for (File f : fs) {
                    f.delete();
                }
                file.delete();
            }
        }

        /**
         * Removes the extracted directory and sends message 3 so the screen returns to its
         * downloadable state.
         */
        public void onUnzipFailed(File f) {
            deleteDirectory(f);

            Message message = new Message();
            message.what = 3;
            handler.sendMessage(message);
        }

        public void deleteFile(String path) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }

        public void unzip(String loadLocation, String extractLocation) throws ZipException {
            ZipUtil.unzip(loadLocation, extractLocation);
        }
    }

    /**
     * Runs on the thread that created the activity. What 1 updates progress, 2 finishes a verified
     * extraction, 3 resets after failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int i = msg.arg1;
                    // 100 is held at 99 so that only onDownloadFinished shows completion; once the
                    // bar is past 70, 99 maps to (int)(99*0.3)+70 = 99.
                    if (i == 100) {
                        i = 99;
                    }
                    progressBar.setProgress(i);
                    if (applyView != null) {
                        applyView.setProgress(i);
                    }
                    actionButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // The group icon is stored under icons/ and named after the group; if it
                    // already exists nothing is fetched, and a failed icon fetch still finishes
                    // the download.
                    File dirFile = new File(StickerDirs.getStickerDir(context) + "/icons");
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    File iconPath = new File(dirFile.getAbsolutePath() + "/" + sticker.getName());
                    if (iconPath.exists()) {
                        onDownloadFinished();
                    } else {
                       OnlineImageLoader.getInstance().downloadImage(context, sticker.getIconFileName(), iconPath.getAbsolutePath(),
                                new OnlineImageLoader.ImageLoadListener() {

                                    @Override
                                    public void onLoaded(String path) {
                                        onDownloadFinished();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        onDownloadFinished();


                                    }
                                });

                    }
                    break;
                case 3:
                    // Resets the sticker to state 0 and restores the click listener removed when
                    // the download began, so the next tap retries.
                    progressContainer.removeAllViews();
                    progressContainer.setVisibility(View.GONE);
                    actionText.setText("DownLoad Failed");
                    actionButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    actionButton.setOnClickListener(OnlineDownloadView.this);
                    sticker.setState(0);
                    applyView.setProgress(0);
                    progressBar.setProgress(0);
                    break;
            }
        }
    };

    /**
     * Runs on the handler thread once the files and icon are in place. It records the group in
     * StickerManager's sort order, switches both progress views to an Apply state and sets the
     * sticker to state 2, which routes the next action-button tap to applyAndFinish.
     */
    public void onDownloadFinished() {
        if (downloadInto == 2
                || downloadInto == 3
                || downloadInto == 4) {
            String currSortConfig = stickerManager.getSortConfig();
            String sortConfig = null;
            // The group name is prepended to the stored sort string: current ";a;b;" and name "c"
            // give ";c;a;b;", and a null or empty string gives ";c;". Values 2, 3 and 4 then
            // reload the manager and recompute its pages.
            if (currSortConfig == null || currSortConfig.length() == 0) {
                sortConfig = ";" + sticker.getName() + ";";
            } else {
                sortConfig = ";" + sticker.getName() + currSortConfig;
            }
            stickerManager.saveSortConfig(sortConfig);
            stickerManager.refresh();
            stickerManager.computePages();

        } else if (downloadInto == 1) {

            // 更新系统贴纸缓存配置
            String currSortConfig = stickerManager.getSortConfig();
            String sortConfig = null;
            if (currSortConfig == null || currSortConfig.length() == 0) {
                sortConfig = ";" + sticker.getName() + ";";
            } else {
                sortConfig = ";" + sticker.getName() + currSortConfig;
            }
            stickerManager.saveSortConfig(sortConfig);

            // Update the local cache in stickerManager
            String groupName = sticker.getName();

            // For value 1 the manager is not reloaded; instead the cached group with the same name
            // is rebuilt from the extracted files: state 2, SDCARD source, icon under icons/, and
            // one bitmap item per file in listFiles order, indexed from 0.
            List<?> groups = stickerManager.getGroups();
            for (int i = 0; i < groups.size(); i++) {
                StickerCategory ss = (StickerCategory) groups.get(i);
                if (ss.getName().equals(groupName)) {
                    ss.setState(2);
                    ss.setSource(StickerCategory.SourceType.SDCARD);
                    File f = new File(StickerDirs.getStickerDir(this) + "/" + ss.getName());
                    if (f.exists() && f.isDirectory()) {
                        File[] subs = f.listFiles();
                        String iconName = f.getName();
                        String iconPath = StickerDirs.getStickerDir(context) + "/" + "icons" + "/" + iconName;
                        ss.setIconPath(iconPath);
                        ss.getItems().clear();

                        for (int j = 0; j < subs.length; j++) {
                            ss.addItem(StickerManager.getInstance(this).createBitmapSticker(f.getName(), subs[j].getAbsolutePath(), j, DownloadSourceUtil.DownloadSource.CACHE));
                        }
                    }
                    break;
                }
            }

        }

        // applyView exists only for groups that started at state 0; it receives the same 100 and
        // Apply text as the inline bar.
        if (applyView != null) {
            applyView.setOnApplyClicked(new DownloadView.OnApplyListener() {
                @Override
                public void onCancelClicked(boolean isHeavyTask) {
                    // Both callbacks log and close the overlay. Only the apply button goes on to
                    // apply the sticker.
                    if (isHeavyTask) {
                        logEvent("stickers_download_click", "heavy_progress_close");
                    } else {
                        logEvent("stickers_download_click", "light_progress_close");
                    }
                    progressContainer.removeAllViews();
                    progressContainer.setVisibility(View.GONE);
                }

                @Override
                public void onApplyClicked(boolean isHeavyTask) {
                    if (isHeavyTask) {
                        logEvent("stickers_download_click", "heavy_progress_apply");
                    } else {
                        logEvent("stickers_download_click", "light_progress_apply");
                    }
                    progressContainer.removeAllViews();
                    progressContainer.setVisibility(View.GONE);
                    applyAndFinish();
                }
            });
            applyView.setProgress(100);
            applyView.setTextString("Apply");
        }
        // Past 70, setProgress(100) maps to 100, the next draw shows Apply and onFinished restores
        // the action button; if the bar is still below 70, the stored target makes its animation
        // jump to 100 on reaching 70.
        progressBar.setProgress(100);
        progressBar.setTextString("Apply");
        // Restores the listener cleared when the download started; with state 2 the next tap
        // applies.
        actionButton.setOnClickListener(this);
        sticker.setState(2);
    }

    /**
     * Rebuilds the sticker's items from the extracted directory, then exits according to
     * downloadInto and initPage.
     */
    public void applyAndFinish() {
        sticker.setSource(StickerCategory.SourceType.SDCARD);

        File f = new File(StickerDirs.getStickerDir(this) + "/" + sticker.getName());
        if (f.exists() && f.isDirectory()) {
            File[] subs = f.listFiles();
            String iconPath = StickerDirs.getStickerDir(context) + "/" + "icons" + "/" + f.getName();
            sticker.setIconPath(iconPath);
            sticker.getItems().clear();

            for (int i = 0; i < subs.length; i++) {
                sticker.addItem(StickerManager.getInstance(this).createBitmapSticker(f.getName(), subs[i].getAbsolutePath(), i, DownloadSourceUtil.DownloadSource.CACHE));
            }

        }

        // 1 returns RESULT_OK with no data; 2 with initPage 0 returns the group name; 4 with
        // isForResult set leaves the activity open and returns nothing; every other combination
        // opens TemplateMultiVideoSelectorActivity on the Sticker tab with the group name, without
        // finishing this activity.
        if (downloadInto == 1) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        } else if (downloadInto == 2 && initPage == 0) {
            Intent i = new Intent();
            i.putExtra("group_name", sticker.getName());
            setResult(RESULT_OK, i);
            finish();
        } else if (downloadInto == 4) {
            if (isForResult) {
                return;
            } else {
                Intent intent = new Intent(OnlineDownloadView.this, TemplateMultiVideoSelectorActivity.class);
                intent.putExtra("menu_mode", 1);
                intent.putExtra("bottom_type", VideoEditorActivity.EditTab.Sticker.ordinal());
                intent.putExtra("group_name", sticker.getName());
                startActivity(intent);
            }

        } else {
            Intent intent = new Intent(OnlineDownloadView.this, TemplateMultiVideoSelectorActivity.class);
            intent.putExtra("menu_mode", 1);
            intent.putExtra("bottom_type", VideoEditorActivity.EditTab.Sticker.ordinal());
            intent.putExtra("group_name", sticker.getName());
            startActivity(intent);
        }
    }

    /**
     * Flurry event with a one-entry map whose key repeats the event name, for example
     * stickers_download_click mapped to back.
     */
    public void logEvent(String eventName, String argName) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(eventName, argName);
        FlurryAgent.logEvent(eventName, eventParams);
    }

    @Override
    public void onBackPressed() {
        // An open overlay is only hidden; the download keeps running and the activity stays.
        if (progressContainer.getVisibility() == View.VISIBLE) {
            progressContainer.setVisibility(View.GONE);
            return;
        }
        logEvent("stickers_download_click", "back");
        // The interstitial is shown before the activity finishes.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;

            case R.id.stickerActionButton:
                // State 0 starts a download and state 2 applies. The state 1 set here while
                // downloading, together with the removed listener, makes taps do nothing until the
                // outcome arrives.
                if (sticker.getState() == 0) {
                    if (!SlideShowApplication.isNetworkAvailable(getApplicationContext())) {
                        ToastUtils.showToastText(context, "please open the network!", Toast.LENGTH_SHORT);
                        return;
                    }
                    logEvent("stickers_download_click", "free");
                    sticker.setState(1);
                    actionButton.setOnClickListener(null);
                    actionButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.startAnimation();

                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer.removeAllViews();
                    if (applyView != null) {
                        applyView.reset();
                        progressContainer.addView(applyView);
                        applyView.cancelDownload();
                        // Consuming every touch keeps taps from reaching the screen under the
                        // overlay.
                        progressContainer.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }

                    File basedir = new File(StickerDirs.getStickerDir(this));
                    if (!basedir.exists()) {
                        basedir.mkdirs();
                    }

                    // The zip goes to <stickerDir>/<name>.zip and is extracted into
                    // <stickerDir>/<name>; the download URL comes from getTitle and the expected
                    // file count from getSize.
                    FileDownloader loader = new FileDownloader();
                    loader.execute(sticker.getTitle(), basedir.getAbsolutePath() + "/" + sticker.getName() + ".zip");
                    // The listener is attached after the thread starts; FileDownloader reads it
                    // only when a callback fires.
                    loader.setListener(new ZipDownloadCallback(sticker.getSize(),
                            basedir.getAbsolutePath() + "/" + sticker.getName() + ".zip", basedir.getAbsolutePath() + "/" + sticker.getName()));// 下载完成后的保存地址
                } else if (sticker.getState() == 2) {
                    logEvent("stickers_download_click", "apply");
                    applyAndFinish();
                }

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressContainer.getVisibility() == View.VISIBLE) {
                progressContainer.setVisibility(View.GONE);
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Needs initViews first. With a null sticker only the adapter is set. States 0 and 2 set the
     * button's text, color and listener; any other state leaves the action button without a click
     * listener.
     */
    public void populate() {
        adapter = new StickerPreviewAdapter(context, sticker);
        gridView.setAdapter(adapter);

        if (sticker == null)
            return;

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        if (sticker.getState() == 0) {
            isApplyMode = false;
            actionButton.setOnClickListener(this);
            // isEnabled only picks between two labels for the same download action.
            if (sticker.isEnabled()) {
                actionText.setText("download");
            } else {
                actionText.setText("Free");
            }
            actionButton.setBackgroundColor(Color.parseColor("#ffaa22"));
            applyView = new DownloadView(context);
        } else if (sticker.getState() == 2) {
            isApplyMode = true;
            actionButton.setOnClickListener(this);
            actionText.setText("Apply");
            actionButton.setBackgroundColor(Color.parseColor("#ff6622"));
        }

        int w = ScreenUtils.getScreenWidth(context);
        // The preview keeps a 180:101 aspect; a 1080 px wide screen gives 1080*101/180 = 606 px.
        int h = (int) (w * 101.0f / 180.0f);
        previewImage.getLayoutParams().width = w;
        previewImage.getLayoutParams().height = h;
        com.bumptech.glide.RequestBuilder<Bitmap> objectRequestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
        options.dontAnimate();
        options.placeholder(R.drawable.iv_empty_image);
        options.centerCrop();
        objectRequestBuilder.load(sticker.getImageUrl()).apply(options).into(previewImage);
        String name = sticker.getName();
        // Capitalises the first character; the name must be non-empty or substring throws.
        name = name.substring(0, 1).toUpperCase() + name.substring(1);//首字母大写
        nameText.setText(name);
        previewImage.setFocusable(true);
        previewImage.setFocusableInTouchMode(true);
        previewImage.requestFocus();
    }

    public void initViews() {
        previewImage = (ImageView) findViewById(R.id.previewImage);
        nameText = (TextView) findViewById(R.id.sticerNameText);
        gridView = (MyGridView) findViewById(R.id.stickerGridView);
        backButton = (FrameLayout) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        actionButton = (FrameLayout) findViewById(R.id.stickerActionButton);
        actionText = (TextView) findViewById(R.id.actionText);
        progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
        progressBar = (RoundedRectProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // onFinished fires once when the bar reaches 100 with text set, and swaps the bar back for
        // the action button labelled Apply.
        progressBar.setOnProgressListener(new RoundedRectProgressBar.OnProgressListener() {

            @Override
            public void onProgressChanged(int progress) {

            }

            @Override
            public void onFinished() {
                actionText.setText("Apply");
                actionButton.setBackgroundColor(Color.parseColor("#ff6622"));
                actionButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fb_sticker_download_sticker);

        screenWidth = ScreenUtils.getScreenWidth(this);

        context = this;
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        resourceId = intent.getStringExtra("resUniqid");
        if (TextUtils.isEmpty(resourceId)) {
            finish();
            return;
        }
        downloadInto = intent.getIntExtra("download_into", 0);
        isForResult = intent.getBooleanExtra("isForResult", false);

        initPage = intent.getIntExtra("init_page", 0);
        stickerManager = StickerManager.getInstance(context);
        if (stickerManager.getAllStickers().size() <= 0 && !isFinishing()) {

            finish();
            return;
        }

        // resUniqid is looked up as a sticker name.
        sticker = stickerManager.findStickerByName(resourceId);

        initViews();
        populate();
        loadInterstitialAd();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }

}
