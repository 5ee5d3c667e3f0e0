// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.slideshow.useless.homeflow;

public interface IHomeFlowTheme {
    default void ihfa() {
    }

    default void ihfb() {
    }

    default void ihfc() {
    }

    default void ihfta() {
    }

    default void ihftb() {
    }

    default void ihftc() {
    }
}
