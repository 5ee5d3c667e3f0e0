/*
 * Runs the reversal of one clip as a foreground service: onStartCommand reads the ReverseParam,
 * startReverse splits the clip into 3 second segments and reverses them one after another on a
 * worker thread through ReverseUtils, then joins them in reversed order with VideoMerger. Progress
 * and the final state go out as broadcasts of SERVICE_ACTION carrying a "state" extra, and a
 * notify helper stops the service after sending the result. The running flag, shared by the worker
 * thread, onDestroy and LocalBinder.cancelReverse, ends the segment loop early; resultSent lets
 * onDestroy report STATE_KILLED when no result was sent.
 */
package org.ixvoro.mediautils.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.mediautils.R;
import org.ixvoro.mediautils.video.jninative.ReverseParam;
import org.ixvoro.mediautils.video.jninative.ReverseUtils;
import com.weldelix.musiclibrary.utils.Logger;

public class ReverseService extends Service {
    public static String SERVICE_ACTION = "org.aurona.mediautils.video.reverseservice";
    public static String ACTION_BROADCAST = "ReverseService.ACTION";
    /**
     * State codes sent in the "state" extra; ReverseManager compares against these fields.
     */
    public static int STATE_PROGRESS = 0;
    public static int STATE_FINISHED = 1;
    public static int STATE_STOPPED = 2;
    public static int STATE_ABORTED = 3;
    public static int STATE_CANCELLED = 4;
    public static int STATE_UNSUPPORTED_FORMAT = 5;
    public static int STATE_ERROR = 6;
    public static int STATE_KILLED = 7;
    /**
     * Counts restarts with a null intent; the fourth one ends the service with STATE_STOPPED.
     */
    int nullIntentCount = 0;
    /**
     * The same object is passed to startReverse and startProc, so the per-segment edits made by
     * the worker thread are what each startProc call sees.
     */
    ReverseParam reverseParam = null;
    int startAttempts = 0;
    /**
     * Reused for every broadcast and replaced on each non-null start; each send overwrites its
     * "state" extra.
     */
    Intent broadcastIntent;
    /**
     * Set by every final broadcast and cleared on each new start; onDestroy reads it to decide
     * whether to send STATE_KILLED.
     */
    boolean resultSent = false;
    Handler mainHandler = new Handler();
    ReverseUtils reverseUtils = null;
    private int procResult = -111;
    private int currentSegment = 0;

