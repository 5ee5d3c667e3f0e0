// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.filter;

public interface IFilterEffect {
    void filter();
    void effect();
}
