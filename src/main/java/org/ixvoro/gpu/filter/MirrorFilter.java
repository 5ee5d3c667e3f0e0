package org.ixvoro.gpu.filter;

import android.opengl.GLES20;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class MirrorFilter extends GPUImageFilter implements IGpuNewFilter {

    private int mirrorStyleLocation;
    private int mirrorStyle;

    public void setMirrorStyle(final int mirrorStyle) {
        this.mirrorStyle = mirrorStyle;
        x(mirrorStyleLocation, mirrorStyle);
    }

    /**
     * The style is only stored here; it reaches the shader in m() after the location lookup.
     */
    public MirrorFilter(String vs, String fs, int style) {
        super(vs, fs);
        this.mirrorStyle = style;
    }

    @Override
    public void m() {
        super.m();
        // The name must match the uniform spelling in the fs source exactly, or the lookup gives
        // -1.
        mirrorStyleLocation = GLES20.glGetUniformLocation(e(), "mirrorsyle");
        setMirrorStyle(mirrorStyle);
    }

    @Override
    public void ignfa() {
    }

    @Override
    public void ignfb() {
    }

    @Override
    public void ignfc() {
    }
}
