/*
 * Style resource IDs for the app themes, a custom progress style and a video grid style.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$style {
    public static final int AppBaseTheme = 2131820559;
    public static final int AppTheme = 2131820560;
    public static final int Custom_Progress = 2131820769;
    public static final int style_videoDetailGrid = 2131821151;

    private R$style() {
    }
}
