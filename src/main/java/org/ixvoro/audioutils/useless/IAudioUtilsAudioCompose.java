// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.audioutils.useless;

public interface IAudioUtilsAudioCompose {
    void iauaca();
    void iauacb();
    void iauacc();
}
