package org.ixvoro.sys.filter.gpu.special;

import android.opengl.GLES20;

/**
 * Zooms into the middle of the frame and back, up to 1.2 times, about once every two seconds:
 * variant 0 the whole frame, variant 1 a ghost of the zoomed frame at half over the frame. Each
 * draw moves it one frame (1/30 s) on.
 */
public class GPUImageZoomFilter extends TimedFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float time;\n" +
            "uniform highp float variant;\n" +
            "void main() {\n" +
            "    highp float scale = 1.0 + 0.1 * (1.0 - cos(time * 3.0));\n" +
            "    lowp vec4 zoomed = texture2D(inputImageTexture, (textureCoordinate - 0.5) / scale + 0.5);\n" +
            "    if (variant < 0.5) {\n" +
            "        gl_FragColor = zoomed;\n" +
            "    } else {\n" +
            "        gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate), zoomed, 0.5);\n" +
            "    }\n" +
            "}";

    private final int variant;

    public GPUImageZoomFilter(int variant) {
        super(FRAGMENT_SHADER);
        this.variant = variant;
    }

    @Override
    public void onInit() {
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "variant"), variant);
    }
}
