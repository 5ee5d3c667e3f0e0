/*
 * Shows toasts from the application context. Below API 26, it first uses reflection to swap the
 * toast's internal handler for a wrapper that catches exceptions thrown while toast messages are
 * dispatched. The static block looks up the private fields once. If that fails, the fields stay
 * null, and hookToast's catch leaves the toast unhooked but still shown.
 */
package org.ixvoro.mutiplevideoselector;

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
            // mHandler is declared on the class of the mTN object, so it is looked up on that
            // field's type.
            toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
            toastHandlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hook toast
     */
    private static void hookToast(Toast toast) {
        try {
            Object tn = toastTnField.get(toast);
            Handler preHandler = (Handler) toastHandlerField.get(tn);
            SafeToastHandler safeToastHandler = new SafeToastHandler(preHandler);
            // Stores the wrapper in the toast's mTN object, so messages for this toast pass
            // through SafeToastHandler.
            toastHandlerField.set(tn, safeToastHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static class SafeToastHandler extends Handler {
        private Handler wrappedHandler;

        public SafeToastHandler(Handler handler) {
            wrappedHandler = handler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // For a message with no callback, this reaches handleMessage below. Any exception
                // is printed instead of propagating to the looper.
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Hands the actual work to the toast's original handler.
            wrappedHandler.handleMessage(msg);//需要委托给原Handler执行
        }
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        // On API 26 and above the toast is shown without the reflection hook.
        if (Build.VERSION.SDK_INT >= 26) {  //8.0
            // The application context keeps the toast from holding a reference to the calling
            // activity.
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        } else {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            hookToast(toast);
            toast.show();
        }
    }

}
