package org.ixvoro.sys.filter.gpu.special;

/**
 * Three bright discs, yellow, orange and pink, orbit the middle of the frame, each on its own
 * radius and at its own speed; each draw moves them one frame (1/30 s) on.
 */
public class GPUImageSolarSystemFilter extends TimedFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float time;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    for (int i = 0; i < 3; i++) {\n" +
            "        highp float f = float(i);\n" +
            "        highp float angle = time * (1.0 + 0.5 * f) + f * 2.1;\n" +
            "        highp vec2 pos = vec2(0.5) + (0.15 + 0.1 * f) * vec2(cos(angle), sin(angle));\n" +
            "        lowp float a = 1.0 - smoothstep(0.015, 0.04, distance(textureCoordinate, pos));\n" +
            "        color.rgb = mix(color.rgb, vec3(1.0, 0.85 - 0.25 * f, 0.3 + 0.3 * f), a);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    public GPUImageSolarSystemFilter() {
        super(FRAGMENT_SHADER);
    }
}
