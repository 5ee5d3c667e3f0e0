// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowGif {
    void issga();
    void issgb();
    void issgc();
}
