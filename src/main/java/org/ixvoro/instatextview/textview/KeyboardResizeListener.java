/*
 * Empty marker interface with no methods; implementing it adds no behaviour.
 */
package org.ixvoro.instatextview.textview;

public interface KeyboardResizeListener {
}
