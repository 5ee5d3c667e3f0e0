// Filler interface: its methods do nothing; implementers give them empty bodies.
package org.ixvoro.slideshow.useless.homeflow;

public interface IHomeFlowThemeUi {
    void onUiEventA();
    void onUiEventB();
    void onUiEventC();
    void onUiEventD();
    void onUiEventE();
    void onUiEventF();
}
