/*
 * Read-only holder for one parsed music list: a status number and a list of DataBean entries, each
 * with an int id and five text fields. It has getters only, so its values come from whatever
 * builds the object.
 */
package com.weldelix.musiclibrary.utils;

import java.util.List;

/**
 * The online music list: {"status":1,"data":[{"id","name","group","artist","url","time"}]}, time in
 * seconds as text.
 */
public class OnlineMusicBean {
    private int status;
    /**
     * Returned as is by getData, with no copy, and null when nothing set it.
     */
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String group;
        private String artist;
        private String url;
        /**
         * Kept as text, so a caller must parse it before doing any arithmetic with it.
         */
        private String time;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGroup() {
            return group;
        }

        public String getArtist() {
            return artist;
        }

        public String getUrl() {
            return url;
        }

        public String getTime() {
            return time;
        }
    }
}
