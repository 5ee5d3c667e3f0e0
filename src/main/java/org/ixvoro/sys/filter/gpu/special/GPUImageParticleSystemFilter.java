/*
 * Draws twelve copies of a particle bitmap over the frame, all moving in one direction set by the
 * variant. onInit looks up the uniforms, sets the variant once and uploads the bitmap as a
 * texture. Before each draw, TimedFilter advances time and onDrawArraysPre binds that texture on
 * unit 3 for the shader. onDestroy frees the texture after the program.
 */
package org.ixvoro.sys.filter.gpu.special;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.ixvoro.sys.filter.gpu.util.TextureUtils;

/**
 * Twelve particles, each a copy of the particle bitmap, drift over the frame and come back in on
 * the other side. The variant turns their direction by 2.4 rad a step; each draw moves them one
 * frame (1/30 s) on.
 */
public class GPUImageParticleSystemFilter extends TimedFilter {

    /**
     * Particle i is a square of side 0.08 to 0.14 of the frame, starting at fract(i * 0.618, i *
     * 0.382 + 0.1) and moving 0.06 to 0.10 per second; for i = 1 that is side 0.1022, start
     * (0.618, 0.482) and speed 0.0812, and fract wraps it back in on the opposite side.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D particleTexture;\n" +
            "uniform highp float time;\n" +
            "uniform highp float variant;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp vec2 dir = vec2(cos(variant * 2.4), sin(variant * 2.4));\n" +
            "    for (int i = 0; i < 12; i++) {\n" +
            "        highp float f = float(i);\n" +
            "        highp float size = 0.08 + 0.06 * fract(f * 0.37);\n" +
            "        highp vec2 start = fract(vec2(f * 0.618, f * 0.382 + 0.1));\n" +
            "        highp vec2 pos = fract(start + dir * time * (0.06 + 0.04 * fract(f * 0.53)));\n" +
            "        highp vec2 local = (textureCoordinate - pos) / size + 0.5;\n" +
            "        if (local.x >= 0.0 && local.x <= 1.0 && local.y >= 0.0 && local.y <= 1.0) {\n" +
            "            lowp vec4 p = texture2D(particleTexture, local);\n" +
            "            color.rgb = color.rgb * (1.0 - p.a) + p.rgb;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private final int variant;
    private final Bitmap particle;
    private int particleTexture = -1;
    private int particleLocation;

    public GPUImageParticleSystemFilter(int variant, Bitmap particle) {
        super(FRAGMENT_SHADER);
        this.variant = variant;
        this.particle = particle;
    }

    @Override
    public void onInit() {
        super.onInit();
        particleLocation = GLES20.glGetUniformLocation(getProgram(), "particleTexture");
        setFloat(GLES20.glGetUniformLocation(getProgram(), "variant"), variant);
        // With recycle false the bitmap is not freed after the upload, so its caller keeps it.
        particleTexture = TextureUtils.loadTexture(particle, -1, false);
    }

    @Override
    protected void onDrawArraysPre() {
        // The super call first sets time for this frame, then the particle texture goes on unit 3.
        super.onDrawArraysPre();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, particleTexture);
        GLES20.glUniform1i(particleLocation, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{particleTexture}, 0);
        particleTexture = -1;
    }
}
