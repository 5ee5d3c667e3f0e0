package org.ixvoro.sys.filter.gpu.father;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * The maker's GPUImage filter: GPUImage's filter plus a vertex transform. Vertex shaders that
 * declare {@code uniform mat4 transformMatrix} get this matrix, identity until it is set; shaders
 * without it are unaffected.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {

    protected float[] transformMatrix = new float[16];
    private int transformMatrixLocation = -1;

    public GPUImageFilter() {
        super();
        Matrix.setIdentityM(transformMatrix, 0);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        transformMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setUniformMatrix4f(transformMatrixLocation, transformMatrix);
    }

    /** Keeps the array itself; the upload happens on the next draw. */
    public void setTransformMatrix(float[] matrix) {
        transformMatrix = matrix;
        setUniformMatrix4f(transformMatrixLocation, matrix);
    }

    /** Frees the GL program and whatever the filter holds (subclasses add their own). */
    public void release() {
        destroy();
    }
}
