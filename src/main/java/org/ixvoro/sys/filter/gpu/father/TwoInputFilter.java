package org.ixvoro.sys.filter.gpu.father;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.ixvoro.sys.filter.gpu.util.GPURotation;
import org.ixvoro.sys.filter.gpu.util.TextureCoords;

/**
 * A filter with a second input that is an external (OES) texture, such as a video frame, read
 * through {@code inputImageTexture2} at {@code inputTextureCoordinate2} on texture unit 3.
 * GPUImage's two-input filter takes a bitmap as its second input and keeps its fields private,
 * so this one carries the same work itself.
 */
public class TwoInputFilter extends GPUImageFilter {

    /** The external texture id; -1 while there is none. */
    protected int filterSourceTexture2 = -1;
    protected int texture2CoordinateAttribute;
    protected int texture2SamplerUniform;
    protected ByteBuffer texture2CoordinateBuffer;

    public TwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        float[] coords = TextureCoords.forRotation(GPURotation.NORMAL, false, false);
        texture2CoordinateBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder());
        texture2CoordinateBuffer.asFloatBuffer().put(coords);
    }

    /** The external texture read as the second input (a video frame). */
    public void setFilterSourceTexture2(int texture) {
        filterSourceTexture2 = texture;
    }

    @Override
    public void onInit() {
        super.onInit();
        texture2CoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        texture2SamplerUniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
    }

    @Override
    protected void onDrawArraysPre() {
        bindTextures();
    }

    /** Binds the second input before each draw; subclasses that add inputs bind them here too. */
    protected void bindTextures() {
        if (filterSourceTexture2 == -1) {
            return;
        }
        GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, filterSourceTexture2);
        GLES20.glUniform1i(texture2SamplerUniform, 3);
        texture2CoordinateBuffer.position(0);
        GLES20.glVertexAttribPointer(texture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                texture2CoordinateBuffer);
    }
}
