package org.ixvoro.sys.video.service;

import android.content.Context;

/**
 * The shared video loader: init sets it up, getInstance returns it until shutdown. While
 * VideoMediaObserver observes, a change of the video store loads again.
 */
public class VideoLoaderManager {

    private static VideoLoaderManager instance;

    private final Context context;
    private final VideoLoadConfig config;
    private VideoLoadCallback callback;

    private VideoLoaderManager(Context context, VideoLoadConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public static synchronized void init(Context context, VideoLoadConfig config) {
        instance = new VideoLoaderManager(context, config);
        VideoMediaObserver.attach(instance.context);
    }

    public static synchronized VideoLoaderManager getInstance() {
        return instance;
    }

    public static synchronized void shutdown() {
        instance = null;
    }

    public void setCallback(VideoLoadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        VideoQueryTask task = new VideoQueryTask(context, config);
        task.setCallback(callback);
        task.start();
    }
}
