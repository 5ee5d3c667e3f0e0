package org.ixvoro.base.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment and UI-thread helpers for presenters and their screens.
 */
public class FragmentUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Puts fragment into the container, replacing what it holds, and commits. */
    public static void replaceFragment(FragmentManager manager, Fragment fragment, int containerId) {
        manager.beginTransaction()
                .replace(containerId, fragment)
                .commit();
    }

    /** Runs the task now when called on the main thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