    /**
     * Sends STATE_ABORTED from the main thread, marks the result as sent, then stops the service;
     * the other notify methods follow the same steps with their own state.
     */
    private void notifyAborted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastIntent == null)
                    broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                if (broadcastIntent != null) {
                    broadcastIntent.putExtra("state", ReverseService.STATE_ABORTED);
                    sendBroadcast(broadcastIntent);
                    resultSent = true;
                    stopSelf();
                }
            }
        });
    }

    private void notifyError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastIntent == null)
                    broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                if (broadcastIntent != null) {
                    broadcastIntent.putExtra("state", ReverseService.STATE_ERROR);
                    sendBroadcast(broadcastIntent);
                    resultSent = true;
                    stopSelf();
                }
            }
        });
    }

    private void notifyUnsupportedFormat() {
        Log.i("ReverseService", "-----------onMyRecorderNotSupportVideoFormat---------------");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastIntent == null)
                    broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                if (broadcastIntent != null) {
                    broadcastIntent.putExtra("state", ReverseService.STATE_UNSUPPORTED_FORMAT);
                    sendBroadcast(broadcastIntent);
                    resultSent = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Logs a Flurry event named by result whose parameter map holds the single entry result to
     * strType.
     */
    private void reportEvent(String result, String strType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(result, strType);
        FlurryAgent.logEvent(result, map);
    }

    private void notifyFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastIntent == null)
                    broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                if (broadcastIntent != null) {
                    Log.e("ReverseService", "Save video onProcFinish !!!");
                    broadcastIntent.putExtra("state", ReverseService.STATE_FINISHED);
                    sendBroadcast(broadcastIntent);
                    resultSent = true;
                    stopSelf();
                }
            }
        });
    }

    private void notifyStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastIntent == null)
                    broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                if (broadcastIntent != null) {
                    Log.e("ReverseService", "Save video onProcStop !!!");
                    broadcastIntent.putExtra("state", ReverseService.STATE_STOPPED);
                    sendBroadcast(broadcastIntent);
                    resultSent = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Sends progress from the calling thread without marking a result, so the service keeps
     * running.
     */
    private void broadcastProgress(int step) {
        if (broadcastIntent == null)
            broadcastIntent = new Intent(SERVICE_ACTION);
        if (broadcastIntent != null) {
            broadcastIntent.putExtra("step", step);
            broadcastIntent.putExtra("state", ReverseService.STATE_PROGRESS);
            sendBroadcast(broadcastIntent);
        }
    }

    Handler workHandler = new Handler();
    /**
     * Set on each non-null start and cleared by cancel, onDestroy or the end of the worker; the
     * segment loop checks it before each segment.
     */
    boolean running = false;

    /**
     * Deletes the files only when the clip was split; with one segment the single file is the
     * final output and is kept.
     */
    private static void deleteSegments(List<String> fileList, int segmentCount) {
        if (segmentCount > 1) {
            for (String temp : fileList) {
                File delFile = new File(temp);
                if (delFile.exists()) {
                    delFile.delete();
                }
            }
        }
    }

    /**
     * Computes the segment count, creates ReverseUtils with a progress listener, and runs the
     * segments on a new thread; a failed initConfig or missing reverseParam ends with
     * STATE_STOPPED.
     */
    private void startReverse(ReverseParam param) {
        if (reverseParam == null) {
            notifyStopped();
            return;
        }
        reportEvent("VideoEffectFunction", "setartReverse");
        currentSegment = 0;
        procResult = -111;
        // bitRate holds the clip length in milliseconds as filled in by ReverseManager.
        final int durationMs = param.bitRate;
        // the clip is reversed in 3 second segments; a remainder above half a segment gets its own one
        int cutCount = durationMs / 3000;
        final int remain = durationMs % 3000;
        // Examples: 7000 ms gives 2 segments, the 1000 ms remainder joining the last one; 8000 ms
        // gives 3 since 2000 exceeds 1500; 1000 ms gives 1 because no full segment exists.
        if (remain > 0 && (remain > 1500 || cutCount == 0)) {
            cutCount++;
        }
        final int segmentCount = cutCount;
        reverseUtils = new ReverseUtils(new ReverseUtils.OnProcessListener() {
            @Override
            public void onReverseUtilsProcessing(int proc) {
                Log.d("ReverseService", "onReverseUtilsProcessing:proc  " + proc);
                // When this runs, param.bitRate holds the current segment length, so progress is
                // the overall share: e.g. 8000 ms total, segment 1 at 50 percent gives (3000*0.5 +
                // 3000)/8000*100 = 56.
                int percent = (int) (((param.bitRate * ((float) proc / 100) + 3000 * currentSegment) / durationMs) * 100);
                int cutBYms = 3000;
                Log.d("ReverseService", "onReverseUtilsProcessing:cutBYms  " + cutBYms);
                Log.d("ReverseService", "onReverseUtilsProcessing:procVisi  " + percent);
                // Values of 100 or more are not broadcast.
                if (percent < 100) {
                    broadcastProgress(percent);
                }

            }
        });
        boolean first = reverseUtils.initConfig(getApplicationContext());
        if (!first) {
            notifyStopped();
            return;
        }
        final List<String> fileList = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The original range and output name are kept here because param is overwritten
                // for each segment.
                int cutTime = param.startMiSec;
                int overTime = param.endMiSec;
                String outPut = param.outputFileName;
                for (int i = 0; i < segmentCount; i++) {
                    if (!running) {
                        break;
                    }
                    int cutBYms = 3000;
                    param.startMiSec = cutBYms * i + cutTime;
                    // The last segment always ends at the original end, so it also covers a short
                    // remainder, e.g. 3000 to 7000 for a 7000 ms clip.
                    if (i == segmentCount - 1) {
                        param.endMiSec = overTime;
                    } else {
                        param.endMiSec = cutBYms + cutBYms * i + cutTime;

                    }
                    // Guards against a segment running past the original end.
                    if (param.endMiSec > overTime) {
                        param.endMiSec = overTime;
                    }
                    if (segmentCount == 1) {
                        param.outputFileName = outPut;
                    } else {
                        // Split outputs get the index and ".mp4" appended to the final name, e.g.
                        // name0.mp4, name1.mp4; a single segment writes the final file directly.
                        param.outputFileName = outPut + i + ".mp4";
                    }
                    // Any file left from an earlier run is removed before the segment is written.
                    File file = new File(param.outputFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    fileList.add(param.outputFileName);
                    // Each segment carries its own length in bitRate, which the progress listener
                    // above relies on.
                    param.bitRate = param.endMiSec - param.startMiSec;
                    param.muteAudio = true;
                    currentSegment = i;
                    // The first segment that fails ends the loop, and its result is the final state.
                    procResult = reverseUtils.startProc(reverseParam);
                    if (procResult != ReverseUtils.RESULT_OK) {
                        break;
                    }
                }
                // A cancelled or destroyed run removes the segment files and sends nothing here;
                // onDestroy then reports STATE_KILLED if no result was sent.
                if (!running) {
                    deleteSegments(fileList, segmentCount);
                    return;
                }
                // the last segment reversed comes first in the output
                Collections.reverse(fileList);
                // Merging is skipped for a failed run or a single file; a failed merge turns the
                // result into an error.
                if (procResult == ReverseUtils.RESULT_OK && fileList.size() > 1 && !VideoMerger.merge(fileList, outPut)) {
                    procResult = ReverseUtils.RESULT_ERROR;
                }
                if (procResult == ReverseUtils.RESULT_OK) {
                    reportEvent("VideoEffectFunction", "ReverseSuccess");
                }
                // Segment files are removed for every completed run, successful or not.
                deleteSegments(fileList, segmentCount);
                // The result is handled on the main thread, where the notify method posts once
                // more before broadcasting and calling stopSelf.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Maps the ReverseUtils result to a state broadcast; any code not
                                // listed, including the initial -111, gives STATE_STOPPED.
                                if (procResult == ReverseUtils.RESULT_OK) {
                                    notifyFinished();
                                } else if (procResult == ReverseUtils.RESULT_ABORTED) {
                                    notifyAborted();
                                } else if (procResult == ReverseUtils.RESULT_ERROR) {
                                    notifyError();
                                } else if (procResult == ReverseUtils.RESULT_UNSUPPORTED) {
                                    notifyUnsupportedFormat();
                                } else {
                                    notifyStopped();
                                }
                                running = false;
                                Logger.info("SlideShow", String.valueOf(procResult));
                            }
                        });
                        running = false;
                        Logger.info("SlideShow", String.valueOf(procResult));
                    }
                });
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, giving the client access to cancelReverse.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // API 26 and later need a notification channel before the foreground notification can be
        // posted.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "reverse", getString(R.string.reverse_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "reverse")
                .setSmallIcon(android.R.drawable.ic_media_rew).build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // Runs as a foreground service from creation, with a fixed notification id of 1.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        Log.i("ReverseService", "-----------ConvertService-onDestroy--------------");
        // Stops native processing and clears running so the worker loop ends at its next check.
        if (reverseUtils != null) {
            reverseUtils.stopProc(0);
        }
        running = false;
        stopForeground(true);

        // With no final result sent, clients get STATE_KILLED, which ReverseManager uses only to
        // clear started.
        if (!resultSent) {
            if (broadcastIntent == null)
                broadcastIntent = new Intent(SERVICE_ACTION);
            broadcastIntent.putExtra("state", ReverseService.STATE_KILLED);

            this.sendBroadcast(broadcastIntent);
        }

        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("Service", "onStartCommand: ");
        // A null intent comes from a system restart; the first three ask for redelivery, the
        // fourth sends STATE_STOPPED and stops.
        if (intent == null) {
            nullIntentCount++;
            Log.e("Service", "onStartCommand intent is null !!!!!!!!!!!!!!");
            if (nullIntentCount < 4) {
                return Service.START_REDELIVER_INTENT;
            } else {
                Intent broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
                broadcastIntent.putExtra("state", STATE_STOPPED);
                this.sendBroadcast(broadcastIntent);
                resultSent = true;
                stopSelf();
                return Service.START_STICKY;
            }
        } else {
            running = true;
            Log.e("ReverseService", "onStartCommand intent is not null !!!!!!!!!!!!!!");
            // Each non-null start begins a fresh result and broadcast intent before reading the
            // "param" extra.
            resultSent = false;
            broadcastIntent = new Intent(ReverseService.SERVICE_ACTION);
            // A missing param ends the service at once with STATE_STOPPED instead of starting a
            // reversal.
            reverseParam = intent.getParcelableExtra("param");
            if (reverseParam == null) {
                broadcastIntent.putExtra("state", STATE_STOPPED);
                this.sendBroadcast(broadcastIntent);
                resultSent = true;
                stopSelf();
            } else {
                startReverse(reverseParam);
            }
        }
        return Service.START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        /**
         * Clears running so the loop ends, removes the progress listener so no more progress is
         * broadcast, then stops the native processing.
         */
        public void cancelReverse() {
            running = false;
            Log.i("ReverseService", "-----------ConvertService-onDestroy--------------");
            if (reverseUtils != null) {
                reportEvent("VideoEffectFunction", "stopReverse");
                reverseUtils.clearListener();
                reverseUtils.stopProc(0);
            }
        }
    }
}
