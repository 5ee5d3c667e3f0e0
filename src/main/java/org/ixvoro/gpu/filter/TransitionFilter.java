/*
 * Builds GLSL ES fragment shaders for two-image transitions: per pixel, each shader samples a base
 * texture and an overlay texture through their own scale and offset uniforms, then shows one of
 * the two depending on the pixel's position and the transPercent uniform. create returns a
 * TransitionFilter whose complete shader source goes straight to the GpuShaderFilter constructor.
 * buildFragmentSource returns only the statements of a main body, which expect pt1, pt2 and the
 * same uniforms to be declared around them. Types 1 to 6 are recognised, and any other value gets
 * the type 1 effect in both methods. Both methods are static and build new strings, so they share
 * no state. Wherever a transformed coordinate falls outside 0..1, the bgColor uniform's RGB is
 * shown at full opacity instead of a texture sample.
 */
package org.ixvoro.gpu.filter;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;

/**
 * Holds no fields or GL state of its own. Two instances differ only in the fragment source handed
 * to GpuShaderFilter, so the choice of effect is fixed at construction time.
 */
public class TransitionFilter extends GpuShaderFilter implements IGpuNewFilter {

    /**
     * Takes complete fragment shader source. Any code that later sets uniforms must use the names
     * declared inside that source: mscale, mscale2, moveXY, moveXY2, bgColor, transPercent and the
     * two sampler names, all of which every shader from create declares.
     */
    public TransitionFilter(final String fragmentShaderCode) {
        // The source is forwarded unchanged and unchecked, so a typo in the shader text is not
        // detected by anything in this class.
        super(fragmentShaderCode);
    }

