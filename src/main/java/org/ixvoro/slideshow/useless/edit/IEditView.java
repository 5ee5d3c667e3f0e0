// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.slideshow.useless.edit;

public interface IEditView {
    default void cantWork() {
    }

    default void didntWork() {
    }
}
