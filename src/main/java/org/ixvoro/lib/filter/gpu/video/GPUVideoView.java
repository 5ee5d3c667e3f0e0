package org.ixvoro.lib.filter.gpu.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.e.slideshow.SaveFlowController;
import org.ixvoro.sys.filter.gpu.core.GPUScaleType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.util.GPURotation;

/**
 * The editor's preview surface. It shows either an image or the frames a player decodes into the
 * SurfaceTexture this view hands it, through a GPUImage filter, fitted to the view by the scale
 * mode and turned by the rotation and flips. Video frames are first copied from the external
 * texture into a texture of the frame's size, so every filter sees a plain 2D texture.
 */
public class GPUVideoView extends GLSurfaceView implements GLSurfaceView.Renderer {


    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final FloatBuffer cubeBuffer = ExternalFrames.floatBuffer(GPUImageRenderer.CUBE);
    private final FloatBuffer textureBuffer = ExternalFrames.floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private final float[] frameTransform = new float[16];
    private final ExternalFrames.CopyFilter frameCopy = new ExternalFrames.CopyFilter();

    private GPUImageFilter filter = new GPUImageFilter();
    private SurfaceTexture surfaceTexture;
    private int externalTexture = OpenGlUtils.NO_TEXTURE;
    private int imageTexture = OpenGlUtils.NO_TEXTURE;
    private int imageWidth;
    private int imageHeight;
    private int frameWidth;
    private int frameHeight;
    /** True while the frames come from the player's SurfaceTexture rather than an image. */
    private boolean showingVideo;
    private int outputWidth;
    private int outputHeight;

    private volatile GPURotation rotation = GPURotation.NORMAL;
    private volatile boolean flipHorizontally;
    private volatile boolean flipVertically;
    private volatile GPUScaleType.ScaleMode scaleMode = GPUScaleType.ScaleMode.CENTER_INSIDE;
    private volatile boolean cleanBeforeDraw = true;
    private volatile boolean autoCleanBeforeDraw;
    private volatile boolean showBackground = true;
    private volatile int backgroundColor = Color.BLACK;

    public GPUVideoView(Context context) {
        this(context, null);
    }

    public GPUVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Whether each draw starts from a cleared frame; off, what lies outside the image stays. */
    public void setCleanBeforeDraw(boolean clean) {
        cleanBeforeDraw = clean;
    }

    /** Once on, every draw clears first whatever setCleanBeforeDraw says. */
    public void setAutoCleanBeforeDraw(boolean autoClean) {
        autoCleanBeforeDraw = autoClean;
    }

    public void setScaleTypeWithoutRender(GPUScaleType.ScaleMode mode) {
        scaleMode = mode;
    }

    public void setRotate(GPURotation rotation) {
        this.rotation = rotation;
    }

    public void setFlipHorizontally(boolean flip) {
        flipHorizontally = flip;
    }

    public void setFlipVertically(boolean flip) {
        flipVertically = flip;
    }

    /** Off, the space around the frame is black instead of the background colour. */
    public void setShowBackground(boolean show) {
        showBackground = show;
        requestRender();
    }

