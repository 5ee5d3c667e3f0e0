package camera.best.libfacestickercamera.recorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.codec.audio.EncoderConfig;
import camera.best.libfacestickercamera.codec.audio.MediaMuxerWrapper;
import camera.best.libfacestickercamera.codec.audio.VideoEncoder;

/**
 * One clip being recorded into an MP4: the frames drawn into the video encoder's surface, and as
 * sound either the chosen music (its range startMs..endMs, looped to the clip's length) or the
 * microphone.
 */
public class VideoRecorder implements MediaMuxerWrapper.OnMuxerFinishedListener {

    private final File file;
    private final MediaMuxerWrapper muxer;
    private final VideoEncoder videoEncoder;
    private final AudioEncoder audioEncoder;
    private boolean finished = false;
    private boolean discard = false;

    public VideoRecorder(Context context, File file, int width, int height, String audioPath, boolean fromAssets,
                         AudioEncoder.Callback2 callback, int startMs, int endMs) throws IOException {
        this.file = file;
        muxer = new MediaMuxerWrapper(file.getPath());
        muxer.setListener(this);
        // the encoders take even sizes
        videoEncoder = new VideoEncoder(muxer, muxer, EncoderConfig.SURFACE, width & ~1, height & ~1);
        if (TextUtils.isEmpty(audioPath)) {
            audioEncoder = new AudioEncoder(muxer, muxer, EncoderConfig.MEDIA_PUSH);
        } else {
            audioEncoder = new AudioEncoder(muxer, muxer, EncoderConfig.MEDIA_PUSH, audioPath, fromAssets, context);
            audioEncoder.setTimeRange(startMs, endMs);
        }
        audioEncoder.setCallback(callback);
        muxer.startRecording();
    }

    /** The surface the frames are drawn into. */
    public Surface getInputSurface() {
        return videoEncoder.getInputSurface();
    }

    /** A frame was drawn into the surface. */
    public void frameAvailable() {
        videoEncoder.signalAvailable();
    }

    /** Ends the clip here; with discard the file is deleted once written. */
    public void stop(boolean discard) {
        this.discard = discard;
        muxer.stopRecording();
    }

    /**
     * Waits up to timeoutMillis for the file to be written. True when it was and is kept; a
     * discarded clip is deleted and gives false.
     */
    public synchronized boolean finish(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!finished) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (discard) {
            file.delete();
            return false;
        }
        return finished && file.exists();
    }

    @Override
    public synchronized void onMuxerFinished(String path) {
        finished = true;
        notifyAll();
    }
}
