// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.mediautils.useless;

public interface IAudio {
    void iaa();
    void iab();
    void iac();
}
