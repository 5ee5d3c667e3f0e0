/*
 * Renders a filtered picture each GL frame, from either a bitmap texture or the camera's external
 * texture. Callers on any thread queue GL work with runOnDraw, and onDrawFrame runs that queue
 * before it draws, so source, filter and recording changes take effect on the render thread.
 * attachView must come first; startPreview, setBitmap, setFilter and startRecording only queue
 * work and ask for a frame. The drawn frame can be read back, and while recording it is drawn
 * again into the encoder's EGL surface. recordLock is shared by the render thread and whichever
 * thread calls stopRecording.
 */
package camera.best.libkirakriacamera.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import camera.best.libkirakriacamera.activity.TemplateStarPicVideoActivity;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.lib.filter.gpu.video.ExternalFrames;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.util.GPURotation;

/**
 * Draws the camera preview, or a still picture, through a filter chain on a GLSurfaceView. While
 * the camera runs, its frames also reach the frame listener as NV21 bytes. When the screens raise
 * TemplateStarPicVideoActivity.captureRequested, the next frame drawn is read back and handed to
 * the frame listener as ARGB pixels, top row first. While recording, each frame is drawn a second
 * time into an H.264 encoder whose output goes to an MP4 file.
 */
public class GpuCameraView implements GLSurfaceView.Renderer, Camera.PreviewCallback {

    /**
     * Chooses how fit maps a frame whose aspect differs from the output's; CENTER_CROP is passed
     * on as a true flag, CENTER_INSIDE as false.
     */
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    /** Told once, when the first frame has been drawn. */
    public interface PreviewListener {
        /**
         * Called from onDrawFrame on the render thread, and only after a frame with a real texture
         * has been drawn.
         */
        void onPreviewReady();
    }

    /**
     * onBytesRead comes from onPreviewFrame with the camera's buffer; onPixelsRead comes from
     * onDrawFrame on the render thread with a new array.
     */
    public interface ReadbackListener {
        /** The drawn frame, width * height ARGB pixels, top row first. */
        void onPixelsRead(int[] pixels, int width, int height);

        /** A camera preview frame as the camera gave it (NV21). */
        void onBytesRead(byte[] data);
    }

    private static final String TAG = "GpuCameraView";
    /**
     * Bits per second given to the encoder: 4,000,000, about 4 Mbit/s.
     */
    private static final int RECORD_BIT_RATE = 4000000;
    /**
     * Only a hint in the format; the real sample times come from the clock in drawIntoEncoder.
     */
    private static final int RECORD_FRAME_RATE = 30;

    /**
     * GL tasks queued from any thread under this list's own lock and run in order at the start of
     * the next onDrawFrame.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    /**
     * Quad positions, rewritten in place by fit on every frame.
     */
    private final FloatBuffer cubeBuffer = ExternalFrames.floatBuffer(GPUImageRenderer.CUBE);
    /**
     * Texture coordinates, rewritten by fit for rotation, mirroring and cropping on every frame.
     */
    private final FloatBuffer textureBuffer = ExternalFrames.floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * Filled on each camera frame from the SurfaceTexture and passed to the frame copy.
     */
    private final float[] frameTransform = new float[16];
    private final ExternalFrames.CopyFilter frameCopy = new ExternalFrames.CopyFilter();
    /**
     * Guards the encoder, the muxer and their fields between the render thread and the thread that
     * calls stopRecording.
     */
    private final Object recordLock = new Object();

    private GLSurfaceView surfaceView;
    private GPUImageFilter filter = new GPUImageFilter();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private PreviewListener previewListener;
    private ReadbackListener frameListener;
    /**
     * Never reset, so the preview listener is told once for the life of this object.
     */
    private boolean previewReported = false;

    /**
     * Handed back to loadTexture on each new bitmap so the library can reuse the same texture id.
     */
    private int imageTexture = OpenGlUtils.NO_TEXTURE;
    private int imageWidth;
    private int imageHeight;
    private int outputWidth;
    private int outputHeight;

    private Camera camera;
    private boolean showingCamera = false;
    private SurfaceTexture surfaceTexture;
    private int externalTexture = OpenGlUtils.NO_TEXTURE;
    private int frameWidth;
    private int frameHeight;
    private GPURotation rotation = GPURotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int trackIndex = -1;
    private boolean muxerStarted = false;
    private Surface encoderSurface;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;
    private File recordFile;
    private int recordWidth;
    private int recordHeight;
    private long recordStartNanos;
    /**
     * Read without the lock in onDrawFrame as a quick check; drawIntoEncoder checks it again under
     * recordLock.
     */
    private volatile boolean recording = false;

