/*
 * Blend pass that mixes two textures under a mask: each pixel is mix(first, second, alpha of the
 * third). Mask alpha 1 shows the external OES texture and 0 the first input, while 0.25 gives 75%
 * of the first and 25% of the second. The vertex shader moves only the second texture's
 * coordinates, as (coord − translate) × scale. setScaleAndTranslate sets those values, and they
 * are uploaded on init and on the next draw.
 */
package org.ixvoro.videoeffect.pip.blend;

import android.opengl.GLES20;

/**
 * 遮罩混合滤镜
 */

public class MaskBlendFilter extends PipBitmapFilter {
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "uniform sampler2D inputImageTexture; \n" +
                    "uniform samplerExternalOES inputImageTexture2;\n" +
                    "uniform sampler2D inputImageTexture3;\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "varying highp vec2 textureCoordinate3;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 mask = texture2D(inputImageTexture3, textureCoordinate3);\n" +
                    "    lowp vec4 inPicture = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "    lowp vec4 picture = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    gl_FragColor = vec4(mix(picture, inPicture, mask.a));\n" +
                    "}";
    /**
     * Uniform handles for scale and translate, valid after onInit.
     */
    protected int scaleLocation;
    protected int translateLocation;
    // scale0和1是x与y的缩放系数，translate0和1是x与y的偏移值
    protected float[] scale = new float[]{1.0f, 1.0f};
    /**
     * Together with scale's {1, 1}, this {0, 0} default leaves the second texture's coordinates
     * unchanged.
     */
    protected float[] translate = new float[]{0.0f, 0.0f};

    public MaskBlendFilter() {
        super(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "attribute vec4 inputTextureCoordinate3;\n" +
                        " \n" +
                        "uniform vec2 scale;\n" +
                        "uniform vec2 translate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "varying vec2 textureCoordinate3;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2.x = (inputTextureCoordinate2.x - translate.x) * scale.x;\n" +
                        "    textureCoordinate2.y = (inputTextureCoordinate2.y - translate.y) * scale.y;\n" +
                        "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                        "}", FRAGMENT_SHADER
        );
    }

    protected void uploadScaleAndTranslate() {
        setFloatVec2(scaleLocation, scale);
        setFloatVec2(translateLocation, translate);
    }

    public void setScaleAndTranslate(float[] scale, float[] translate) {
        // The arrays are kept by reference, so changing them before the queued upload runs changes
        // what is uploaded.
        this.scale = scale;
        this.translate = translate;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                uploadScaleAndTranslate();
            }
        });
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        translateLocation = GLES20.glGetUniformLocation(getProgram(), "translate");
        // Uploads the current values once the uniforms are known, so values set before init take
        // effect too.
        uploadScaleAndTranslate();
    }
}
