/*
 * Empty marker interface with no methods; implementing it adds no behaviour.
 */
package org.ixvoro.instatextview.utils;

public interface ToastMarker {
}
