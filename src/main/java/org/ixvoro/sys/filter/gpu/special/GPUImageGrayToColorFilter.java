package org.ixvoro.sys.filter.gpu.special;

import java.nio.FloatBuffer;

import org.ixvoro.gpu.filter.SplitGrayFilter;

/**
 * The first commit's SplitGrayFilter stepped once a draw: type 0 sweeps the colour over the grey
 * frame from left to right, type 1 brings the colour to one quarter after the other.
 */
public class GPUImageGrayToColorFilter extends SplitGrayFilter {

    private final int type;

    public GPUImageGrayToColorFilter(int type) {
        this.type = type;
    }

    @Override
    public void onInit() {
        super.onInit();
        setProcType(type);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        updateProcess();
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }
}
