// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ILibRate {
    void ilra();
    void ilrb();
    void ilrc();
}