    public GpuCameraView(Context context) {
    }

    /**
     * Makes the surface draw through this view. With continuous on, frames are drawn all the
     * time; otherwise when requestRender asks or a camera frame arrives.
     */
    public void attachView(GLSurfaceView view, Boolean continuous) {
        surfaceView = view;
        // The filters use GLES 2.0, so the context must be made for version 2.
        view.setEGLContextClientVersion(2);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // GLSurfaceView needs its context and config settings before setRenderer, and
        // setRenderMode only after it.
        view.setRenderer(this);
        // A null continuous counts as false, so frames are drawn only on request.
        view.setRenderMode(Boolean.TRUE.equals(continuous)
                ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setPreviewListener(PreviewListener listener) {
        previewListener = listener;
    }

    public void setFrameListener(ReadbackListener listener) {
        frameListener = listener;
    }

    public void requestRender() {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /** Shows the picture from the next frame on, in place of the camera. */
    public void setBitmap(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // A null or recycled bitmap is ignored, and the current source stays on screen.
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                showingCamera = false;
                // false keeps the bitmap unrecycled, so the caller still owns it.
                imageTexture = OpenGlUtils.loadTexture(bitmap, imageTexture, false);
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
            }
        });
        requestRender();
    }

    /** Draws through this filter (a chain) from the next frame on; the old one is destroyed. */
    public void setFilter(final GPUImageFilter newFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageFilter old = filter;
                filter = newFilter;
                // Setting the same filter again does not destroy it.
                if (old != null && old != newFilter) {
                    old.destroy();
                }
                // Runs on the render thread so the filter's programs are built in the live
                // context. The size is the last one onSurfaceChanged gave, which is 0 x 0 before
                // the surface exists.
                filter.ifNeedInit();
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
        requestRender();
    }

