/*
 * The first test sets every field of a VideoImageRes, including a nested TransRes, a
 * DownloadSourceUtil background and an InstaFilter. It writes the object to a Parcel, reads it
 * back through CREATOR, and checks that every value survives and that reading consumes exactly
 * what was written. The second test checks that getCachePath changes with rotation, background
 * colour and blur, and that getFilterCacheKey matches the cache path until a filter is set.
 */
package org.ixvoro.slideshow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;

import common.app.storage.AppStorage;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoImageResTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        // Each field gets its own distinct value, so a field read into the wrong slot fails its
        // assertion.
        VideoImageRes res = new VideoImageRes();
        res.id = 7;
        res.imagePath = "/sdcard/a.jpg";
        res.imageUri = "content://media/external/images/media/7";
        res.rotation = 90;
        res.imageWidth = 800;
        res.imageHeight = 600;
        res.displayTime = 2500;
        res.extraDuration = 300;
        res.variableDuration = true;
        res.minDuration = 1500;
        res.fixedDuration = 4000;
        // The transition is parcelled inside res, so its own fields must round-trip as well.
        TransRes trans = new TransRes();
        trans.setKey("trans_fence");
        trans.setNameResId(R.string.trans_fence);
        trans.setDuration(1000);
        trans.setResType(TransRes.ResType.MUTIPLE_IMAGES_IN_ONE);
        trans.setSaveType(TransRes.ResSaveType.ASSETS);
        trans.setImageFileName("trans/fence.jpg");
        trans.setEnabled(false);
        trans.setStartScale(1.2f);
        trans.setEndTrans(new PointF(0.1f, -0.2f));
        trans.baseOffset = new PointF(3, 4);
        res.setTransRes(trans);
        res.fitMode = 4;
        res.blurBackground = true;
        res.backgroundColor = 0xFF112233;
        res.blurSize = 12;
        // The background resource is a nested object; only its name is checked after reading.
        res.backgroundRes = new DownloadSourceUtil();
        res.backgroundRes.setName("bg_wood");
        res.cropRect = new RectF(1, 2, 3, 4);
        res.scale = 1.5f;
        res.translateX = 0.25f;
        res.translateY = -0.5f;
        res.setStartScale(1.1f);
        res.setEndScale(1.3f);
        res.setStartTrans(new PointF(0.01f, 0.02f));
        res.setEndTrans(new PointF(-0.03f, -0.04f));
        res.setDynamicEffectEnabled(false);
        res.setSoundEnabled(false);
        res.isHeadRes = true;
        res.isTailRes = true;
        res.usePrimary = true;
        res.primaryKey = 2;
        res.filter = new InstaFilter();
        res.filter.setName("Lofi");
        res.filter.setFilterType(GPUFilterType.LOFI);
        res.textRes = "t";
        res.stickerRes = "s";
        res.frameRes = "f";
        res.animRes = "a";
        res.effectRes = "e";
        res.maskRes = "m";
        res.primaryPath = "/p1";
        res.secondaryPath = "/p2";
        res.tertiaryPath = "/p3";

        Parcel p = Parcel.obtain();
        res.writeToParcel(p, 0);
        // Rewinds to the start; without this, reading would begin at the end of the written data.
        p.setDataPosition(0);
        VideoImageRes r = VideoImageRes.CREATOR.createFromParcel(p);
        // The read position must land exactly at the end of the data. A field written but not
        // read, or read but not written, would leave the position short of the size or past it.
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();

        assertEquals(7, r.id);
        assertEquals("/sdcard/a.jpg", r.getImagePath());
        assertEquals(res.imageUri, r.imageUri);
        assertEquals(90, r.getRotation());
        assertEquals(800, r.imageWidth);
        assertEquals(600, r.imageHeight);
        // displayTime comes back through getDuration, and the transition's duration through
        // getTransitionDuration on res.
        assertEquals(2500, r.getDuration());
        assertEquals(300, r.getExtraDuration());
        assertTrue(r.variableDuration);
        assertEquals(1500, r.minDuration);
        assertEquals(4000, r.fixedDuration);
        TransRes t = r.getTransition();
        assertEquals("trans_fence", t.getKey());
        assertEquals(R.string.trans_fence, t.getNameResId());
        assertEquals(1000, r.getTransitionDuration());
        assertEquals(TransRes.ResType.MUTIPLE_IMAGES_IN_ONE, t.getResType());
        assertEquals(TransRes.ResSaveType.ASSETS, t.getSaveType());
        // The image file name set on the transition is read back through getAssetPath.
        assertEquals("trans/fence.jpg", t.getAssetPath());
        assertFalse(t.isEnabled());
        assertEquals(1.2f, t.getStartScale(), 0);
        assertEquals(new PointF(0.1f, -0.2f), t.getEndTrans());
        assertEquals(new PointF(3, 4), t.baseOffset);
        assertEquals(4, r.fitMode);
        assertTrue(r.isBlurBackground());
        assertEquals(0xFF112233, r.getBackgroundColor());
        assertEquals(12, r.blurSize);
        assertEquals("bg_wood", r.backgroundRes.getName());
        assertEquals(new RectF(1, 2, 3, 4), r.cropRect);
        assertEquals(1.5f, r.scale, 0);
        assertEquals(0.25f, r.translateX, 0);
        assertEquals(-0.5f, r.translateY, 0);
        assertEquals(1.1f, r.getStartScale(), 0);
        assertEquals(1.3f, r.getEndScale(), 0);
        assertEquals(new PointF(0.01f, 0.02f), r.getStartTrans());
        assertEquals(new PointF(-0.03f, -0.04f), r.getEndTrans());
        // setDynamicEffectEnabled(false) shows up as the motionEnabled field.
        assertFalse(r.motionEnabled);
        assertFalse(r.isSoundEnabled());
        assertTrue(r.isHeadRes);
        assertTrue(r.isTailRes);
        assertTrue(r.usePrimary);
        assertEquals(2, r.primaryKey);
        assertEquals("Lofi", r.getFilterRes().getName());
        assertEquals(GPUFilterType.LOFI, r.getFilterRes().getFilterType());
        assertEquals("t", r.textRes);
        assertEquals("s", r.stickerRes);
        assertEquals("f", r.frameRes);
        assertEquals("a", r.animRes);
        assertEquals("e", r.effectRes);
        assertEquals("m", r.maskRes);
        assertEquals("/p1", r.primaryPath);
        assertEquals("/p2", r.secondaryPath);
        assertEquals("/p3", r.tertiaryPath);
    }

    @Test
    public void cachePathChangesWithWhatChangesThePicture() {
        // AppStorage is initialised with the test application before any cache path is built.
        AppStorage.init(RuntimeEnvironment.getApplication());
        VideoImageRes res = new VideoImageRes();
        res.id = 3;
        String plain = res.getCachePath();
        res.rotation = 90;
        String rotated = res.getCachePath();
        // Rotation alone is enough to change the path.
        assertNotEquals(plain, rotated);
        // With fitMode 4 and blur off, the background colour is part of the path: black and white
        // give different paths.
        res.fitMode = 4;
        res.blurBackground = false;
        res.backgroundColor = 0xFF000000;
        String black = res.getCachePath();
        res.backgroundColor = 0xFFFFFFFF;
        assertNotEquals(black, res.getCachePath());
        res.blurBackground = true;
        String blurred = res.getCachePath();
        // Turning blur on gives another path.
        assertNotEquals(black, blurred);
        // With no filter, the filter cache key is the same as the cache path. Setting LOFI makes
        // them differ.
        assertEquals(blurred, res.getFilterCacheKey());
        res.filter = new InstaFilter();
        res.filter.setFilterType(GPUFilterType.LOFI);
        assertNotEquals(blurred, res.getFilterCacheKey());
    }
}
