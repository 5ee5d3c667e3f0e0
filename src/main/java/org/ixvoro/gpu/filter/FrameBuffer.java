/*
 * Wraps one OpenGL ES 2.0 framebuffer object, created in the constructor. Callers bind it and can
 * attach a 2D texture as its color target, so that later draws render into that texture.
 */
package org.ixvoro.gpu.filter;

import android.opengl.GLES20;
import android.util.Log;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;

public class FrameBuffer implements IGpuNewFilter {
    private int frameBufferId;

    public FrameBuffer() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    /**
     * Binds this framebuffer first, because the attach call acts on whichever framebuffer is
     * bound. The texture goes to color attachment 0 at mip level 0. If the completeness check
     * fails, it only logs and does not stop the caller.
     */
    public void bindTexture2D(int texId) {
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("Test", "CGE::FrameBuffer::bindTexture2D - Frame buffer is not valid!");
        }
    }

    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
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
