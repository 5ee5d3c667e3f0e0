/*
 * Static helpers that read the device model and Android release string from Build.
 */
package org.ixvoro.image;

import android.os.Build;

public class DeviceInfo {

    /**
     * 获取设备的型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取手机的系统版本
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
