package org.ixvoro.sys.filter.gpu.special;

/**
 * Forty soft white flakes fall down the frame, swaying, and come back in at the top; each draw
 * moves them one frame (1/30 s) on.
 */
public class GPUImageSnowSystemFilter extends TimedFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float time;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    for (int i = 0; i < 40; i++) {\n" +
            "        highp float f = float(i);\n" +
            "        highp float x = fract(f * 0.618 + 0.03 * sin(time + f));\n" +
            "        highp float y = fract(f * 0.382 + time * (0.05 + 0.05 * fract(f * 0.73)));\n" +
            "        highp float r = 0.004 + 0.006 * fract(f * 0.29);\n" +
            "        lowp float a = 1.0 - smoothstep(r * 0.3, r, distance(textureCoordinate, vec2(x, y)));\n" +
            "        color.rgb = mix(color.rgb, vec3(1.0), a);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    public GPUImageSnowSystemFilter() {
        super(FRAGMENT_SHADER);
    }
}
