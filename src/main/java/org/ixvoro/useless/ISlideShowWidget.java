// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.useless;

public interface ISlideShowWidget {
    default void issga() {
    }

    default void issgb() {
    }

    default void issgc() {
    }
}
