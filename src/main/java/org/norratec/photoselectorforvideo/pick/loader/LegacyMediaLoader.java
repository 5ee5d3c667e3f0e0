/*
 * Runs one media store read on a background thread and hands the resulting BucketDataSource to a
 * callback on the main thread. load only stores the callback. execute takes a snapshot of it and
 * then starts the read, so a later load does not redirect a read that is already running. A null
 * callback lets the result go unreported.
 */
package org.norratec.photoselectorforvideo.pick.loader;

import android.content.Context;

import org.ixvoro.sys.media.MediaStoreReader;

/**
 * Loads the images off the main thread: load sets the callback, execute starts the read.
 */
public class LegacyMediaLoader {

    private final Context context;
    private final MediaSourceProvider provider;
    private FolderLoadCallback callback;

    public LegacyMediaLoader(Context context, MediaSourceProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public void load(FolderLoadCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        final FolderLoadCallback target = callback;
        MediaStoreReader.inBackground(new MediaStoreReader.Work<BucketDataSource>() {
            @Override
            public BucketDataSource run() {
                return provider.loadSource(context);
            }
        }, new MediaStoreReader.Receiver<BucketDataSource>() {
            @Override
            public void onResult(BucketDataSource dataSource) {
                if (target != null) {
                    target.onLoaded(dataSource);
                }
            }
        });
    }
}
