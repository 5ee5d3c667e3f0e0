// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.videoeffect.useless;

public interface IWidget {
    default void iwa() {
    }

    default void iwb() {
    }

    default void iwc() {
    }

    default void onShow() {
    }

    default void onHide() {
    }

    default void onRelease() {
    }
}
