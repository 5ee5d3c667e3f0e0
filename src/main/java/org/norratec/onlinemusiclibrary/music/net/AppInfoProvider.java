package org.norratec.onlinemusiclibrary.music.net;

import android.content.Context;

import java.util.Locale;

import org.ixvoro.image.DeviceInfo;

/**
 * The app and device facts sent with each music list request.
 */
public class AppInfoProvider {
    private final Context context;

    public AppInfoProvider(Context context) {
        this.context = context;
    }

    /** Language code of the current locale, e.g. "en". */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The app's label, e.g. "Video Show". */
    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Country code of the current locale, e.g. "US"; may be empty. */
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getPhoneModel() {
        return DeviceInfo.getDeviceModel();
    }

    /** Android version name, e.g. "15". */
    public String getSysVersion() {
        return DeviceInfo.getSystemVersion();
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
