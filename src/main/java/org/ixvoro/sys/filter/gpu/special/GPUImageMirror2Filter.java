package org.ixvoro.sys.filter.gpu.special;

import org.ixvoro.gpu.filter.MirrorFilter;

/**
 * Four quarters, each the whole frame at half size: style 1 mirrored about both middle lines, 2
 * about the upright one, 4 about the level one; style 5 shows the frame's middle half mirrored into
 * the four quarters; any other style four plain copies.
 */
public class GPUImageMirror2Filter extends MirrorFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int mirrorsyle;\n" +
            "void main() {\n" +
            "    highp vec2 q = textureCoordinate * 2.0;\n" +
            "    highp vec2 m = vec2(1.0) - abs(q - vec2(1.0));\n" +
            "    highp vec2 p = fract(q);\n" +
            "    if (mirrorsyle == 1) p = m;\n" +
            "    else if (mirrorsyle == 2) p = vec2(m.x, p.y);\n" +
            "    else if (mirrorsyle == 4) p = vec2(p.x, m.y);\n" +
            "    else if (mirrorsyle == 5) p = vec2(0.75) - abs(textureCoordinate - vec2(0.5));\n" +
            "    gl_FragColor = texture2D(inputImageTexture, p);\n" +
            "}";

    public GPUImageMirror2Filter(int style) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, style);
    }
}
