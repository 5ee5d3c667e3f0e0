/*
 * Shows toasts through the application context and, below Android O, wraps the toast's internal
 * message handler so an exception thrown while dispatching a toast message is printed instead of
 * propagating. The static initializer looks up the private Toast fields once by reflection.
 * replaceToastHandler then swaps the handler on each new toast before show is called.
 */
package org.ixvoro.instatextview.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat {

    private static Field toastTnField;
    private static Field toastHandlerField;

    static {
        // If either lookup fails, a field stays null; the NullPointerException that
        // replaceToastHandler then hits is caught there, and the toast is shown with its original
        // handler.
        try {
            toastTnField = Toast.class.getDeclaredField("mTN");
            toastTnField.setAccessible(true);
            toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
            toastHandlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void replaceToastHandler(Toast toast) {
        try {
            Object oldToastTn = toastTnField.get(toast);
            Handler oldHandler = (Handler) toastHandlerField.get(oldToastTn);
            toastHandlerField.set(oldToastTn, new SafeToastHandler(oldHandler));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        // From Android O onward the toast is shown without touching its internals.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        } else {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            replaceToastHandler(toast);
            toast.show();
        }
    }

    /**
     * Routes each message through Handler.dispatchMessage, which calls handleMessage, forwarding
     * to the original handler, for messages without a callback, and catches any Exception raised
     * on that path.
     */
    private static class SafeToastHandler extends Handler {
        private Handler wrappedHandler;

        public SafeToastHandler(Handler handler) {
            wrappedHandler = handler;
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
