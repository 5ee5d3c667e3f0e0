/*
 * Runs ConvertService under Robolectric with host-backed codec, muxer and PCM shadows, and checks
 * the final state it broadcasts and the file it writes for each processing mode. Each test fills a
 * VideoConvertParam, starts the service through start, then calls finalState, which runs the main
 * looper until a recorded broadcast carries a state other than DOING. The receiver registered in
 * listen records each broadcast's state and step in broadcasts, and both finalState and the
 * progress checks read that list. Some tests also read private converter fields through field to
 * check the frame geometry that is set up before encoding.
 */
package org.ixvoro.slideshow.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import common.app.storage.AppStorage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import launcher.HostCodec;
import launcher.HostMuxer;
import launcher.HostSurfaces;
import launcher.Launcher;

import mediastore.MediaStoreProvider;

import org.ixvoro.media.transcode.VideoConverter;

import org.ixvoro.mediautils.audiodeal.PcmExtractor;
import org.ixvoro.mediautils.video.jninative.TestClips;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.videoeffect.pip.blend.FrameChain;
import org.ixvoro.videoeffect.pip.blend.GaussianBlurFilter;
import org.ixvoro.videoeffect.pip.blend.MaskBlendFilter;
import launcher.HostCodec;
import launcher.HostMuxer;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcmExtractor.class, HostCodec.class, HostCodec.Egl.class, HostCodec.Presentation.class, HostMuxer.class})
public class ConvertServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The "state" and "step" extras of each broadcast, in order. */
    private final List<int[]> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Set up again for each test, since Robolectric gives every test a fresh application.
        AppStorage.init(RuntimeEnvironment.getApplication());
        PcmExtractor.addDecoder();
        // Registered before any test starts the service, so the first progress broadcast is
        // already recorded.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as -1; a step of -1 still passes the non-decreasing
                // checks, because their running value also starts at -1.
                broadcasts.add(new int[]{intent.getIntExtra("state", -1), intent.getIntExtra("step", -1)});
            }
        }, new IntentFilter(ConvertService.ACTION_INTENT_RECEIVER));
    }

    // Builds the service with the param in its start intent, runs onCreate and one onStartCommand
    // with flags 0 and startId 1, and returns the instance; a null param leaves the extra out,
    // which is what noParamStops needs.
    private ConvertService start(VideoConvertParam param) {
        Intent intent = new Intent();
        if (param != null) intent.putExtra("param", param);
        return Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1).get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Walks up from the runtime class so that private fields declared in a superclass are
        // found; a name that no class declares leaves c null past Object, and the next
        // getDeclaredField then throws NullPointerException.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
                // caller assigns the result.
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    /** Runs the main looper until a state other than DOING arrives. */
    private int finalState() throws InterruptedException {
        // At most 1500 rounds with a 20 ms sleep each, so about 30 s of real waiting before the
        // test fails.
        for (int i = 0; i < 1500; i++) {
            // Broadcasts sent from worker threads reach the receiver only when the main looper
            // runs, so the looper is idled before each scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (int[] b : broadcasts) {
                // Scans in arrival order, so the earliest terminal state wins over any later one.
                if (b[0] != ConvertService.INTENT_RECEIVER_STATE_DOING) return b[0];
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no final state");
        return -1;
    }

    @Test
    public void audioEditorParamIsCutByAudioDealWithProgress() throws Exception {
        // 3 s of interleaved stereo at 44100 Hz gives 264600 samples; i / 2 gives both channels of
        // a frame the same value, a ramp from 0 to 4999 that repeats.
        short[] samples = new short[3 * 44100 * 2];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i / 2 % 5000);
        File in = PcmExtractor.media("song.wav", samples, 44100, 2, null);
        File out = new File(tmp.getRoot(), "cut.wav");
        // as AudioEditorActivity hands it to ShareActivity
        VideoConvertParam param = new VideoConvertParam();
        // The cut window from 500 to 2500 ms keeps 2 s of the 3 s input.
        param.procMode = 2;
        param.inputFileName = in.getPath();
        param.outputFileName = out.getPath();
        param.cuted = true;
        param.startMiSec = 500;
        param.endMiSec = 2500;

        start(param);

        assertEquals(ConvertService.INTENT_RECEIVER_STATE_FINISHED, finalState());
        // the service reuses one Intent, which the host hands on as it is when delivered: the
        // steps seen never go down
        int last = -1;
        for (int[] b : broadcasts) {
            assertTrue(b[1] >= last);
            last = b[1];
        }
        // At least one step above zero means progress was reported along the way; the expected
        // size is 44 + 352800 = 352844 bytes, with a tolerance of 17640 bytes, which is 0.1 s of
        // audio.
        assertTrue(last > 0);
        // 2 s of 16-bit stereo after the header
        assertEquals(44 + 2 * 44100 * 4, out.length(), 44100 * 4 / 10);
    }

    @Test
    public void slideshowIsPlayedThroughDealVideoIntoAnMp4OfItsFrames() throws Exception {
        File png = tmp.newFile("slide.png");
        // A solid red 64x64 PNG stands as the only slide.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VideoImageRes slide = new VideoImageRes();
        slide.setMediaItem(new ImageMediaItem("1", png.getPath(), null, "b", "b", 0));
        // One slide of 1000 ms, so the output should last exactly one second.
        slide.setDuration(1000);
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 0;
        param.mSrcLists = new ArrayList<>();
        param.mSrcLists.add(slide);
        param.outputFileName = new File(tmp.getRoot(), "show.mp4").getPath();

        start(param);

        assertEquals(ConvertService.INTENT_RECEIVER_STATE_FINISHED, finalState());
        int last = -1;
        for (int[] b : broadcasts) {
            assertTrue(b[1] >= last);
            last = b[1];
        }
        // Progress must end at 100, not merely finish with a lower step.
        assertEquals(100, last);
        // the MP4 holds the slide's second, a frame each 1/FPS s, through the host's encoder and muxer
        DemuxerTrackMeta video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(param.outputFileName)))
                .getVideoTrack().getMeta();
        // One second at VideoParam.FPS gives exactly FPS frames.
        assertEquals(VideoParam.FPS, video.getTotalFrames());
        assertEquals(1.0, video.getTotalDuration(), 0.001);
    }

    @Test
    public void slideshowWithoutSlidesStopsInDealVideo() throws Exception {
        // mSrcLists stays at its default, so there is no slide to render.
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 0;
        param.outputFileName = new File(tmp.getRoot(), "show.mp4").getPath();

        start(param);

        assertEquals(ConvertService.INTENT_RECEIVER_STATE_STOPED, finalState());
    }

    @Test
    public void clipWithoutPictureStopsTheConverter() throws Exception {
        // procMode 3 (the effects editor) on a file that holds sound only
        File in = PcmExtractor.media("sound.mp4", new short[44100 * 2], 44100, 2, null);
        VideoConvertParam param = new VideoConvertParam();
        // Mode 3 on an input with no video track must end with the destroy state rather than
        // FINISHED.
        param.procMode = 3;
        param.inputFileName = in.getPath();
        param.outputFileName = new File(tmp.getRoot(), "clip.mp4").getPath();

        start(param);

        assertEquals(ConvertService.INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY, finalState());
        // The partial output must not be left on disk.
        assertTrue(!new File(param.outputFileName).exists());
    }

    @Test
    @Config(shadows = {Launcher.FileExtractor.class, Launcher.FileRetriever.class, HostCodec.class, HostCodec.Egl.class,
            HostCodec.Presentation.class, HostMuxer.class, HostSurfaces.class})
    public void effectsEditorClipIsFittedOverItsBlurredPictureAndWrittenWhole() throws Exception {
        // a 4:3 clip (1 s at 10 frames a second, with its sound) saved from the effects editor at 720x720,
        // fitted with a blur of 16, through the host's retriever, extractor, H.264 codecs and muxer
        HostCodec.install();
        // 22050 silent mono samples at 22050 Hz supply the second of sound that goes with the 10
        // frames.
        File in = TestClips.write(tmp.newFile("in.mp4"), 10, false, new short[22050], 22050, 1, new int[10]);
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 3;
        param.inputFileName = in.getPath();
        param.outputFileName = new File(tmp.getRoot(), "clip.mp4").getPath();
        param.outputWidth = 720;
        param.outputHeight = 720;
        param.fitState = 3;
        param.blurSize = 16;

        // The geometry is checked before finalState, so these fields must already be set when
        // onStartCommand returns.
        VideoConverter converter = start(param).videoConverter;

        // the frame keeps its shape: 720x540 across the middle of the 720x720 frame
        java.nio.FloatBuffer cube = field(converter, "cube");
        // A 4:3 clip fitted into 720 wide is 540 high; 540 / 720 = 0.75, so the first vertex sits
        // at (-1, -0.75) in clip space.
        assertEquals(-1f, cube.get(0), 1e-6);
        assertEquals(-0.75f, cube.get(1), 1e-6);
        // over its picture blurred, into which the blend's mask lays it whole at that place
        FrameChain frames = field(converter, "chain");
        // The first filter in the frame chain holds a private group whose merged list is expected
        // to have the blur at index 1 and the mask blend at index 3.
        List<?> chain = ((GPUImageFilterGroup) field(frames.filterAt(0), "chain")).getMergedFilters();
        assertTrue(chain.get(1) instanceof GaussianBlurFilter);
        MaskBlendFilter mask = (MaskBlendFilter) chain.get(3);
        // The vertical scale is 720 / 540 = 4/3, and the offset is (720 - 540) / 2 / 720 = 0.125
        // of the frame height.
        assertArrayEquals(new float[]{1f, 4f / 3}, field(mask, "scale"), 1e-5f);
        assertArrayEquals(new float[]{0f, 0.125f}, field(mask, "translate"), 1e-5f);
        // the MP4 written holds the clip's 10 frames and lasts its second, within a frame
        assertEquals(ConvertService.INTENT_RECEIVER_STATE_FINISHED, finalState());
        File out = new File(param.outputFileName);
        assertEquals(10, TestClips.frames(out).size());
        // Duration is in milliseconds, within 100 ms, which is one frame at 10 frames a second.
        assertEquals(1000, MediaStoreProvider.describe(out).getAsLong("duration"), 100);
    }

    @Test
    @Config(shadows = {Launcher.FileExtractor.class, Launcher.FileRetriever.class, HostCodec.class, HostCodec.Egl.class,
            HostCodec.Presentation.class, HostMuxer.class, HostSurfaces.class})
    public void effectsEditorMusicLastsAsLongAsAClipOfTenFramesASecond() throws Exception {
        HostCodec.install();
        // This overload writes picture only, so the sound track comes entirely from audioPath.
        File in = TestClips.write(tmp.newFile("in.mp4"), 10, false, new int[10]);
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 3;
        param.inputFileName = in.getPath();
        param.outputFileName = new File(tmp.getRoot(), "clip.mp4").getPath();
        // 2 s of stereo music cut at 1500 ms is still longer than the 1 s clip, so the music has
        // to end with the picture.
        param.audioPath = PcmExtractor.media("song.wav", new short[2 * 44100 * 2], 44100, 2, null).getPath();
        param.audioEndMs = 1500;

        start(param);

        // the picture's 10 frames last 1 s; the music as long, within an AAC frame
        assertEquals(ConvertService.INTENT_RECEIVER_STATE_FINISHED, finalState());
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(param.outputFileName)));
        // The tolerance is 1024 / 44100, about 23 ms, the length of one AAC frame of 1024 samples.
        assertEquals(mp4.getVideoTrack().getMeta().getTotalDuration(),
                mp4.getAudioTracks().get(0).getMeta().getTotalDuration(), 1024.0 / 44100);
    }

    @Test
    public void noParamStops() throws Exception {
        // The start intent has no "param" extra.
        start(null);

        assertEquals(ConvertService.INTENT_RECEIVER_STATE_STOPED, finalState());
    }

    /** Not restarted after its process is killed, so it does not come back idle in the foreground. */
    @Test
    public void startIsNotSticky() throws Exception {
        // Only create is run, so onStartCommand can be called directly and its return value read.
        ConvertService service = Robolectric.buildService(ConvertService.class, new Intent()).create().get();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
    }
}
