/*
 * Shows the input image scaled and offset inside a solid background color, and fades between the
 * image and that color. The fragment shader maps each coordinate u to (u - start) / mscale. Points
 * that fall outside 0..1 get the background, and points inside are mixed with it by transPercent.
 * Values set through the setters are stored in fields. onInit looks up the uniform locations, and
 * onInitialized sends every stored value, so settings made before initialization still reach the
 * shader.
 */
package org.ixvoro.gpu.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class ScaleFadeFilter extends GPUImageFilter implements IGpuNewFilter {

    private float transPercent = 0.f;
    private int transPercentLocation;

    private int mscaleLocation;
    private float scale = 1.0f;

    private int bgColorLocation;
    /**
     * Read as an ARGB int. Only the RGB bytes are used, and the output alpha is always 1.
     */
    private int bgColor = 0xFFFFFFFF;


    private int mtypeLocation;
    private float mtype = 0.0f;

    private int startXLocation;
    private int startYLocation;
    private PointF start = new PointF(0.f, 0.f);

    public void setBgColor(int color) {
        bgColor = color;
        // Takes each RGB byte as a fraction of 255. For example, 0xFFFF8000 gives (1.0, 0.502,
        // 0.0), and the alpha byte is dropped.
        float[] vec3 = {(color >> 16 & 0xFF) / 255.0f, (color >> 8 & 0xFF) / 255.0f, (color & 0xFF) / 255.0f};
        setFloatVec3(bgColorLocation, vec3);
    }

    /**
     * Below 1 the image shrinks inside the background. For example, mscale 0.5 with startX 0.25
     * maps u = 0.25 to 0 and u = 0.75 to 1, so the image fills the middle half horizontally.
     */
    public void setScale(float scale) {
        this.scale = scale;
        setFloat(mscaleLocation,scale);
    }

    /**
     * The same object is kept, not copied, and startX and startY are given in output texture
     * coordinates.
     */
    public void setStart(PointF start){
        this.start = start;
        setFloat(startXLocation,start.x);
        setFloat(startYLocation,start.y);
    }

    /**
     * With type below 0.5, a value of 0 shows the background and 1 shows the image. The other type
     * reverses this, so a rise from 0 to 1 fades the image out to the background.
     */
    public void setTransPercent(float percent) {
        transPercent = percent;
        setFloat(transPercentLocation, transPercent);
    }

    /**
     * The float is compared against 0.5 in the shader, so 0 and 1 pick the two fade directions.
     */
    public void setType(float type) {
        mtype = type;
        setFloat(mtypeLocation, mtype);
    }

    public ScaleFadeFilter() {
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
                "}", "" +
                " varying highp vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump float mscale;\n" +
                " uniform mediump float startX;\n" +
                " uniform mediump float startY;\n" +
                " uniform lowp float transPercent;\n" +
                " uniform lowp vec3 bgColor;\n" +
                " uniform lowp float mtype;\n" +

                " void main()\n" +
                " {\n" +
                "   mediump float x = textureCoordinate.x/mscale;" +
                "    mediump float y = textureCoordinate.y/mscale;" +
                "    x = x - startX/mscale;" +
                "   y = y - startY/mscale;" +
                "   if(x>1.0 || y>1.0 || x<0.0 || y<0.0){" +
                "       gl_FragColor = vec4(bgColor.rgb, 1.0);" +
                "   }else{" +
                "       lowp vec4 base = texture2D(inputImageTexture, vec2(x,y));\n" +
                "       if(mtype<0.5){" +
                "           gl_FragColor = vec4(mix(bgColor.rgb,base.rgb,transPercent),1.0);" +
                "       }else{" +
                "           gl_FragColor = vec4(mix(base.rgb,bgColor.rgb,transPercent),1.0);" +
                "       }" +
                "   }" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        transPercentLocation = GLES20.glGetUniformLocation(getProgram(), "transPercent");
        mscaleLocation = GLES20.glGetUniformLocation(getProgram(), "mscale");
        bgColorLocation = GLES20.glGetUniformLocation(getProgram(), "bgColor");
        mtypeLocation = GLES20.glGetUniformLocation(getProgram(), "mtype");
        startXLocation = GLES20.glGetUniformLocation(getProgram(), "startX");
        startYLocation = GLES20.glGetUniformLocation(getProgram(), "startY");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // These run after onInit has filled in the locations. Values stored through setters before
        // initialization are then applied.
        setTransPercent(transPercent);
        setScale(scale);
        setBgColor(bgColor);
        setType(mtype);
        setStart(start);
    }

    @Override
    public void ignfa() {}

    @Override
    public void ignfb() {}

    @Override
    public void ignfc() {}

}
