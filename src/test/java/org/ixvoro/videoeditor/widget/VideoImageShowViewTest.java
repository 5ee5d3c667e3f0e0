/*
 * Drives VideoImageShowView and SaveFlowController with solid-colour clips from colour(), each
 * 2000 ms long, so every expected time is built from 2 s steps. Native graphics mode lets the
 * handed-on bitmaps be read pixel by pixel. The Listener's lists are synchronized, and the final
 * read locks listener.times, because reports may arrive while the test thread reads them.
 */
package org.ixvoro.videoeditor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import common.app.storage.AppStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.e.slideshow.SaveFlowController;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's preview over colour clips of 2 s each: the clip and the time that the player
 * reports as it seeks and plays, queued list edits taking effect, and the export parameters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoImageShowViewTest {

    private Application app;

    /** What the view hands on to the editor. */
    private static class Listener implements VideoImageShowView.VideoViewListener {
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Integer> times = Collections.synchronizedList(new ArrayList<Integer>());

        @Override public void onAudioRefreshView(int a, int b, int c, int d, String e, float f, float g) { }
        @Override public void onCoverVisibilityChanged(boolean visible) { }
        @Override public void onPlayProgress(int index) { progress.add(index); }
        @Override public void onLayoutSizeChanged(int w, int h) { }
        @Override public void onTimeChanged(int time) { times.add(time); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppStorage is set up with the application before any view is built.
        AppStorage.init(app);
    }

    private static InputRes colour(int id, int color) {
        InputRes res = new InputRes();
        res.id = id;
        res.type = 2;
        res.backgroundColor = color;
        // 2000 ms per clip: two clips total 4000, three total 6000.
        res.displayTime = 2000;
        return res;
    }

    private static SlideshowManager manager(InputRes... clips) {
        List<InputRes> list = new ArrayList<>();
        Collections.addAll(list, clips);
        return new SlideshowManager(list);
    }

    @Test
    public void seeksPlaysAndExportsTheClips() {
        VideoImageShowView view = new VideoImageShowView(app, null);
        Listener listener = new Listener();
        view.setOnVideoViewListener(listener);
        InputRes red = colour(1, Color.RED);
        InputRes blue = colour(2, Color.BLUE);
        SlideshowManager manager = manager(red, blue);
        view.setInputOperator(manager);

        // The total is the sum of display times, 2000 + 2000.
        assertEquals(4000, view.getTotalTimeMs());
        assertEquals(0, view.getCurPlayIndex());

        // Seeking to blue lands at its start, 2000 ms, which is index 1.
        view.seekToRes(blue);
        assertEquals(2000, view.getCurPlayMs());
        assertEquals(1, view.getCurPlayIndex());
        // 0.25 of 4000 ms is 1000 ms, inside red, so the index returns to 0.
        view.seekToFraction(0.25f);
        assertEquals(1000, view.getCurPlayMs());
        assertEquals(0, view.getCurPlayIndex());
        // The leading 0 in each list is reported before the first seek; each seek then adds one
        // index and one time.
        assertEquals(listOf(0, 1, 0), listener.progress);
        assertEquals(listOf(0, 2000, 1000), listener.times);

        // an edit queued on the manager takes effect when the player refreshes
        manager.addRes(colour(3, Color.GREEN));
        assertEquals(4000, view.getTotalTimeMs());
        view.refreshPlayer();
        assertEquals(6000, view.getTotalTimeMs());

        // plays in real time to the end of the range, then stops there
        view.setRange(0, 600);
        view.start();
        assertTrue(view.isPlaying());
        // Waits up to 5 s of wall-clock time, since playback runs in real time here.
        long deadline = System.currentTimeMillis() + 5000;
        while (view.isPlaying() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertFalse(view.isPlaying());
        assertEquals(600, view.getCurPlayMs());
        synchronized (listener.times) {
            int last = listener.times.get(listener.times.size() - 1);
            assertEquals(600, last);
            // the time only goes forward while playing
            int prev = -1;
            // subList(4) leaves out the first four entries, which include the three seek reports;
            // the times after them must not decrease.
            for (int t : listener.times.subList(4, listener.times.size())) {
                assertTrue(t >= prev);
                prev = t;
            }
        }

        VideoConvertParam param = view.getOutputParam();
        // The export covers all three clips, 3 * 2000 = 6000 ms.
        assertEquals(6000, param.durationMSecs);
        assertEquals(3, param.mInputResAar.size());
        assertEquals(3, param.mSrcLists.size());
        view.releaseVideoView();
    }

    @Test
    public void colourClipsAreHandedOnAsBitmaps() {
        // Drives the SaveFlowController directly, recording the bitmaps and play indexes it hands
        // on.
        SaveFlowController player = new SaveFlowController(app);
        final List<Bitmap> images = new ArrayList<>();
        final List<Integer> indexes = new ArrayList<>();
        player.setPlayControlCallback(new SaveFlowController.PlayControlCallback() {
            @Override public void onFilterChanged(GPUImageFilter filter) { }
            @Override public void onRequestRender() { }
            @Override public void onPlayIndexChanged(int index) { indexes.add(index); }
            @Override public void onShowMessage(String message) { }
            @Override public void onImageChanged(Bitmap bitmap) { images.add(bitmap); }
            @Override public void onAudioRefresh(int a, int b, int c, int d, String e, float f, float g) { }
            @Override public void onRenderTime(int time) { }
            @Override public void onCoverStateChanged(boolean showCover) { }
            @Override public void onShowBackgroundChanged(boolean showBackground) { }
            @Override public void onBackgroundColorChanged(int color) { }
            @Override public void onPlayTimeChanged(int time) { }
        });
        // A 32 by 18 output, so pixel (31, 17) is the bottom-right corner.
        player.setOutputSize(32, 18);
        player.setInputOperator(manager(colour(1, Color.RED), colour(2, Color.BLUE)));
        // within a clip nothing new is handed on; the next clip is
        player.seekTo(1500);
        player.seekTo(2500);
        // past the end stays on the last clip
        player.seekTo(9000);
        assertEquals(listOf(0, 1), indexes);
        assertEquals(2, images.size());
        assertEquals(Color.RED, images.get(0).getPixel(5, 5));
        assertEquals(Color.BLUE, images.get(1).getPixel(31, 17));
        assertEquals(32, images.get(1).getWidth());
        assertEquals(4000, player.getCurPlayMs());
    }

    @Test
    public void aColourPickedAfterABlurIsWhatTheExportUses() {
        VideoImageShowView view = new VideoImageShowView(app, null);
        view.setInputOperator(manager(colour(1, Color.RED), colour(2, Color.BLUE)));
        // Blur is set first, then a colour; the export then carries the colour with a blur size of
        // 0.
        view.setBlurSize(8);
        assertEquals(8, view.getOutputParam().blurSize);
        view.setBgColor(Color.GREEN);
        VideoConvertParam param = view.getOutputParam();
        assertEquals(Color.GREEN, param.bgColor);
        assertEquals(0, param.blurSize);
        view.releaseVideoView();
    }

    /**
     * Builds a mutable Integer list to compare, through equals, with the Listener's lists.
     */
    private static List<Integer> listOf(Integer... values) {
        List<Integer> l = new ArrayList<>();
        Collections.addAll(l, values);
        return l;
    }
}
