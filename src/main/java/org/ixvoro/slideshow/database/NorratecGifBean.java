/*
 * Gson fills these beans from the sticker list JSON, and callers read them only through the
 * getters.
 */
package org.ixvoro.slideshow.database;

import java.util.List;

/**
 * The maker's GIF sticker list, read with Gson. Status 1 means the list is good. Numbers come as
 * text.
 */
public class NorratecGifBean {
    /**
     * Field names match the JSON keys because Gson maps by name; a renamed field stays null or
     * zero.
     */
    private int status;
    private List<GifStickersDataBean> gif_stickers_data;

    public int getStatus() {
        return status;
    }

    public List<GifStickersDataBean> getGif_stickers_data() {
        return gif_stickers_data;
    }

    /**
     * One sticker entry. Every field is a String, so sorting group_sort as text puts "10" before
     * "9"; parse it before ordering.
     */
    public static class GifStickersDataBean {
        private String uuid;
        private String name;
        private String group;
        private String group_sort;
        private String image_url;
        private String icon_url;
        private String url;
        private String valid;
        private String addtime;

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getGroup() {
            return group;
        }

        public String getGroup_sort() {
            return group_sort;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public String getUrl() {
            return url;
        }

        public String getValid() {
            return valid;
        }

        public String getAddtime() {
            return addtime;
        }
    }
}
