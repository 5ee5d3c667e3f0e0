/*
 * Gson fills these fields from the JSON; there are no setters.
 */
package org.ixvoro.slideshow.content;

/**
 * The Giphy request settings in assets gif/giphy_config.json, read with Gson.
 */
public class GiphyURLBean {
    /**
     * Field names are the JSON keys, so renaming one leaves it unfilled.
     */
    private String api_key;
    private String q;
    private int limit;
    private String rating;
    private String fmt;
    private String lang;

    public String getApi_key() {
        return api_key;
    }

    public String getQ() {
        return q;
    }

    public int getLimit() {
        return limit;
    }

    public String getRating() {
        return rating;
    }

    public String getFmt() {
        return fmt;
    }

    public String getLang() {
        return lang;
    }
}
