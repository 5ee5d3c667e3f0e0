package camera.best.libfacestickercamera.codec.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import camera.best.libfacestickercamera.util.MediaFileFactory;

/**
 * One MP4 file written by several encoders, one track each. The muxer starts when every encoder
 * has added its track and stops when every one has let it go; the listener then gets the file.
 * As the encoders' callback it also ends the music where a copied video ends.
 */
public class MediaMuxerWrapper implements EncoderCallback {

    public interface OnMuxerFinishedListener {
        void onMuxerFinished(String path);
    }

    private static final String TAG = "MediaMuxerWrapper";

    private final String outputPath;
    private final MediaMuxer muxer;
    private final List<BaseEncoder> encoders = new ArrayList<>();
    private int startedCount = 0;
    private boolean started = false;
    private OnMuxerFinishedListener listener;

    /** Writes to a new video file of the camera's. */
    public MediaMuxerWrapper(Context context) throws IOException {
        this(outputFile(context));
    }

    public MediaMuxerWrapper(String outputPath) throws IOException {
        this.outputPath = outputPath;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    private static String outputFile(Context context) throws IOException {
        File file = MediaFileFactory.getOutputMediaFile(context, MediaFileFactory.MEDIA_TYPE_VIDEO);
        if (file == null) {
            throw new IOException("No folder for the video");
        }
        return file.getPath();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setListener(OnMuxerFinishedListener listener) {
        this.listener = listener;
    }

    synchronized void addEncoder(BaseEncoder encoder) {
        encoders.add(encoder);
    }

    /** Prepares every encoder, then starts them. */
    public void startRecording() throws IOException {
        for (BaseEncoder encoder : encoders) {
            encoder.prepare();
        }
        for (BaseEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    /** Asks every encoder to end its track. */
    public void stopRecording() {
        for (BaseEncoder encoder : encoders) {
            encoder.requestStop(false);
        }
    }

    /** An encoder added its track; true once every track is there and the muxer runs. */
    synchronized boolean start() {
        startedCount++;
        if (startedCount == encoders.size()) {
            muxer.start();
            started = true;
            notifyAll();
        }
        return started;
    }

    /** An encoder let its track go; after the last one the file is finished. */
    synchronized void stop() {
        startedCount--;
        if (startedCount > 0) {
            return;
        }
        boolean stopped = true;
        if (started) {
            try {
                muxer.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop", e);
                stopped = false;
            }
            started = false;
        }
        muxer.release();
        if (stopped && listener != null) {
            listener.onMuxerFinished(outputPath);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    synchronized int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("The muxer has started");
        }
        return muxer.addTrack(format);
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        }
    }

    @Override
    public void onPrepared(BaseEncoder encoder) {
    }

    /**
     * A copied video has ended: the music is cut at its length. The music encoder waits for that
     * end, so it is told until it has finished.
     */
    @Override
    public void onStopped(BaseEncoder encoder) {
        if (!(encoder instanceof VideoEncoder)) {
            return;
        }
        long durationUs = ((VideoEncoder) encoder).getDurationUs();
        for (BaseEncoder other : encoders) {
            if (other instanceof AudioEncoder && ((AudioEncoder) other).audioFileName != null) {
                AudioEncoder audio = (AudioEncoder) other;
                while (!audio.completed) {
                    audio.updateAudioEndTime(durationUs);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
