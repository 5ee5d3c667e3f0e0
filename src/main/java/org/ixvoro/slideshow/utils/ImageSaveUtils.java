/*
 * Checks the environment, then hands a map of bitmaps to the shared BitmapCacheSaver singleton to
 * be written out, passing its result on to the caller's listener. A null context, unmounted
 * external storage or too little free space ends the call early with an onError callback, and the
 * two storage cases also show a toast. The singleton is initialized and configured before saving
 * starts. It is released from inside the wrapping listener once saving finishes or fails.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IUtil;
import common.app.storage.AppStorage;

public class ImageSaveUtils implements IUtil {

    public static void saveBitmaps(Context context, String saveRoot, Map<String, Bitmap> cacheMap, Bitmap.CompressFormat format, final BitmapCacheSaver.CacheSaveListener listener, Map<String, String> extras) {
        if (context == null) {
            if (listener != null) {
                listener.onError(new Exception("context is null"));
            }
            return;
        }

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (!sdCardExist) {
            ToastUtils.showToastText(context, context.getResources().getString(R.string.sys_sd_card_load_fail), Toast.LENGTH_LONG);
            if (listener != null) {
                listener.onError(new Exception("sd is null"));
            }
            return;
        }
        // Integer division makes this cut off sharp: 9000 gives 8 and aborts, while 10240 gives
        // exactly 10 and continues.
        if (AppStorage.getAvailableSpace() / 1024L < 10L) {
            ToastUtils.showToastText(context, context.getResources().getString(R.string.sys_sd_card_load_full), Toast.LENGTH_LONG);
            if (listener != null) {
                listener.onError(new Exception("sd is full"));
            }
            return;
        }
        // Execution goes on after this block even when it reports an error, so the saver still
        // runs and the listener can be called a second time.
        try {
            File file = new File(saveRoot);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }

        BitmapCacheSaver.init(context);
        BitmapCacheSaver cacheSaver = BitmapCacheSaver.getInstance();
        cacheSaver.setup(context, cacheMap, format, extras);

        // Wrapping the caller's listener lets the singleton be released on both outcomes before
        // the result is passed on.
        cacheSaver.setListener(new BitmapCacheSaver.CacheSaveListener() {
            @Override
            public void onError(Exception e) {
                BitmapCacheSaver.release();
                if (listener != null) {
                    listener.onError(e);
                }
            }

            @Override
            public void onSaved(List<String> result) {
                BitmapCacheSaver.release();
                if (listener != null) {
                    listener.onSaved(result);
                }
            }
        });

        cacheSaver.saveBitmaps();
    }
}
