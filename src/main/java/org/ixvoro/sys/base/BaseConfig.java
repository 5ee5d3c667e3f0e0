package org.ixvoro.sys.base;

import camera.best.libkirakriacamera.image.BitmapCache;

/**
 * Set-up of the shared media state for a picker screen.
 */
public class BaseConfig {

    /**
     * Switches thumbnail loading of the shared BitmapCache on for a new picker session.
     */
    public static void init() {
        BitmapCache.getInstance().setLoadEnabled(true);
    }
}
