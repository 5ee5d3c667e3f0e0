package org.norratec.onlinemusiclibrary.music.data;

import java.util.Locale;

/**
 * One track of a music list: an asset track, a file on the device or an online entry.
 * Download status: 0 playable here, 1 online and not downloaded, 2 downloading.
 */
public class MusicItem {

    /** Where the track's data is: an asset path, a local file, or only a url. */
    public enum DownloadState {
        ASSERT, LOCAL_SD, ONLINE
    }

    private int id = -1;
    private String title;
    private String path;
    private String url;
    private String localPath;
    private String album;
    private String artist;
    private int duration;
    private int downloadStatus;
    private int progress;
    private int volume = 100;
    private DownloadState state = DownloadState.LOCAL_SD;

    public MusicItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The name is the title: lists show it, and files and records are named after it. */
    public String getName() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** For an asset track, the file it was copied to. */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** The track was downloaded to path: it is played from there from now on. */
    public void setDownloadedPath(String path) {
        this.path = path;
        this.downloadStatus = 0;
        this.progress = 0;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /** Duration in milliseconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Duration as m:ss, e.g. 185000 gives "03:05". */
    public String getDurationText() {
        int seconds = duration / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public int getStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /** Download progress, 0..100. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
