/*
 * Reverses a video clip, or a trimmed range of it, by reading its size, duration and rotation,
 * filling a ReverseParam and handing it to ReverseService after a 100 ms delay. The service
 * reports back through broadcasts, which ReverseStateReceiver turns into ReverseListener calls
 * (progress, finish or stop reason). The flag started links the delayed start, stopService and the
 * receiver, which clears it on a final state. Callers construct, optionally call setListener, call
 * start, and call release when done so the receiver, pending start and screen flag are undone.
 */
package org.ixvoro.mediautils.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.ixvoro.mediautils.video.jninative.ReverseParam;
import org.ixvoro.mediautils.video.jninative.ReverseUtils;
import com.weldelix.musiclibrary.utils.Logger;

public class ReverseManager {
    private static final int STOP_REASON_NORMAL = 0;
    private static final int STOP_REASON_CANCELED = 1;
    private static final int STOP_REASON_FORMAT = 2;
    /**
     * Receives callbacks only while non-null; release sets it to null so later broadcasts are
     * ignored.
     */
    public ReverseListener listener = null;
    /**
     * Built in the constructor and adjusted in start before being sent to the service as a
     * parcelable extra.
     */
    ReverseParam param = null;
    Activity activity = null;
    /**
     * True from the moment the delayed start runs until the receiver sees a final state or release
     * runs; stopService does nothing while it is false.
     */
    boolean started = false;
    boolean keepScreenOn = false;
    ReverseUtils reverseUtils = null;
    private int procStatus = -111;
    private int lastProgress = 0;
    Handler handler = new Handler();
    /**
     * Upper bound for the longer displayed side; sizes above it are scaled down in start.
     */
    int maxSize;
    /**
     * Non-null only between registerReceiver and unregisterReceiver, which prevents a double
     * unregister.
     */
    private ReverseStateReceiver receiver = null;

    public ReverseManager(Activity activity, String strInputFile, String strOutputFile, int startMiSec, int endMiSec, boolean keepscreenon, int maxSize) {
        this.activity = activity;
        this.maxSize = maxSize;
        param = new ReverseParam();
        param.inputFileName = strInputFile;
        param.outputFileName = strOutputFile;
        param.startMiSec = startMiSec;
        param.endMiSec = endMiSec;
        // muteAudio marks a trimmed range: true when a start or end is given and the end is either
        // open (0 or less) or after the start, e.g. 0 to 5000 gives true, 5000 to 2000 gives
        // false, and 0 to 0 gives false.
        if ((endMiSec > 0 || startMiSec > 0) && (endMiSec <= 0 || endMiSec > startMiSec)) {
            param.muteAudio = true;
        } else {
            param.muteAudio = false;
        }
        keepScreenOn = keepscreenon;
    }