    /** The GL clear colour: a View background would cover the surface. */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        requestRender();
    }

    /**
     * Makes a SurfaceTexture on the GL thread and hands it to the player, which decodes into it
     * and reports each frame; updateFrame then takes the frame in.
     */
    public void setUpSurfaceTexture(final SaveFlowController player) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                releaseSurfaceTexture();
                int[] textures = {externalTexture};
                if (externalTexture != OpenGlUtils.NO_TEXTURE) {
                    GLES20.glDeleteTextures(1, textures, 0);
                }
                externalTexture = ExternalFrames.createExternalTexture();
                surfaceTexture = new SurfaceTexture(externalTexture);
                player.setSurfaceTexture(surfaceTexture);
            }
        });
        requestRender();
    }

    /** Takes the player's newest frame in and shows it. Must run on the GL thread (queueEvent). */
    public void updateFrame() {
        synchronized (frameTransform) {
            if (surfaceTexture == null) {
                return;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(frameTransform);
        }
        showingVideo = true;
        requestRender();
    }

    /** The size of the player's frames, which the fit to the view needs. */
    public void setFirstFrameSize(final int width, final int height) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                frameWidth = width;
                frameHeight = height;
                frameCopy.deleteFrameTexture();
            }
        });
    }

    /** Shows the bitmap from the next draw on, without drawing; null leaves nothing to show. */
    public void setImageWithOutRender(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                showingVideo = false;
                if (bitmap == null || bitmap.isRecycled()) {
                    deleteImage();
                    return;
                }
                imageTexture = OpenGlUtils.loadTexture(bitmap, imageTexture, false);
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
            }
        });
    }

    /** Drops the image and the video frame, leaving the background. */
    public void clearFrame() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                showingVideo = false;
                deleteImage();
            }
        });
        requestRender();
    }

    /** Replaces the filter and draws; the old filter is destroyed. */
    public void setFilter(GPUImageFilter filter) {
        changeFilter(filter, true);
        requestRender();
    }

    /** Replaces the filter from the next draw on; the old one stays as it is, for its owner. */
    public void setFilterNotRecycleNotRender(GPUImageFilter filter) {
        changeFilter(filter, false);
    }

    private void changeFilter(final GPUImageFilter newFilter, final boolean destroyOld) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageFilter old = filter;
                filter = newFilter;
                if (destroyOld && old != null && old != newFilter) {
                    old.destroy();
                }
                filter.ifNeedInit();
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
    }

    /**
     * Frees the SurfaceTexture and forgets pending work. The GL objects go with the GL context
     * when the view leaves the window; filters belong to their owner and are left alone.
     */
    public void release() {
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
        releaseSurfaceTexture();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        filter.ifNeedInit();
        frameCopy.ifNeedInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (cleanBeforeDraw || autoCleanBeforeDraw) {
            int color = showBackground ? backgroundColor : Color.BLACK;
            GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
                    Color.blue(color) / 255f, Color.alpha(color) / 255f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        runAll();
        int texture = showingVideo ? copyFrame() : imageTexture;
        if (texture == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        fit(showingVideo ? frameWidth : imageWidth, showingVideo ? frameHeight : imageHeight);
        if (filter instanceof FilterGroup) {
            // the PIP's blend reads the video frame itself
            ((FilterGroup) filter).setFilterSourceTexture2(externalTexture);
        }
        filter.onDraw(texture, cubeBuffer, textureBuffer);
    }

    /**
     * Fits a frame of the given size to the view: CENTER_INSIDE shrinks the quad to keep the
     * whole frame, CENTER_CROP trims the texture coordinates to fill the view. A frame turned by
     * 90 or 270 degrees shows its height across.
     */
    private void fit(int width, int height) {
        ExternalFrames.fit(cubeBuffer, textureBuffer, width, height, rotation, flipHorizontally, flipVertically,
                outputWidth, outputHeight, scaleMode == GPUScaleType.ScaleMode.CENTER_CROP);
    }

    /** Copies the external frame into a plain texture, top row first like an uploaded bitmap. */
    private int copyFrame() {
        synchronized (frameTransform) {
            if (surfaceTexture == null) {
                return OpenGlUtils.NO_TEXTURE;
            }
            return frameCopy.copyFrame(externalTexture, frameTransform, frameWidth, frameHeight,
                    outputWidth, outputHeight);
        }
    }

    private void deleteImage() {
        if (imageTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = OpenGlUtils.NO_TEXTURE;
        }
    }

    private void releaseSurfaceTexture() {
        synchronized (frameTransform) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    private void runOnDraw(Runnable task) {
        synchronized (runOnDraw) {
            runOnDraw.add(task);
        }
    }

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
