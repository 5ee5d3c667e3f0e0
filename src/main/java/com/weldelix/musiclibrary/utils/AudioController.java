/*
 * Plays one audio file in a loop over a millisecond range. load prepares the player synchronously
 * and sets the range; seekAndScheduleLoop seeks to the start, onSeekComplete starts playback, and
 * a handler callback jumps back to the start shortly before the end. pause, stop and setRange
 * cancel or replace that pending callback, and most calls catch every exception, printing failures
 * instead of throwing them.
 */
package com.weldelix.musiclibrary.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class AudioController implements android.media.MediaPlayer.OnSeekCompleteListener {

  private float   volume        = 1f;
  /**
   * When false, seekAndScheduleLoop seeks and plays once with no jump back.
   */
  private boolean isLooping     = true;
  private int     startPosition = 0;
  /**
   * -1 means the track's full duration, which load fills in.
   */
  private int     endPosition   = -1;
  /**
   * Created without a looper argument, so it binds to the creating thread's looper and loop
   * callbacks run there.
   */
  private Handler handler       = new Handler();
  /**
   * Optional outer time limit in ms, -1 to disable; mLoopStartTime marks when that period began,
   * and -1 tells the next pass to restart it.
   */
  private long innerLoopPeriod  = -1;
  private long mLoopStartTime;
  private Runnable loopRunnable = new Runnable() {
    @Override
    public void run() {
      seekAndScheduleLoop();
    }
  };

  private android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
  private String currentPath;
  private boolean prepared                       = false;

  public boolean isPlaying() {
    try {
      return mediaPlayer.isPlaying();
    }
    catch (Exception e) {
      return false;
    }
  }

  public void pause() {
    try {
      mediaPlayer.pause();

      handler.removeCallbacks(loopRunnable);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void release() {
    currentPath = null;
    volume = 1f;
    handler.removeCallbacks(loopRunnable);

    try {
      mediaPlayer.release();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // After this, calls hit a NullPointerException inside their try blocks, so isPlaying reports
      // false and the other methods only print.
      mediaPlayer = null;
    }
  }

  public void setRange(int startPosition, int endPosition) {
    this.endPosition = endPosition;
    // The end is stored first because seekTo reschedules using both bounds.
    seekTo(startPosition);
  }

  public void seekTo(int startPosition) {
    this.startPosition = startPosition;
    seekAndScheduleLoop();
  }

  public void load(Context context, String path, boolean isAssetPath, int startPosition, int endPosition) {
    currentPath = path;
    this.startPosition = startPosition;
    this.endPosition = endPosition;

    try {
      // reset returns the player to the idle state that setDataSource requires.
      mediaPlayer.reset();

      if (isAssetPath) {
        AssetFileDescriptor afd = context.getAssets().openFd(path);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepare();
      }
      else {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
          Uri.Builder builder = new Uri.Builder();
          builder.scheme("file");
          builder.path(path);
          uri = builder.build();
        }
        // The player is kept: a track that cannot be read leaves it unprepared, and the next
        // load resets it.
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepare();
      }

      prepared = true;
      mediaPlayer.setVolume(volume, volume);

      // For example, load with end -1 on a 180000 ms track sets the end to 180000.
      if (this.endPosition == -1)
        this.endPosition = mediaPlayer.getDuration();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void seekAndScheduleLoop() {
    // Cancelling first keeps at most one loop callback queued.
    handler.removeCallbacks(loopRunnable);
    try {
      mediaPlayer.seekTo(startPosition);
      // onSeekComplete starts playback once this seek finishes.
      mediaPlayer.setOnSeekCompleteListener(this);

      if (isLooping) {
        if (mLoopStartTime == -1) // restart timing after the last inner loop
          mLoopStartTime = System.currentTimeMillis();

        // If less of the outer period remains than one pass lasts, the jump is posted at the
        // period's end and timing restarts: with a 60000 ms period, 50000 elapsed and a 20000 ms
        // range, 10000 < 20000, so it reposts in 9990 ms.
        if (innerLoopPeriod != -1 && innerLoopPeriod - (System.currentTimeMillis() - mLoopStartTime) < endPosition - startPosition) {
          Logger.debug("AudioController", "last inner loop : " + String.valueOf((System.currentTimeMillis() - mLoopStartTime) / 1000));

          handler.postDelayed(loopRunnable, innerLoopPeriod - (System.currentTimeMillis() - mLoopStartTime) - 10);
          mLoopStartTime = -1;
        }
        else {
          // A normal pass jumps back 10 ms before the end: a 50000 to 150000 range reposts after
          // 99990 ms.
          handler.postDelayed(loopRunnable, endPosition - startPosition - 10);
          Logger.debug("AudioController", "inner loop : " + String.valueOf((System.currentTimeMillis() - mLoopStartTime) / 1000));
          Log.i("AudioController", "inner loop : " + startPosition + "  " + endPosition);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void stop() {
    Logger.info("AudioController", "audio stop");

    // A stopped player needs preparing again; the next load resets it.
    prepared = false;
    try {
      mediaPlayer.stop();

      handler.removeCallbacks(loopRunnable);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSeekComplete(android.media.MediaPlayer mediaPlayer) {
    mediaPlayer.start();
  }
}
