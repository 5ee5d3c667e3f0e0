/*
 * Sets up the app process at startup and offers a few static helpers. onCreate records memory
 * tiers, storage, image paths and the GPU image native library in every process. It does the rest
 * only in the main process: the notification channel, a background thread that loads fonts, online
 * music, GIFs, stickers and themes, analytics, the mobile ads SDK, the rate flag and the crash
 * handler. Other helpers check connectivity, read the process name, preload interstitial ads and
 * show a contact dialog.
 */
package org.ixvoro.slideshow.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.flurry.android.FlurryPerformance;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.cache.AdManager;
import com.weldelix.musiclibrary.resource.OnlineMusicLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import common.app.storage.AppStorage;
import org.ixvoro.rate.RatePrefs;
import org.ixvoro.instatextview.resource.FontManager;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.database.GifLibrary;
import org.ixvoro.slideshow.homeflow.themes.ThemeManager;
import org.ixvoro.slideshow.sticker.online.OnlineStickerManager;
import org.ixvoro.sys.dialog.DialogUtils;
import org.ixvoro.sys.util.CrashHandler;
import com.valvatec.dialog.PreferenceHelper;

public class SlideShowApplication extends Application {
    public InterstitialAd interstitialAd;
    // Device model, system version and the editor's input types, set when the editor opens.
    public String sourceInfo;
    /**
     * Set in onCreate, so getAppContext returns null if it is called before the application is
     * created.
     */
    static Context appContext;
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    long lastTime =0;
    private final static boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * Memory tiers from the per-app heap class in MB, set in onCreate: 32 or less is low, 33 to 63
     * is mid, 64 or more is high. For example, a memory class of 48 sets only isMidMemory.
     */
    public static boolean isLowMemory=false;
    public static boolean isHighMemory=false;
    public static boolean isMidMemory=false;


    public String pendingMessage="";


    private static SlideShowApplication instance = null;
    public static boolean isNetworkAvailable(final Context context) {
        try {
            // Any exception thrown while querying connectivity, including a missing service or
            // permission, falls through to the catch and is treated as connected.
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            return connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable() ? true : false;
        } catch (Exception e) {
            return true;
        }

    }

    public static Context getAppContext() {
        return appContext;
    }

    /***
     * 加载字体
     */
    private void initTypefaces() {
        /*
         * If need background asynchronously loading typefaces, Add asynchronously task
         */
        List<Typeface> tfList = new LinkedList<Typeface>();
        // Runs on the background thread started in onCreate. Each font entry's typeface is loaded,
        // and null results are dropped, so the list passed to InstaTextView3 can be shorter than
        // getCount.
        FontManager mInstaTextSource = new FontManager(this);
        int size = mInstaTextSource.getCount();
        for (int i = 0; i < size; i++) {
            Typeface type = mInstaTextSource.getRes(i).getTypeface(getApplicationContext());
            if (type != null) {
                tfList.add(type);
            }
        }

        InstaTextView3.setTfList(tfList);
    }

    private void initFlurry(){
        try {
            new com.flurry.android.FlurryAgent.Builder().withDataSaleOptOut(false).withCaptureUncaughtExceptions(true).withIncludeBackgroundSessionsInMetrics(true)
                    .withLogLevel(2).withLogEnabled(false).withPerformanceMetrics(FlurryPerformance.ALL)
                    .build(this, "YOUR_FLURRY_API_KEY");
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    public static String getProcessName() {
        try {
            // cmdline holds the process name padded with NUL bytes, and trim removes them because
            // it strips every char at or below a space. A failed read, including an empty file
            // where readLine returns null, returns null.
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private void initAsync(){
        initTypefaces();
        // Each loader has its own try, so one failing does not stop the later ones. Catching
        // Throwable also covers errors such as a missing class or native library, not only
        // exceptions.
        try {
            OnlineMusicLoader.loadOnlineMusic(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            GifLibrary.init(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Stickers and themes share one try, so if sticker setup throws, the themes are not
        // loaded.
        try {
            OnlineStickerManager.init(getApplicationContext(), "SlideShow", null);
            ThemeManager.getInstance().loadThemes(getApplicationContext(), null);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    public void createNotificationChannel() {
        // 创建NotificationChannel
        NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
        // The channel is silent: no sound, no vibration and no badge. Its id and its visible name
        // are both notificationChannelId.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        // 注册通道，注册后除非卸载再安装否则不改变
        NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void initAdCache() {
        List<String> idList = AdConfig.getMainInterAdIds();
        String preferredId = AdConfig.getVideoBackInterAdId();
        // The cache is configured and the primary ad loaded only when some of the listed unit ids
        // are missing from it; otherwise the call does nothing. An empty preferred id leaves the
        // primary unit as the cache sets it.
        if (AdManager.getInstance().hasMissingUnit(idList)) {
            AdManager.getInstance().setContext(getApplicationContext());
            AdManager.getInstance().setUnitIds(idList);
            if (!TextUtils.isEmpty(preferredId)) {
                AdManager.getInstance().setPrimaryUnitId(preferredId);
            }
            AdManager.getInstance().loadPrimaryAd();
        }
    }


    public static String notificationChannelId="save";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so classes kept in secondary dex files can be loaded by the
        // startup code that follows.
        MultiDex.install(base);  //这里要mutiDex.install
    }


    int memoryClass;
    @Override
    public void onCreate()  {
        super.onCreate();

        appContext = getApplicationContext();
        AppStorage.init(this);
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = manager.getMemoryClass();
        isLowMemory = manager.getMemoryClass() <= 32;
        if (manager.getMemoryClass()>32 && manager.getMemoryClass() < 64)
            isMidMemory=true;
        isHighMemory = manager.getMemoryClass() >= 64;
        SlideShowStore.initPaths(appContext);
        String processName = getProcessName();
        try {
            // A failure to load the native GPU library is swallowed, so startup continues without
            // it.
            GPUImageNativeLibrary.initGpuNativeLibrary( this );
        } catch (Throwable e) {

        }
        // onCreate runs in every process of the app, and only the main process is named after the
        // package. Helper processes, and any case where the name could not be read, skip
        // everything below.
        if (!TextUtils.isEmpty(processName) && processName.equals(getPackageName())) {
            // NotificationChannel exists only from API 26 (Android O), so older systems skip
            // channel creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }

            // Fonts, music, GIFs, stickers and themes load off the main thread, while analytics
            // and ads setup below run on it.
            new Thread(()->  {
                initAsync();
            }).start();
            initFlurry();
            com.andview.refreshview.utils.LogUtils.enableLog(false);
            //init ad
            try {
                MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The rate flag is raised only when no value is stored under this preference key.
            if (PreferenceHelper.getPreference(appContext, "app_initialize_config", "version_code_number") == null) {
                RatePrefs.rateFlag = true;
            }
            CrashHandler.init(this);
        }

    }

    public void releaseResources(){
    }
    public void reserveResources(){
    }

    public static boolean isInitialized= true;

    public static boolean isTrialMode=false;

    public static void showContactDialog(Activity act)
    {
        Resources res=act.getResources();
        // The dialog has no title; the message joins a colon, the contact text, the support
        // address and the app's package name.
        DialogUtils.showMessage(act,null,res.getString(R.string.tip),":"+res.getString(R.string.contact_us)+res.getString(R.string.email_address_support)+act.getApplicationInfo().packageName);
    }

}
