package org.ixvoro.sys.filter.gpu.special;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.ixvoro.gpu.filter.InvertFilter;

/**
 * The first commit's InvertFilter stepped once a draw, so the colours flip to their reverse and
 * back every 9 frames: type 0 the whole frame, type 1 the two side strips.
 */
public class GPUImageReverseFilter extends InvertFilter {

    private final int type;

    public GPUImageReverseFilter(int type) {
        this.type = type;
    }

    @Override
    public void onInit() {
        super.onInit();
        setReverseType(type);
        setFloat(GLES20.glGetUniformLocation(getProgram(), "mixturePercent"), 1.0f);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        updateReverse();
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }
}
