/*
 * Wraps a MediaPlayer that plays a clip from startPosition and, through a Handler, seeks back to
 * startPosition each time duration minus startPosition milliseconds have passed. prepare must run
 * before the playback methods. Each method catches its exceptions, so calling one with no player
 * only prints a stack trace. setLoopEnd opens a time window that can shorten the next restart
 * delay. release cancels any pending restart; pause and stop do so only when a player exists.
 */
package camera.best.libfacestickercamera.camera;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import camera.best.libfacestickercamera.util.Logger;

import java.io.File;

/**
 * 循环音乐处理播放器
 */
public class LoopAudioPlayer {
    private MediaPlayer 	mediaPlayer;
    private float 			volume 				= 1.0f;
    private boolean 		looping 			= true;
    private int 			startPosition 		= 0;
    /**
     * -1 tells prepare to take the length from the prepared player.
     */
    private int				duration			= -1;
    private long			loopStartTime;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so that thread
     * needs one, and the restarts run on it.
     */
    private Handler 		handler 			= new Handler();
    private String 			path;
    private long  			loopEnd				= -1;		//单位毫秒

    public void pause() {
        try {
            mediaPlayer.pause();
            handler.removeCallbacks(loopRunnable);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Path and volume go back to their defaults, and the player field is nulled even if
        // release throws.
        path = null;
        volume = 1.0f;
        handler.removeCallbacks(loopRunnable);
        try {
            mediaPlayer.release();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            mediaPlayer = null;
        }
    }

    public void reset() {
        try {
            mediaPlayer.reset();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        try {
            mediaPlayer.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepare(Context context, String path, boolean looping, int startPosition, int duration) {
        this.path = path;
        // Any earlier player is released before a new one replaces it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Uri uri = Uri.fromFile(new File(this.path));
        this.mediaPlayer = MediaPlayer.create(context, uri);
        // MediaPlayer.create returns null when it cannot prepare the URI, so a bare player is used
        // to give the calls below an object.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        this.startPosition = startPosition;
        this.duration = duration;
        try {
            mediaPlayer.reset();
            // The looping argument picks the source: an asset descriptor opened by path and
            // prepared synchronously, or a new player created from the path parsed as a URI.
            if (looping) {
                AssetFileDescriptor fileDescriptor = context.getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                } finally {
                    fileDescriptor.close();
                }
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } else {
                mediaPlayer.release();
                mediaPlayer =  MediaPlayer.create(context, Uri.parse(path));
            }
            mediaPlayer.setVolume(volume, volume);
            if(this.duration == -1) {
                this.duration = mediaPlayer.getDuration();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable loopRunnable = new Runnable() {

        @Override
        public void run() {
            loopPlayback();
        }
    };

    /**
     * Sets how long, in milliseconds from now, the loop keeps playing.
     */
    public void setLoopEnd(long loopEnd) {
        this.loopEnd = loopEnd;
        loopStartTime = System.currentTimeMillis();
    }

    public void loopPlayback() {
        try {
            mediaPlayer.seekTo(startPosition);
            mediaPlayer.start();
            if (looping) {
                if(loopStartTime == -1) {
                    loopStartTime = System.currentTimeMillis();
                }
                // Example with startPosition 0, duration 5000 and setLoopEnd(12000): restarts are
                // posted 4990 ms apart while at least 5000 ms of the window remain. At about 9980
                // ms only 2020 remain, so the next run is posted after 2010 ms and loopStartTime
                // becomes -1, which makes that run start a new window from its own time.
                if(loopEnd != -1 && loopEnd - (System.currentTimeMillis() - loopStartTime) < duration - startPosition) {
                    Logger.debug("AudioController", "last inner loop : " + String.valueOf((System.currentTimeMillis() - loopStartTime) / 1000));
                    handler.postDelayed(loopRunnable, loopEnd - (System.currentTimeMillis() - loopStartTime) - 10);
                    loopStartTime = -1;
                } else  {
                    // Each post fires 10 ms before the segment from startPosition to duration
                    // would end.
                    handler.postDelayed(loopRunnable, duration - startPosition - 10);
                    Logger.debug("AudioController", "inner loop : " + String.valueOf((System.currentTimeMillis() - loopStartTime) / 1000));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        Logger.info("AudioController", "audio stop");
        try {
            mediaPlayer.stop();
            handler.removeCallbacks(loopRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
