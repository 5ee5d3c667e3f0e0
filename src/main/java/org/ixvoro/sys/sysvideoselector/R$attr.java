/*
 * Resource ID of the custom divider-width attribute, which R$styleable references.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$attr {
    public static final int sysutil_dividerWidth = 2130969158;

    private R$attr() {
    }
}
