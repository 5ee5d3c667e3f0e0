/*
 * Declares an empty interface with no members.
 */
package org.ixvoro.slideshow.sticker.online;

public interface StickerOnlineMarker {

}
