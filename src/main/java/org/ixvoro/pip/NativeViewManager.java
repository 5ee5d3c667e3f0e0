/*
 * Keeps one shared native view and moves it into whichever container is passed to show. It
 * attaches at once when the native manager reports success and otherwise queues the attach as a
 * pending task.
 */
package org.ixvoro.pip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.Queue;

import org.ixvoro.libnativemanager.NativeManager;
import org.ixvoro.view.view_native_layout;

public class NativeViewManager {
    public static class SingletonHolder {
        private static NativeViewManager instance = new NativeViewManager();

        public static NativeViewManager getInstance() {
            return instance;
        }
    }

    view_native_layout nativeView;
    private boolean loaded;
    NativeManager nativeManager;
    private Queue<Runnable> pendingTasks = new LinkedList<>();

    private void attachView(ViewGroup container) {

        container.setVisibility(View.VISIBLE);
        nativeView.setVisibility(View.VISIBLE);
        container.removeAllViews();

        // A view may have only one parent, so it is detached from its previous container before
        // being added; otherwise addView throws.
        if (nativeView.getParent() != null) {
            ((ViewGroup) nativeView.getParent()).removeView(nativeView);
        }
        container.addView(nativeView);
    }

    public boolean isLoaded() {
        return loaded;
    }


    public void addPending(Runnable runnable) {
        pendingTasks.add(runnable);
    }

    private NativeViewManager() {
    }

    public void init(Context context) {

    }


    public void show(final ViewGroup container) {
        // Each show discards earlier queued tasks, so only the most recent container is kept
        // pending.
        pendingTasks.clear();
        if (nativeManager == null || !nativeManager.getIsSuccess()) {
            addPending(new Runnable() {
                @Override
                public void run() {
                    attachView(container);
                }
            });
        } else {
            attachView(container);
        }
    }

}
