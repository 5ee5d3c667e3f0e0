package org.ixvoro.sys.video.service;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.media.MediaBuckets;

/**
 * The videos of one load, grouped by folder and day.
 */
public class VideoFolderList extends MediaBuckets<VideoMediaItem> {

    public VideoFolderList(List<VideoMediaItem> items) {
        super(items);
    }

    /** One list per folder with all its videos, newest first. */
    public List<List<VideoMediaItem>> getFolderLists() {
        List<List<VideoMediaItem>> folders = new ArrayList<>();
        for (List<List<VideoMediaItem>> bucket : getBuckets()) {
            List<VideoMediaItem> videos = new ArrayList<>();
            for (List<VideoMediaItem> day : bucket) {
                videos.addAll(day);
            }
            folders.add(videos);
        }
        return folders;
    }
}
