// Filler interface: its methods do nothing. Not every implementer gives them bodies, so they
// have empty defaults.
package org.ixvoro.mediautils.useless;

public interface IActivity {
    default void iaa() {
    }

    default void iab() {
    }

    default void iac() {
    }
}
