package launcher;

import android.graphics.Bitmap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

/**
 * The host's EGL 1.0 (javax.microedition.khronos.egl, which GPUImage's PixelBuffer uses), answering as
 * Robolectric's EGL14 does: a display, one config, a context for client version 2 or 3, surfaces, and
 * success for the calls that only reach the GPU (GL draws nothing here). Robolectric loads javax classes
 * outside its sandbox, where EGLImpl's native set-up fails; {@link #acquire} has the sandbox load
 * this package and instrument com.google.android.gles_jni, so this shadow of EGLImpl answers.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class Egl10 {
    private static final long HANDLE = 43L;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** The sandbox's class loading with javax.microedition.khronos.egl taken in and EGL's implementation instrumented. */
    static InstrumentationConfiguration acquire(InstrumentationConfiguration config) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(config);
        b.addInstrumentedPackage("com.google.android.gles_jni.");
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.egl.") || super.shouldAcquire(name);
            }
        };
    }

    @Implementation
    protected EGLDisplay eglGetDisplay(Object displayId) {
        return new EGLDisplayImpl(HANDLE);
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null) {
            configs[0] = (EGLConfig) ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.android.gles_jni.EGLConfigImpl"),
                    ClassParameter.from(long.class, HANDLE));
        }
        count[0] = 1;
        return true;
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        int version = clientVersion(attribs);
        return version == 2 || version == 3 ? new EGLContextImpl(version) : EGL10.EGL_NO_CONTEXT;
    }

    @Implementation
    protected boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = attribute == EGL_CONTEXT_CLIENT_VERSION ? (int) (long) ReflectionHelpers.getField(context, "mEGLContext") : 0;
        return true;
    }

    @Implementation
    protected EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Implementation
    protected EGLContext eglGetCurrentContext() {
        return new EGLContextImpl(3);
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }

    /** The value of EGL_CONTEXT_CLIENT_VERSION in an attribute list (0 when it is not there). */
    private static int clientVersion(int[] attribs) {
        for (int i = 0; attribs != null && i + 1 < attribs.length; i += 2) {
            if (attribs[i] == EGL_CONTEXT_CLIENT_VERSION) {
                return attribs[i + 1];
            }
        }
        return 0;
    }

    /**
     * GPUImage's native adjustBitmap, which PixelBuffer calls on the picture it reads back from GL: the rows
     * turned upright (GL's first row is the bottom one), as its library does.
     */
    @Implements(className = "jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary", isInAndroidSdk = false)
    public static class NativeLibrary {
        @Implementation
        protected static void adjustBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                bitmap.setPixels(pixels, (h - 1 - y) * w, w, 0, y, w, 1);
            }
        }
    }
}
