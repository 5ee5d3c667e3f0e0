// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowGifFragment {
    void issgfa();
    void issgfb();
    void issgfc();
}
