// Stand-in for GPUImage 2.1.0's GPUImageNativeLibrary plus the maker's fork's initGpuNativeLibrary:
// same native methods as 2.1.0, but no static initializer, so no native library is ever loaded here.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImageNativeLibrary {

    public GPUImageNativeLibrary() {
    }

    /** No-op: the fork loaded its native library here; nothing is loaded on this JVM. */
    public static void initGpuNativeLibrary(Context context) {
    }

    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);

    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);

    public static native void adjustBitmap(Bitmap srcBitmap);
}
