/*
 * Shows toasts from the application context and, below Android 8.0, swaps the toast's internal
 * handler for a wrapper that catches exceptions raised while the toast is dispatched. The private
 * fields of Toast and its inner TN object are looked up once by reflection in the static block and
 * reused for every toast.
 */
package org.ixvoro.image;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastUtils {

    private static Field toastTnField;
    private static Field toastHandlerField;

    static {
        try {
            toastTnField = Toast.class.getDeclaredField("mTN");
            toastTnField.setAccessible(true);
            toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
            toastHandlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Wraps the toast's internal handler so exceptions thrown while showing it are swallowed.
    private static void replaceToastHandler(Toast toast) {
        try {
            Object tn = toastTnField.get(toast);
            Handler h = (Handler) toastHandlerField.get(tn);
            toastHandlerField.set(tn, new SafeHandler(h));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToastRes(Context context, int resId, int duration) {
        showToastText(context, context.getResources().getText(resId), duration);
    }

    public static void showToastText(Context context, CharSequence text, int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        } else {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            replaceToastHandler(toast);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * dispatchMessage runs the normal Handler dispatch inside a try, and handleMessage forwards to
     * the original handler, so messages still reach it but any exception they throw is printed
     * instead of propagated.
     */
    private static class SafeHandler extends Handler {
        private Handler wrappedHandler;


        public SafeHandler(Handler h) {
            wrappedHandler = h;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            wrappedHandler.handleMessage(msg);
        }
    }
}
