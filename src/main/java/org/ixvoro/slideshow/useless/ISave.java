// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless;

public interface ISave {
    void isa();
    void isb();
    void isc();
}
