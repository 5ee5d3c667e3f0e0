/*
 * Runs two PipLoader instances in order on one background HandlerThread, so init and loadPips
 * return immediately and the first loader finishes before the second starts.
 */
package org.ixvoro.pip;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class ThreadedPipLoader implements PipLoader {
    private final HandlerThread thread;
    private final PipLoader firstLoader;
    private final PipLoader secondLoader;
    private final Handler handler;

    public ThreadedPipLoader(PipLoader loader1, PipLoader loader2) {
        this.secondLoader = loader2;
        this.firstLoader = loader1;
        thread = new HandlerThread("init");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void init(final Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                if (firstLoader != null) firstLoader.init(context);
                if (secondLoader != null) secondLoader.init(context);
            }
        });
    }

    @Override
    public void loadPips(final Context context, final int type, final PipLoadCallback cb) {
        post(new Runnable() {
            @Override
            public void run() {
                if (firstLoader != null) firstLoader.loadPips(context, type, cb);
                // Both loaders get the same callback, so with two non-null loaders it may be
                // invoked twice, once per loader.
                if (secondLoader != null) secondLoader.loadPips(context, type, cb);
            }
        });
    }

    @Override
    public void destroy() {
        // Only the thread is stopped; the inner loaders' destroy is not called, and work posted
        // afterwards is not run.
        thread.quit();
    }

    protected void post(Runnable run) {
        handler.post(run);
    }
}
