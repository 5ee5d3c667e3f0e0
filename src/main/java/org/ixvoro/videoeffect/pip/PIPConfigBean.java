package org.ixvoro.videoeffect.pip;

import java.util.List;

/**
 * The config of a picture-in-picture package, read with Gson: the icon, mask and overlay file
 * names, whether the photo is blurred, the frame size and the photo's rects in that size.
 */
public class PIPConfigBean {
    private String icon;
    private String mask;
    private String overlay;
    private boolean blur;
    private String width;
    private String height;
    private List<RectBean> rect;

    public String getIcon() {
        return icon;
    }

    public String getMask() {
        return mask;
    }

    public String getOverlay() {
        return overlay;
    }

    public boolean getBlur() {
        return blur;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public List<RectBean> getRect() {
        return rect;
    }

    /**
     * A rect in the config's pixels.
     */
    public static class RectBean {
        private String left;
        private String top;
        private String right;
        private String bottom;

        public String getLeft() {
            return left;
        }

        public String getTop() {
            return top;
        }

        public String getRight() {
            return right;
        }

        public String getBottom() {
            return bottom;
        }
    }
}
