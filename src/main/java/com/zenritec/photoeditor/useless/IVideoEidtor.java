// Filler interface: its methods do nothing; implementers give them empty bodies.
package com.zenritec.photoeditor.useless;

public interface IVideoEidtor {
    void ivac();
    void ivab();
    void ivea();
}
