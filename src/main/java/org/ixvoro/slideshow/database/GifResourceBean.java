package org.ixvoro.slideshow.database;

import java.util.List;

/**
 * The built-in GIFs listed in assets gif/native_gif.json: how many there are, and each one's id,
 * name and path inside the assets.
 */
public class GifResourceBean {
    private int count;
    private List<DataBean> data;

    public int getCount() {
        return count;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String url;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
