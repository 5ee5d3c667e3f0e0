// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.kirakriarecord.useless;

public interface IKirakriarecordActivity {
    void ikaa();
    void ikab();
    void ikac();
}
