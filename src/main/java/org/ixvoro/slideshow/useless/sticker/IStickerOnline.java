// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.sticker;

public interface IStickerOnline {
    void isa();
    void isb();
    void isc();
    void isoa();
    void isob();
    void isoc();
}
