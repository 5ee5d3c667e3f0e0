/*
 * A skin-smoothing GPU filter. The fragment shader compares each pixel's green value with a
 * weighted blur of three neighbours and sharpens that difference. It combines the result with a
 * luminance-based weight to brighten and soften the pixel, then blends in screen, lighten and
 * soft-light results and a saturation boost. The four params values, set per level by applyLevel,
 * steer these stages. singleStepOffset, set from the output size, controls how far apart the
 * neighbour samples are. onInit reads the uniform locations once the program exists and then
 * applies the starting level; onOutputSizeChanged updates the offset.
 */
package camera.best.libfacestickercamera.filter;

import android.opengl.GLES20;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * 美肤滤镜，平滑磨皮
 */
public class SkinSmoothFilter extends GPUImageFilter {
    /**
     * Multiplies the position by transformMatrix with w forced to 1 and passes the texture
     * coordinate through unchanged.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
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
            "}";

    /**
     * Green weighted by 3 plus three neighbours, each four steps away, divided by 6 gives the
     * blur. highPass is the centre minus the blur plus 0.5, so 0.5 means no local detail. Each of
     * the four blend lines maps values above 0.501 to 1-2(1-h)^2 and all others to 2h^2; for
     * example 0.6 becomes 0.68 and 0.4 becomes 0.32, pushing detail away from 0.5. alpha is
     * luminance raised to params.r, params.g is a gamma on the smoothed colour, params.b weights
     * soft light and params.a weights the saturation matrix.
     */
    private static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "uniform vec2 singleStepOffset; \n" +					// 计算坐标偏移量
            "uniform highp vec4 params; \n" +							// 美颜参数uniform
            "uniform sampler2D inputImageTexture;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "const highp vec3 W = vec3(0.299,0.587,0.114);\n" +
            "const mat3 saturateMatrix = mat3(\n" +
            "1.1102,-0.0598,-0.061,\n" +
            "-0.0774,1.0826,-0.1186,\n" +
            "-0.0228,-0.0228,1.1772);\n" +
            "vec2 blurCoordinates[3];\n" +
            "\n" +
            "void main(){\n" +
            "    vec3 centralColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "blurCoordinates[0] = textureCoordinate.xy + singleStepOffset * vec2(-3.46, -2.0);\n" +
            "blurCoordinates[1] = textureCoordinate.xy + singleStepOffset * vec2(3.46, 2.0);\n" +
            "blurCoordinates[2] = textureCoordinate.xy + singleStepOffset * vec2(0.0, 4.0);\n" +
            "float sampleColor = centralColor.g * 3.0;\n" +
            "sampleColor += texture2D(inputImageTexture, blurCoordinates[0]).g * 1.0;\n" +
            "sampleColor += texture2D(inputImageTexture, blurCoordinates[1]).g * 1.0;\n" +
            "sampleColor += texture2D(inputImageTexture, blurCoordinates[2]).g * 1.0;\n" +
            "sampleColor = sampleColor / 6.0;\n" +
            "float highPass = centralColor.g - sampleColor + 0.5;\n" +
            // blend 4 times
            "   highPass = step(0.501,highPass) *(1.0 - (1.0 - highPass)*(1.0 - highPass)*2.0)+step(step(0.501,highPass),0.5)*(highPass*highPass*2.0);" +
            "   highPass = step(0.501,highPass) *(1.0 - (1.0 - highPass)*(1.0 - highPass)*2.0)+step(step(0.501,highPass),0.5)*(highPass*highPass*2.0);" +
            "   highPass = step(0.501,highPass) *(1.0 - (1.0 - highPass)*(1.0 - highPass)*2.0)+step(step(0.501,highPass),0.5)*(highPass*highPass*2.0);" +
            "   highPass = step(0.501,highPass) *(1.0 - (1.0 - highPass)*(1.0 - highPass)*2.0)+step(step(0.501,highPass),0.5)*(highPass*highPass*2.0);" +
            "float luminance = dot(centralColor, W);\n" +
            "float alpha = pow(luminance, params.r);\n" +
            "\n" +

            // 磨皮
            "vec3 smoothColor = centralColor + (centralColor-vec3(highPass))*alpha*0.1;\n" +
            "\n" +
            "smoothColor.r = clamp(pow(smoothColor.r, params.g),0.0,1.0);\n" +
            "smoothColor.g = clamp(pow(smoothColor.g, params.g),0.0,1.0);\n" +
            "smoothColor.b = clamp(pow(smoothColor.b, params.g),0.0,1.0);\n" +
            "\n" +
            "vec3 screen = vec3(1.0) - (vec3(1.0)-smoothColor) * (vec3(1.0)-centralColor);\n" +
            "vec3 lighten = max(smoothColor, centralColor);\n" +
            "vec3 softLight = 2.0 * centralColor*smoothColor + centralColor*centralColor\n" +
            "- 2.0 * centralColor*centralColor * smoothColor;\n" +
            "\n" +
            "gl_FragColor = vec4(mix(centralColor, screen, alpha*0.5), 1.0);\n" +
            "gl_FragColor.rgb = mix(gl_FragColor.rgb, lighten, alpha);\n" +
            "gl_FragColor.rgb = mix(gl_FragColor.rgb, softLight, params.b);\n" +
            "\n" +
            "vec3 satColor = gl_FragColor.rgb * saturateMatrix;\n" +
            "gl_FragColor.rgb = mix(gl_FragColor.rgb, satColor, params.a);\n" +
            "}";

    private int paramsLocation 				= 0;			// 美颜参数uniform位置
    private int singleStepOffsetLocation 	= 0;			// 计算坐标偏移量
    private int level 						= 5;			// 级别范围1-5

    public SkinSmoothFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Each level sets params to (r, g, b, a). A lower r raises alpha: a luminance of 0.5 gives 0.5
     * at level 1 and about 0.80 at level 5. Levels outside 1 to 5 leave params as they were, and
     * the level field is not updated here.
     */
    public void applyLevel(int level){
        switch (level) {
            case 1:
                setFloatVec4(paramsLocation, new float[]{1.0f, 1.0f, 0.15f, 0.15f});
                break;
            case 2:
                setFloatVec4(paramsLocation, new float[]{0.8f, 0.9f, 0.2f, 0.2f});
                break;
            case 3:
                setFloatVec4(paramsLocation, new float[]{0.6f, 0.8f, 0.25f, 0.25f});
                break;
            case 4:
                setFloatVec4(paramsLocation, new float[]{0.4f, 0.7f, 0.38f, 0.3f});
                break;
            case 5:
                setFloatVec4(paramsLocation, new float[]{0.33f, 0.63f, 0.4f, 0.35f});
                break;
        }
    }

    /**
     * Each step is two pixels in texture coordinates; a width of 720 gives 2/720 ≈ 0.00278. The
     * neighbour samples therefore fall about eight pixels from the centre.
     */
    public void updateStepOffset(float width,float height) {
        setFloatVec2(singleStepOffsetLocation, new float[]{2.0f / (1.0f * width), 2.0f / (1.0f * height)});
    }

    @Override
    public void onInit() {
        super.onInit();
        // The locations are read after super.onInit, which supplies getProgram(). Until then both
        // stay 0.
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(),"singleStepOffset");
        paramsLocation = GLES20.glGetUniformLocation(getProgram(),"params");
        // Applies the level field, which is 5 by default.
        applyLevel(level);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width,height);
        // Keeps the sampling offset matched to the new output size.
        updateStepOffset(width,height);
    }
}
