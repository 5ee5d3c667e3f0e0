package org.ixvoro.sys.share;

/**
 * Package names of the apps the share screen sends the saved file to.
 */
public class SaveTargets {

    /** Main share button for a video. */
    public static final String SHARE_TARGET = "com.instagram.android";
    public static final String SAVE_COPY = "com.facebook.katana";
    /** Taken for audio on "save as" and for video on "export". */
    public static final String SAVE_DEFAULT = "com.whatsapp";
    /** Video only. */
    public static final String SAVE_ALT = "com.google.android.youtube";
    /** Audio only. */
    public static final String SAVE_EXPORT = "com.facebook.orca";
}
