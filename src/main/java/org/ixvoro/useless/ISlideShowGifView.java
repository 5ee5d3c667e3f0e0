// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowGifView {
    void issgva();
    void issgvb();
    void issgvc();
}
