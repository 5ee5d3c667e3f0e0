// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.filter;

public interface IFilterView {
    void ifva();
    void ifvb();
    void ifvc();
}
