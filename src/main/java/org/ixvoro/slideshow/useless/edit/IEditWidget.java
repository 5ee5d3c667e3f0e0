// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.edit;

public interface IEditWidget {
    void release();
    void clearAll();
}
