package org.ixvoro.sys.filter.gpu.special;

import android.opengl.GLES20;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * An effect whose fragment shader moves with its uniform "time": each draw moves it one frame
 * (1/30 s) on.
 */
abstract class TimedFilter extends GPUImageFilter {

    private int timeLocation;
    private int frame = 0;

    TimedFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        timeLocation = GLES20.glGetUniformLocation(getProgram(), "time");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(timeLocation, frame++ / 30.0f);
    }
}
