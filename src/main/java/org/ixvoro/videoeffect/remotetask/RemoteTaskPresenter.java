package org.ixvoro.videoeffect.remotetask;

/**
 * The presenter a BaseView screen is given.
 */
public class RemoteTaskPresenter extends BasePresenter {

    @Override
    public void release() {
        clear();
    }
}
