package org.ixvoro.sys.filter.gpu.special;

import org.ixvoro.gpu.filter.MirrorFilter;

/**
 * Mirrors one half of the frame onto the other: style 1 the left half onto the right, 2 the right
 * onto the left, 3 the top onto the bottom, 4 the bottom onto the top.
 */
public class GPUImageMirrorFilter extends MirrorFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int mirrorsyle;\n" +
            "void main() {\n" +
            "    highp vec2 p = textureCoordinate;\n" +
            "    if (mirrorsyle == 1 && p.x > 0.5) p.x = 1.0 - p.x;\n" +
            "    else if (mirrorsyle == 2 && p.x < 0.5) p.x = 1.0 - p.x;\n" +
            "    else if (mirrorsyle == 3 && p.y > 0.5) p.y = 1.0 - p.y;\n" +
            "    else if (mirrorsyle == 4 && p.y < 0.5) p.y = 1.0 - p.y;\n" +
            "    gl_FragColor = texture2D(inputImageTexture, p);\n" +
            "}";

    public GPUImageMirrorFilter(int style) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, style);
    }
}
