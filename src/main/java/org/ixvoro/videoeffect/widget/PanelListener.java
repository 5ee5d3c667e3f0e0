package org.ixvoro.videoeffect.widget;

/**
 * A screen that hosts the download panel of a RemoteTaskController: the panel attaches its content
 * to it, and the screen shows or hides the panel.
 */
public interface PanelListener extends AttachableView {
    void show();

    void hide();
}
