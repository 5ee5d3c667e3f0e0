package org.ixvoro.sys.video.service;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import org.ixvoro.sys.media.MediaItemRes;

/**
 * A video row of the media store, with its frame size, rotation and length, and the part of it
 * the user cut (clipEnd -1 means up to the end).
 */
public class VideoMediaItem extends MediaItemRes {

    private int width;
    private int height;
    private int rotation;
    private long duration;
    private boolean clipped = false;
    private long clipStart = 0;
    private long clipEnd = -1;

    public VideoMediaItem(String id, String path, Uri uri, String bucketId,
                          String bucketDisplayName, long dateTaken,
                          int width, int height, int rotation, long duration) {
        super(id, path, uri, bucketId, bucketDisplayName, dateTaken);
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.duration = duration;
    }

    protected VideoMediaItem(Parcel in) {
        super(in);
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        duration = in.readLong();
        clipped = in.readByte() != 0;
        clipStart = in.readLong();
        clipEnd = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
        dest.writeLong(duration);
        dest.writeByte((byte) (clipped ? 1 : 0));
        dest.writeLong(clipStart);
        dest.writeLong(clipEnd);
    }

    /** A separate item with the same values, so cutting it leaves this one as it is. */
    public VideoMediaItem copy() {
        VideoMediaItem item = new VideoMediaItem(id, path, uri, bucketId, bucketDisplayName,
                dateTaken, width, height, rotation, duration);
        item.clipped = clipped;
        item.clipStart = clipStart;
        item.clipEnd = clipEnd;
        return item;
    }

    @Override
    public String getThumbnailPath(ContentResolver resolver, String id) {
        return queryThumbnailPath(resolver, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Thumbnails.VIDEO_ID, id);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Degrees the frames are to be turned by when shown. */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Length in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Marks the part kept, in milliseconds; clipped false means the whole video. */
    public void setCutRange(boolean clipped, long start, long end) {
        this.clipped = clipped;
        this.clipStart = start;
        this.clipEnd = end;
    }

    public boolean isClipped() {
        return clipped;
    }

    public long getClipStart() {
        return clipStart;
    }

    public long getClipEnd() {
        return clipEnd;
    }

    public static final Creator<VideoMediaItem> CREATOR = new Creator<VideoMediaItem>() {
        @Override
        public VideoMediaItem createFromParcel(Parcel in) {
            return new VideoMediaItem(in);
        }

        @Override
        public VideoMediaItem[] newArray(int size) {
            return new VideoMediaItem[size];
        }
    };
}
