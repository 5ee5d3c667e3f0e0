// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.slideshow.useless;

public interface IUtil {
    default void iua() {
    }

    default void iub() {
    }

    default void iuc() {
    }
}
