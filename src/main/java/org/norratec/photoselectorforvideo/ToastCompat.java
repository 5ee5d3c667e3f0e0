/*
 * Shows toasts through the application context. Below API 26, each toast's internal mTN object
 * gets its mHandler replaced by a ToastHandler that wraps the original handler and catches
 * exceptions thrown while its messages are dispatched. The static block looks up both private
 * fields once; hookToastHandler then swaps the handler on each toast before show.
 */
package org.norratec.photoselectorforvideo;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat {


    private static Field tnField;
    private static Field handlerField;

    static {
        try {
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            handlerField = tnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void hookToastHandler(Toast toast){
        try {
            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new ToastHandler(preHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper; without one it
     * throws, which hookToastHandler catches.
     */
    private static class ToastHandler extends Handler {
        private Handler target;
        public ToastHandler(Handler handler){
            target = handler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Exceptions from the wrapped handleMessage are printed here instead of propagating
            // out of dispatch.
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }

    public static void showToastRes(Context context, int resId, int duration){
        showToast(context, context.getResources().getText(resId), duration);
    }

    public static void showToast(Context context, CharSequence text, int duration){
        // On API 26 and above, the toast is shown directly without the handler hook.
        if (Build.VERSION.SDK_INT >= 26) {
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        } else {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            hookToastHandler(toast);
            toast.show();
        }
    }

}
