/*
 * Everything runs on the GL thread: startPreview, setFilter, startRecording and stopRecording
 * queue their GL work in runOnDraw, and onDrawFrame runs that queue first, on the thread that owns
 * the context. Each frame goes from the SurfaceTexture's external texture through frameCopy into a
 * plain texture. fit lays that texture out for the output size, and the filter draws it. When the
 * static mirrorPreview flag is up, readPixels reads back the drawn frame, and drawIntoRecorder
 * draws the same texture again into the recorder's EGL surface. The UI thread and the GL thread
 * share the recorder state under recordLock.
 */
package camera.best.libfacestickercamera.render;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import camera.best.libfacestickercamera.activity.TemplateStickerRecordActivity;
import camera.best.libfacestickercamera.recorder.VideoRecorder;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.lib.filter.gpu.video.ExternalFrames;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.util.GPURotation;

/**
 * Draws the camera preview through the filter chain. When the record screen raises
 * TemplateStickerRecordActivity.mirrorPreview, the next frame drawn is read back and handed to
 * the listener as ARGB pixels (a photo). While a clip records, each frame is drawn again into the
 * recorder's surface.
 */
public class ImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

    /**
     * The constant names match PreviewListener.ScaleMode one for one, because
     * PreviewListener.setScaleType converts by name with valueOf; renaming one on either side
     * makes that call throw.
     */
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    private static final String TAG = "ImageRenderer";

    /**
     * Callers on any thread add tasks here, and runAll drains them in order at the start of
     * onDrawFrame; every access locks on the list itself.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    /**
     * fit rewrites these vertices and the texture coordinates below in place on every frame; both
     * the screen draw and the recorder draw use them, so the clip keeps the framing worked out for
     * the screen size.
     */
    private final FloatBuffer cubeBuffer = ExternalFrames.floatBuffer(GPUImageRenderer.CUBE);
    private final FloatBuffer textureBuffer = ExternalFrames.floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * getTransformMatrix refills this 4x4 matrix on every frame; copyFrame then uses it to map the
     * camera's external texture.
     */
    private final float[] frameTransform = new float[16];
    private final ExternalFrames.CopyFilter frameCopy = new ExternalFrames.CopyFilter();
    /**
     * Guards recorder, recorderEglSurface and the record size, which stopRecording changes on the
     * caller's thread while drawIntoRecorder reads them on the GL thread.
     */
    private final Object recordLock = new Object();

    private GLSurfaceView surfaceView;
    private GPUImageFilter filter = new GPUImageFilter();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private PreviewListener.RecorderListener listener;

    private int outputWidth;
    private int outputHeight;
    private SurfaceTexture surfaceTexture;
    /**
     * Stays NO_TEXTURE until the first startPreview task runs; each later startPreview deletes it
     * and makes a new one.
     */
    private int externalTexture = OpenGlUtils.NO_TEXTURE;
    private int frameWidth;
    private int frameHeight;
    /**
     * Set to true only after the camera's preview has started on the GL thread; until then
     * onDrawFrame only clears the screen to black.
     */
    private boolean showingCamera = false;
    private GPURotation rotation = GPURotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    private VideoRecorder recorder;
    private EGLSurface recorderEglSurface = EGL14.EGL_NO_SURFACE;
    private int recordWidth;
    private int recordHeight;
    /**
     * Zero point for the presentation times handed to the encoder, so the first recorded frame is
     * stamped close to 0 ns.
     */
    private long recordStartNanos;

    void setSurfaceView(GLSurfaceView view) {
        surfaceView = view;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    void setListener(PreviewListener.RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before setSurfaceView has been called.
     */
    private void requestRender() {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /** Draws through this filter (a chain) from the next frame on; the old one is destroyed. */
    void setFilter(final GPUImageFilter newFilter) {
        // The swap is queued because destroy, init and the size change all touch GL objects. The
        // old filter is destroyed only when a different object replaces it, so setting the same
        // filter again keeps it alive.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageFilter old = filter;
                filter = newFilter;
                if (old != null && old != newFilter) {
                    old.destroy();
                }
                filter.ifNeedInit();
                // A filter set after onSurfaceChanged would otherwise never be told the output
                // size.
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
        requestRender();
    }

    /**
     * Shows the opened camera's preview, turned by degrees and mirrored as asked; its frames also
     * reach the listener. The GL side starts the preview once it has a texture for it.
     */
    void startPreview(final Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // Only 90, 180 and 270 map to a turn; any other value, such as 0 or -90, is drawn
        // unturned.
        this.rotation = degrees == 90 ? GPURotation.ROTATION_90 : degrees == 180 ? GPURotation.ROTATION_180
                : degrees == 270 ? GPURotation.ROTATION_270 : GPURotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        // The preview size is read on the caller's thread; copyFrame and fit use it from the next
        // drawn frame on.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // After this, each preview buffer comes to onPreviewFrame, which passes it to the listener
        // and asks for a redraw.
        camera.setPreviewCallback(this);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Switching cameras first drops the old frame copy, surface texture and external
                // texture, and only then makes new ones for the camera being attached.
                frameCopy.deleteFrameTexture();
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (externalTexture != OpenGlUtils.NO_TEXTURE) {
                    GLES20.glDeleteTextures(1, new int[]{externalTexture}, 0);
                }
                externalTexture = ExternalFrames.createExternalTexture();
                surfaceTexture = new SurfaceTexture(externalTexture);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture texture) {
                        // In when-dirty render mode, this call is what gets each camera frame
                        // drawn.
                        requestRender();
                    }
                });
                // A failure here is only logged; the caller is not told, and showingCamera is not
                // set by this attempt.
                try {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                    showingCamera = true;
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Cannot start the preview", e);
                }
            }
        });
        requestRender();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The listener gets the array the camera passed in, on the camera callback's thread.
        if (listener != null) {
            listener.onPreviewFrame(data);
        }
        requestRender();
    }

    /** Draws the frames into the recorder's surface too, width x height, from the next frame on. */
    void startRecording(final VideoRecorder videoRecorder, final int width, final int height) {
        // The EGL surface has to be made on the GL thread while its context is current, so the
        // setup is queued. The clock starts when the task runs, not when this method is called. If
        // creation throws, recorder stays as it was and no frames are drawn for this recorder.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                synchronized (recordLock) {
                    try {
                        recorderEglSurface = ExternalFrames.createRecordableSurface(videoRecorder.getInputSurface());
                        recordWidth = width;
                        recordHeight = height;
                        recordStartNanos = System.nanoTime();
                        recorder = videoRecorder;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Cannot record", e);
                    }
                }
            }
        });
        requestRender();
    }

    /** Stops drawing into the recorder's surface. */
    void stopRecording() {
        // Clearing recorder right away stops drawIntoRecorder from the next frame, even before the
        // queued task runs. Because of the lock, this call waits for any frame that is being
        // recorded at that moment.
        synchronized (recordLock) {
            recorder = null;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The EGL surface can only be destroyed on the GL thread, so its release is
                // queued.
                synchronized (recordLock) {
                    recorder = null;
                    if (recorderEglSurface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), recorderEglSurface);
                        recorderEglSurface = EGL14.EGL_NO_SURFACE;
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Runs on the GL thread when the view's surface is made, so the filter and the frame copy
        // are set up while the context is current.
        filter.ifNeedInit();
        frameCopy.ifNeedInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // fit, copyFrame and readPixels use this output size, and drawIntoRecorder uses it to
        // restore the viewport after each recorded frame.
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        filter.onOutputSizeChanged(width, height);
        if (listener != null) {
            listener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Queued tasks run after the clear and before the drawing, so a new filter, preview or
        // recorder takes effect in this same frame.
        runAll();
        if (!showingCamera) {
            return;
        }
        // Latches the newest camera image into the external texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(frameTransform);
        int texture = frameCopy.copyFrame(externalTexture, frameTransform, frameWidth, frameHeight,
                outputWidth, outputHeight);
        // When no frame could be copied, the screen stays cleared to black.
        if (texture == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        // Worked out again on every frame, because the rotation, flips, scale type and sizes can
        // change between frames.
        fit();
        filter.onDraw(texture, cubeBuffer, textureBuffer);

        // The read comes right after the filter draw and before drawIntoRecorder switches
        // surfaces, so the photo is exactly what the screen shows, at output size. The flag is
        // cleared first, so one request gives one photo.
        if (TemplateStickerRecordActivity.mirrorPreview) {
            TemplateStickerRecordActivity.mirrorPreview = false;
            int[] pixels = readPixels(outputWidth, outputHeight);
            if (listener != null) {
                listener.onPictureTaken(pixels, outputWidth, outputHeight);
            }
        }
        drawIntoRecorder(texture);
    }

    /** The current framebuffer as ARGB pixels, top row first. */
    private static int[] readPixels(int width, int height) {
        // Needs width*height*4 bytes; a 1080x1920 output takes 8294400. With little-endian ints,
        // each RGBA pixel reads as 0xAABBGGRR.
        IntBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // GL's rows start at the bottom
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int abgr = buffer.get(row + x);
                // Keeps alpha and green, moves red from the low byte into bits 16-23 and blue from
                // bits 16-23 down to the low byte: 0xFF332211 (R 0x11, G 0x22, B 0x33) becomes
                // ARGB 0xFF112233.
                pixels[y * width + x] = (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
            }
        }
        return pixels;
    }

    /**
     * Fits the camera frame to the output: CENTER_INSIDE shrinks the quad to keep the whole frame,
     * CENTER_CROP trims the texture coordinates to fill it.
     */
    private void fit() {
        ExternalFrames.fit(cubeBuffer, textureBuffer, frameWidth, frameHeight, rotation, flipHorizontal, flipVertical,
                outputWidth, outputHeight, scaleType == ScaleType.CENTER_CROP);
    }


    /** Draws the frame again into the recorder's surface, then makes the view's surface current. */
    private void drawIntoRecorder(int texture) {
        // The whole draw holds the lock, so the recorder cannot be cleared partway through a
        // frame.
        synchronized (recordLock) {
            if (recorder == null || recorderEglSurface == EGL14.EGL_NO_SURFACE) {
                return;
            }
            // Saves the view's surfaces and context so they can be made current again after the
            // recorder frame.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext eglContext = EGL14.eglGetCurrentContext();
            EGL14.eglMakeCurrent(display, recorderEglSurface, recorderEglSurface, eglContext);
            GLES20.glViewport(0, 0, recordWidth, recordHeight);
            // The filter keeps one output size, so it is switched to the record size here and
            // switched back below, on every recorded frame.
            filter.onOutputSizeChanged(recordWidth, recordHeight);
            filter.onDraw(texture, cubeBuffer, textureBuffer);
            // Time since recording began, in nanoseconds: a frame drawn 40 ms after the start task
            // ran is stamped 40000000.
            EGLExt.eglPresentationTimeANDROID(display, recorderEglSurface, System.nanoTime() - recordStartNanos);
            EGL14.eglSwapBuffers(display, recorderEglSurface);
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, eglContext);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            // Called after the swap, once this frame has been handed to the recorder's surface.
            recorder.frameAvailable();
        }
    }

    private void runOnDraw(Runnable task) {
        synchronized (runOnDraw) {
            runOnDraw.add(task);
        }
    }

    /**
     * Takes out one task at a time and runs it outside the lock. Tasks queued while a task runs
     * are handled in the same pass, and callers queuing work are not blocked while a task runs.
     */
    private void runAll() {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                task = runOnDraw.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
