package mediastore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test media: real PNG images and MP4 clips (header boxes only) in a folder that the media store stand-in indexes. */
public final class MediaFolder {

    private MediaFolder() {
    }

    /** Registers the media store stand-in for the "media" authority, indexing dir. */
    public static MediaStoreProvider register(File dir) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.setFolder(dir);
        return provider;
    }

    /** Waits (bounded) while a screen's media load runs, idling the main looper, then runs its layout passes. */
    public static void awaitLoad(BooleanSupplier loading) {
        long end = System.currentTimeMillis() + 10000;
        while (loading.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the media load did not end");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A PNG of the given size, dated (file time) at the given ms. */
    public static File image(File dir, String name, int width, int height, long time) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(time);
        return file;
    }

    /** An MP4 whose moov holds an mvhd (duration) and one video tkhd (size), dated at the given ms. */
    public static File clip(File dir, String name, int durationMs, int width, int height, long time)
            throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            int mvhd = 8 + 100;
            int tkhd = 8 + 84;
            int trak = 8 + tkhd;
            out.writeInt(8 + mvhd + trak);
            out.writeBytes("moov");
            out.writeInt(mvhd);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, flags
            out.writeInt(0); // created
            out.writeInt(0); // modified
            out.writeInt(1000); // timescale: ms
            out.writeInt(durationMs);
            out.write(new byte[100 - 20]);
            out.writeInt(trak);
            out.writeBytes("trak");
            out.writeInt(tkhd);
            out.writeBytes("tkhd");
            out.writeInt(0); // version 0, flags
            out.write(new byte[20]); // dates, track id, reserved, duration
            out.write(new byte[16]); // reserved, layer, group, volume, reserved
            int[] identity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            for (int value : identity) {
                out.writeInt(value);
            }
            out.writeInt(width << 16);
            out.writeInt(height << 16);
        }
        file.setLastModified(time);
        return file;
    }
}
