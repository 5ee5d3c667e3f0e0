/*
 * Draws the input frame and then overlays animated GIF stickers on it, all with one shader
 * program. setVideoGifs builds one decoder per overlay entry, and setTimeMs sets the playback
 * clock. Each onDraw first copies the source texture with isSrc set to 1. It then turns on
 * blending and, for each entry whose time window holds the clock, decodes the matching GIF frame
 * into a bitmap. That bitmap is uploaded as a fresh texture and drawn at the entry's coordinates
 * with a fading alpha. onDestroy frees the last overlay texture, the decoders and the bitmap.
 */
package org.ixvoro.gpu.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.util.TextureUtils;
import org.ixvoro.useless.ILib;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

public class GifOverlayFilter extends GPUImageFilter implements ILib {
    /**
     * The playback clock. It is compared directly against each entry's i_startMSec and i_endMSec
     * and is also used as the seek offset.
     */
    private long timeMs;

    /**
     * Kept aligned by index with videoGifs. It can be shorter than that list, and it holds null
     * where decoding failed.
     */
    private List<GifDecoder> gifDecoders = new ArrayList<>();

    private List<VideoGif> videoGifs;

    private final Context context;

    /**
     * The overlay texture currently uploaded, or -1 for none. It is replaced every time an overlay
     * frame is drawn.
     */
    private int textureId = -1;

    private int alphaValueLocation;

    private int isSrcLocation;

    public GifOverlayFilter(Context context) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "uniform mat4 transformMatrix;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                "       precision highp float;\n" +
                "#else \n" +
                "       precision mediump float;\n" +
                "#endif \n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float alphaValue;\n" +

                "uniform int isSrc;\n" +
                "void main(){\n" +
                "   vec4 color=texture2D(inputImageTexture, textureCoordinate);\n" +
                "   if(isSrc>0){\n" +
                "      gl_FragColor = color;\n" +
                "     }else{\n" +

