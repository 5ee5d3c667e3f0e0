/*
 * GPU image filter that pairs a fixed vertex shader, which multiplies each position by
 * transformMatrix, with a fragment shader supplied by the caller. It feeds that shader a float
 * uniform myratio and a vec3 uniform weight2. onInit looks up both uniform locations once the
 * program exists, then pushes the stored values through the setters.
 */
package camera.best.libkirakriacamera.filter;

import android.opengl.GLES20;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class LuminanceRatioFilter extends GPUImageFilter {
    private int ratioLocation;
    private int weightLocation;

    private float ratio = 0.9f;
    private float redWeight = 0.299f;
    private float greenWeight = 0.587f;
    private float blueWeight = 0.114f;
    /**
     * Only this array reaches the shader; setRedWeight changes index 0 and leaves green and blue
     * at their starting values.
     */
    private float[] weights = {0.299f, 0.587f, 0.114f};

    public LuminanceRatioFilter(String fragmentShader) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nuniform mat4 transformMatrix;\n\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    public void setRedWeight(float w) {
        weights[0] = w;
        setFloatVec3(weightLocation, weights);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        setFloat(ratioLocation, ratio);
    }

    @Override
    public void onInit() {
        super.onInit();
        ratioLocation = GLES20.glGetUniformLocation(getProgram(), "myratio");
        weightLocation = GLES20.glGetUniformLocation(getProgram(), "weight2");
        // The locations are looked up first so that the initial values go to the real uniforms.
        setRatio(ratio);
        setRedWeight(redWeight);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }
}
