package camera.best.libfacestickercamera.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the camera's preview, picture and video sizes. Camera sizes are landscape (width the long
 * side), so a portrait area of w x h asks for a size whose width / height is near h / w.
 */
public class CameraSizeSelector {

    private static CameraSizeSelector instance;

    public static CameraSizeSelector getInstance() {
        if (instance == null) {
            instance = new CameraSizeSelector();
        }
        return instance;
    }

    /**
     * The size no wider than maxWidth whose ratio is nearest to the portrait area
     * requestWidth x requestHeight, the larger one among equally near; with none that narrow, the
     * narrowest size. Null for an empty list.
     */
    public Camera.Size getPreviewSize(List<Camera.Size> sizes, int maxWidth, int cameraId, int requestWidth, int requestHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        float ratio = requestWidth > 0 && requestHeight > 0 ? requestHeight / (float) requestWidth : 16f / 9f;
        Camera.Size best = null;
        float bestOffset = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width > maxWidth) {
                continue;
            }
            float offset = Math.abs(size.width / (float) size.height - ratio);
            if (best == null || offset < bestOffset - 0.01f
                    || (Math.abs(offset - bestOffset) <= 0.01f && size.width > best.width)) {
                best = size;
                bestOffset = offset;
            }
        }
        return best != null ? best : narrowest(sizes);
    }

    /** The widest size no wider than maxWidth; with none that narrow, the narrowest size. */
    public Camera.Size getPictureSize(List<Camera.Size> sizes, int maxWidth) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width <= maxWidth && (best == null || size.width > best.width)) {
                best = size;
            }
        }
        return best != null ? best : narrowest(sizes);
    }

    /** The narrowest size at least minWidth wide; with none that wide, the widest size. */
    public Camera.Size getVideoSize(List<Camera.Size> sizes, int minWidth) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size widest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width >= minWidth && (best == null || size.width < best.width)) {
                best = size;
            }
            if (size.width > widest.width) {
                widest = size;
            }
        }
        return best != null ? best : widest;
    }

    private static Camera.Size narrowest(List<Camera.Size> sizes) {
        Camera.Size result = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width < result.width) {
                result = size;
            }
        }
        return result;
    }
}
