// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless;

public interface IHomeFlow {
    void ihfa();
    void ihfb();
    void ihfc();
}
