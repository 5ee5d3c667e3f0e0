// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.videoeffect.useless;

public interface IVideoEffectEncodeDetail {
    void veeda();
    void veedb();
    void veedc();
}
