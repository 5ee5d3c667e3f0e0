package org.ixvoro.lib.filter.gpu.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.gpu.filter.FrameBuffer;

import org.ixvoro.sys.filter.gpu.util.GPURotation;
import org.ixvoro.sys.filter.gpu.util.TextureCoords;

/**
 * What the views that draw a SurfaceTexture's frames share (the editor's preview, the two cameras
 * and the exports): the external texture and the filter that copies its frame with its transform,
 * the fit of a frame to the output, and the recordable EGL config and surface on an encoder's input.
 */
public final class ExternalFrames {

    private static final String FRAME_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 frameTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (frameTransform * inputTextureCoordinate).xy;\n"
            + "}";
    private static final String FRAME_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private ExternalFrames() {
    }

    /**
     * Draws an external texture with the SurfaceTexture's transform, or copies it into a plain
     * texture that every filter can read.
     */
    public static class CopyFilter extends org.ixvoro.sys.filter.gpu.father.GPUImageFilter {

        private int transformLocation;
        private int texture;
        private float[] transform;
        private final FloatBuffer copyCube = floatBuffer(GPUImageRenderer.CUBE);
        private final FloatBuffer copyCoords = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        private final int[] frameTexture = {OpenGlUtils.NO_TEXTURE};
        private FrameBuffer frameBuffer;

        public CopyFilter() {
            super(FRAME_VERTEX_SHADER, FRAME_FRAGMENT_SHADER);
        }

        /** The external texture and its transform, for the next draw. */
        public void setFrame(int texture, float[] transform) {
            this.texture = texture;
            this.transform = transform;
        }

        @Override
        public void onInit() {
            super.onInit();
            transformLocation = GLES20.glGetUniformLocation(getProgram(), "frameTransform");
        }

        @Override
        protected void onDrawArraysPre() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glUniform1i(getUniformTexture(), 0);
            GLES20.glUniformMatrix4fv(transformLocation, 1, false, transform, 0);
        }

        /**
         * Copies the external frame into a texture of the frame's size (made on the first copy),
         * top row first like an uploaded bitmap, then draws to the screen at the output's size again.
         */
        public int copyFrame(int externalTexture, float[] frameTransform, int frameWidth, int frameHeight,
                             int outputWidth, int outputHeight) {
            if (frameWidth <= 0 || frameHeight <= 0) {
                return OpenGlUtils.NO_TEXTURE;
            }
            if (frameTexture[0] == OpenGlUtils.NO_TEXTURE) {
                GLES20.glGenTextures(1, frameTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                frameBuffer = new FrameBuffer();
                frameBuffer.bindTexture2D(frameTexture[0]);
            }
            frameBuffer.bind();
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            setFrame(externalTexture, frameTransform);
            onDraw(OpenGlUtils.NO_TEXTURE, copyCube, copyCoords);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            return frameTexture[0];
        }

        /** Frees the texture that copyFrame made; the next copy makes it again. */
        public void deleteFrameTexture() {
            if (frameTexture[0] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, frameTexture, 0);
                frameBuffer.destroy();
                frameTexture[0] = OpenGlUtils.NO_TEXTURE;
            }
        }
    }

    public static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Fits a frame of width x height to the output, into the quad and texture coordinates:
     * CENTER_INSIDE (crop false) shrinks the quad to keep the whole frame, CENTER_CROP trims the
     * texture coordinates to fill the output. A frame turned by 90 or 270 degrees shows its height
     * across.
     */
    public static void fit(FloatBuffer cubeBuffer, FloatBuffer textureBuffer, int width, int height,
                           GPURotation turn, boolean flipH, boolean flipV,
                           int outputWidth, int outputHeight, boolean crop) {
        float[] cube = GPUImageRenderer.CUBE.clone();
        float[] coords = TextureCoords.forRotation(turn, flipH, flipV).clone();
        if (width > 0 && height > 0 && outputWidth > 0 && outputHeight > 0) {
            boolean turned = turn == GPURotation.ROTATION_90 || turn == GPURotation.ROTATION_270;
            float shownWidth = turned ? height : width;
            float shownHeight = turned ? width : height;
            if (crop) {
                float scale = Math.max(outputWidth / shownWidth, outputHeight / shownHeight);
                float cropX = (1 - outputWidth / (shownWidth * scale)) / 2;
                float cropY = (1 - outputHeight / (shownHeight * scale)) / 2;
                float cropU = turned ? cropY : cropX;
                float cropV = turned ? cropX : cropY;
                for (int i = 0; i < coords.length; i += 2) {
                    coords[i] = coords[i] == 0f ? cropU : 1 - cropU;
                    coords[i + 1] = coords[i + 1] == 0f ? cropV : 1 - cropV;
                }
            } else {
                float scale = Math.min(outputWidth / shownWidth, outputHeight / shownHeight);
                for (int i = 0; i < cube.length; i += 2) {
                    cube[i] *= shownWidth * scale / outputWidth;
                    cube[i + 1] *= shownHeight * scale / outputHeight;
                }
            }
        }
        cubeBuffer.clear();
        cubeBuffer.put(cube).position(0);
        textureBuffer.clear();
        textureBuffer.put(coords).position(0);
    }

    /** A new external texture, filtered linearly and clamped, for a SurfaceTexture to render into. */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** The display, initialised, and its first RGB888 GL ES 2.0 config that can record. */
    public static EGLConfig recordableConfig(EGLDisplay display) {
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        return configs[0];
    }

    /** A window surface on an encoder's input, sharing the current GL context's display. */
    public static EGLSurface createRecordableSurface(Surface surface) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        if (count[0] < 1) {
            throw new IllegalStateException("No recordable EGL config");
        }
        return EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
    }
}
