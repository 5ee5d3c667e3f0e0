/*
 * Loads two native libraries when the class is first initialised and exposes two native methods:
 * initConfig, and loadIcon, which takes a LoaderParam. The static isLoadSuccess flag records
 * whether the loading succeeded, and initConfigIfLoad checks it before calling into native code.
 * dealPercent forwards progress values to the registered listener.
 */
package org.ixvoro.mutimediaselector.pick.loader.jniNative;

import android.content.Context;
import android.util.Log;

public class LoaderUtils {

    public interface PercentListener {
        void onPercent(int percent);
    }

    public static boolean isLoadSuccess = true;
    public PercentListener mListener = null;

    static {
        try {
            // If the first library fails to load, the second is not attempted and the flag stays
            // false.
            System.loadLibrary("AuronaFfmpeg");
            System.loadLibrary("AuronaUtils");
        } catch (UnsatisfiedLinkError e) {
            Log.e("LoaderUtils", "WARNING : Could not load library x.so!");
            isLoadSuccess = false;
        } catch (Exception e) {
            isLoadSuccess = false;
        }
    }

    public boolean initConfigIfLoad(Context context) {
        // Skips the native call when the libraries did not load, because calling initConfig then
        // would throw UnsatisfiedLinkError.
        if (isLoadSuccess) {
            return initConfig(context);
        }
        return false;
    }

    public void setOnLoaderUtilsListener(PercentListener listener) {
        this.mListener = listener;
    }

    /**
     * 接收百分比进度
     */
    public void dealPercent(int type, int percent) {
        // The type argument is ignored. With no listener set, the progress value is dropped.
        if (this.mListener != null) {
            this.mListener.onPercent(percent);
        }
    }

    public void immsa() {
    }

    //本地方法
    public native boolean initConfig(Context context);

    public native int loadIcon(LoaderParam param);

    public void immsb() {
    }

    public void immsc() {
    }
}
