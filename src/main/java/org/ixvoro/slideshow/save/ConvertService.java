/*
 * Foreground service that runs one save job described by a VideoConvertParam and reports its state
 * through broadcasts with action ACTION_INTENT_RECEIVER. onStartCommand reads the "param" extra
 * and calls startDeal, which picks DealVideo, AudioDeal or VideoConverter by procMode. Progress
 * from a worker goes through processing as a "step" extra with state DOING. An end event goes to a
 * helper that posts to mHandler to broadcast the final state, set isStopService and stop the
 * service. onDestroy releases the held workers, sends SERVER_FINISH if no end state was broadcast,
 * and kills the process.
 */
package org.ixvoro.slideshow.save;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import org.ixvoro.media.transcode.VideoConverter;
import org.ixvoro.media.codec.video.transcode.VideoUtils;
import org.ixvoro.mediautils.audiodeal.AudioDeal;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.useless.ISave;
import org.ixvoro.slideshow.utils.MediaCodecLogger;

/**
 * 说明 : 如果销毁界面了，视频在保存，可在后台执行保存工作
 */
public class ConvertService extends Service implements ISave {

    private static final String TAG = "SlideShow";
    private static final boolean isShowDebug = false;

    /**
     * Values of the "state" extra in each broadcast. DOING comes with a "step" percentage; the
     * other values are end states, and SERVER_FINISH is sent from onDestroy.
     */
    public static int INTENT_RECEIVER_STATE_FINISHED = 1;
    public static int INTENT_RECEIVER_STATE_STOPED = 2;
    public static int INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY = 3;
    public static int INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY = 4;
    public static int INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC = 5;
    public static int INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC = 6;
    public static int INTENT_RECEIVER_STATE_SERVER_FINISH = 7;
    public static int INTENT_RECEIVER_STATE_DOING = 0;
    public static String ACTION_INTENT_RECEIVER = "org.ixvoro.slideshow.save.ConvertService";

