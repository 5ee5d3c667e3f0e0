package org.ixvoro.videoeffect.remotetask;

import org.ixvoro.videoeffect.widget.PanelListener;

/**
 * The download panel of a PanelListener screen, under the names that screen uses.
 */
public class RemoteTaskController extends RemoteTask {

    public RemoteTaskController(PanelListener host) {
        super(host);
    }

    /** With false, closing the panel does not detach it from the host. */
    public void setAutoStart(boolean autoStart) {
        setCallbackEnabled(autoStart);
    }

    public boolean isReady() {
        return isShowing();
    }

    public void onRequest(String url) {
        fetchData(url);
    }

    public void onDownloadFinished(int index) {
        onProgress(index);
    }

    public void onDownloadProgress(int progress) {
        onError(progress);
    }

    /** Shows the started state. */
    public void show() {
        startLoad();
    }
}