    /**
     * Shows the opened camera's preview, turned by degrees (a multiple of 90) and mirrored as
     * asked. The preview frames reach the frame listener; the GL side starts the preview once it
     * has a texture for it.
     */
    public void startPreview(final Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        // Only 90, 180 and 270 are matched; any other value, such as 45 or -90, draws unturned.
        this.rotation = degrees == 90 ? GPURotation.ROTATION_90 : degrees == 180 ? GPURotation.ROTATION_180
                : degrees == 270 ? GPURotation.ROTATION_270 : GPURotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        // Read on the caller's thread, so the preview size must already be set on the camera
        // before this call.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // Set before the preview starts so that no early frame is missed by the frame listener.
        camera.setPreviewCallback(this);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The copy target and the old SurfaceTexture are dropped before the new external
                // texture is made, so a second startPreview does not keep the first one's GL
                // objects.
                frameCopy.deleteFrameTexture();
                releaseSurfaceTexture();
                externalTexture = ExternalFrames.createExternalTexture();
                surfaceTexture = new SurfaceTexture(externalTexture);
                // Each new camera image asks for a draw, which is what drives the preview when the
                // render mode is on request.
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture texture) {
                        requestRender();
                    }
                });
                try {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                    // Switched on only when the preview really started; on failure the view keeps
                    // drawing the bitmap, if there is one.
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
        if (frameListener != null) {
            frameListener.onBytesRead(data);
        }
        // A second draw request, besides onFrameAvailable, so a frame arriving here is drawn even
        // when the render mode is on request.
        requestRender();
    }

    /**
     * Starts writing the drawn frames, width x height (even numbers), to file as H.264 in MP4.
     * There is no sound track; withAudio is not supported and is ignored.
     */
    public void startRecording(final File file, final int width, final int height, boolean withAudio) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Setup runs under the lock so stopRecording never sees a half-built encoder and
                // muxer.
                synchronized (recordLock) {
                    try {
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                        // The encoder takes its input from a Surface, which lets drawIntoEncoder
                        // render frames straight into it.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, RECORD_BIT_RATE);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, RECORD_FRAME_RATE);
                        // One key frame every second.
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        encoderSurface = encoder.createInputSurface();
                        encoder.start();
                        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        // Reset for a new file: the track is added only when the encoder's output
                        // format arrives in drainEncoder.
                        trackIndex = -1;
                        muxerStarted = false;
                        // Wraps the encoder's input Surface in an EGL surface that the render
                        // thread's context can draw into.
                        encoderEglSurface = ExternalFrames.createRecordableSurface(encoderSurface);
                        recordFile = file;
                        recordWidth = width;
                        recordHeight = height;
                        // Start of the clock that drawIntoEncoder subtracts from to stamp each
                        // frame, so the first frame is near 0 ns.
                        recordStartNanos = System.nanoTime();
                        // Set last, so onDrawFrame starts drawing into the encoder only once
                        // everything above has succeeded.
                        recording = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot start recording", e);
                        // Whatever was built before the failure is released, and recording stays
                        // false.
                        releaseEncoder();
                    }
                }
            }
        });
        requestRender();
    }

    /**
     * Ends the recording and finishes the file; with discard the file is deleted. True when a
     * recording was running.
     */
    public boolean stopRecording(boolean discard) {
        // Called from the caller's thread; it waits here while drawIntoEncoder holds the lock for
        // a frame.
        synchronized (recordLock) {
            if (!recording) {
                return false;
            }
            // Cleared first, so a draw waiting for the lock returns at once instead of using the
            // encoder as it is being torn down.
            recording = false;
            File file = recordFile;
            try {
                // After end of input the drain blocks, polling every 10 ms, until the
                // end-of-stream buffer arrives or about 3 s have passed.
                encoder.signalEndOfInputStream();
                drainEncoder(true);
            } catch (Exception e) {
                Log.e(TAG, "Cannot finish recording", e);
            }
            // Runs even when finishing failed, so the encoder, muxer and surfaces are still
            // released.
            releaseEncoder();
            if (discard && file != null) {
                file.delete();
            }
            return true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // A new surface means a new GL context, so the filter and the frame copy build their GL
        // objects again.
        filter.ifNeedInit();
        frameCopy.ifNeedInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // The filter chain's framebuffers follow the view's size; drawIntoEncoder later switches
        // it to the recording size and back.
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Queued tasks run before the source is chosen, so a new bitmap, filter or camera applies
        // to this very frame.
        runAll();
        int texture;
        if (showingCamera) {
            // Latches the newest camera image into the external texture; this needs the render
            // thread's current context.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(frameTransform);
            // Turns the external camera texture, using its transform and the frame size, into the
            // texture id that the filter draws from.
            texture = frameCopy.copyFrame(externalTexture, frameTransform, frameWidth, frameHeight,
                    outputWidth, outputHeight);
            // Camera frames use the rotation and mirroring given to startPreview; bitmaps are
            // drawn as they are.
            fit(frameWidth, frameHeight, rotation, flipHorizontal, flipVertical);
        } else {
            texture = imageTexture;
            fit(imageWidth, imageHeight, GPURotation.NORMAL, false, false);
        }
        // With no bitmap and no camera yet, the cleared black frame stays, and the preview
        // listener is not told.
        if (texture == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        filter.onDraw(texture, cubeBuffer, textureBuffer);

        // Read after the filter has drawn and before the buffers swap, so the pixels are this
        // frame's. The flag is cleared first, so one request gives one readback.
        if (TemplateStarPicVideoActivity.captureRequested) {
            TemplateStarPicVideoActivity.captureRequested = false;
            int[] pixels = readPixels(outputWidth, outputHeight);
            if (frameListener != null) {
                frameListener.onPixelsRead(pixels, outputWidth, outputHeight);
            }
        }
        if (recording) {
            // Draws the same filtered source again at the recording size; the on-screen frame is
            // already done.
            drawIntoEncoder(texture);
        }
        if (!previewReported) {
            previewReported = true;
            if (previewListener != null) {
                previewListener.onPreviewReady();
            }
        }
    }

    /** The current framebuffer as ARGB pixels, top row first. */
    private static int[] readPixels(int width, int height) {
        // Four bytes per pixel in RGBA order. With little-endian order, each pixel reads as one
        // int laid out as 0xAABBGGRR.
        IntBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // GL's rows start at the bottom
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int abgr = buffer.get(row + x);
                // Keeps alpha and green, and swaps red and blue. For example, opaque red reads as
                // 0xFF0000FF and becomes 0xFFFF0000.
                pixels[y * width + x] = (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
            }
        }
        return pixels;
    }

    /**
     * Fits a frame to the output: CENTER_INSIDE shrinks the quad to keep the whole frame,
     * CENTER_CROP trims the texture coordinates to fill it. A frame turned by 90 or 270 degrees
     * shows its height across.
     */
    private void fit(int width, int height, GPURotation turn, boolean flipH, boolean flipV) {
        // Rewrites cubeBuffer and textureBuffer in place for the current output size; the next
        // filter draw uses them.
        ExternalFrames.fit(cubeBuffer, textureBuffer, width, height, turn, flipH, flipV, outputWidth, outputHeight,
                scaleType == ScaleType.CENTER_CROP);
    }


    /** Draws the frame again into the encoder's surface, then makes the view's surface current. */
    private void drawIntoEncoder(int texture) {
        synchronized (recordLock) {
            if (!recording) {
                return;
            }
            // The current display, surfaces and context are saved so they can be put back after
            // drawing into the encoder.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext eglContext = EGL14.eglGetCurrentContext();
            // Same context with the encoder's surface, so the textures and filter programs made on
            // the render thread can be used here.
            EGL14.eglMakeCurrent(display, encoderEglSurface, encoderEglSurface, eglContext);
            // The viewport and the filter's framebuffers must match the encoder's width and height
            // for this draw.
            GLES20.glViewport(0, 0, recordWidth, recordHeight);
            filter.onOutputSizeChanged(recordWidth, recordHeight);
            filter.onDraw(texture, cubeBuffer, textureBuffer);
            // Stamps the frame in nanoseconds since startRecording, so a frame drawn 0.5 s in gets
            // 500,000,000.
            EGLExt.eglPresentationTimeANDROID(display, encoderEglSurface, System.nanoTime() - recordStartNanos);
            // Swapping hands the drawn frame to the encoder's input.
            EGL14.eglSwapBuffers(display, encoderEglSurface);
            // Without restoring the surface and sizes, the next screen frame would be drawn into
            // the encoder at the recording size.
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, eglContext);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            // Takes whatever output is ready without waiting, so the render thread is not held up.
            drainEncoder(false);
        }
    }

    /** Moves the encoded samples to the muxer; at the end, until the encoder says it is done. */
    private void drainEncoder(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The 3-second limit only matters at the end of the stream; in the middle the loop leaves
        // on the first empty poll.
        long deadline = System.currentTimeMillis() + 3000L;
        while (true) {
            // Waits up to 10,000 microseconds, which is 10 ms, for an output buffer.
            int index = encoder.dequeueOutputBuffer(info, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || System.currentTimeMillis() > deadline) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes once, before any data. The track is added and the muxer started here,
                // because the muxer takes no samples before it starts.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec setup data is not written as a sample; the muxer gets it from the track
                // format added above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                // Samples that arrive before the muxer has started, or that are empty, are
                // dropped. Otherwise the buffer is cut to this sample's offset and size.
                if (info.size > 0 && muxerStarted && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                // Only at the end of stream does this return from a buffer; otherwise it keeps
                // draining.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void releaseEncoder() {
        if (encoder != null) {
            try {
                // stop may throw on an encoder that never started; the exception is ignored so
                // release still runs.
                encoder.stop();
            } catch (Exception ignored) {
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                // Only a started muxer is stopped, since stopping one that never started throws.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception ignored) {
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        // The EGL surface is destroyed on the render thread through the queue, because this method
        // may run on the stopRecording caller's thread. When a startRecording task fails, the task
        // is picked up in the same runAll pass.
        final EGLSurface eglSurface = encoderEglSurface;
        encoderEglSurface = EGL14.EGL_NO_SURFACE;
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), eglSurface);
                }
            });
        }
        // Released last, after the EGL surface that wraps it has been handed off for destruction.
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
    }

    private void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    private void runOnDraw(Runnable task) {
        // Callers on any thread add tasks, while runAll takes them on the render thread.
        synchronized (runOnDraw) {
            runOnDraw.add(task);
        }
    }

    private void runAll() {
        while (true) {
            Runnable task;
            // Only the poll holds the lock; the task runs outside it, so a task can queue more
            // work. releaseEncoder does this, and the new task runs in the same loop.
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