    VideoUtils videoUtils;
    VideoConvertParam param = null;
    DealVideo dealVideo = null;
    AudioDeal dealAudio = null;
    VideoConverter videoConverter = null;
    /**
     * Mode handed to VideoConverter.setMode; reset to 0 on each start and on destroy.
     */
    int scaleType = 0;
    /**
     * Last percentage passed on by the VideoConverter progress callback, used to drop repeats
     * before they reach processing.
     */
    int curProc = 0;
    /**
     * Broadcast intent reused across reports. Extras accumulate on it, so an end-state broadcast
     * sent after progress still carries the last "step".
     */
    Intent bcIntent;
    /**
     * Set once an end state has been reported, so that onDestroy does not also send SERVER_FINISH;
     * cleared when a new job starts.
     */
    boolean isStopService = false;
    /**
     * Created on the main thread with its looper, so end-state broadcasts and decoder retries
     * posted from worker callbacks run on the main thread.
     */
    Handler mHandler = new Handler();
    /**
     * Target size for the VideoConverter path, stepped down by getNextWidthHeight after each
     * decoder failure.
     */
    int mOutputWidth = 0;
    int mOutputHeight = 0;
    /**
     * Width divided by height of the requested size. It is set once per start and kept across
     * retries, so each smaller size keeps the same shape.
     */
    float videoWidthHeightRate = 1.0f;
    /**
     * Highest step already broadcast; starts at -1 so that a first value of 0 is still sent.
     */
    int procBak = -1;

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
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through start intents
        // and answers with broadcasts.
        return null;
    }


    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate: ");
        super.onCreate();
        // From API 26 a notification needs a channel, so the builder takes the app's channel id;
        // older versions use the bare constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = new Notification.Builder(this, SlideShowApplication.notificationChannelId).build();
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(1, notification);
        } else {
            Notification notification = new Notification();
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(1, notification);
        }

    }


    @Override
    public void onDestroy() {
        stopForeground(true);

        scaleType = 0;

        // Each worker is released and nulled. AudioDeal is stopped first, and its errors are only
        // printed so the rest of the teardown still runs.
        if (dealVideo != null) {
            dealVideo.release();
            dealVideo = null;
        }

        if (dealAudio != null) {
            try {
                dealAudio.stop();
                dealAudio.release();
                dealAudio = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (videoUtils != null) {
            throw null;
        }

        if (videoConverter != null) {
            videoConverter.cancel();
            videoConverter.release();
            videoConverter = null;
        }

        if (bcIntent == null) {
            bcIntent = new Intent(ACTION_INTENT_RECEIVER);
        }

        // isStopService is false when the service is destroyed before any end state was reported,
        // for example while a job is still running, so listeners get SERVER_FINISH instead.
        if (!isStopService) {
            if (bcIntent == null) {
                bcIntent = new Intent(ACTION_INTENT_RECEIVER);
            }
            bcIntent.putExtra("state", INTENT_RECEIVER_STATE_SERVER_FINISH);
            sendBroadcast(bcIntent);
        }
        stopForeground(true);

        super.onDestroy();

        // Ends the whole process after teardown, which also clears static state such as
        // reStartCnt.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Counts null-intent restarts across every instance in this process.
     */
    static int reStartCnt = 0;

    @Override
    public void onLowMemory() {
        Log.e(TAG, "onLowMemory !!!!!!");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without one. Counts 1, 2 and 3
        // return the base result; on the fourth the job is reported as stopped and the service
        // ends.
        if (intent == null) {
            Log.e("Service", "onStartCommand intent is null !!!!!!!!!!!!!!");
            reStartCnt++;
            if (reStartCnt < 4) {
                return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
            } else {
                Intent bcIntentx = new Intent(ACTION_INTENT_RECEIVER);
                bcIntentx.putExtra("state", INTENT_RECEIVER_STATE_STOPED);
                sendBroadcast(bcIntentx);
                releaseWakeLock();
                isStopService = true;
                stopSelf();
                return Service.START_STICKY;
            }
        }
        // A new job clears the end flag and starts from a fresh intent, dropping extras left by
        // the previous job.
        isStopService = false;
        bcIntent = new Intent(ACTION_INTENT_RECEIVER);

        param = (VideoConvertParam) intent.getParcelableExtra("param");
        // Without a param there is nothing to run, so STOPED is broadcast and the service stops at
        // once.
        if (param == null) {
            bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED);
            sendBroadcast(bcIntent);
            releaseWakeLock();
            isStopService = true;
            stopSelf();
        } else {
            scaleType = 0;
            mOutputWidth = param.outputWidth;
            mOutputHeight = param.outputHeight;

            // For example, 1920x1080 gives about 1.778; multiplying by 1.0f avoids integer
            // division, which would give 1.
            videoWidthHeightRate = mOutputWidth * 1.0f / mOutputHeight;
            startDeal();
        }
        super.onStartCommand(intent, flags, startId);
        // Not sticky, so the system does not recreate the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }


    private void releaseWakeLock() {
    }


    /**
     * Steps the long side down to the next of 1920, 1280, 720 and 640 that is strictly below it,
     * then fits the other side to videoWidthHeightRate. For example, 2560x1440 becomes 1920x1080,
     * then 1280x720, 720x404 and 640x360. At 640 or less no step is left, newWidth stays 0 and the
     * size becomes 0x0, which the retry check treats as giving up.
     */
    private void getNextWidthHeight() {
        int max = mOutputWidth > mOutputHeight ? mOutputWidth : mOutputHeight;

        int newWidth = 0;
        if (max > 1920) {
            newWidth = 1920;
        } else if (max > 1280) {
            newWidth = 1280;
        } else if (max > 720) {
            newWidth = 720;
        } else if (max > 640) {
            newWidth = 640;
        }

        // For portrait shapes the height would exceed the step, so the step becomes the height
        // instead. For example, 1080x1920 (rate 0.5625) steps to 1280 and gets a height of 2275,
        // so the result is 720x1280.
        int newHeight = (int) (newWidth * 1.0f / videoWidthHeightRate);
        if (newHeight > newWidth) {
            newHeight = newWidth;
            newWidth = (int) (newWidth * videoWidthHeightRate);
        }

        // Both sides are kept even, so an odd result such as 405 becomes 404.
        if (newHeight % 2 == 1) {
            newHeight -= 1;
        }

        if (newWidth % 2 == 1) {
            newWidth -= 1;
        }

        mOutputWidth = newWidth;
        mOutputHeight = newHeight;
    }

    /**
     * Reports an unsupported audio format and stops the service. It posts to mHandler so the
     * broadcast and stopSelf run on the main thread, whatever thread the callback came from.
     */
    private void notSupportAudioFormat() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bcIntent == null) bcIntent = new Intent(ACTION_INTENT_RECEIVER);
                if (bcIntent != null) {
                    bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC);
                    sendBroadcast(bcIntent);
                    releaseWakeLock();
                    isStopService = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Same pattern as above, with the NO_VIDEO_DECODEC state.
     */
    private void notSupportVideoFormat() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bcIntent == null) bcIntent = new Intent(ACTION_INTENT_RECEIVER);
                if (bcIntent != null) {
                    bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC);
                    sendBroadcast(bcIntent);
                    releaseWakeLock();
                    isStopService = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Reports success with state FINISHED and stops the service, posted to the main thread like
     * the other end reports.
     */
    private void procFinish() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bcIntent == null) {
                    bcIntent = new Intent(ACTION_INTENT_RECEIVER);
                }
                if (bcIntent != null) {
                    bcIntent.putExtra("state", INTENT_RECEIVER_STATE_FINISHED);
                    sendBroadcast(bcIntent);
                    releaseWakeLock();
                    isStopService = true;
                    stopSelf();
                }
            }
        });
    }

    private void procStop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bcIntent == null) bcIntent = new Intent(ACTION_INTENT_RECEIVER);
                if (bcIntent != null) {
                    bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED);
                    sendBroadcast(bcIntent);
                    releaseWakeLock();
                    isStopService = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Broadcasts progress only when it rises above the highest step sent so far. For example, 5,
     * 5, 4, 7 sends 5 and 7; repeats and drops are ignored.
     */
    private void processing(int proc) {
        if (proc > procBak) {
            procBak = proc;
            if (bcIntent == null) bcIntent = new Intent(ACTION_INTENT_RECEIVER);
            if (bcIntent != null) {
                bcIntent.putExtra("step", proc);
                bcIntent.putExtra("state", INTENT_RECEIVER_STATE_DOING);
                sendBroadcast(bcIntent);
            }
        }
    }

    /**
     * procMode 0 and 4 (the video editor's slides) use DealVideo, 1 and 2 use AudioDeal, and any
     * other value uses VideoConverter.
     * It runs again on each decoder retry.
     */
    private void startDeal() {
        // Initialises the GPUImage native library before any worker is created.
        GPUImageNativeLibrary.initGpuNativeLibrary(getApplicationContext());

        int procMode = param.procMode;
        if (procMode == 0 || procMode == 4) {
            Log.e(TAG, "startDeal: DealVideo");
            dealVideo = new DealVideo(getApplicationContext(), param);
            dealVideo.setDealVideoListener(new DealVideo.DealVideoListener() {
                @Override
                public void onProcPercent(float percent) {
                    processing((int) (percent * 100));
                }

                @Override
                public void onProcStop(int failReason) {
                    procStop();
                }

                @Override
                public void onProcFinish(int procOkReason) {
                    procFinish();
                }
            });

            // A -1 from prepareAndStartDealVideo means the job could not start, and it is reported
            // as stopped.
            if (dealVideo.prepareAndStartDealVideo() == -1) {
                procStop();
            }

        } else if (procMode == 1 || procMode == 2) {
            AudioDeal.OutputFormat outputFormat = AudioDeal.OutputFormat.OUT_PUT_WAV;
            // WAV by default, MP3 when the param asks for it.
            if (param != null && param.isSaveAsMp3) {
                outputFormat = AudioDeal.OutputFormat.OUT_PUT_MP3;
            }
            dealAudio = new AudioDeal(param.inputFileName, param.outputFileName, outputFormat, param.cuted, param.startMiSec, param.endMiSec);
            dealAudio.setContext(getApplicationContext());
            dealAudio.setListener(new AudioDeal.AudioDealListener() {
                @Override
                public void onAudioDealProcess(float percent) {
                    processing((int) (percent * 100));
                }

                @Override
                public void onAudioDealStop() {
                    procStop();
                }

                @Override
                public void onAudioDealFinsh() {
                    procFinish();
                }

                @Override
                public void onAudioDealNoAudioTrack() {
                    // A missing audio track is reported with the NO_VIDEO_DECODEC state.
                    notSupportVideoFormat();
                }

                @Override
                public void onAudioDealNotSupportFormat() {
                    // Mode 1 reports the unsupported format as a video decode failure, and mode 2
                    // as an audio one.
                    if (param.procMode == 1) {
                        notSupportVideoFormat();
                    } else {
                        notSupportAudioFormat();
                    }
                }
            });

            // prepare runs on the calling thread while the work runs on a new thread. That thread
            // copies dealAudio first, so if onDestroy sets the field to null between the check and
            // start, the call is not affected.
            if (dealAudio.prepare()) {
                new Thread(() -> {
                    AudioDeal deal = dealAudio;
                    if (deal != null) {
                        if (!deal.start()) {
                            procStop();
                        }
                    }
                }).start();
            } else {
                // A failed prepare is reported as an unsupported audio format.
                notSupportAudioFormat();
            }
        } else {
            Log.e(TAG, "startDeal: VideoUtils32");
            videoConverter = new VideoConverter(getApplicationContext(), param);
            videoConverter.setMode(scaleType);
            videoConverter.setListener(new VideoConverter.RecorderListener() {
                @Override
                public void onMyRecorderCreateDecoderFailure() {
                    // Decoder creation failed at this size, so the size steps down. If both sides
                    // stay above 10 pixels, the smaller size is written into param, the converter
                    // is released and startDeal runs again after 100 ms; a 0x0 result ends the job
                    // as stopped.
                    getNextWidthHeight();
                    if (mOutputWidth > 10 && mOutputHeight > 10) {
                        param.outputWidth = mOutputWidth;
                        param.outputHeight = mOutputHeight;

                        if (videoConverter != null) {
                            videoConverter.release();
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDeal();
                            }
                        }, 100);

                    } else {
                        procStop();
                    }

                }

                @Override
                public void notSupportMimeType(String mimeType) {
                }

                @Override
                public void printMediaCodecAnalyzeUtil(MediaFormat outputFormat, String msg, MediaCodecInfo mediaCodecInfo) {
                    MediaCodecLogger.log(outputFormat, msg, mediaCodecInfo);
                }

                @Override
                public void onMyRecorderProcessing(float percent0to1) {
                    // Clamped to 0..99; for example, 1.0 gives 99, so 100 never arrives as
                    // progress and completion comes only as the FINISHED state.
                    int pro = (int) (percent0to1 * 100);
                    pro = pro < 0 ? 0 : pro;
                    pro = pro >= 100 ? 99 : pro;

                    if (pro != curProc) {
                        curProc = pro;
                        processing(curProc);
                    }
                }

                @Override
                public void onMyRecorderNoVideoTrack() {
                    // Each end callback releases and nulls the converter before reporting, so
                    // onDestroy finds nothing left to release.
                    if (videoConverter != null) {
                        videoConverter.release();
                        videoConverter = null;
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bcIntent == null) {
                                bcIntent = new Intent(ACTION_INTENT_RECEIVER);
                            }
                            // A missing video track is reported with the VIDEO_DESTROY state.
                            bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY);
                            sendBroadcast(bcIntent);
                            releaseWakeLock();
                            isStopService = true;
                            stopSelf();
                        }
                    });
                }

                @Override
                public void onMyRecorderNoAudioTrack() {
                }

                @Override
                public void onMyRecorderProcessFinish() {
                    if (videoConverter != null) {
                        videoConverter.release();
                        videoConverter = null;
                    }
                    procFinish();
                }

                @Override
                public void onMyRecorderProcessStoped() {
                    if (videoConverter != null) {
                        videoConverter.release();
                        videoConverter = null;
                    }

                    procStop();
                }

                @Override
                public void onMyRecorderNotSupportAudioFormat() {

                    if (videoConverter != null) {
                        videoConverter.release();
                        videoConverter = null;
                    }

                    notSupportAudioFormat();
                }

                @Override
                public void onMyRecorderNotSupportVideoFormat() {
                    if (videoConverter != null) {
                        videoConverter.release();
                        videoConverter = null;
                    }

                    notSupportVideoFormat();
                }
            });

            if (videoConverter != null) {
                videoConverter.start();
            }
        }

    }

}
