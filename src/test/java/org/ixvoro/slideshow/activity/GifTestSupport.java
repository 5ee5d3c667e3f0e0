/*
 * Builds small animated GIF files, clears the GIF database's static singletons left by an earlier
 * test, and drives Robolectric's main looper while polling or tapping. The GIF screen tests call
 * resetGifDatabase and writeGif in setup before starting the material server. They then use
 * waitFor to let background work and main-thread posts settle, and tap to send a press to a list.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.robolectric.shadows.ShadowLooper;

/** GIFs for the material server stand-in, and the waiting and tapping the GIF screen tests share. */
final class GifTestSupport {

    /** A two-frame 32x32 GIF of two solid colours. */
    static File writeGif(File dir, String name, Color first, Color second) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // A write sequence lets several images go into one file as frames; endWriteSequence
            // closes it before the try block closes the stream.
            writer.prepareWriteSequence(null);
            for (Color color : new Color[]{first, second}) {
                BufferedImage frame = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) frame.setRGB(x, y, color.getRGB());
                writer.writeToSequence(new IIOImage(frame, null,
                        writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null)), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    /** Forgets the GIF database of an earlier test's application. */
    static void resetGifDatabase() throws Exception {
        // The three static fields are nulled by name, so the next application builds a fresh
        // manager and helper; a renamed field makes getDeclaredField throw NoSuchFieldException.
        clear(GifDatabaseManager.class, "instance");
        clear(GifDatabaseManager.class, "helper");
        clear(GifSQLiteDBHelper.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms of real time for worker threads and then advances the main
        // looper 50 ms for posted work, for at most 300 rounds (about 3 s real, 15 s looper); the
        // final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A finger put down on the view's middle and lifted, given to the list that holds it. */
    static void tap(View list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one point and downTime, with the up 50 ms later, which is well under
        // the long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }
}
