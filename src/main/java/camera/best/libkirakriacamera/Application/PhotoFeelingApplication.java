/*
 * Stores the application context in a static field when the process starts. It also sorts the
 * device's per-app heap limit, read from ActivityManager.getMemoryClass, into three static flags
 * that other code can read without a Context.
 */
package camera.best.libkirakriacamera.Application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public class PhotoFeelingApplication extends Application {

	static Context appContext;

	private int lastMemoryClass;
	int memoryClass;

	public static boolean lowMemory;
	public static boolean largeMemory;
	public static boolean mediumMemory;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		memoryClass = activityManager.getMemoryClass();

		// The thresholds are in megabytes: 32 or less is low, 33 to 63 is medium, and 64 or more
		// is large. A class of 48 sets only mediumMemory, which is only ever set to true here.
		lowMemory = (activityManager.getMemoryClass() <= 32);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		lastMemoryClass = activityManager.getMemoryClass();
		if (activityManager.getMemoryClass() > 32) {
			if (activityManager.getMemoryClass() < 64)
				mediumMemory = true;
		}
		largeMemory = (activityManager.getMemoryClass() >= 64);

	}

}
