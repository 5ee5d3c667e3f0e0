/*
 * Filters the image in one of two modes chosen by the reverseType uniform. Mode 0 inverts the RGB
 * of the whole frame, blended in by alpha times mixturePercent. Mode 1 splits the frame into three
 * vertical strips: the outer strips sample shifted content and invert it, and the middle strip
 * stays unchanged. Both modes apply inversion only while isReverse is set. updateReverse can be
 * called once per frame to make the inversion blink.
 */
package org.ixvoro.gpu.filter;

import android.opengl.GLES20;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class InvertFilter extends GPUImageFilter implements IGpuNewFilter {

    int reverseTypeLocation = 0;
    /**
     * 0 selects full-frame inversion. Any value that maps to 0.5 or more in the shader selects the
     * three-strip layout.
     */
    int reverseType = 0;
    int isReverseLocation = 0;
    /**
     * Starts as true, so the first frames after onInit are inverted.
     */
    boolean isReverse = true;

    int frameCounter = 0;

    /**
     * Flips the inversion on every ninth call. The counter runs 1 through 8 without change, and on
     * reaching 9 it resets to 0 and toggles isReverse.
     */
    public void updateReverse() {
        frameCounter++;
        if (frameCounter > 8) {
            frameCounter = 0;
            setReverse(!isReverse);
        }
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
        // The boolean is sent as a float because the shader compares isReverse against 0.5.
        setFloat(isReverseLocation, reverse ? 1.0f : 0.0f);
    }

    public void setReverseType(int type) {
        reverseType = type;
        // The int is sent as a float, so type 1 reaches the shader as 1.0.
        setFloat(reverseTypeLocation, reverseType * 1.0f);
    }

    public InvertFilter() {
        // In strip mode, a pixel at x = 0.1 samples x = 0.43, and one at x = 0.8 samples x = 0.47.
        // Both outer strips therefore show content from near the middle, inverted while isReverse
        // is set.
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
                "   precision highp float;\n" +
                "#else \n" +
                "   precision mediump float;\n" +
                "#endif \n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform float reverseType;\n" +
                " uniform float isReverse;\n" +
                " uniform float mixturePercent;\n" +
                " void main()\n" +
                " {\n" +
                "   if(reverseType<0.5){" +
                "       vec4 base = texture2D(inputImageTexture, textureCoordinate.xy);" +
                "       if(isReverse > 0.5){" +
                "           vec4 newColor = vec4(1.0 - base.r, 1.0 - base.g, 1.0 - base.b ,base.a);" +
                "           gl_FragColor = vec4(mix(base.rgb,newColor.rgb,base.a*mixturePercent),base.a);" +
                "       }else{" +
                "           gl_FragColor = base;" +
                "       }" +
                "   }else{" +
                "       vec2 texture = textureCoordinate.xy;" +
                "       vec4 base = vec4(1.0);" +
                "       if (texture.x < 0.33){" +
                "           texture.x = texture.x + 0.33;" +
                "           base = texture2D(inputImageTexture, texture.xy);" +
                "           if(isReverse > 0.5)" +
                "              base = vec4(1.0 - base.r, 1.0 - base.g, 1.0 - base.b ,base.a);" +
                "       }else if (texture.x >0.66){" +
                "           texture.x = texture.x - 0.33;" +
                "           base = texture2D(inputImageTexture, texture.xy);" +
                "           if(isReverse > 0.5)" +
                "              base = vec4(1.0 - base.r, 1.0 - base.g, 1.0 - base.b ,base.a);" +
                "       }else{" +
                "           base = texture2D(inputImageTexture, textureCoordinate.xy);" +
                "       }" +
                "       gl_FragColor = base;" +
                "   }" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each setter runs right after its own lookup, so the value stored before onInit() reaches the
        // shader.
        reverseTypeLocation = GLES20.glGetUniformLocation(getProgram(), "reverseType");
        setReverseType(reverseType);
        isReverseLocation = GLES20.glGetUniformLocation(getProgram(), "isReverse");
        setReverse(isReverse);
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