    /**
     * Creates a transition filter with a complete fragment shader for the given transition type;
     * unknown types fall back to the shader of type 1.
     */
    public static TransitionFilter create(int type) {
        // Every shader below starts with the same prelude. pt1 is the base coordinate minus
        // moveXY, divided by mscale. pt2 is the overlay coordinate shifted and divided by values
        // that transPercent interpolates: scale from mscale2.x to mscale2.y, and offset from
        // moveXY2.r,g to moveXY2.b,a. For example, mscale2 = (1, 2) at transPercent 0.5 gives rs =
        // 1.5. A texture is sampled only where its coordinate lies inside 0..1; elsewhere bgColor
        // is shown. The prelude is copied into all seven branches and into buildFragmentSource, so
        // a uniform change must be made in every copy.
        if(type == 1) {
            // Type 1 cuts the frame into eight horizontal strips by textureCoordinate2.y. The step
            // sum t counts the edges 0.125..0.875 that y has reached, giving the strip index 0..7,
            // and dy becomes y's offset inside its strip. A pixel shows the overlay once that
            // offset reaches cy = 0.125*(1 - transPercent), so the overlay part of each strip
            // widens from the far end toward offset 0. Example: y = 0.3 gives t = 2 and dy = 0.05.
            // At transPercent 0.5, cy = 0.0625, so base is shown. At transPercent 1, cy = 0 and
            // every pixel shows the overlay.
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"


                            //取底层图片颜色值
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       base = texture2D(inputImageTexture, pt1);\n"
                            + "   }"

                            //取顶层图片颜色值
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                            + "   }"   + "     dy = textureCoordinate2.y;"
                            + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                            + "     dy = dy - t*0.125;"
                            + "     highp float cy = 0.125*(1.0 - transPercent);"
                            + "     t = step(cy,dy);"
                            + "     if(t>0.9){"
                            + "         gl_FragColor = overlay;"
                            + "     }else{"
                            + "         gl_FragColor = base;"
                            + "     }"
                            + "}"
            );
        }else if(type ==2 ) {
            // Type 2 runs the same strip test as type 1 but on textureCoordinate2.x, so the eight
            // strips are vertical. Example: x = 0.9 lies in strip 7 with an offset of 0.025. At
            // transPercent 0.9, cy = 0.0125, so the pixel shows the overlay. At transPercent 0.5,
            // cy = 0.0625, so it still shows base.
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"


                            //取底层图片颜色值
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       base = texture2D(inputImageTexture, pt1);\n"
                            + "   }"

                            //取顶层图片颜色值
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                            + "   }"   + "     dy = textureCoordinate2.x;"
                            + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                            + "     dy = dy - t*0.125;"
                            + "     highp float cy = 0.125*(1.0 - transPercent);"
                            + "     t = step(cy,dy);"
                            + "     if(t>0.9){"
                            + "         gl_FragColor = overlay;"
                            + "     }else{"
                            + "         gl_FragColor = base;"
                            + "     }"
                            + "}"
            );
        }else if(type ==3 ) {
            // Type 3 bands the frame along the x + y diagonal. ds1 = 0.5*sqrt(2*t*t) is about
            // 0.707 times t, and the step sum counts how many of the first seven multiples of d2
            // ds1 has reached, so the band index is capped at 7. The overlay wins where y <
            // 0.25*(transPercent + band) - x. Example: x = y = 0.3 gives t = 0.6 and ds1 ≈ 0.424,
            // which lies between d2*2 and d2*3, so band 2 and ny = 0.2 + 0.25*transPercent. The
            // pixel is base at transPercent 0.2 (ny = 0.25) and overlay at 0.5 (ny = 0.325).
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"


                            //取底层图片颜色值
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       base = texture2D(inputImageTexture, pt1);\n"
                            + "   }"

                            //取顶层图片颜色值
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                            + "   }"
                            + "highp float t = textureCoordinate2.x + textureCoordinate2.y;"
                            + "highp float ds1 = 0.5*sqrt(t*t*2.0);"
                            + "highp float d2 = 0.176776695;"
                            + "t = step(d2,ds1)+step(d2*2.0,ds1)+step(d2*3.0,ds1)+step(d2*4.0,ds1)+step(d2*5.0,ds1)+step(d2*6.0,ds1)+step(d2*7.0,ds1);"
                            + "highp float ny = (0.25*transPercent + t*0.25) - textureCoordinate2.x;"
                            + "if(textureCoordinate2.y < ny){"
                            + "   gl_FragColor = overlay;"
                            + "}else{"
                            + "   gl_FragColor = base;"
                            + "}"
                            + "}"
            );
        } else if(type ==4 ) {
            // Type 4 bands along the opposite diagonal using y - x. Both branches of the if leave
            // t at 1 + (y - x), which lies in 0..2. The band index comes from ds1 and d2 as in
            // type 3. The overlay wins where y - x + 1 < 0.25*(transPercent + band). Example: x =
            // 0.8, y = 0.2 gives t = 0.4 and ds1 ≈ 0.283, which is band 1, so ny = 0.05 +
            // 0.25*transPercent. The pixel is base at transPercent 0.5 (ny = 0.175) and overlay at
            // 1 (ny = 0.3).
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"


                            //取底层图片颜色值
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       base = texture2D(inputImageTexture, pt1);\n"
                            + "   }"

                            //取顶层图片颜色值
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                            + "   }"
                            + "highp float t = textureCoordinate2.y - textureCoordinate2.x;"
                            + "if(t<0.0) {"
                            + "   t = 1.0 - abs(t);"
                            + "}else{"
                            + "   t = 1.0 + t;"
                            + "}"
                            + "highp float ds1 = 0.5*sqrt(t*t*2.0);"
                            + "highp float d2 = 0.176776695;"
                            + "t = step(d2,ds1)+step(d2*2.0,ds1)+step(d2*3.0,ds1)+step(d2*4.0,ds1)+step(d2*5.0,ds1)+step(d2*6.0,ds1)+step(d2*7.0,ds1);"
                            + "highp float ny = (-1.0 + 0.25*transPercent + t*0.25) + textureCoordinate2.x;"
                            + "if(textureCoordinate2.y < ny){"
                            + "   gl_FragColor = overlay;"
                            + "}else{"
                            + "   gl_FragColor = base;"
                            + "}"
                            + "}"
            );
        } else if(type ==5 ) {
            // Type 5 slides alternating horizontal strips. Nothing is sampled in the prelude, so
            // base and overlay stay bgColor and serve only as the out-of-range fallback. s = 1 -
            // (1 - transPercent)² eases out from 0 to 1. In even strips (y below 0.125, 0.375,
            // 0.625 or 0.875), pixels with x < s show the overlay at pt2.x + 1 - s; the rest show
            // base at pt1.x - s. Odd strips mirror this from the right. Example with no scale or
            // offset, transPercent 0.5 and s = 0.75: in strip 0, x = 0.5 samples overlay at 0.75,
            // and x = 0.9 samples base at 0.15.
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"
                            + "highp float s = 1.0-transPercent;"
                            + "s = 1.0 - s*s;"

                            + "dy = textureCoordinate2.y;"
                            + "int usePt1 = 0;"
                            + "if(dy<0.125){"
                            + "   if(textureCoordinate2.x < s){"
                            + "       pt2.x = pt2.x + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.x = pt1.x - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.25){"
                            + "   if(textureCoordinate2.x > 1.0-s){"
                            + "       pt2.x = pt2.x - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.x = pt1.x + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.375){"
                            + "   if(textureCoordinate2.x < s){"
                            + "       pt2.x = pt2.x + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.x = pt1.x - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.5){"
                            + "   if(textureCoordinate2.x > 1.0-s){"
                            + "       pt2.x = pt2.x - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.x = pt1.x + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.625){"
                            + "   if(textureCoordinate2.x < s){"
                            + "       pt2.x = pt2.x + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.x = pt1.x - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.75){"
                            + "   if(textureCoordinate2.x > 1.0-s){"
                            + "       pt2.x = pt2.x - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.x = pt1.x + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.875){"
                            + "   if(textureCoordinate2.x < s){"
                            + "       pt2.x = pt2.x + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.x = pt1.x - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else{"
                            + "   if(textureCoordinate2.x > 1.0-s){"
                            + "       pt2.x = pt2.x - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.x = pt1.x + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}"
                            + "if(usePt1==1){"
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       gl_FragColor = texture2D(inputImageTexture, pt1);\n"
                            + "   }else{"
                            + "       gl_FragColor = base;"
                            + "   }"
                            + "}else{"
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       gl_FragColor = texture2D(inputImageTexture2, pt2);\n"
                            + "   }else{"
                            + "       gl_FragColor = overlay;"
                            + "   }"
                            + "}"
                            + "}"
            );
        }else if(type ==6 ) {
            // Type 6 is type 5 with the axes swapped. The strips are vertical, chosen by
            // textureCoordinate2.x, and each strip slides along y, so pt1.y and pt2.y are shifted
            // while the x coordinates keep their prelude values. At transPercent 0, s = 0 and
            // every pixel shows unshifted base. At transPercent 1, s = 1 and nearly every pixel
            // shows unshifted overlay.
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"
                            + "highp float s = 1.0-transPercent;"
                            + "s = 1.0 - s*s;"

                            + "dy = textureCoordinate2.x;"
                            + "int usePt1 = 0;"
                            + "if(dy<0.125){"
                            + "   if(textureCoordinate2.y < s){"
                            + "       pt2.y = pt2.y + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.y = pt1.y - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.25){"
                            + "   if(textureCoordinate2.y > 1.0-s){"
                            + "       pt2.y = pt2.y - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.y = pt1.y + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.375){"
                            + "   if(textureCoordinate2.y < s){"
                            + "       pt2.y = pt2.y + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.y = pt1.y - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.5){"
                            + "   if(textureCoordinate2.y > 1.0-s){"
                            + "       pt2.y = pt2.y - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.y = pt1.y + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.625){"
                            + "   if(textureCoordinate2.y < s){"
                            + "       pt2.y = pt2.y + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.y = pt1.y - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.75){"
                            + "   if(textureCoordinate2.y > 1.0-s){"
                            + "       pt2.y = pt2.y - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.y = pt1.y + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else if(dy<0.875){"
                            + "   if(textureCoordinate2.y < s){"
                            + "       pt2.y = pt2.y + 1.0 - s;"
                            + "   }else{"
                            + "       pt1.y = pt1.y - s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}else{"
                            + "   if(textureCoordinate2.y > 1.0-s){"
                            + "       pt2.y = pt2.y - (1.0 - s);"
                            + "   }else{"
                            + "       pt1.y = pt1.y + s;"
                            + "       usePt1 = 1;"
                            + "   }"
                            + "}"
                            + "if(usePt1==1){"
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       gl_FragColor = texture2D(inputImageTexture, pt1);\n"
                            + "   }else{"
                            + "       gl_FragColor = base;"
                            + "   }"
                            + "}else{"
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       gl_FragColor = texture2D(inputImageTexture2, pt2);\n"
                            + "   }else{"
                            + "       gl_FragColor = overlay;"
                            + "   }"
                            + "}"
                            + "}"
            );
        } else {
            // Any type other than 1 to 6, including 0 and negative values, gets a shader identical
            // to type 1: eight horizontal strips that fill with the overlay as transPercent rises.
            return new TransitionFilter(
                    " precision highp float;"
                            + " varying highp vec2 textureCoordinate;\n"
                            + " varying highp vec2 textureCoordinate2;\n"
                            + " uniform sampler2D inputImageTexture;\n"
                            + " uniform sampler2D inputImageTexture2;\n"
                            + " uniform mediump float mscale;\n"
                            + " uniform mediump vec2 mscale2;\n"
                            + " uniform mediump vec2 moveXY;\n"
                            + " uniform mediump vec4 moveXY2;\n"
                            + " uniform lowp vec4 bgColor;\n"
                            + " uniform lowp float transPercent;\n"

                            + " void main()\n"
                            + " {\n"

                            //底层图片参数
                            + "   highp vec2 pt1 = vec2(textureCoordinate.x,textureCoordinate.y);"
                            + "   pt1.x = (pt1.x - moveXY.x)/mscale;"
                            + "   pt1.y = (pt1.y - moveXY.y)/mscale;"

                            //底层图片颜色值
                            + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"

                            //顶层参数
                            + "   highp vec2 pt2 = vec2(textureCoordinate2.x,textureCoordinate2.y);"
                            + "   mediump float rs = (mscale2.y - mscale2.x)*transPercent + mscale2.x; "
                            + "   mediump float dx = (moveXY2.b - moveXY2.r)*transPercent + moveXY2.r;"
                            + "   mediump float dy = (moveXY2.a - moveXY2.g)*transPercent + moveXY2.g;"
                            + "   pt2.x = (pt2.x - dx)/rs;"
                            + "   pt2.y = (pt2.y - dy)/rs;"
                            + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"


                            //取底层图片颜色值
                            + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                            + "       base = texture2D(inputImageTexture, pt1);\n"
                            + "   }"

                            //取顶层图片颜色值
                            + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                            + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                            + "   }"   + "     dy = textureCoordinate2.y;"
                            + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                            + "     dy = dy - t*0.125;"
                            + "     highp float cy = 0.125*(1.0 - transPercent);"
                            + "     t = step(cy,dy);"
                            + "     if(t>0.9){"
                            + "         gl_FragColor = overlay;"
                            + "     }else{"
                            + "         gl_FragColor = base;"
                            + "     }"
                            + "}"
            );
        }
    }


    /**
     * Builds the body of a fragment shader's main function for the given transition type,
     * optionally preceded by the scale and move transform of both texture coordinates.
     */
    public static String buildFragmentSource(int type, boolean useTransform) {
        // Assembled by plain concatenation: a declaration prelude chosen by useTransform, followed
        // by exactly one type branch.
        String fragmentSource;
        // Chooses where the scale and offset are applied. When true, the remap is written into the
        // body. When false, pt1 and pt2 are used exactly as the surrounding shader left them.
        if(useTransform) {
            // The transform here scales about the centre and adds the offset afterwards. The
            // create shaders instead subtract the offset before dividing. Example with mscale 2:
            // pt1.x = 0 maps to 0.25 and pt1.x = 1 maps to 0.75, so the middle half of the base
            // spans the frame before moveXY.x is added. pt2 uses the scale interpolated by
            // transPercent, written out inline twice per line, but its offset comes only from
            // moveXY2.x and moveXY2.y, with no interpolation. dy is declared here because every
            // type branch assigns it without declaring it.
            fragmentSource = "mediump float dy = 0.0; "
                    + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"
                    + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"
                    +"   pt1.x = ((mscale - 1.0)*0.5 + pt1.x)/mscale + moveXY.x;"//矩阵变换
                    +"   pt1.y = ((mscale - 1.0)*0.5 + pt1.y)/mscale + moveXY.y;"
                    +"   pt2.x = ((((mscale2.y - mscale2.x)*transPercent + mscale2.x) - 1.0)*0.5 + pt2.x)/((mscale2.y - mscale2.x)*transPercent + mscale2.x) + moveXY2.x;"
                    +"   pt2.y = ((((mscale2.y - mscale2.x)*transPercent + mscale2.x) - 1.0)*0.5 + pt2.y)/((mscale2.y - mscale2.x)*transPercent + mscale2.x) + moveXY2.y;"
            ;
        }else {
            // Without the transform, only dy, base and overlay are declared. dy must still be
            // declared here because the type branches write to it.
            fragmentSource = "mediump float dy = 0.0; "
                    + "   lowp vec4 base = vec4(bgColor.rgb,1.0);"
                    + "   lowp vec4 overlay = vec4(bgColor.rgb,1.0);"
            ;
        }
        // These branches repeat the effect logic of create's branches without the uniform
        // declarations and without the closing brace of main. The returned text can only work when
        // it is placed inside a main function that already declares pt1, pt2 and those uniforms.
        if(type ==1) {
            // Samples both textures where their coordinates are in range, then applies the
            // eight-strip horizontal test described for type 1 in create. The strip offset is
            // compared with cy = 0.125*(1 - transPercent).
            fragmentSource +=   "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       base = texture2D(inputImageTexture, pt1);\n"
                    + "   }"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                    + "   }"  + "     dy = textureCoordinate2.y;"
                    + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                    + "     dy = dy - t*0.125;"
                    + "     highp float cy = 0.125*(1.0 - transPercent);"
                    + "     t = step(cy,dy);"
                    + "     if(t>0.9){"
                    + "         gl_FragColor = overlay;"
                    + "     }else{"
                    + "         gl_FragColor = base;"
                    + "     }";
        }else if(type ==2) {
            // Vertical-strip variant: identical to the type 1 body except that
            // textureCoordinate2.x selects the strip and offset.
            fragmentSource +=   "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       base = texture2D(inputImageTexture, pt1);\n"
                    + "   }"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                    + "   }"   + "     dy = textureCoordinate2.x;"
                    + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                    + "     dy = dy - t*0.125;"
                    + "     highp float cy = 0.125*(1.0 - transPercent);"
                    + "     t = step(cy,dy);"
                    + "     if(t>0.9){"
                    + "         gl_FragColor = overlay;"
                    + "     }else{"
                    + "         gl_FragColor = base;"
                    + "     }";
        }else if(type ==3) {
            // Diagonal band test on x + y, matching type 3 in create. The branch declares t, ds1,
            // d2 and ny, so the surrounding main body must not declare those names in the same
            // scope, or the shader will fail to compile.
            fragmentSource +=   "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       base = texture2D(inputImageTexture, pt1);\n"
                    + "   }"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                    + "   }"
                    + "highp float t = textureCoordinate2.x + textureCoordinate2.y;"
                    + "highp float ds1 = 0.5*sqrt(t*t*2.0);"
                    + "highp float d2 = 0.176776695;"
                    + "t = step(d2,ds1)+step(d2*2.0,ds1)+step(d2*3.0,ds1)+step(d2*4.0,ds1)+step(d2*5.0,ds1)+step(d2*6.0,ds1)+step(d2*7.0,ds1);"
                    + "highp float ny = (0.25*transPercent + t*0.25) - textureCoordinate2.x;"
                    + "if(textureCoordinate2.y < ny){"
                    + "   gl_FragColor = overlay;"
                    + "}else{"
                    + "   gl_FragColor = base;"
                    + "}";
        }else if(type ==4) {
            // Opposite-diagonal band test on y - x, matching type 4 in create. t ends up as 1 + (y
            // - x) in both branches. This branch also declares t, ds1, d2 and ny.
            fragmentSource +=   "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       base = texture2D(inputImageTexture, pt1);\n"
                    + "   }"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                    + "   }"
                    + "highp float t = textureCoordinate2.y - textureCoordinate2.x;"
                    + "if(t<0.0) {"
                    + "   t = 1.0 - abs(t);"
                    + "}else{"
                    + "   t = 1.0 + t;"
                    + "}"
                    + "highp float ds1 = 0.5*sqrt(t*t*2.0);"
                    + "highp float d2 = 0.176776695;"
                    + "t = step(d2,ds1)+step(d2*2.0,ds1)+step(d2*3.0,ds1)+step(d2*4.0,ds1)+step(d2*5.0,ds1)+step(d2*6.0,ds1)+step(d2*7.0,ds1);"
                    + "highp float ny = (-1.0 + 0.25*transPercent + t*0.25) + textureCoordinate2.x;"
                    + "if(textureCoordinate2.y < ny){"
                    + "   gl_FragColor = overlay;"
                    + "}else{"
                    + "   gl_FragColor = base;"
                    + "}";
        }else if(type ==5) {
            // Alternating horizontal strips slide in opposite directions, as in type 5 of create.
            // This branch assigns to pt1.x and pt2.x. A fragment shader cannot write to a varying,
            // so the enclosing shader must declare pt1 and pt2 as local variables. base and
            // overlay are never sampled here and only supply the bgColor fallback where a shifted
            // coordinate leaves 0..1.
            fragmentSource += "highp float s = 1.0-transPercent;"
                    + "s = 1.0 - s*s;"

                    + "dy = textureCoordinate2.y;"
                    + "int usePt1 = 0;"
                    + "if(dy<0.125){"
                    + "   if(textureCoordinate2.x < s){"
                    + "       pt2.x = pt2.x + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.x = pt1.x - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.25){"
                    + "   if(textureCoordinate2.x > 1.0-s){"
                    + "       pt2.x = pt2.x - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.x = pt1.x + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.375){"
                    + "   if(textureCoordinate2.x < s){"
                    + "       pt2.x = pt2.x + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.x = pt1.x - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.5){"
                    + "   if(textureCoordinate2.x > 1.0-s){"
                    + "       pt2.x = pt2.x - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.x = pt1.x + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.625){"
                    + "   if(textureCoordinate2.x < s){"
                    + "       pt2.x = pt2.x + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.x = pt1.x - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.75){"
                    + "   if(textureCoordinate2.x > 1.0-s){"
                    + "       pt2.x = pt2.x - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.x = pt1.x + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.875){"
                    + "   if(textureCoordinate2.x < s){"
                    + "       pt2.x = pt2.x + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.x = pt1.x - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else{"
                    + "   if(textureCoordinate2.x > 1.0-s){"
                    + "       pt2.x = pt2.x - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.x = pt1.x + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}"
                    + "if(usePt1==1){"
                    + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       gl_FragColor = texture2D(inputImageTexture, pt1);\n"
                    + "   }else{"
                    + "       gl_FragColor = base;"
                    + "   }"
                    + "}else{"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       gl_FragColor = texture2D(inputImageTexture2, pt2);\n"
                    + "   }else{"
                    + "       gl_FragColor = overlay;"
                    + "   }"
                    + "}";
        }else if(type ==6) {
            // Vertical-strip slide matching type 6 of create. It writes pt1.y and pt2.y, so the
            // same local-variable requirement applies, and it declares s and usePt1.
            fragmentSource += "highp float s = 1.0-transPercent;"
                    + "s = 1.0 - s*s;"

                    + "dy = textureCoordinate2.x;"
                    + "int usePt1 = 0;"
                    + "if(dy<0.125){"
                    + "   if(textureCoordinate2.y < s){"
                    + "       pt2.y = pt2.y + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.y = pt1.y - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.25){"
                    + "   if(textureCoordinate2.y > 1.0-s){"
                    + "       pt2.y = pt2.y - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.y = pt1.y + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.375){"
                    + "   if(textureCoordinate2.y < s){"
                    + "       pt2.y = pt2.y + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.y = pt1.y - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.5){"
                    + "   if(textureCoordinate2.y > 1.0-s){"
                    + "       pt2.y = pt2.y - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.y = pt1.y + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.625){"
                    + "   if(textureCoordinate2.y < s){"
                    + "       pt2.y = pt2.y + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.y = pt1.y - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.75){"
                    + "   if(textureCoordinate2.y > 1.0-s){"
                    + "       pt2.y = pt2.y - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.y = pt1.y + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else if(dy<0.875){"
                    + "   if(textureCoordinate2.y < s){"
                    + "       pt2.y = pt2.y + 1.0 - s;"
                    + "   }else{"
                    + "       pt1.y = pt1.y - s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}else{"
                    + "   if(textureCoordinate2.y > 1.0-s){"
                    + "       pt2.y = pt2.y - (1.0 - s);"
                    + "   }else{"
                    + "       pt1.y = pt1.y + s;"
                    + "       usePt1 = 1;"
                    + "   }"
                    + "}"
                    + "if(usePt1==1){"
                    + "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       gl_FragColor = texture2D(inputImageTexture, pt1);\n"
                    + "   }else{"
                    + "       gl_FragColor = base;"
                    + "   }"
                    + "}else{"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       gl_FragColor = texture2D(inputImageTexture2, pt2);\n"
                    + "   }else{"
                    + "       gl_FragColor = overlay;"
                    + "   }"
                    + "}";
        }else {   //默认类型
            // Unrecognised types fall back to the type 1 horizontal strips, matching the fallback
            // in create.
            fragmentSource +=   "   if(pt1.x>=0.0 && pt1.x<=1.0 && pt1.y>=0.0 && pt1.y<=1.0){"
                    + "       base = texture2D(inputImageTexture, pt1);\n"
                    + "   }"
                    + "   if(pt2.x>=0.0 && pt2.x<=1.0 && pt2.y>=0.0 && pt2.y<=1.0){"
                    + "       overlay = texture2D(inputImageTexture2, pt2);\n"
                    + "   }"  + "     dy = textureCoordinate2.y;"
                    + "     highp float t = step(0.125,dy)+step(0.25,dy)+step(0.375,dy)+step(0.5,dy)+step(0.625,dy)+step(0.75,dy)+step(0.875,dy);"
                    + "     dy = dy - t*0.125;"
                    + "     highp float cy = 0.125*(1.0 - transPercent);"
                    + "     t = step(cy,dy);"
                    + "     if(t>0.9){"
                    + "         gl_FragColor = overlay;"
                    + "     }else{"
                    + "         gl_FragColor = base;"
                    + "     }";
        }
        // The returned string has no precision statement, no uniform or varying declarations and
        // no closing brace. The caller must supply all three around it before the text can
        // compile.
        return fragmentSource;
    }

    /**
     * Empty override: calling it through IGpuNewFilter has no effect on this filter or its shader.
     */
    @Override
    public void ignfa() {}

    @Override
    public void ignfb() {}

    /**
     * Also empty, like the two overrides above it.
     */
    @Override
    public void ignfc() {}

}
