package org.ixvoro.lib.filter.gpu.video;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.media.transcode.VideoRecorder;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * Draws the saved video's frames into a VideoRecorder's input surface: the current bitmap
 * through the filter, on an EGL context of its own that the creating thread draws on. Each
 * requestRender() is one frame, stamped at VideoParam.FPS; the bitmaps fill the output frame.
 */
public class VideoRenderer {

    private final int outputWidth;
    private final int outputHeight;
    private final FloatBuffer cubeBuffer = ExternalFrames.floatBuffer(GPUImageRenderer.CUBE);
    private final FloatBuffer textureBuffer = ExternalFrames.floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    private GPUImageFilter filter;
    private GPUImageFilter sizedFilter;
    private Bitmap pendingBitmap;
    private boolean recyclePending;
    private int imageTexture = OpenGlUtils.NO_TEXTURE;
    private boolean initialized;
    private long frameIndex;

    /**
     * Sets up EGL on the recorder's input surface, current on this thread. imageWidth and
     * imageHeight are the size of the bitmaps to come, stretched to the output size.
     */
    public VideoRenderer(VideoRecorder recorder, FilterGroup filter, int imageWidth, int imageHeight,
                         int outputWidth, int outputHeight) {
        this.filter = filter;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        config = ExternalFrames.recordableConfig(display);
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        setSurface(recorder.getInputSurface());
    }

    /** Frames are drawn only while this is true. */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** The bitmap for the next frames; recycle frees it once it is uploaded. */
    public void setBitmap(Bitmap bitmap, boolean recycle) {
        pendingBitmap = bitmap;
        recyclePending = recycle;
    }

    /** Draws the next frames through this filter; the old one is left to its owner. */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Draws into the given surface from now on; null detaches the renderer from the recorder,
     * after which frames are not drawn.
     */
    public void setSurface(Surface output) {
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        if (output != null) {
            surface = EGL14.eglCreateWindowSurface(display, config, output, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
    }

    /** Draws one frame and hands it to the encoder. */
    public void requestRender() {
        if (!initialized || surface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        EGL14.eglMakeCurrent(display, surface, surface, context);
        if (pendingBitmap != null) {
            if (!pendingBitmap.isRecycled()) {
                imageTexture = OpenGlUtils.loadTexture(pendingBitmap, imageTexture, recyclePending);
            }
            pendingBitmap = null;
        }
        if (filter != sizedFilter) {
            filter.ifNeedInit();
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            sizedFilter = filter;
        }
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (imageTexture != OpenGlUtils.NO_TEXTURE) {
            filter.onDraw(imageTexture, cubeBuffer, textureBuffer);
        }
        EGLExt.eglPresentationTimeANDROID(display, surface, frameIndex * 1000000000L / VideoParam.FPS);
        EGL14.eglSwapBuffers(display, surface);
        frameIndex++;
    }

    /** Frees the texture, the surface and the EGL context; the filter belongs to its owner. */
    public void destroy() {
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        if (imageTexture != OpenGlUtils.NO_TEXTURE && surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
        }
        imageTexture = OpenGlUtils.NO_TEXTURE;
        setSurface(null);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        display = EGL14.EGL_NO_DISPLAY;
    }
}
