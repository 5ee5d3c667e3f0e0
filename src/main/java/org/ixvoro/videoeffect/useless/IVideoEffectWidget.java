// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.videoeffect.useless;

public interface IVideoEffectWidget {
    default void ivewa() {
    }

    default void ivewb() {
    }

    default void ivewc() {
    }

    default void onShow() {
    }

    default void onHide() {
    }

    default void onRelease() {
    }
}
