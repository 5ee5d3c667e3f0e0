// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless;

public interface IView {
    void iva();
    void ivb();
    void ivc();
}
