/*
 * Shows toasts through the application context. Below API 26, each toast's internal handler is
 * reached by reflection through the private fields mTN and mHandler and replaced by a
 * SafeToastHandler. That handler forwards messages to the original one and catches and prints any
 * exception thrown while dispatching them.
 */
package org.ixvoro.mutimediaselector;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Toast util
 */

public class ToastUtils {


	private static class SafeToastHandler extends Handler {
		private Handler delegate;

		public SafeToastHandler(Handler delegate) {
			this.delegate = delegate;
		}
		@Override
		public void dispatchMessage(Message msg) {
			try{
				super.dispatchMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			delegate.handleMessage(msg);
		}

	}

	private static Field toastTnField;// Toast.mTN
	private static Field toastHandlerField;// mTN.mHandler


	static {
		// If either lookup fails, the fields stay null; hookToast then throws on use, catches it,
		// and the toast is shown without the wrapper.
		try {
			Class<?> tnClass;
			// Toast -> mTN
			toastTnField = Toast.class.getDeclaredField("mTN");
			toastTnField.setAccessible(true);

			// mTN -> mHandler
			tnClass = toastTnField.getType();
			toastHandlerField = tnClass.getDeclaredField("mHandler");
			toastHandlerField.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	private static void hookToast(Toast toast){
		try{
			Object tn = toastTnField.get(toast);
			Handler originHandler = (Handler) toastHandlerField.get(tn);
			Handler _handler = new SafeToastHandler(originHandler);
			toastHandlerField.set(tn, _handler);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * From API 26 the toast is shown as is, with no handler replaced.
	 */
	public static void show(Context context, CharSequence text, int duration) {
		if (Build.VERSION.SDK_INT >= 26) {
			//Android 8.0
			Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);toast.show();
		}else{
			Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
			hookToast(toast);
			toast.show();
		}
	}

}
