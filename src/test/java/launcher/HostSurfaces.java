package launcher;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's SurfaceTexture, as the frames a codec or player shows on a Surface made from it reach it:
 * showFrame calls its OnFrameAvailableListener (on its handler), and after updateTexImage getTimestamp
 * answers the time of that frame.
 */
@Implements(SurfaceTexture.class)
public class HostSurfaces extends ShadowSurfaceTexture {
    /** The SurfaceTextures made so far, for the Surfaces made from them (a Surface is named after its texture). */
    private static final List<WeakReference<SurfaceTexture>> MADE = new ArrayList<>();

    @RealObject
    private SurfaceTexture real;
    /** The time (ns) of the frame shown last, and of the frame latched by updateTexImage. */
    private volatile long shown;
    private volatile long latched;

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                              WeakReference<SurfaceTexture> weakSelf) {
        synchronized (MADE) {
            MADE.removeIf(made -> made.get() == null);
            MADE.add(new WeakReference<>(real));
        }
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        latched = shown;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latched;
    }

    /**
     * Shows a frame at timeNs on the surface, as a decoder or player renders one there: the SurfaceTexture
     * behind it (if the surface was made from one) gets the frame, so its OnFrameAvailableListener is
     * called and, once the frame is latched with updateTexImage, getTimestamp answers timeNs.
     */
    public static void showFrame(Surface surface, long timeNs) {
        SurfaceTexture texture = textureOf(surface);
        if (texture == null) {
            return;
        }
        HostSurfaces shadow = Shadow.extract(texture);
        shadow.shown = timeNs;
        try {
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SurfaceTexture a Surface was made from, or null: the Surface carries its texture's name. */
    private static SurfaceTexture textureOf(Surface surface) {
        try {
            Field name = Surface.class.getDeclaredField("mName");
            name.setAccessible(true);
            Object surfaceName = name.get(surface);
            synchronized (MADE) {
                for (WeakReference<SurfaceTexture> made : MADE) {
                    SurfaceTexture texture = made.get();
                    if (texture != null && texture.toString().equals(surfaceName)) {
                        return texture;
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
