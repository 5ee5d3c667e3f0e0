/*
 * Turns parts of the image to grayscale with luma weights 0.299, 0.587 and 0.114, in a way that
 * moves as process changes. With ProcType 0, pixels whose x is at or below process keep their
 * color, and the rest become gray. With ProcType 1, each quadrant shows the central half of the
 * image, and one quadrant at a time is colored depending on the value of process. Calling
 * updateProcess once per frame advances and wraps process, and onInit sends both stored values
 * after looking up their locations.
 */
package org.ixvoro.gpu.filter;

import android.opengl.GLES20;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class SplitGrayFilter extends GPUImageFilter implements IGpuNewFilter {

    int processLocation = 0;
    float process = 0;

    int procTypeLocation = 0;
    /**
     * 0 gives the left-to-right wipe. 1 and above give the quadrant cycle, both in updateProcess
     * and, once sent as a float, in the shader's 0.5 test.
     */
    int procType = 0;

    /**
     * In wipe mode the step is 0.03, and process resets to 0 once it passes 1.0, after about 34
     * steps. In quadrant mode the step is 0.1, and it resets once it passes 4.0, after about 41
     * steps. The reset value is sent to the shader like any other.
     */
    public void updateProcess() {
        if (procType < 1) {
            process += 0.03f;
            if (process > 1.0) {
                process = 0.0f;
            }
        } else {
            process += 0.1f;
            if (process > 4.0) {
                process = 0.0f;
            }
        }
        setProcess(process);
    }

    public void setProcType(int type) {
        procType = type;
        // Sent to the shader uniform named ProcType, which differs in case from this field.
        setFloat(procTypeLocation, procType * 1.0f);
    }

    public void setProcess(float lv) {
        process = lv;
        setFloat(processLocation, process);
    }

    public SplitGrayFilter() {
        // In quadrant mode, a pixel at (0.2, 0.3) samples (0.45, 0.55). The colored quadrant
        // follows process: x and y at or below 0.5 up to 0.99, then x above 0.5 with y at or below
        // 0.5 up to 1.99, then x at or below 0.5 with y above 0.5 up to 2.99, and finally x and y
        // both above 0.5 until the wrap at 4.0. For example, process 1.5 colors only the second of
        // these quadrants.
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
                "}", " varying highp vec2 textureCoordinate;" +
                " uniform sampler2D inputImageTexture;" +
                " uniform highp float ProcType;" +
                " uniform highp float process;" +
                " void main() {" +
                "     if(ProcType<0.5){" +
                "         highp vec4 base = texture2D(inputImageTexture, textureCoordinate.xy);" +
                "         if(textureCoordinate.x<=process){" +
                "            gl_FragColor = base;" +
                "         }else{" +
                "            highp float cintensity = 0.299*base.r + 0.587*base.g + 0.114*base.b;" +
                "            gl_FragColor = vec4(cintensity,cintensity,cintensity,base.a);" +
                "         }" +
                "     }else{" +
                "         highp vec2 texture = textureCoordinate.xy;" +
                "         if (texture.x <= 0.5 && texture.y <= 0.5){" +
                "             texture.x = texture.x + 0.25 ;" +
                "             texture.y = texture.y + 0.25 ;" +
                "             highp vec4 base = texture2D(inputImageTexture, texture.xy);" +
                "             if(process>0.99){" +
                "                 highp float cintensity = 0.299*base.r + 0.587*base.g + 0.114*base.b;" +
                "                 gl_FragColor = vec4(cintensity,cintensity,cintensity,base.a);" +
                "             }else{" +
                "                 gl_FragColor = base;" +
                "             }" +
                "         }else if (texture.y > 0.5 && texture.x <= 0.5 ){" +
                "             texture.x = texture.x + 0.25 ;" +
                "             texture.y = texture.y - 0.25 ;" +
                "             highp vec4 base = texture2D(inputImageTexture, texture.xy);" +
                "             if(process>2.99 || process<1.99){" +
                "                 highp float cintensity = 0.299*base.r + 0.587*base.g + 0.114*base.b;" +
                "                 gl_FragColor = vec4(cintensity,cintensity,cintensity,base.a);" +
                "             }else{" +
                "                 gl_FragColor = base;" +
                "             }" +
                "         }else if (texture.y > 0.5 && texture.x > 0.5){" +
                "             texture.x = texture.x - 0.25 ;" +
                "             texture.y = texture.y - 0.25 ;" +
                "             highp vec4 base = texture2D(inputImageTexture, texture.xy);" +
                "             if(process<2.99){" +
                "                 highp float cintensity = 0.299*base.r + 0.587*base.g + 0.114*base.b;" +
                "                 gl_FragColor = vec4(cintensity,cintensity,cintensity,base.a);" +
                "             }else{" +
                "                 gl_FragColor = base;" +
                "             }" +
                "         }else{" +
                "             texture.x = texture.x - 0.25 ;" +
                "             texture.y = texture.y + 0.25 ;" +
                "             highp vec4 base = texture2D(inputImageTexture, texture.xy);" +
                "             if(process>1.99 || process<0.99){" +
                "                 highp float cintensity = 0.299*base.r + 0.587*base.g + 0.114*base.b;" +
                "                 gl_FragColor = vec4(cintensity,cintensity,cintensity,base.a);" +
                "             }else{" +
                "                 gl_FragColor = base;" +
                "             }" +
                "         }" +
                "     }" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        processLocation = GLES20.glGetUniformLocation(getProgram(), "process");
        procTypeLocation = GLES20.glGetUniformLocation(getProgram(), "ProcType");
        // Both setters run after their locations are looked up, so values set before onInit reach
        // the shader.
        setProcess(process);
        setProcType(procType);
    }

    @Override
    public void ignfa() {}

    @Override
    public void ignfb() {}

    @Override
    public void ignfc() {}

}
