// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.slideshow.useless;

public interface ISticker {
    default void isa() {
    }

    default void isb() {
    }

    default void isc() {
    }
}