                "      float a=1.0 - clamp(alphaValue,0.0,1.0);\n" +
                "      gl_FragColor = a*color;\n" +
                "     }\n" +
                "  }");


        this.context = context;
    }

    /**
     * Stores the value as is, with no unit conversion. The draw loop treats it as the same unit as
     * the entries' start and end fields.
     */
    public void setTimeMs(long currentTimeInUs) {
        timeMs = currentTimeInUs;
    }

    /**
     * The draw loop pairs decoder j with videoGifs entry j. An entry whose decoder throws
     * IOException gets a null decoder.
     */
    public void setVideoGifs(List<VideoGif> videos) {
        // The old decoders are recycled and cleared before new ones are built, so the index
        // alignment with the new list starts from zero.
        recycleGifDecoders();
        this.videoGifs = videos;
        // the source carries over to the next entry when its file type is not recognized
        InputSource sif = null;
        for (VideoGif vg : videos) {
            if ((vg.fileType == 1)) {
                sif = new InputSource.FileSource(vg.imageFileName);
            } else if ((vg.fileType == 0)) {
                sif = new InputSource.AssetSource(context.getAssets(), vg.imageFileName);
            }
            if (sif == null) {
                // This stops only when no entry so far has had a recognized file type. Entries
                // from there on get no decoder, and onDraw's size check ends the overlay loop at
                // the first of them.
                break;
            }
            try {
                GifDecoder gifDrawable = new GifDecoder(sif);
                gifDecoders.add(gifDrawable);
            } catch (IOException e) {
                gifDecoders.add(null);
                e.printStackTrace();
            }
        }
    }

    private void recycleGifDecoders() {
        for (GifDecoder decoder : gifDecoders) {
            if (decoder != null) {
                decoder.recycle();
            }
        }
        gifDecoders.clear();
    }

    private Bitmap mBitmap;

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                  final FloatBuffer textureBuffer) {
        // The program is made current and queued draw tasks are run before the initialization
        // check. Uniform writes queued by the setters therefore land on this program even on a
        // frame that returns early.
        GLES20.glUseProgram(getProgram());
        runPendingOnDrawTasks();
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GLES", "1 glGetError: 0x" + Integer.toHexString(error) + " " + GifOverlayFilter.class.getName());
        }

        if (!isInitialized()) {
            return;
        }

        // This is the parameter, the source frame, not the overlay field. It is bound on unit 0
        // for the plain copy pass.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(getUniformTexture(), 0);
        }
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GLES", "2 glGetError: 0x" + Integer.toHexString(error) + " " + GifOverlayFilter.class.getName());
        }
        // A value of 1 makes the fragment shader output the sampled color unchanged, so this pass
        // copies the source through the caller's geometry.
        GLES20.glUniform1i(isSrcLocation, 1);
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(getAttribPosition(), 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(getAttribPosition());
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GLES", "3 glGetError: 0x" + Integer.toHexString(error));
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(getAttribPosition());
        GLES20.glDisableVertexAttribArray(getAttribTextureCoordinate());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Overlays are drawn only when a list has been set and is non-empty. With none, the source
        // pass is the whole output.
        if (videoGifs != null && videoGifs.size() > 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // The shader scales every channel, alpha included, by 1 - alphaValue. Together with a
            // GL_ONE source factor, the overlay therefore blends as premultiplied color and fades
            // out evenly.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glUniform1i(isSrcLocation, 0);

            FloatBuffer gLCubeBuffer = ByteBuffer.allocateDirect(4 * 8)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Fixed texture coordinates for a four-vertex triangle strip, shared by every overlay.
            // Only the position buffer changes per entry.
            float[] mCubeBuffers = new float[]{
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
            };
            gLCubeBuffer.put(mCubeBuffers).position(0);
            GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0,
                    gLCubeBuffer);
            GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());
            for (int j = 0; j < videoGifs.size(); j++) {
                VideoGif vg = videoGifs.get(j);
                // Entries outside their inclusive time window are skipped. For example, a window
                // of [1000, 3000] draws at 1000 and at 3000 but not at 3001.
                if (timeMs < vg.i_startMSec || timeMs > vg.i_endMSec)
                    continue;

                // A decoder list shorter than the entry list ends the loop here, so later entries
                // are never drawn.
                if (gifDecoders.size() <= j)
                    break;
                if (gifDecoders.get(j) == null)
                    continue;
                // alpha 0 shows the gif fully, 1 hides it; it ramps up in the 200 ms before i_endMSec - 200
                final float kEndanimParam = 200;
                float fadeEnd = vg.i_endMSec - kEndanimParam;
                float alpha = 0.0f;
                if (fadeEnd > vg.i_startMSec) {
                    if (fadeEnd - timeMs > 0) {
                        // Worked example with start 0 and end 3000, so fadeEnd is 2800. At time
                        // 2700, alpha = 1 - 100/200 = 0.5. At 2500 it computes -0.5, which is
                        // clamped to 0. At 2900 or later the else branch gives 1. If the window is
                        // no longer than 200, fadeEnd is not after the start and alpha stays 0.
                        alpha = 1.0f - (fadeEnd - timeMs) / kEndanimParam;
                        if (alpha > 1.0f) {
                            alpha = 1.0f;
                        } else if (alpha < 0) {
                            alpha = 0.0f;
                        }
                    } else {
                        alpha = 1.0f;
                    }
                }
                GLES20.glUniform1f(alphaValueLocation, alpha);

                // A new ARGB_8888 bitmap at the decoder's frame size is allocated for each entry
                // on each frame that draws it.
                mBitmap = Bitmap.createBitmap(gifDecoders.get(j).getWidth(), gifDecoders.get(j).getHeight(), Bitmap.Config.ARGB_8888);

                // The cast applies to the elapsed time, and the modulo then loops the animation.
                // For example, 2500 ms into a window on a GIF lasting 1000 ms seeks to 500 ms.
                gifDecoders.get(j).seekToTime((int) (timeMs - vg.i_startMSec) % gifDecoders.get(j).getDuration(), mBitmap);

                if (!mBitmap.isRecycled()) {
                    if (this.textureId != -1) {
                        // Only one overlay texture is held at a time; onDestroy() deletes the last one.
                        GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
                    }
                    this.textureId = TextureUtils.loadTexture(mBitmap, -1, true);
                    // Overlays use texture unit 4 rather than the source's unit 0, and the sampler
                    // uniform is pointed at unit 4 to match.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
                    GLES20.glUniform1i(getUniformTexture(), 4);

                    // vg.coord holds x,y pairs of vertex positions. The vertex count drawn below
                    // is half its length.
                    float[] buffers = vg.coord;
                    FloatBuffer gLCubeBuffer3 = ByteBuffer.allocateDirect(4 * buffers.length)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    gLCubeBuffer3.put(buffers).position(0);
                    GLES20.glVertexAttribPointer(getAttribPosition(), 2, GLES20.GL_FLOAT, false, 0,
                            gLCubeBuffer3);
                    GLES20.glEnableVertexAttribArray(getAttribPosition());

                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, buffers.length / 2);
                    GLES20.glDisableVertexAttribArray(getAttribPosition());
                }
            }

            GLES20.glDisableVertexAttribArray(getAttribTextureCoordinate());
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is reset to -1 after deletion, so a later draw does not delete the same name
        // again.
        if (this.textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }
        this.textureId = -1;
        recycleGifDecoders();
        if (null != mBitmap) {
            if (!mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both locations are looked up after super.onInit(), once the program exists. onDraw
        // writes these uniforms on every frame.
        alphaValueLocation = GLES20.glGetUniformLocation(getProgram(), "alphaValue");
        isSrcLocation = GLES20.glGetUniformLocation(getProgram(), "isSrc");
    }

    @Override
    public void ila() {

    }

    @Override
    public void ilb() {

    }

    @Override
    public void ilc() {

    }
}
