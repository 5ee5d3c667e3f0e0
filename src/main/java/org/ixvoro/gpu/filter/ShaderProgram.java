/*
 * Owns a GL program object together with helpers to compile shaders, link them and query uniforms.
 * loadShaders compiles a vertex and a fragment shader through the nested Shader2 class, attaches
 * and links them, and then releases the shader objects, keeping only the program. checkGlError
 * drains and logs queued GL errors by name. release() deletes the program, and the next load then
 * creates a new program object.
 */
package org.ixvoro.gpu.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import org.ixvoro.lib.filter.gpu.useless.IGpuNewFilter;

public class ShaderProgram implements IGpuNewFilter {
    private int programId;

    private Shader2 vertexShader;
    private Shader2 fragmentShader;

    /**
     * Drains the GL error queue, naming each error it knows. It stops at 32 entries, so it always
     * ends even if errors keep coming.
     */
    public static void checkGlError(String tag) {
        int error = GLES20.glGetError();
        int maxIteration = 32;
        while (error != GLES20.GL_NO_ERROR && maxIteration > 0) {
            String errorString;
            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    errorString = "invalid enum";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    errorString = "invalid value";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    errorString = "invalid operation";
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    errorString = "invalid framebuffer operation";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    errorString = "out of memory";
                    break;
                default:
                    errorString = "unknown error";
            }
            Log.e("Test", String.format("After tag \"%s\" glGetError %s(0x%x) ", tag, errorString, error));
            --maxIteration;
            error = GLES20.glGetError();
        }
    }

    public ShaderProgram() {
        programId = GLES20.glCreateProgram();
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

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void bindAttribLocation(String name, int index) {
        GLES20.glBindAttribLocation(programId, index, name);
    }

    /**
     * Returns the location unchanged, including -1 when the name is absent or the uniform is
     * optimized away. It only adds a log entry in that case.
     */
    public int getUniformLocation(String name) {
        int loc = GLES20.glGetUniformLocation(programId, name);
        if (loc < 0) {
            Log.e("Test", String.format("uniform name %s does not exist", name));
        }

        return loc;
    }

    public boolean loadShaders(String vsh, String fsh) {
        // Passes the current program id, so the same program object is relinked. After release()
        // the id is 0, and a new program is created instead.
        return loadProgram(vsh, fsh, programId);
    }

    @SuppressLint("Assert")
    public boolean loadProgram(String vsh, String fsh, int oldProgram) {
        // 0 means no existing program, so a new one is made. Otherwise the given program is reused
        // and relinked.
        int program = (0 != oldProgram) ? oldProgram : GLES20.glCreateProgram();

        if (null != vertexShader) {
            vertexShader.release();
        }
        if (null != fragmentShader) {
            fragmentShader.release();
        }

        vertexShader = new Shader2(vsh, GLES20.GL_VERTEX_SHADER);
        fragmentShader = new Shader2(fsh, GLES20.GL_FRAGMENT_SHADER);

        GLES20.glAttachShader(program, vertexShader.getId());
        GLES20.glAttachShader(program, fragmentShader.getId());

        // Logs any errors from attaching. For example, a shader that failed to compile has id 0,
        // and attaching it raises a GL error that shows up here.
        checkGlError("AttachShaders...");

        GLES20.glLinkProgram(program);

        int[] linkStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // Detaching and deleting the shaders after linking is allowed; the linked program keeps
        // working, and the next load can attach new shaders.
        GLES20.glDetachShader(program, vertexShader.getId());
        GLES20.glDetachShader(program, fragmentShader.getId());
        vertexShader.release();
        fragmentShader.release();
        vertexShader = null;
        fragmentShader = null;

        // Only a freshly created program is deleted on failure. A reused one stays with the
        // caller, and programId is left as it was.
        if (1 != linkStatus[0]) {
            Log.e("Test", GLES20.glGetProgramInfoLog(program));
            if (program != oldProgram) {
                GLES20.glDeleteProgram(program);
            }
            return false;
        }

        // On success the linked program becomes this object's program, even if it was newly
        // created here.
        programId = program;
        return true;
    }

    public final void release() {
        if (0 != programId) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /**
     * Holds one compiled shader object. Its id is 0 when creation or compilation failed.
     */
    public static class Shader2 {
        private int shaderId;
        private int shaderType;

        public Shader2(String shaderSource, int shaderType) {
            init(shaderSource, shaderType);
        }

        /**
         * Returns 0 if the shader cannot be created or does not compile. A failed compile logs the
         * info log and deletes the shader before returning.
         */
        public static int compile(int shaderType, String shaderSource) {
            int shader = GLES20.glCreateShader(shaderType);

            if (0 != shader) {
                GLES20.glShaderSource(shader, shaderSource);

                GLES20.glCompileShader(shader);

                int[] compiled = new int[]{GLES20.GL_FALSE};
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
                if (GLES20.GL_TRUE != compiled[0]) {
                    Log.e("Test", GLES20.glGetShaderInfoLog(shader));
                    GLES20.glDeleteShader(shader);
                    shader = 0;
                }
            }
            return shader;
        }

        @SuppressLint("Assert")
        public boolean init(String buffer, int nShaderType) {
            shaderType = nShaderType;
            shaderId = compile(shaderType, buffer);

            if (0 == shaderId) {
                Log.e("Test", "glCreateShader Failed!...");
                return false;
            }

            return true;
        }

        /**
         * Skips id 0 and resets the id after deleting, so calling it twice deletes only once.
         */
        public final void release() {
            if (0 == shaderId) {
                return;
            }

            GLES20.glDeleteShader(shaderId);
            shaderId = 0;
        }

        public int getId() {
            return shaderId;
        }
    }
}
