/*
 * Reads a video file's width, height, duration and rotation through MediaMetadataRetriever into a
 * plain value object. fromPath returns null when any step throws, such as a missing metadata key
 * making a parse fail, and releases the retriever on both paths.
 */
package org.ixvoro.mutimediaselector.cut;

import android.media.MediaMetadataRetriever;

public class VideoInfo {

    private float width;
    private float height;
    private int duration;
    private float rotation;
    public static VideoInfo fromPath(String pathname) {
        android.media.MediaMetadataRetriever mediaMetadataRetriever = new android.media.MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(pathname);

            VideoInfo vi=new VideoInfo();
            vi.setHeight(Float.parseFloat(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            vi.setWidth(Float.parseFloat(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            // The duration key is reported in milliseconds by MediaMetadataRetriever.
            vi.setDuration(Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            int degrees = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // A negative rotation is stored as 0.
            vi.setRotation(degrees < 0 ? 0 : degrees);
            mediaMetadataRetriever.release();
            return vi;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
    public float getRotation() {
        return rotation;
    }

    public int getDuration() {
        return duration;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
