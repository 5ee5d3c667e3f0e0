/*
 * Holds resource IDs for the two video appear and disappear animations.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$anim {
    public static final int video_appear = 2130772015;
    public static final int video_disappear = 2130772016;

    private R$anim() {
    }
}
