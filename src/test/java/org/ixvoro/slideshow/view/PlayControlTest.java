/*
 * Drives PlayControl over the three-slide show that setUp builds at a 64x64 output size. It
 * records what the player hands to its listener frame by frame and checks pixel colours at chosen
 * times, sticker and GIF overlays, which effect filter chains are handed on, seeking and skipping,
 * timeline changes, preview music looping, and what an empty or released player does. setUp
 * overrides the static VideoParam size and tearDown restores it. frameAt turns a time into a frame
 * index using VideoParam.FPS.
 */
package org.ixvoro.slideshow.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;

import common.app.storage.AppStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRepository;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.theme.ThemeLoader;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageMirrorFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageParticleSystemFilter;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A slideshow of three generated images (red, green, blue) with the built-in "Love" theme (1 s
 * intro, 1 s end) and two transitions (500 ms and 1000 ms), played frame by frame as the export
 * plays it. Timeline: intro 0-1000, red 1000-3000, red to green 3000-3500, green 3500-5500,
 * green to blue 5500-6500, blue 6500-8500, end 8500-9500.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayControlTest {

    /**
     * Holds the generated PNGs, GIF, effect JSON and song. It is emptied after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The static output size is saved so tearDown can restore it; otherwise later tests in the
     * same JVM would still see 64x64.
     */
    private int savedWidth, savedHeight;
    private Theme theme;
    private List<VideoImageRes> slides;
    /**
     * This same group is passed to every PlayControl. The effect tests check that it is handed on
     * unchanged while no effect applies.
     */
    private FilterGroup group;

    /** What the player handed on, frame by frame. */
    private static class Recorder implements PlayControl.PlayControlListener {
        /**
         * Keyed by frame index; each value holds the pixels sampled from the bitmap set just
         * before that index was reported.
         */
        final Map<Integer, int[]> frames = new HashMap<>();
        final List<Integer> slideChanges = new ArrayList<>();
        final List<Float> stickerTimes = new ArrayList<>();
        final List<GPUImageFilter> filters = new ArrayList<>();
        /**
         * Samples of the latest bitmap, stored under the next reported index. This relies on the
         * bitmap arriving before its frame index for each frame.
         */
        int[] pending;
        /**
         * -1 means no frame has been reported yet.
         */
        int lastIndex = -1;
        int finished;

        @Override public void showProcessDialog() { }
        @Override public void hideProcessDialog() { }
        @Override public void onPlayFinish() { finished++; }

        @Override
        public void curProcessedFrameIndex(int index) {
            frames.put(index, pending);
            lastIndex = index;
        }

        @Override
        public void setFilterWithoutRecycle(GPUImageFilter filter) {
            filters.add(filter);
        }

        @Override
        public void setGpuBitmapWithoutRender(Bitmap bitmap) {
            // the centre pixel and one in the sticker's corner
            pending = new int[]{bitmap.getPixel(32, 32), bitmap.getPixel(4, 4)};
        }

        @Override public void requestRender() { }
        @Override public void onTimeUpdate(int time) { }
        @Override public void onCurPlayUpdate(int index) { slideChanges.add(index); }
        @Override public void showSticker(float time) { stickerTimes.add(time); }
        @Override public void onAudioRefreshView(int a, int b, int c, int d, String e, float f, float g) { }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        savedWidth = VideoParam.VIDEO_WIDTH;
        savedHeight = VideoParam.VIDEO_HEIGHT;
        // At 64x64, pixel (32,32) is the centre and (4,4) falls inside the 16x16 sticker drawn at
        // the top-left.
        VideoParam.VIDEO_WIDTH = 64;
        VideoParam.VIDEO_HEIGHT = 64;
        theme = new ThemeLoader(app).loadTheme(4);
        group = new FilterGroup(new ArrayList<GPUImageFilter>());

        slides = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Slide 0 gets a 500 ms transition into slide 1 and slide 1 a 1000 ms one into slide 2. A
        // 0 leaves the last slide without a TransRes. 1000 intro + 3 x 2000 + 500 + 1000 + 1000
        // end gives the 9500 ms timeline.
        int[] trans = {500, 1000, 0};
        for (int i = 0; i < 3; i++) {
            VideoImageRes res = new VideoImageRes();
            res.id = i;
            res.imagePath = image("slide" + i + ".png", 80, 60, colors[i]);
            res.displayTime = 2000;
            if (trans[i] > 0) {
                TransRes t = new TransRes();
                t.setResType(TransRes.ResType.FILTER);
                t.setDuration(trans[i]);
                res.setTransRes(t);
            }
            slides.add(res);
        }
    }

    @After
    public void tearDown() {
        VideoParam.VIDEO_WIDTH = savedWidth;
        VideoParam.VIDEO_HEIGHT = savedHeight;
    }

    /**
     * Writes a solid-colour w by h PNG into the temporary folder and returns its path.
     */
    private String image(String name, int w, int h, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private PlayControl player(Recorder rec) {
        PlayControl pc = new PlayControl(app, group);
        pc.setAutoPlay(true);
        pc.setSrcList(slides);
        pc.setTheme(theme);
        pc.setListener(rec);
        return pc;
    }

    /**
     * Integer division truncates, so a time that falls between two frames maps to the earlier
     * frame.
     */
    private static int frameAt(int timeMs) {
        return timeMs * VideoParam.FPS / 1000;
    }

    /**
     * Compares only blue, green and red (shifts 0, 8 and 16) and ignores alpha. Each channel may
     * differ by up to 3, to allow for rounding when colours are blended.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff, a = (actual >> shift) & 0xff;
            assertTrue(String.format("expected %08x, got %08x", expected, actual), Math.abs(e - a) <= 3);
        }
    }

    /**
     * Blends each channel linearly, with p = 0 giving from and p = 1 giving to. Example: mix(RED,
     * GREEN, 0.48) gives red (int)(255 x 0.52) = 132 and green (int)(255 x 0.48) = 122.
     */
    private static int mix(int from, int to, float p) {
        return Color.rgb((int) (Color.red(from) * (1 - p) + Color.red(to) * p),
                (int) (Color.green(from) * (1 - p) + Color.green(to) * p),
                (int) (Color.blue(from) * (1 - p) + Color.blue(to) * p));
    }

    @Test
    public void stepsThroughSlidesTransitionsThemeAndSticker() {
        Recorder rec = new Recorder();
        PlayControl pc = player(rec);
        // a yellow sticker in the top-left corner from 4 s to 5 s
        VideoImage sticker = new VideoImage();
        Bitmap yellow = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        sticker.stickerBmp = yellow;
        sticker.i_width = 16;
        sticker.i_height = 16;
        sticker.i_startMSec = 4000;
        sticker.i_endMSec = 5000;
        pc.setImages(new ArrayList<>(Arrays.asList(sticker)));

        // 9500 matches the timeline built in setUp with the theme's intro and end parts.
        assertEquals(9500, pc.getDuration());
        // The assertions right after this call rely on play having run every frame before it
        // returns.
        assertEquals(0, pc.play());

        // every frame of 9.5 s at the frame rate, once
        int frames = 9500 * VideoParam.FPS / 1000;
        assertEquals(frames, rec.frames.size());
        assertEquals(frames - 1, rec.lastIndex);
        assertEquals(1, rec.finished);
        // Each slide is reported once, in order, as playback reaches it.
        assertEquals(Arrays.asList(0, 1, 2), rec.slideChanges);
        // showSticker is called on every frame with that frame's time, so the entry at
        // frameAt(4000) is 4000.
        assertEquals(frames, rec.stickerTimes.size());
        assertEquals(4000f, rec.stickerTimes.get(frameAt(4000)), 0f);

        int bg = theme.backgroundColor;
        // the theme's intro fades the first slide in from its background colour
        assertColor(bg, rec.frames.get(0)[0]);
        // 520 ms into the 1000 ms intro means the fade has gone 0.52 of the way to red.
        assertColor(mix(bg, Color.RED, 0.52f), rec.frames.get(frameAt(520))[0]);
        assertColor(Color.RED, rec.frames.get(frameAt(2000))[0]);
        // 240 ms into the 500 ms transition
        assertColor(mix(Color.RED, Color.GREEN, 0.48f), rec.frames.get(frameAt(3240))[0]);
        // 20 ms after green's start at 3500 the transition is over, so the centre is pure green.
        assertColor(Color.GREEN, rec.frames.get(frameAt(3520))[0]);
        // 500 ms into the 1000 ms transition
        assertColor(mix(Color.GREEN, Color.BLUE, 0.5f), rec.frames.get(frameAt(6000))[0]);
        // 500 ms into blue's 6500 to 8500 span.
        assertColor(Color.BLUE, rec.frames.get(frameAt(7000))[0]);
        // the end part fades the last slide out
        assertColor(mix(Color.BLUE, bg, 0.5f), rec.frames.get(frameAt(9000))[0]);

        // the sticker shows from its start to its end, both included
        assertColor(Color.GREEN, rec.frames.get(frameAt(3960))[1]);
        // The corner turns yellow exactly at 4000 and is still yellow at 5000; by the next sampled
        // time, 5040, it has gone back to the slide's colour.
        assertColor(Color.YELLOW, rec.frames.get(frameAt(4000))[1]);
        assertColor(Color.YELLOW, rec.frames.get(frameAt(5000))[1]);
        assertColor(Color.GREEN, rec.frames.get(frameAt(5040))[1]);
        // The sticker covers only the 16x16 top-left corner, so the centre stays green while it
        // shows.
        assertColor(Color.GREEN, rec.frames.get(frameAt(4000))[0]);
    }

    @Test
    public void gifIsDrawnOnItsCornersWithinItsTime() throws Exception {
        // a one-frame magenta GIF over the top-right quarter, from 2 s to 3 s
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel of the 8x8 image with 0xff00ff, which is magenta.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, 0xff00ff);
            }
        }
        File gifFile = new File(tmp.getRoot(), "m.gif");
        ImageIO.write(img, "gif", gifFile);
        VideoGif gif = new VideoGif();
        gif.imageFileName = gifFile.getPath();
        gif.fileType = 1;
        gif.i_startMSec = 2000;
        gif.i_endMSec = 3000;
        // bottom-left, bottom-right, top-left, top-right in GL coordinates
        gif.coord = new float[]{0, 0, 1, 0, 0, 1, 1, 1};

        // In GL clip space (-1 to 1, y pointing up) the coordinates 0 to 1 span the top-right
        // quarter. Bitmap rows count downward, so (48,16) lies inside the GIF and (16,48), at the
        // bottom-left, lies outside it.
        final Map<Integer, Integer> topRight = new HashMap<>();
        Recorder rec = new Recorder() {
            // The two samples from the latest bitmap. frames gets them too, so index 1 is the
            // bottom-left pixel.
            int[] corner;

            @Override
            public void setGpuBitmapWithoutRender(Bitmap bitmap) {
                corner = new int[]{bitmap.getPixel(48, 16), bitmap.getPixel(16, 48)};
            }

            @Override
            public void curProcessedFrameIndex(int index) {
                topRight.put(index, corner[0]);
                frames.put(index, corner);
            }
        };
        PlayControl pc = player(rec);
        pc.setGifs(new ArrayList<>(Arrays.asList(gif)));
        assertEquals(0, pc.play());
        // 1960 ms is just before the GIF starts, so the red slide shows.
        assertColor(Color.RED, topRight.get(frameAt(1960)));
        assertColor(Color.MAGENTA, topRight.get(frameAt(2000)));
        // At the same frame the bottom-left still shows the slide, since the GIF covers only the
        // top-right quarter.
        assertColor(Color.RED, rec.frames.get(frameAt(2000))[1]);
        // The end time is included, just as with the sticker.
        assertColor(Color.MAGENTA, topRight.get(frameAt(3000)));
        // after it, the slide: 40 ms into the red-to-green transition
        assertColor(mix(Color.RED, Color.GREEN, 0.08f), topRight.get(frameAt(3040)));
    }

    @Test
    public void editorClipsShowTheirVideoFramesAndColours() {
        // a video clip trimmed to 1 s..3 s, then a 1 s yellow colour clip; no theme
        String path = "/clips/a.mp4";
        // Frames are registered at 1 s and 2 s of the source, given in microseconds.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, solid(Color.CYAN));
        ShadowMediaMetadataRetriever.addFrame(path, 2_000_000L, solid(Color.MAGENTA));
        InputRes clip = new InputRes();
        clip.id = 10;
        clip.type = 0;
        clip.sourcePath = path;
        // Trimmed to 1000 to 3000, the clip lasts 2000 ms. The 1000 ms colour clip then brings the
        // total to 3000, with no theme parts added.
        clip.startTime = 1000;
        clip.endTime = 3000;
        InputRes colour = new InputRes();
        colour.id = 11;
        colour.type = 2;
        colour.backgroundColor = Color.YELLOW;
        colour.displayTime = 1000;

        PlayControl pc = new PlayControl(app, group);
        pc.setSrcList(new ArrayList<VideoImageRes>(Arrays.asList(clip, colour)));
        assertEquals(3000, pc.getDuration());
        final int[] centre = new int[1];
        // Keeps the centre pixel of the last processed frame.
        PlayControl.ProcessCallback grab = new PlayControl.ProcessCallback() {
            @Override
            public void onFrameProcessed(int code, Bitmap frame) {
                centre[0] = frame.getPixel(32, 32);
            }
        };
        // Play time 0 maps to source time 1000 and shows the cyan frame. Play time 1000 maps to
        // source time 2000 and shows magenta. Play time 2500 is 500 ms into the colour clip and
        // shows yellow.
        pc.seekTo(0);
        pc.processFrame(1, grab);
        assertColor(Color.CYAN, centre[0]);
        pc.seekTo(1000);
        pc.processFrame(1, grab);
        assertColor(Color.MAGENTA, centre[0]);
        pc.seekTo(2500);
        pc.processFrame(1, grab);
        assertColor(Color.YELLOW, centre[0]);
        // At 2500 the current item is the colour clip itself.
        assertSame(colour, pc.getCurImageRes());
    }

    private static Bitmap solid(int color) {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void effectFilterJoinsOnlyWithinItsRange() {
        Recorder rec = new Recorder();
        PlayControl pc = player(rec);
        SpecialEffectRes effect = new SpecialEffectRes();
        GPUImageFilter filter = new GPUImageFilter();
        // A plain filter is enough here, since the test checks only which filter objects reach the
        // listener.
        effect.setFilter(filter);
        // the second half of the 9.5 s
        effect.setIntensityAndRatio(0.5f, 1.0f);
        SpecialEffectManager manager = new SpecialEffectManager();
        manager.addEffect(effect);
        pc.setEffectManager(manager);

        assertEquals(0, pc.play());
        // the shared group at the first frame, then a chain with the effect from 4.75 s on
        assertEquals(2, rec.filters.size());
        assertSame(group, rec.filters.get(0));
        assertNotSame(group, rec.filters.get(1));
        assertTrue(rec.filters.get(1) instanceof FilterGroup);
    }

    /** A theme's FlareSun particles (FlareSun draws R.drawable.fragment_x) for the whole
     * show, and the repository's Mirror1 chosen for the second half, back from a parcel as the
     * export's param and a draft bring it: each filter made from its name. */
    @Test
    public void effectFiltersMadeFromTheirNamesJoinWithinTheirRanges() throws Exception {
        File fx = new File(tmp.getRoot(), "fx");
        fx.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(fx, "fx.json"))) {
            out.write("{name:FlareSun,filterName:GPUImageParticleSystemFilter,paramsOfFilter:[3,0]}".getBytes());
        }
        VIThemeEffectItem item = new VIThemeEffectItem();
        item.effectType = 2;
        item.resPath = "fx";
        item.jsonFileName = "fx.json";
        VIThemeJson json = new VIThemeJson();
        json.effectList = new ArrayList<>(Arrays.asList(item));
        org.ixvoro.common.theme.ThemeLoader fxTheme = new org.ixvoro.common.theme.ThemeLoader();
        fxTheme.loadTheme(app, json, tmp.getRoot().getPath(), false);
        SpecialEffectRes mirror = new SpecialEffectRepository().findByName("Mirror1").copy();
        mirror.setIntensityAndRatio(0.5f, 1.0f);
        Parcel parcel = Parcel.obtain();
        mirror.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SpecialEffectManager manager = new SpecialEffectManager();
        manager.addEffect(fxTheme.filterList.get(0).copy());
        manager.addEffect(SpecialEffectRes.CREATOR.createFromParcel(parcel));
        Recorder rec = new Recorder();
        PlayControl pc = player(rec);
        pc.setEffectManager(manager);

        assertEquals(0, pc.play());
        assertEquals(2, rec.filters.size());
        // drawOrder reads the private chain field to get the filters in the order they run. The
        // first chain has two filters, with the particles at index 1.
        List<Object> first = new ArrayList<Object>(drawOrder(rec.filters.get(0)));
        assertEquals(2, first.size());
        GPUImageParticleSystemFilter particles = (GPUImageParticleSystemFilter) first.get(1);
        // The variant is 3, matching the first value in paramsOfFilter.
        assertEquals(3, field(particles, "variant"));
        Bitmap particle = (Bitmap) field(particles, "particle");
        assertEquals(16, particle.getWidth());
        List<Object> second = new ArrayList<Object>(drawOrder(rec.filters.get(1)));
        // The second chain reuses the same particles instance at index 1 and adds the mirror at
        // index 2.
        assertEquals(Arrays.asList(particles), second.subList(1, 2));
        assertTrue(second.get(2) instanceof GPUImageMirrorFilter);
        assertEquals(1, field(second.get(2), "mirrorStyle"));
    }

    private static List<?> drawOrder(GPUImageFilter chain) throws Exception {
        return ((GPUImageFilterGroup) field(chain, "chain")).getFilters();
    }

    /**
     * Looks for the field on the object's class and then on each superclass in turn. A name
     * declared nowhere ends in a NullPointerException once the walk passes Object and the class
     * becomes null.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    @Test
    public void seekAndSkipGoBySlideStarts() {
        Recorder rec = new Recorder();
        PlayControl pc = player(rec);
        // 4000 falls in green's 3500 to 5500 span. The seek itself reports the slide change, so
        // the list holds only 1.
        pc.seekTo(4000);
        assertSame(slides.get(1), pc.getCurImageRes());
        assertEquals(4000, pc.getCurPlayTimeMs());
        assertEquals(Arrays.asList(1), rec.slideChanges);

        // forward: to the blue slide's start, after the second transition
        pc.skipForward();
        // Skipping forward lands on blue's start at 6500, which comes after the second transition.
        assertEquals(6500, pc.getCurPlayTimeMs());
        assertSame(slides.get(2), pc.getCurImageRes());
        // no slide after the last
        pc.skipForward();
        // The time stays at 6500.
        assertEquals(6500, pc.getCurPlayTimeMs());
        // at a slide's start, back goes to the slide before; within it, to its start
        pc.skipBackward();
        // At 6500, exactly blue's start, the player goes back to green's start at 3500.
        assertEquals(3500, pc.getCurPlayTimeMs());
        pc.seekTo(4500);
        pc.skipBackward();
        // 4500 is inside green, so the player goes back to that slide's own start, 3500.
        assertEquals(3500, pc.getCurPlayTimeMs());
        // past the end is held at the end
        pc.seekTo(20000);
        // 20000 is past the 9500 end, so the time is held at 9500.
        assertEquals(9500, pc.getCurPlayTimeMs());
    }

    @Test
    public void replacingASlideChangesTheTimeline() {
        Recorder rec = new Recorder();
        PlayControl pc = player(rec);
        // 2000 ms longer than the original slide, so the duration grows from 9500 to 11500.
        VideoImageRes longer = slides.get(1).copy();
        longer.displayTime = 4000;
        pc.replaceImageRes(longer);
        assertEquals(11500, pc.getDuration());
        // Removing the theme drops the 1000 ms intro and the 1000 ms end: 11500 - 2000 = 9500.
        pc.setTheme(null);
        assertEquals(9500, pc.getDuration());
    }

    /** The music is 1 s to 1.5 s of an 8 s song: once that half second has played, the preview
     * takes the music back to 1 s rather than playing on into the song. */
    @Test
    public void previewMusicCyclesWithinItsSegment() throws Exception {
        File song = tmp.newFile("song.mp3");
        // The song is given an 8000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        PlayControl pc = player(new Recorder());
        pc.setAutoPlay(false);
        // Segment starts at 1000 ms and lasts 500 ms.
        pc.addAudio(song.getPath(), 1000, 500);
        // The player's private MediaPlayer, read so its state can be checked.
        MediaPlayer music = (MediaPlayer) field(pc, "audioPlayer");
        pc.start();
        try {
            long until = System.currentTimeMillis() + 10000;
            // Waits up to 10 s of real time for playback to begin.
            while (!music.isPlaying() && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            assertTrue(music.isPlaying());
            // Moves the main looper 600 ms ahead, past the end of the 500 ms segment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // the preview's next frames, then the player's seek
            Thread.sleep(300);
            // Runs anything the player posted after that, including its seek back to the segment
            // start.
            shadowOf(Looper.getMainLooper()).idle();
            int at = music.getCurrentPosition();
            assertTrue("music at " + at, at >= 1000 && at < 1500);
        } finally {
            // Release runs even when an assertion fails, so the player does not outlive the test.
            pc.release();
        }
    }

    @Test
    public void nothingToPlayOrReleased() {
        Recorder rec = new Recorder();
        PlayControl empty = new PlayControl(app, group);
        empty.setListener(rec);
        // With no slides the duration is 0 and play returns -1.
        assertEquals(0, empty.getDuration());
        assertEquals(-1, empty.play());

        PlayControl pc = player(rec);
        // After release, play returns -1 and the listener sees no frames and no finish.
        pc.release();
        assertEquals(-1, pc.play());
        assertTrue(rec.frames.isEmpty());
        assertEquals(0, rec.finished);
    }
}
