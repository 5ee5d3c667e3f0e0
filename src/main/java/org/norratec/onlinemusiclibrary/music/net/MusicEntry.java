/*
 * Holds one parsed list entry with getters and setters only.
 */
package org.norratec.onlinemusiclibrary.music.net;

/**
 * One track of the server's list: {"name", "url", "duration" (seconds), "imageUrl"}.
 */
public class MusicEntry {
    private String name;
    private String url;
    /**
     * MusicItem keeps durations in milliseconds, so this value needs multiplying by 1000 to match,
     * e.g. 185 becomes 185000.
     */
    private int duration;
    private String imageUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
