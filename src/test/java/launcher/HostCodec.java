package launcher;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import camera.best.libfacestickercamera.activity.TemplateStickerRecordActivityTest;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * The host's H.264 codecs, as a device's software ones behave (Robolectric's codec for other types).
 * The encoder takes a YUV 4:2:0 picture (planar, or semi-planar when its format says so) per input
 * buffer, or a frame per swap of an EGL window surface made on its input surface (GL draws nothing
 * here: the picture is black), and gives each frame as H.264 (jcodec's encoder), its output format
 * first (with the SPS and PPS as csd-0 and csd-1). The decoder takes H.264 samples and, configured
 * with a Surface, shows each frame released with render there at the sample's time.
 */
@Implements(MediaCodec.class)
public class HostCodec extends ShadowMediaCodec implements ShadowMediaCodec.CodecConfig.Codec {
    private static final String ENCODER = "c2.android.avc.encoder";
    private static final String DECODER = "c2.android.avc.decoder";
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** The encoders' input surfaces. */
    private static final Map<Surface, HostCodec> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    private String name;
    private boolean encoder;
    private int width;
    private int height;
    private boolean semiPlanar;
    private H264Encoder h264;
    /** The decoder's output surface. */
    private Surface output;
    /** The input buffer being queued; per output buffer, whether it is a key frame, and its time (us). */
    private volatile int queued;
    private final boolean[] keys = new boolean[16];
    private final long[] times = new long[16];
    private volatile boolean ended;
    private long lastTimeUs;
    /** With an input surface: its black picture, the frames taken, and a GOP of it as encoded (every one is the same). */
    private boolean inputSurface;
    private ByteBuffer black;
    private int frames;
    private final List<ByteBuffer> gop = new ArrayList<>();

    /**
     * Lists the H.264 encoder and decoder, registers the AAC encoder, which passes PCM through, and gives
     * the microphone: silence, 44.1 kHz 16-bit mono, read as fast as a device records it.
     */
    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                LockSupport.parkNanos(size * 1000000000L / 88200);
                return size;
            }
        });
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? ENCODER : DECODER)
                    .setIsEncoder(encoder).setIsSoftwareOnly(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                            .setMediaFormat(MediaFormat.createVideoFormat(AVC, 1920, 1088))
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        }
        TemplateStickerRecordActivityTest.passThroughEncoders();
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.encoder = nameIsType ? encoder : !DECODER.equals(name);
        if (AVC.equals(name) || ENCODER.equals(name) || DECODER.equals(name)) {
            this.name = this.encoder ? ENCODER : DECODER;
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", this);
        } else {
            this.name = name;
        }
    }

    @Implementation
    protected String getCanonicalName() {
        return name;
    }

    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** An H.264 codec configured: its buffers hold a picture of the format's size; an encoder's format gets the SPS and PPS. */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int size = Math.max(width * height * 3 / 2 + 4096, format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0);
        for (boolean input : new boolean[]{true, false}) {
            ByteBuffer[] buffers = getBuffers(input);
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocate(size);
            }
        }
        output = surface;
        if (!encoder) {
            return;
        }
        semiPlanar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) && format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        h264 = H264Encoder.createH264Encoder();
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE) && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            h264.setKeyInterval(Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
                    * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)));
        }
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        black = ByteBuffer.wrap(yuv);
        // the parameter sets, as an IDR frame of this size starts with them
        List<ByteBuffer> sps = new ArrayList<>();
        List<ByteBuffer> pps = new ArrayList<>();
        H264Utils.wipePSinplace(encode(H264Encoder.createH264Encoder(), black.duplicate()), sps, pps);
        format.setByteBuffer("csd-0", annexB(0x67, sps.get(0)));
        format.setByteBuffer("csd-1", annexB(0x68, pps.get(0)));
    }

    private static ByteBuffer annexB(int header, ByteBuffer unit) {
        ByteBuffer nal = ByteBuffer.allocate(5 + unit.remaining());
        nal.put(new byte[]{0, 0, 0, 1, (byte) header}).put(unit.duplicate()).flip();
        return nal;
    }

    /** One picture of YUV 4:2:0 as H.264, the parameter sets before a key frame. */
    private ByteBuffer encode(H264Encoder h264, ByteBuffer yuv) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        int chroma = width * height / 4;
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        // jcodec keeps samples less 128
        for (int i = 0; i < width * height; i++) {
            y[i] = (byte) (yuv.get() ^ 0x80);
        }
        for (int i = 0; i < chroma * 2; i++) {
            byte[] plane = semiPlanar ? (i % 2 == 0 ? u : v) : (i < chroma ? u : v);
            plane[semiPlanar ? i / 2 : i % chroma] = (byte) (yuv.get() ^ 0x80);
        }
        return h264.encodeFrame(picture, ByteBuffer.allocate(h264.estimateBufferSize(picture))).getData();
    }

    /** An H.264 codec's work on a queued buffer: the encoder's frame, or the decoder's sample passed on to its surface. */
    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        keys[queued] = false;
        if (!encoder) {
            out.put(in);
        } else if (in.hasRemaining()) {
            int place = frames++ % h264.getKeyInterval();
            ByteBuffer frame = inputSurface && place < gop.size() ? gop.get(place) : encode(h264, in);
            H264Utils.wipePSinplace(frame, null, null);
            if (inputSurface && place == gop.size()) {
                gop.add(frame);
            }
            out.put(frame.duplicate());
            keys[queued] = place == 0;
        }
    }

    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        queued = index;
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0 && keys[index]) {
            info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if (index >= 0) {
            times[index] = info.presentationTimeUs;
        }
        return index;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && output != null) {
            HostSurfaces.showFrame(output, times[index] * 1000);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        INPUTS.put(surface, this);
        inputSurface = true;
        // a black picture moves nowhere
        h264.setMotionSearchRange(0);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        ended = true;
        take(ByteBuffer.allocate(0), lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Queues a picture into a free input buffer, as the input surface does (a frame is dropped when none frees in 1 s). */
    private synchronized void take(ByteBuffer yuv, long timeUs, int flags) {
        int index = native_dequeueInputBuffer(1000000);
        if (index >= 0) {
            getBuffer(true, index).put(yuv);
            lastTimeUs = timeUs;
            native_queueInputBuffer(index, 0, yuv.capacity(), timeUs, flags);
        }
    }

    /** The host's EGL14 with window surfaces: a swap on one made on an encoder's input surface is a frame of it. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        private static final AtomicLong HANDLES = new AtomicLong(1000);
        /** Per window surface: the encoder's input surface it was made on, and the time (ns) set for its next frame. */
        private static final Map<EGLSurface, Object[]> WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attributes, int offset) {
            EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                    ReflectionHelpers.ClassParameter.from(long.class, HANDLES.incrementAndGet()));
            WINDOWS.put(surface, new Object[]{window, null});
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Object[] window = WINDOWS.get(surface);
            HostCodec codec = window == null ? null : INPUTS.get(window[0]);
            if (codec != null && !codec.ended) {
                codec.take(codec.black.duplicate(), (window[1] != null ? (Long) window[1] : System.nanoTime()) / 1000, 0);
            }
            return true;
        }
    }

    /** The host's EGLExt: the presentation time of a window surface's next frame. */
    @Implements(EGLExt.class)
    public static class Presentation {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            Object[] window = Egl.WINDOWS.get(surface);
            if (window != null) {
                window[1] = timeNs;
            }
            return window != null;
        }
    }
}