    private void addScreenFlag() {
        if (keepScreenOn && activity != null)
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns false without an activity, since the running-service check needs a context.
     */
    private boolean isReverseServiceRunning() {
        if (activity == null)
            return false;
        return isServiceRunning(activity.getApplicationContext(), ReverseService.class.getName());
    }

    /**
     * Listens for both service actions so state broadcasts reach the listener; start calls this
     * before posting the service start.
     */
    private void registerReceiver() {
        if (activity != null) {
            IntentFilter filter = new IntentFilter();
            receiver = new ReverseStateReceiver();
            filter.addAction(ReverseService.SERVICE_ACTION);
            filter.addAction(ReverseService.ACTION_BROADCAST);
            activity.registerReceiver(receiver, filter);
        }
    }

    private void clearScreenFlag() {
        if (keepScreenOn && activity != null)
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Failures while unregistering are only logged, so release always goes on to clear the
     * listener.
     */
    private void unregisterReceiver() {
        try {
            if (receiver != null && activity != null) {
                activity.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception ex) {
            Logger.info("SlideShow", ex.toString());
        }
    }

    public void release() {
        // Drops a start that is still waiting in its 100 ms delay, so the service is not started
        // after release.
        handler.removeCallbacksAndMessages(null);
        if (started) {
            stopService();
            this.started = false;
        }
        clearScreenFlag();
        unregisterReceiver();
        listener = null;
    }

    /**
     * Scans the services reported by ActivityManager and returns true on the first whose class
     * name equals serviceName; an empty list gives false.
     */
    public boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        if (services.size() <= 0)
            return false;

        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().toString().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    public void setListener(ReverseListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when there is no param or activity, the input file is missing, width, height or
     * duration read as 0, or any step throws; otherwise 0, with the service started 100 ms later.
     */
    public int start() {
        if (param == null || activity == null) {
            return -1;
        }
        MediaMetadataRetriever retriever = null;
        try {

            File file = new File(param.inputFileName);
            if (!file.exists()) {
                return -1;
            }
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(param.inputFileName);
            String widthContent = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int width = 0;
            if (!TextUtils.isEmpty(widthContent)) {
                width = Integer.parseInt(widthContent);
            }
            String heightContent = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int height = 0;
            if (!TextUtils.isEmpty(heightContent)) {
                height = Integer.parseInt(heightContent);
            }
            String timeContent = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = 0;
            if (!TextUtils.isEmpty(timeContent)) {
                duration = Integer.parseInt(timeContent);
            }
            String rotationContent = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int rotation = 0;
            if (!TextUtils.isEmpty(rotationContent)) {
                rotation = Integer.parseInt(rotationContent);
            }
            // Brings negative rotations into range, e.g. -90 becomes 270, and the next loop turns
            // 450 into 90.
            while (rotation < 0) {
                rotation += 360;
            }
            while (rotation > 360) {
                rotation -= 360;
            }
            // The retriever is released and nulled here so the catch block only releases it if
            // reading metadata failed.
            retriever.release();
            retriever = null;
            if (height == 0 || width == 0 || duration == 0) {
                return -1;
            }
            // scale the displayed size so that its longer side fits maxSize, keeping both sides even
            if ((width > this.maxSize) || (height > this.maxSize)) {
                int perW = width;
                int perH = height;
                // For 90 or 270 degree rotation the stored width and height are swapped, so the
                // scaling works on the displayed orientation.
                if (rotation == 90 || rotation == 270) {
                    perW = height;
                    perH = width;
                }
                if (perW >= perH) {
                    // Example: 1920x1080 with rotation 0 and maxSize 720 gives 1080*720/1920 =
                    // 405, bumped to 406 to be even, and width 720; with rotation 90 it gives
                    // 406x720.
                    perH = (int) (perH * maxSize * 1.0f / perW);
                    if (perH % 2 != 0) {
                        perH += 1;
                    }
                    perW = this.maxSize;
                } else {
                    perW = (int) (perW * maxSize * 1.0f / perH);
                    if (perW % 2 != 0) {
                        perW += 1;
                    }
                    perH = this.maxSize;
                }
                // The scaled width and height are passed to the service in frameRate and volume,
                // with keepOriginal set to true.
                param.keepOriginal = true;
                param.frameRate = perW;
                param.volume = perH;
            }
            if (param.muteAudio) {
                // A range covering the whole clip, 0 up to the exact duration, is treated as
                // untrimmed.
                if (param.startMiSec == 0 && param.endMiSec == duration) {
                    param.muteAudio = false;
                }
            }
            if (param.muteAudio) {
                // An open or too-long end is clamped to the duration and a negative start to 0, so
                // bitRate carries the trimmed length in milliseconds; untrimmed clips carry the
                // full duration instead.
                if (param.endMiSec <= 0 || param.endMiSec > duration) {
                    param.endMiSec = duration;
                }
                if (param.startMiSec < 0) {
                    param.startMiSec = 0;
                }
                param.bitRate = param.endMiSec - param.startMiSec;
            } else {
                param.bitRate = duration;
            }
            // Registering before posting the start ensures no early broadcast from the service is
            // missed.
            registerReceiver();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // started is set when the service is actually started, so a release during the
                    // delay leaves it false.
                    started = true;
                    Intent intent = new Intent(activity.getApplicationContext(), ReverseService.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("param", param);
                    intent.putExtras(bundle);
                    addScreenFlag();
                    activity.getApplicationContext().startService(intent);
                }
            }, 100);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }
        return 0;
    }


    public void stopService() {
        // Stops only if this manager started the service and the system still lists it as running.
        if (started == false || activity == null || isReverseServiceRunning() == false)
            return;
        try {
            Intent intent = new Intent(activity, ReverseService.class);
            activity.stopService(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface ReverseListener {
        /**
         * Values are clamped by the receiver to 0 through 99; completion is reported only through
         * onFinished.
         */
        public void onProgress(int progress);// 0~99

        public void onFinished();

        public void onStopped(int reason);
    }

    /**
     * Maps service state broadcasts onto listener calls and clears started on every final state.
     */
    class ReverseStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("SlideShow", intent.getAction());
            Logger.info("SlideShow", "onReceive");
            if (listener == null) {
                return;
            }
            // A missing state reads as -1, which matches no branch and is ignored.
            int STATE = intent.getIntExtra("state", -1);
            if (STATE == ReverseService.STATE_PROGRESS) {
                int showProgress = intent.getIntExtra("step", 0);
                // Progress is clamped to 0..99, e.g. a step of 100 is reported as 99.
                if (showProgress < 0) {
                    showProgress = 0;
                }
                if (showProgress >= 100) {
                    showProgress = 99;
                }
                Logger.info("SlideShow", "onReceive" + String.valueOf(showProgress));
                listener.onProgress(showProgress);
            } else if (STATE == ReverseService.STATE_FINISHED) {

                started = false;
                listener.onFinished();

            } else if (STATE == ReverseService.STATE_STOPPED
                    || STATE == ReverseService.STATE_ABORTED
                    || STATE == ReverseService.STATE_CANCELLED
                    || STATE == ReverseService.STATE_UNSUPPORTED_FORMAT
                    || STATE == ReverseService.STATE_ERROR) {
                // Aborted and cancelled both map to reason 1, unsupported format to 2, error to 3,
                // and a plain stop to 0.
                started = false;
                Logger.info("onReceive", "stop");
                if (STATE == ReverseService.STATE_ABORTED) {
                    listener.onStopped(STOP_REASON_CANCELED);
                } else if (STATE == ReverseService.STATE_CANCELLED) {
                    listener.onStopped(STOP_REASON_CANCELED);
                } else if (STATE == ReverseService.STATE_UNSUPPORTED_FORMAT) {
                    listener.onStopped(STOP_REASON_FORMAT);
                } else if (STATE == ReverseService.STATE_ERROR) {
                    listener.onStopped(3);
                } else {
                    listener.onStopped(STOP_REASON_NORMAL);
                }
            } else if (STATE == ReverseService.STATE_KILLED) {
                // A killed service only clears started; the listener is not called.
                started = false;

            }
        }
    }


}
