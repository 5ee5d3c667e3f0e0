/*
 * Exercises BitmapLoader2's decoding paths against real encoded images written to a temporary
 * folder. Native graphics mode makes decoding and scaling produce real pixel sizes. The
 * power-of-two sample size is checked on its own first. The tests then cover the file-path,
 * content-Uri, asset and in-memory scaling entries, each bounded on its long side, with the Uri
 * path also honouring EXIF rotation. A missing source gives null rather than throwing.
 */
package org.ixvoro.sys.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoader2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes a blank ARGB_8888 bitmap of w by h in the given format at quality 100. The decoder
     * then reads a real header with exactly those dimensions.
     */
    private File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        File file = tmp.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheLongSideAtLeastTheBound() {
        // For 4000 by 3000 against 960, a sample of 4 leaves a long side of 1000, still at least
        // 960. A sample of 8 would leave 500, so 4 is chosen, and swapping width and height gives
        // the same.
        assertEquals(4, BitmapLoader2.sampleSizeFor(4000, 3000, 960));
        assertEquals(4, BitmapLoader2.sampleSizeFor(3000, 4000, 960));
        // 1920 halved is exactly 960, and equalling the bound still counts as keeping it.
        assertEquals(2, BitmapLoader2.sampleSizeFor(1920, 1080, 960));
        // Halving 1000 would give 500, below the bound, so no sampling happens. A long side
        // already under the bound also gives 1.
        assertEquals(1, BitmapLoader2.sampleSizeFor(1000, 800, 960));
        assertEquals(1, BitmapLoader2.sampleSizeFor(500, 300, 960));
    }

    @Test
    public void boundedDecodeSamplesThenScalesTheLongSideToTheBound() throws Exception {
        // 300x150 is sampled by 2 to 150x75, then scaled to 100x50
        Bitmap scaled = BitmapLoader2.decodeBitmap(image("a.png", 300, 150, Bitmap.CompressFormat.PNG).getPath(), 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        // a small image is not enlarged
        Bitmap small = BitmapLoader2.decodeBitmap(image("b.png", 60, 40, Bitmap.CompressFormat.PNG).getPath(), 100);
        assertEquals(60, small.getWidth());
        assertEquals(40, small.getHeight());
        // A path with no file behind it yields null.
        assertNull(BitmapLoader2.decodeBitmap(new File(tmp.getRoot(), "missing.png").getPath(), 100));
    }

    @Test
    public void uriLoadIsBoundedAndTurnedUprightByExif() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = image("c.jpg", 300, 150, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri uri = Uri.fromFile(file);

        // The EXIF orientation tag is reported as degrees, so ORIENTATION_ROTATE_90 comes back as
        // 90.
        assertEquals(90, BitmapLoader2.readContentRotation(context, uri));
        Bitmap bitmap = BitmapLoader2.loadBitmap(context, uri, 100);
        // 100x50 after sampling and scaling, then turned a quarter
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // A Uri to a file that does not exist yields null, just as the path variant does.
        assertNull(BitmapLoader2.loadBitmap(context, Uri.fromFile(new File(tmp.getRoot(), "missing.jpg")), 100));
    }

    @Test
    public void assetLoadReadsAssetsWholeOrSampled() {
        // a PNG of 512x128 among the framework's assets
        Context context = RuntimeEnvironment.getApplication();
        Bitmap whole = BitmapLoader2.loadAssetBitmap(context.getResources(), "images/android-logo-mask.png");
        assertEquals(512, whole.getWidth());
        assertEquals(128, whole.getHeight());
        // The third argument is a sample size, so 2 halves both sides: 512x128 becomes 256x64.
        Bitmap half = BitmapLoader2.loadAssetBitmap(context.getResources(), "images/android-logo-mask.png", 2);
        assertEquals(256, half.getWidth());
        assertEquals(64, half.getHeight());
        // An asset name that is not present gives null.
        assertNull(BitmapLoader2.loadAssetBitmap(context.getResources(), "no/such.png"));
    }

    @Test
    public void scaleFitsTheBoxKeepingTheRatioAndNeverEnlarges() {
        Bitmap src = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // Fitting 400x100 into a 200 by 200 box, the width is the limit, so the factor is 0.5 and
        // the result is 200x50.
        Bitmap fit = BitmapLoader2.scaleBitmap(src, 200, 200);
        assertEquals(200, fit.getWidth());
        assertEquals(50, fit.getHeight());
        Bitmap small = Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888);
        // A 50x20 bitmap already fits a bound of 70, so it comes back as it was rather than
        // enlarged.
        assertEquals(small, BitmapLoader2.scaleBitmap(small, 70));
    }
}
