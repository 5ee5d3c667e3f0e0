// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowContent {
    void issca();
    void isscb();
    void isscc();
}
