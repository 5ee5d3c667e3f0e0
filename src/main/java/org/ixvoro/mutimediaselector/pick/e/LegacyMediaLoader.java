package org.ixvoro.mutimediaselector.pick.e;

import android.content.Context;

import org.ixvoro.mutimediaselector.pick.d.MediaCache;
import org.ixvoro.sys.media.MediaStoreReader;

/**
 * Loads the media of a query off the main thread. A result kept in MediaCache is handed out
 * again instead of reading the store; a new result is kept there.
 */
public class LegacyMediaLoader {

    private final Context context;
    private final MediaQuery query;
    private MediaLoadCallback callback;

    public LegacyMediaLoader(Context context, MediaQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setCallback(MediaLoadCallback callback) {
        this.callback = callback;
    }

    public void load() {
        final MediaLoadCallback target = callback;
        // Taken now: once the picker releases it (a switch of type), a result still loading
        // reaches neither the cache of the next load nor the picker.
        final MediaCache cache = MediaCache.getInstance();
        MediaStoreReader.inBackground(new MediaStoreReader.Work<BucketSource>() {
            @Override
            public BucketSource run() {
                BucketSource source = cache.get();
                if (source == null) {
                    source = query.loadSource(context);
                    cache.put(source);
                }
                return source;
            }
        }, new MediaStoreReader.Receiver<BucketSource>() {
            @Override
            public void onResult(BucketSource source) {
                if (target != null && cache == MediaCache.getInstance()) {
                    target.onLoaded(source);
                }
            }
        });
    }
}
