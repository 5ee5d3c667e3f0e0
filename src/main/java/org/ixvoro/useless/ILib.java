// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ILib {
    void ila();
    void ilb();
    void ilc();
}
