/*
 * Draws a two-input GPU filter that also samples a bitmap as a third texture, placed by a 4x4
 * transform matrix. setBitmap stores the bitmap and defers texture creation into a runOnDraw task.
 * onInit looks up the shader's inputTextureCoordinate3, inputImageTexture3 and transformMatrix3
 * handles and queues the upload again, and onInitialized pushes the stored matrix. bindTextures
 * then binds the second input as an external OES texture on unit 3 and the bitmap on unit 4, each
 * with its own coordinate buffer. release deletes the bitmap texture and recycles the bitmap.
 */
package org.ixvoro.videoeffect.pip.blend;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.ixvoro.sys.filter.gpu.father.TwoInputFilter;
import org.ixvoro.sys.filter.gpu.util.GPURotation;
import org.ixvoro.sys.filter.gpu.util.TextureCoords;
import org.ixvoro.sys.filter.gpu.util.TextureUtils;

/**
 * 叠加一张位图纹理的滤镜
 */
public class PipBitmapFilter extends TwoInputFilter {
    /**
     * Holds 8 native-order floats, four vertices with two coordinates each, built by setRotation;
     * bindTextures rewinds it before every use.
     */
    private ByteBuffer textureCoordBuffer; //位图纹理坐标
    protected int transformMatrixLocation; //变换矩阵参数引用
    /**
     * Starts as identity; setTransformMatrix keeps the caller's array itself, so onInitialized
     * reapplies whatever that array holds at that time.
     */
    protected float[] transformMatrix; //图片位置变换矩阵
    private Bitmap bitmap;
    /**
     * GL texture name of the uploaded bitmap, or -1 when none exists; bindTextures skips the
     * bitmap entirely while it is -1.
     */
    public int bitmapTexture = -1;

    public int inputTextureCoordinateLocation; //纹理坐标属性引用
    public int inputImageTextureLocation; //纹理采样图层参数引用

    public PipBitmapFilter(String vert, String frag) {
        super(vert, frag);
        this.transformMatrix = new float[16];
        Matrix.setIdentityM(this.transformMatrix, 0); //初始化渲染矩阵为单位矩阵
        // Builds the default bitmap coordinates, so bindTextures has a buffer even if setRotation
        // is never called again.
        setRotation(GPURotation.NORMAL, false, false);
    }

    public void recycleBitmap() {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            // The field is cleared only when this call recycled the bitmap; an already recycled
            // bitmap stays referenced.
            this.bitmap = null;
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        // Texture work goes into a runOnDraw task instead of issuing GL calls here. The task reads
        // the field when it runs, so if setBitmap is called twice before then, both tasks upload
        // the latest bitmap.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (bitmapTexture != -1) {
                    // Any previous texture is deleted first, so each call replaces the old texture
                    // instead of leaving it allocated.
                    GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
                    bitmapTexture = -1;
                }
                if (bitmapTexture == -1 && PipBitmapFilter.this.bitmap != null
                        && !PipBitmapFilter.this.bitmap.isRecycled()) {
                    bitmapTexture = TextureUtils.loadTexture(PipBitmapFilter.this.bitmap, bitmapTexture, true);
                }
            }
        });
    }

    public void setRotation(GPURotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TextureCoords.forRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes is 8 floats: an (s, t) pair for each of the four quad corners.
        ByteBuffer bb = ByteBuffer.allocateDirect(32); //32字节
        bb.order(ByteOrder.nativeOrder()); //字节顺序
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(coords); //写入纹理坐标
        ((Buffer) buffer).flip(); //Buffer索引跳至内存头部
        // The flip leaves the float view at position 0 with limit 8. The ByteBuffer itself is
        // stored, and bindTextures rewinds it again.
        textureCoordBuffer = bb;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
        // The uniform goes to the location found in onInit, and onInitialized calls this again
        // once that location is known.
        setUniformMatrix4f(this.transformMatrixLocation, this.transformMatrix);
    }

    @Override
    public void release() {
        super.release();
        // Restores the -1 sentinel, so nothing tries to bind the deleted texture.
        if (bitmapTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
            bitmapTexture = -1;
        }
        recycleBitmap();
    }

    @Override
    protected void bindTextures() {
        // Without a second input, the external texture and its coordinates stay unbound and only a
        // log line is written; the bitmap is still bound below.
        if (filterSourceTexture2 == -1) {
            Log.i("GLES", getClass().getName() + " filterSourceTexture2:" + filterSourceTexture2);
        } else {
            GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
            //外部纹理绑定到采样单元3
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, filterSourceTexture2);
            GLES20.glUniform1i(texture2SamplerUniform, 3);
            //将纹理坐标传给GPU
            ((Buffer) texture2CoordinateBuffer).position(0);
            // The rewind just before is needed because glVertexAttribPointer reads from the
            // buffer's current position.
            GLES20.glVertexAttribPointer(texture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                    texture2CoordinateBuffer);
        }

        if (bitmapTexture != -1) {
            GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            //位图纹理绑定到采样单元4
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
            GLES20.glUniform1i(inputImageTextureLocation, 4);
            //将纹理坐标传给GPU
            ((Buffer) textureCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0,
                    textureCoordBuffer);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        //着色器变量引用
        inputTextureCoordinateLocation = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        inputImageTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        transformMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix3");
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);

        // A bitmap set before the program existed is queued again here, so its texture is created
        // after initialisation; recycled bitmaps are ignored.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            setBitmap(this.bitmap);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the stored matrix now that transformMatrixLocation has been looked up in onInit.
        setTransformMatrix(this.transformMatrix);
    }
}
