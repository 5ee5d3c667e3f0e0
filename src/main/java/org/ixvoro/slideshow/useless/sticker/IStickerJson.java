// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.sticker;

public interface IStickerJson {
    void isa();
    void isb();
    void isc();
    void isja();
    void isjb();
    void isjc();
}
