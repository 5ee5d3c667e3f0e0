// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.lib.filter.gpu.useless;

public interface IGpuNewFilter {
    void ignfa();
    void ignfb();
    void ignfc();
}
