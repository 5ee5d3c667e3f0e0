/*
 * Runs a shader supplied by the caller, together with one integer style uniform named mirrorsyle.
 * The style is kept in a field and written to the program once its location is known in onInit.
 */
package org.ixvoro.gpu.filter;

import android.opengl.GLES20;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class MirrorFilter extends GPUImageFilter implements IGpuNewFilter {

    private int mirrorStyleLocation;
    private int mirrorStyle;

    /**
     * The value is stored as well as sent, so onInit can send it again after the lookup.
     */
    public void setMirrorStyle(final int mirrorStyle) {
        this.mirrorStyle = mirrorStyle;
        setInteger(mirrorStyleLocation, mirrorStyle);
    }

    /**
     * The style is only stored here; it reaches the shader in onInit() after the location lookup.
     */
    public MirrorFilter(String vs, String fs, int style) {
        super(vs, fs);
        this.mirrorStyle = style;
    }

    @Override
    public void onInit() {
        super.onInit();
        mirrorStyleLocation = GLES20.glGetUniformLocation(getProgram(), "mirrorsyle");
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
