package camera.best.libfacestickercamera.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;

import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.recorder.VideoRecorder;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * The record camera's preview: the camera that CameraLoader opens is shown on a GLSurfaceView
 * through the filter chain (ImageRenderer), photos are read back from it, and clips are recorded
 * from it with music or the microphone (VideoRecorder).
 */
public class PreviewListener {

    public enum ScaleMode {
        CENTER_INSIDE,
        CENTER_CROP
    }

    /** Told by the renderer: its size, each camera frame, and a photo taken. */
    public interface RecorderListener {
        void onSurfaceChanged(int width, int height);

        void onPreviewFrame(byte[] data);

        void onPictureTaken(int[] argb, int width, int height);
    }

    private static final String TAG = "PreviewListener";
    /** How long finishRecording waits for the file. */
    private static final long FINISH_TIMEOUT_MILLIS = 3000L;

    private final Context context;
    private final ImageRenderer renderer = new ImageRenderer();
    private AudioEncoder.Callback2 callback;
    private VideoRecorder recorder;

    /** Throws IllegalStateException when the device has no OpenGL ES 2.0. */
    public PreviewListener(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        if (info == null || info.reqGlEsVersion < 0x20000) {
            throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
        }
        this.context = context;
    }

    /** The renderer that draws the preview. */
    public ImageRenderer getRenderer() {
        return renderer;
    }

    /** Draws into view, all the time with continuous, else when a camera frame arrives. */
    public void setGLSurfaceView(GLSurfaceView view, boolean continuous) {
        renderer.setSurfaceView(view);
        view.setEGLContextClientVersion(2);
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        view.setRenderer(renderer);
        view.setRenderMode(continuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();
    }

    public void setScaleType(ScaleMode mode) {
        renderer.setScaleType(ImageRenderer.ScaleType.valueOf(mode.name()));
    }

    public void setRecorderListener(RecorderListener listener) {
        renderer.setListener(listener);
    }

    /** Told of the recordings' sound: stopped, finished, progress. */
    public void setCallback(AudioEncoder.Callback2 callback) {
        this.callback = callback;
    }

    public void setFilter(GPUImageFilter filter) {
        renderer.setFilter(filter);
    }

    /** The camera is open: its preview is shown turned by orientation degrees and mirrored as asked. */
    public void onCameraOpened(Camera camera, int orientation, boolean flipHorizontal, boolean flipVertical) {
        renderer.startPreview(camera, orientation, flipHorizontal, flipVertical);
    }

    /**
     * Records what the preview shows into file, width x height, with the music at audioPath (its
     * range startMs..endMs) or, without one, the microphone. The callback (or the one set before)
     * hears about the sound.
     */
    public void startRecording(File file, int width, int height, String audioPath, boolean fromAssets,
                               AudioEncoder.Callback2 callback, int startMs, int endMs) {
        if (callback != null) {
            this.callback = callback;
        }
        try {
            recorder = new VideoRecorder(context, file, width, height, audioPath, fromAssets, this.callback, startMs, endMs);
            renderer.startRecording(recorder, width & ~1, height & ~1);
        } catch (Exception e) {
            Log.e(TAG, "Cannot record", e);
            recorder = null;
        }
    }

    /** Ends the clip; with discard the file is deleted. */
    public void stopRecording(boolean discard) {
        renderer.stopRecording();
        if (recorder != null) {
            recorder.stop(discard);
        }
    }

    /**
     * Waits for the stopped clip to be written. True when a file was written and kept; the
     * recording is then over.
     */
    public boolean finishRecording(boolean discard) {
        VideoRecorder finishing = recorder;
        if (finishing == null) {
            return false;
        }
        recorder = null;
        if (discard) {
            finishing.stop(true);
        }
        return finishing.finish(FINISH_TIMEOUT_MILLIS);
    }
}
