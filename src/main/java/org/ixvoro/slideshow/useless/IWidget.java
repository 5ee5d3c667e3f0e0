// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless;

public interface IWidget {
    void iwa();
    void iwb();
    void iwc();
}
