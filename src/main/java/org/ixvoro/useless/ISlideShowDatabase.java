// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowDatabase {
    void issda();
    void issdb();
    void issdc();
}
