// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless;

public interface ITrans {
    void ita();
    void itb();
    void itc();
}
