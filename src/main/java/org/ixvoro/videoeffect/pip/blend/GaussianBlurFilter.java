/*
 * Separable Gaussian blur pass whose fragment shader is generated for each radius. create derives
 * a sample radius from the blur radius, buildShader bakes normalized Gaussian weights into the
 * shader source, and direction picks the one axis blurred. The texel step is recomputed when the
 * output size changes. The default vertex shader multiplies positions by transformMatrix, so
 * setScale scales the drawn quad.
 */
package org.ixvoro.videoeffect.pip.blend;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * 高斯模糊滤镜
 */

public class GaussianBlurFilter extends GPUImageFilter {
    /**
     * Uniform locations for the per-axis step, looked up in onInit.
     */
    protected int texelWidthLocation;
    protected int texelHeightLocation;
    /**
     * Multiplier on one texel step; 1 samples adjacent texels.
     */
    private float offsetScale = 1;
    private int blurRadius;
    /**
     * 0 steps vertically, any other value horizontally.
     */
    protected int direction = 0;

    public GaussianBlurFilter(String fragmentShader, int blurRadius) {
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "uniform mat4 transformMatrix;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", fragmentShader, blurRadius);
    }

    public GaussianBlurFilter(String vertexShader, String fragmentShader, int blurRadius) {
        super(vertexShader, fragmentShader);
        this.blurRadius = blurRadius;
    }

    private static String format(String fmt, Object... args) {
        // A null Locale means no localization, so floats are written with a '.' decimal point, as
        // GLSL needs, whatever the device locale.
        return String.format(null, fmt, args);
    }

    private static String buildShader(int radius, int blurRadius) {
        String fragmentShaderCode = "";

        // A radius below 1 yields a shader that copies the input unchanged.
        if (radius < 1) {
            fragmentShaderCode = "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

            return fragmentShaderCode;
        }

        // 生成高斯分布数值
        float[] alphaValues = new float[radius + 1];
        float sum = 0;
        for (int i = 0; i < alphaValues.length; i++) {
            // Gaussian density at distance i with sigma = blurRadius. The sum counts each nonzero
            // offset twice because it is sampled on both sides, so after dividing, the centre plus
            // both sides add up to 1.
            double coefficient = (1.0 / Math.sqrt(2 * Math.PI * Math.pow(blurRadius, 2)));
            double index = -Math.pow(i, 2) / (2 * Math.pow(blurRadius, 2));
            double alpha = coefficient * Math.exp(index);
            alphaValues[i] = (float) alpha;
            if (i == 0) {
                sum += alphaValues[i];
            } else {
                sum += alphaValues[i] * 2;
            }
        }

        for (int i = 0; i < alphaValues.length; i++) {
            alphaValues[i] /= sum;
        }

        //template.begin
        fragmentShaderCode = "" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                "   precision highp float;\n" +
                "#else \n" +
                "   precision mediump float;\n" +
                "#endif \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "uniform mat4 transformMatrix;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main()\n" +
                "{\n" +
                "       lowp vec4 sum = vec4(0.0);\n" +
                "       vec2 newCoor = textureCoordinate;\n";
        //template.end
        //template.append
        fragmentShaderCode += "" +
                "       vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";
        //template.end


        fragmentShaderCode += format(
                "       sum += texture2D(inputImageTexture, newCoor.xy) * %.5f;\n",
                alphaValues[0]);

        // Taps 1+2i and 2+2i are merged into one linearly filtered fetch, giving k =
        // ceil(radius/2) pairs. This needs an even radius, as create ensures, so that index 2k
        // stays within alphaValues.
        int k = radius / 2 + radius % 2;
        float[] offsetWeights = new float[Math.min(k, 7)];
        for (int i = 0; i < offsetWeights.length; i++) {
            // Weighted position between the pair, e.g. equal weights at 1 and 2 give 1.5, so one
            // fetch returns their blend, carrying their combined weight.
            offsetWeights[i] = (alphaValues[1 + i * 2] * (1 + i * 2) + alphaValues[2 + i * 2] * (2 + i * 2))
                    / (alphaValues[1 + i * 2] + alphaValues[2 + i * 2]);
        }

        for (int i = 0; i < offsetWeights.length; i++) {
            float density = alphaValues[1 + i * 2] + alphaValues[2 + i * 2];
            // Each pair is sampled at +offset and −offset along singleStepOffset, so one pass
            // makes 1 + 2k fetches.
            fragmentShaderCode += format(
                    "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n", offsetWeights[i],
                    density);

            fragmentShaderCode += format(
                    "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n", offsetWeights[i],
                    density);
        }


        // Pairs beyond the first seven get the same two lines, with weights computed inline
        // instead of read from offsetWeights. E.g. blurRadius 10 gives radius 22 and k = 11, so
        // four pairs land here.
        if (k > offsetWeights.length) {
            for (int i = offsetWeights.length; i < k; i++) {
                float offsetWeight = (alphaValues[1 + i * 2] * (1 + i * 2) + alphaValues[2 + i * 2] * (2 + i * 2))
                        / (alphaValues[1 + i * 2] + alphaValues[2 + i * 2]);
                float density = alphaValues[1 + i * 2] + alphaValues[2 + i * 2];

                fragmentShaderCode += format(
                        "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n", offsetWeight,
                        density);

                fragmentShaderCode += format(
                        "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n", offsetWeight,
                        density);
            }
        }

        //template.begin
        fragmentShaderCode += "" +
                "       gl_FragColor = sum;\n";

        fragmentShaderCode += "" +
                "}\n";
        //template.end
        return fragmentShaderCode;
    }

    /**
     * 创建高斯滤镜
     *
     * @param blurRadius 高斯模糊的半径
     */
    public static GaussianBlurFilter create(int blurRadius) {
        // 生成梯度
        int radius = 0;
        // a threshold = 1/256
        if (blurRadius < 1) {
            radius = 0;
        } else {
            // Largest distance at which the unnormalized Gaussian exp(−x²/2σ²)/(σ√2π) is still at
            // least 1/256. For blurRadius 10 this is √(−200·ln(√(200π)/256)) ≈ 21.56, floored to
            // 21 and then raised to 22.
            radius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(blurRadius, 2.0) * Math.log(0.00390625F * Math.sqrt(2 * Math.PI * Math.pow(blurRadius, 2.0)))));
            // use an even radius
            radius += radius % 2;
        }

        String shader = buildShader(radius, blurRadius);
        return new GaussianBlurFilter(shader, blurRadius);
    }

    protected void updateTexelOffsets() {
        // Direction 0 steps one output pixel vertically (offsetScale / height), otherwise one
        // pixel horizontally; the other component is 0.
        if (direction == 0) {
            setFloat(texelWidthLocation, 0.0f);
            setFloat(texelHeightLocation, offsetScale / getOutputHeight());
        } else {
            setFloat(texelWidthLocation, offsetScale / getOutputWidth());
            setFloat(texelHeightLocation, 0.0f);
        }
    }

    /**
     * Replaces the scale: the matrix is reset first, since Matrix.scaleM multiplies in place. The
     * upload waits for the next draw.
     */
    public void setScale(float scale) {
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.scaleM(transformMatrix, 0, scale, scale, 1);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                setTransformMatrix(transformMatrix);
            }
        });
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void onInit() {
        super.onInit();
        updateTexelOffsets();
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The step is a fraction of the output size, so it must be recomputed on every resize.
        updateTexelOffsets();
    }
}
