/*
 * Checks VideoInfo.fromPath against metadata placed in Robolectric's ShadowMediaMetadataRetriever.
 * Width, height, duration and rotation are read back from that metadata. A negative rotation gives
 * 0, and a file without a duration gives null.
 */
package org.ixvoro.mutimediaselector.cut;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    /**
     * Every test video gets 1920x1080 and the given rotation; duration is added for each path
     * separately, so a path can lack it.
     */
    private static void video(String path, String rotation) {
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, rotation);
    }

    @Test
    public void negativeRotationIsStoredAsZeroAndMissingMetadataGivesNull() {
        video("/a.mp4", "90");
        // This file stores -90, which is expected to read back as rotation 0.
        video("/b.mp4", "-90");
        video("/c.mp4", "90");
        ShadowMediaMetadataRetriever.addMetadata("/a.mp4", METADATA_KEY_DURATION, "4500");
        ShadowMediaMetadataRetriever.addMetadata("/b.mp4", METADATA_KEY_DURATION, "4500");

        VideoInfo a = VideoInfo.fromPath("/a.mp4");
        assertEquals(1920f, a.getWidth(), 0);
        assertEquals(1080f, a.getHeight(), 0);
        assertEquals(4500, a.getDuration());
        assertEquals(90f, a.getRotation(), 0);
        assertEquals(0f, VideoInfo.fromPath("/b.mp4").getRotation(), 0);
        // no duration: the parse fails and nothing partial is returned
        assertNull(VideoInfo.fromPath("/c.mp4"));
    }
}
