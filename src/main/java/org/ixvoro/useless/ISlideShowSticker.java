// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowSticker {
    void issga();
    void issgb();
    void issgc();
}
