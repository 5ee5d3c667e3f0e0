package org.ixvoro.slideshow.content;

/**
 * How many built-in GIFs there are. They are the first rows of the GIF table, so lists show them
 * first and they can't be deleted. Set from assets gif/native_gif.json.
 */
public class ContentConfig {
    public static int INBUILT_COUNT = 0;
}
