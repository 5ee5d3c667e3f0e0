/*
 * Contract for components that prepare picture-in-picture resources and report the loaded PIPRes
 * list through a callback.
 */
package org.ixvoro.pip;

import android.content.Context;

import java.util.List;

import org.ixvoro.videoeffect.pip.PIPRes;

public interface PipLoader {

    interface PipLoadCallback {
        void onPipsLoaded(List<PIPRes> pips);
    }


    /**
     * Initialize PIP Loader.
     */
    void init(Context context);

    /**
     * Load PIP resource.
     */
    void loadPips(Context context, int type, PipLoadCallback callback);


    /**
     * Destroy PIP loader.
     */
    void destroy();
}
