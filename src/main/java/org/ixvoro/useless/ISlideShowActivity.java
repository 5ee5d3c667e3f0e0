// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.useless;

public interface ISlideShowActivity {
    void issaa();
    void issab();
    void issac();
}
