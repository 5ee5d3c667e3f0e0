// Stand-in for the Face++ (Megvii) demo library's sensor helper (com.facepp.library.util), which the
// registry does not serve: callers only construct it, so it does nothing; no sensor is registered here.
package com.facepp.library.util;

import android.app.Activity;

public class SensorEventUtil {

    public SensorEventUtil(Activity activity) {
    }
}
