/*
 * Produces the AAC audio track of a recording and writes its encoded samples to the shared muxer.
 * It has two modes, chosen by whether audioFileName is null. With no file, the base class's run()
 * encodes PCM that AudioRecordThread captures from the microphone. With a file, run() calls
 * decodeAll(): MediaExtractor samples go through a MediaCodec decoder, and the PCM is re-encoded
 * with fresh timestamps, looping the chosen segment until audioEndTime is reached. requestStop()
 * and updateAudioEndTime() set audioEndTime under lock and notify the encoding thread, which also
 * blocks on lock once the muxer track is registered.
 */
package camera.best.libfacestickercamera.codec.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import camera.best.libfacestickercamera.util.Logger;

/**
 * In file mode the loop lasts until audioEndTime, not just one pass of the file, so the output can
 * match a separately timed video.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioEncoder extends BaseEncoder {

    /**
     * Target output length in milliseconds, compared against microsecond timestamps after
     * multiplying by 1000; -1 means no target yet.
     */
    int audioEndTime = -1;
    /**
     * Segment bounds in milliseconds within the source file; endTime -1 means play to the end of
     * the file.
     */
    private int startTime = 0, endTime = -1;
    /**
     * Posts progress callbacks to the main thread, because decodeLoop runs on the encoding thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MediaFormat inputFormat;
    private MediaCodec decoder;
    private Callback2 callback = null;
    private AudioRecordThread recordThread = null;

    /**
     * Null selects microphone mode; setAudioFile also sets it back to null when the file cannot be
     * found.
     */
    public String audioFileName = null;
    private boolean fromAssets = false;
    private Context context = null;

    private MediaExtractor extractor = null;
    private AudioTrack audioTrack = null;

    private static final int[] audioSources = new int[]{MediaRecorder.AudioSource.MIC};

    /**
     * Set in decodeLoop's finally block, so it becomes true whether decoding ended normally or by
     * an exception.
     */
    public boolean completed = false;
    /**
     * Returns false once a sample within 0.5 s before the target is reached, and true only when
     * advance() reports no samples are left. Callers treat false as a successful seek. Example:
     * target 3,000,000 us with the previous sync frame at 2,000,000: the gap of 1,000,000 is not
     * under 500,000, so it advances; at 2,600,000 the gap is 400,000 and it stops, returning
     * false.
     */
    private boolean seekExtractor(long seek) {
        if (extractor == null) return false;

        extractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        boolean found = false;
        // found is only set from the result of advance(), so breaking out on a close sample leaves
        // it false.
        for (; !found; found = !extractor.advance()) {
            long cur = extractor.getSampleTime();
            if (seek - cur < 500000) {
                Logger.verbose("Test", "seek to " + seek + "  cur:" + cur + "--------found--------");
                break;
            }
            Logger.verbose("Test", "seek to " + seek + "  cur:" + cur);

        }
        return found;

    }

    /**
     * Called from release() after the base class has been released. A single try covers all three
     * steps, so an exception in one skips the steps after it.
     */
    private void releaseCodecs() {

        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            if (extractor != null) {
                extractor.release();
                extractor = null;
            }

            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans every registered codec and returns the first encoder that lists mimeType, compared
     * without regard to case, or null when none does.
     */
    private static final MediaCodecInfo findEncoderForMime(final String mimeType) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {	// skip decoders
                continue;
            }

            final String types[] = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * A missing file or unopenable asset clears audioFileName, which quietly switches the encoder
     * to microphone mode instead of failing later in setupDecoder.
     */
    private void setAudioFile(String audioFileName, boolean fromAssets, Context context) {

        this.audioFileName = audioFileName;
        this.fromAssets = fromAssets;
        this.context = context;

        //check audioFileName exists
        if (!fromAssets){
            File file = new File(this.audioFileName);
            if (!file.exists()){
                this.audioFileName = null;
            }
        }else{
            try {
                // Opening and closing the asset stream only probes that it exists; the data is
                // read later through an AssetFileDescriptor.
                InputStream stream = context.getAssets().open(audioFileName);
                if (stream != null){
                    stream.close();
                }else{
                    this.audioFileName = null;
                }
            }catch (IOException e){
                e.printStackTrace();
                this.audioFileName = null;
            }catch (Exception e){
                e.printStackTrace();
                this.audioFileName = null;
            }

        }
    }

    /**
     * Microphone-mode constructor; audioFileName stays null.
     */
    public AudioEncoder(MediaMuxerWrapper muxer, EncoderCallback listener, EncoderConfig config){
        super(muxer, listener, config);
        startEncoderThread();
    }

    public AudioEncoder(MediaMuxerWrapper muxer, EncoderCallback listener, EncoderConfig config,
                        String audioFileName, boolean fromAssets, Context context){
        super(muxer, listener, config);
        // The file must be checked before startEncoderThread, so that any code started there
        // already sees the final audioFileName and mode.
        setAudioFile(audioFileName, fromAssets, context);
        startEncoderThread();
    }

    /**
     * Resets the muxer state for a new session, then configures and starts the AAC encoder. In
     * file mode it also opens the decoder, so a decoder failure throws before any encoder is
     * created.
     */
    @Override
    public void prepare() throws IOException {
        muxerTrackIndex = -1;
        endOfStream = false;
        muxerStarted = false;

        // prepare MediaCodec for AAC encoding
        final MediaCodecInfo audioCodecInfo = findEncoderForMime("audio/mp4a-latm");
        // With no AAC encoder on the device it returns without creating the encoder or calling
        // onPrepared.
        if (audioCodecInfo == null) {
            Log.e("Test", "Unable to find an appropriate codec for audio/mp4a-latm");
            return;
        }

        // Microphone input is mono at 64 kbps; a file source keeps its own sample rate and channel
        // count at 96 kbps.
        if (audioFileName == null){
            outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        }else {
            // setup audio decoder
            if (!setupDecoder()) {
                throw new IOException("Unable to set up the audio decoder");
            }

            outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm",
                    inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);

            // 最大临时缓冲区大小
            int MAX_INPUT_SIZE = 128 * 1024;
            if (inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                MAX_INPUT_SIZE = Math.max(MAX_INPUT_SIZE, inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        }

        // The encoder is created by MIME type; the MediaCodecInfo found above only serves as a
        // check that one exists.
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // An exception thrown by the listener is logged, so the encoder stays started.
        if (mEncoderCallback != null) {
            try {
                mEncoderCallback.onPrepared(this);
            } catch (final Exception e) {
                Log.e("Test", "prepare:", e);
            }
        }
    }

    @Override
    protected void release() {
        // Clearing the reference lets a later startRecording() start a new capture thread.
        recordThread = null;
        super.release();

        releaseCodecs();
    }

    @Override
    protected void startRecording() {

        super.startRecording();

        //record audio
        if (audioFileName == null && recordThread == null) {
            recordThread = new AudioRecordThread();
            recordThread.start();
        }
    }

    /**
     * Microphone mode always stops at once through the base class. In file mode, immediately sets
     * stopped, so decodeLoop leaves its loop and finishes at audioEndTime. Otherwise stopped stays
     * false, and decoding runs on until the new audioEndTime is reached.
     */
    @Override
    public boolean requestStop(boolean immediately) {

        if (audioFileName == null){
            return super.requestStop(true);
        }

        if (stopped) return true;

        if (immediately) {
            stopped = true;
            synchronized (lock) {
                // Converts elapsed microseconds to milliseconds, with startNanos on the same
                // microsecond scale as nanoTime()/1000. Example: startNanos 5,000,000 and a
                // current value of 12,500,000 give 7,500 ms.
                audioEndTime =  (int)((System.nanoTime() / 1000 - startNanos) / 1000);
                // Wakes the encoding thread if it is waiting on lock after registering the muxer
                // track or in run().
                lock.notifyAll();
            }

            return true;
        }else {
            if (callback != null) {
                // onStopped runs on the caller's thread before the new end time is published.
                callback.onStopped();
            }

            synchronized (lock) {
                audioEndTime =  (int)((System.nanoTime() / 1000 - startNanos) / 1000);
                lock.notifyAll();
            }
            return false;
        }
    }

    /**
     * Opens the extractor on the first audio track, then starts a decoder and an AudioTrack. Any
     * exception releases whatever was created and returns false. If no track is audio, inputFormat
     * ends null and reading its MIME type throws into that cleanup.
     */
    public boolean setupDecoder()  {
        try {
            if (audioFileName == null) {
                throw new Exception("MediaAudioEncoder audioFileName is null !!!");
            }

            if (muxer == null) {
                throw new Exception("MediaAudioEncoder Not set mMuxer !!!");
            }

            // init media extractor
            if (fromAssets){
                AssetManager am = context.getAssets();
                try {
                    AssetFileDescriptor file = am.openFd(audioFileName);
                    extractor = new MediaExtractor();
                    // Assets packed inside the APK are read through the descriptor's offset and
                    // length, not from the start of the file.
                    extractor.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
                    file.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }else {
                File file = new File(audioFileName);
                if (!file.exists()) return false;
                extractor = new MediaExtractor();
                extractor.setDataSource(audioFileName);
            }

            if (extractor.getTrackCount() <= 0) {
                throw new Exception("MediaAudioEncoder No Audio Track !!!");
            }

            for (int i = 0; i < extractor.getTrackCount(); ++i) {
                inputFormat = extractor.getTrackFormat(i);
                String mime = inputFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    extractor.selectTrack(i);
                    break;
                }
                // Cleared for non-audio tracks so that inputFormat is left holding only an audio
                // track's format.
                inputFormat = null;
            }

            // create media decoder
            String AudioMediaMime = inputFormat.getString(MediaFormat.KEY_MIME);
            Log.i("Test", "Audio Decoder MediaMime : " + AudioMediaMime);

            decoder = MediaCodec.createDecoderByType(AudioMediaMime);
            if (decoder == null) {
                throw new Exception("MediaAudioEncoder Create Audio Decoder Failure !!!");
            }


            // Configured with no surface and no flags, so the decoder writes PCM into ByteBuffers
            // for decodeLoop to copy.
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            //create AudioTrack
            if (decoder != null) {
                int samplerate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int channel = (channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
                // The AudioTrack buffer is twice the platform minimum for 16-bit PCM at the
                // source's rate and channel layout.
                int audioTempBufSize = AudioTrack.getMinBufferSize(samplerate, channel, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channel,
                        AudioFormat.ENCODING_PCM_16BIT, audioTempBufSize * 2, AudioTrack.MODE_STREAM);
                audioTrack.play();
            }
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }

            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            return false;
        }

    }

    /**
     * In file mode it sets stopped to false, notifies one waiter on lock, and waits for a notify
     * when pending is 0. Then it decodes and finally marks the encoder as stopped and not running.
     */
    @Override
    public void run() {

        if (audioFileName == null){
            super.run();
        }else{
            synchronized (lock) {
                stopped = false;
                lock.notify();
                if (pending == 0) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            decodeAll();

            synchronized (lock) {
                stopped = true;
                running = false;
            }
        }

    }

    /**
     * Both values are in milliseconds, and the method returns this for chaining. It must be called
     * before decoding starts, because decodeLoop reads them only once.
     */
    public AudioEncoder setTimeRange(int start, int end) {
        this.startTime = start;
        this.endTime = end;
        return this;
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * endTime is in microseconds and is stored in milliseconds. Example: 12,345,678 becomes 12345.
     * Calls after the stop are ignored.
     */
    public void updateAudioEndTime(long endTime){
        if (stopped) return;

        synchronized (lock) {
            audioEndTime = (int) (endTime / 1000);
            lock.notifyAll();
        }
    }

    public void decodeAll(){
        decodeLoop(true);
    }

    /**
     * Each pass of the loop runs four stages in order. It feeds extractor samples to the decoder,
     * pulls one decoded buffer, copies that buffer into the encoder with a timestamp on the output
     * timeline, and drains one encoded buffer to the muxer. A decoded buffer held in
     * pendingAudioDecoderOutputBufIndex blocks both feeding and decoding until the encoder accepts
     * it.
     */
    public void decodeLoop(boolean enableLoop){


        Logger.debug("Test", "start time = " + startTime + ", end time = " + endTime);

        // startTime is in milliseconds, and the extractor works in microseconds.
        seekExtractor(startTime * 1000);

        if (decoder == null) {
            try {
                decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (decoder == null) return;
        }

        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

        ByteBuffer[] codecInputBuffers  = encoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = encoder.getOutputBuffers();


        boolean isExtractorEOS = false;
        boolean isDecoderEOS   = false;
        boolean isEncoderEOS   = false;


        MediaCodec.BufferInfo decoderOutputInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encoderOutputInfo = new MediaCodec.BufferInfo();


        int pendingAudioDecoderOutputBufIndex = -1;

        // start is the actual sample time after the seek, which can sit slightly before the
        // requested start; all output timestamps are measured from it.
        long start = extractor.getSampleTime();
        long end = endTime * 1000;

        long audioDurationUs = 0;
        if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
            audioDurationUs = inputFormat.getLong(MediaFormat.KEY_DURATION) - start;
        }

        // without an end time the whole remaining audio is used
        long duration;
        // Example: startTime 5000 and endTime 15000 give end 15,000,000 and a duration of about
        // 10,000,000 us. Without an end time and with a 30 s file, duration is about 25,000,000
        // us, and end holds that same span.
        if (endTime != -1) {
            duration = end - start;
        } else {
            end = audioDurationUs;
            duration = end;
        }

        //设置是否循环
        boolean isLoop = enableLoop;
        int isLoopCount = 0;
        long latestPTSUs = 0;
        boolean eosEnqueued = false;
        int audioPTSOffset = 0;

        try {
            // Encoder input waits are 10,000 us, matching the 10 ms used for the decoder.
            int TIMEOUT = 1000 * 10;
            int encoderRetry = 0;
            encodeLoop:
            while (!isEncoderEOS && !stopped && running) {

                // read data to input buffer
                if (!isExtractorEOS && !isDecoderEOS && pendingAudioDecoderOutputBufIndex == -1) {
                    int decoderInputBufIndex = decoder.dequeueInputBuffer(10000);
                    if (decoderInputBufIndex != -1
                            && decoderInputBufIndex >= 0) {

                        ByteBuffer decoderInputBuf = decoderInputBuffers[decoderInputBufIndex];

                        int chunkSize = extractor.readSampleData(decoderInputBuf, 0);

                        long presentationTimeUs  = extractor.getSampleTime();
                        Logger.debug("loop", "isLoop? start = " + start + "----end = " + end + "----presentationTime = " + presentationTimeUs + "----audioEndTime = " + audioEndTime + "-----audio duration = " + duration);
                        //判断：当前时间大于结束时间
                        if ((endTime != -1 && presentationTimeUs >= end) || (audioEndTime != -1 && ((presentationTimeUs - start) + (isLoopCount * duration)) >= (audioEndTime * 1000L))) {

                            Logger.debug("loop", "needLoop?");
                            //判断：当前循环后的时间小于结束时间
                            if ((((presentationTimeUs + (isLoopCount * duration)) - start) < (audioEndTime * 1000L)) && isLoop && !seekExtractor(start)) {
                                Logger.debug("loop", "Looping: " + isLoopCount);
                                ++isLoopCount;
                                // The first sample after rewinding keeps its file timestamp; the
                                // jump back is absorbed later by audioPTSOffset.
                                int loopChunkSize = extractor.readSampleData(decoderInputBuf, 0);
                                decoder.queueInputBuffer(decoderInputBufIndex, 0, Math.max(loopChunkSize, 0),
                                        extractor.getSampleTime(), extractor.getSampleFlags());
                                extractor.advance();
                            } else {
                                Logger.debug("loop", "end of stream.");
                                // The end-of-stream buffer is queued at most once, even if this
                                // branch runs again.
                                if (!eosEnqueued) {
                                    decoder.queueInputBuffer(
                                            decoderInputBufIndex,
                                            0,
                                            0,
                                            0,
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    eosEnqueued = true;
                                }
                                isExtractorEOS = true;
                            }
                        } else {
                            if (chunkSize >= 0) {
                                decoder.queueInputBuffer(
                                        decoderInputBufIndex,
                                        0,
                                        chunkSize,
                                        presentationTimeUs,
                                        extractor.getSampleFlags());
                            }

                            // When the extractor has no sample left, the input buffer is queued
                            // as an empty end-of-stream buffer.
                            isExtractorEOS = chunkSize < 0;
                            if (isExtractorEOS) {
                                decoder.queueInputBuffer(
                                        decoderInputBufIndex,
                                        0,
                                        0,
                                        0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                extractor.advance();
                            }
                        }
                    }
                }

                // decode to PCM
                if (!isDecoderEOS && pendingAudioDecoderOutputBufIndex == -1) {

                    int res = decoder.dequeueOutputBuffer(decoderOutputInfo, 10000);
                    if (res != -1){
                        if ( res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            decoderOutputBuffers = decoder.getOutputBuffers();
                        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The new format is not used, because the encoder's format was fixed
                            // in prepare().
                            decoder.getOutputFormat();
                        } else if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec-config output holds no PCM, so it is returned without reaching
                            // the encoder.
                            decoder.releaseOutputBuffer(res, false);
                        }else   {
                            pendingAudioDecoderOutputBufIndex = res;
                        }

                    }
                }

                if (pendingAudioDecoderOutputBufIndex != -1) {

                    int status = encoder.dequeueInputBuffer(TIMEOUT);
                    if (status != -1) {
                        ByteBuffer codecInputBuffer = codecInputBuffers[status];

                        // duplicate() lets position and limit be set for the copy without changing
                        // the decoder's own buffer state.
                        ByteBuffer decoderOutputBuffer = decoderOutputBuffers[pendingAudioDecoderOutputBufIndex].duplicate();
                        if (decoderOutputInfo.size >= 0) {
                            decoderOutputBuffer.position(decoderOutputInfo.offset);
                            decoderOutputBuffer.limit(decoderOutputInfo.offset + decoderOutputInfo.size);

                            codecInputBuffer.position(0);
                            codecInputBuffer.put(decoderOutputBuffer);

                            //解码数据pts，实际audio片段长度
                            long decoderSamplePTSUs = decoderOutputInfo.presentationTimeUs;
                            // start is -1 only when the extractor had no sample after the seek, so
                            // the first decoded timestamp becomes the origin.
                            if (start == -1) {
                                start = decoderSamplePTSUs;
                            }
                            long currentAudioPlayTime = decoderOutputInfo.presentationTimeUs - start + (audioPTSOffset * duration);
                            //需要重新计算audioPTS
                            if (currentAudioPlayTime < latestPTSUs) {
                                // 上一次取到的音频数据比当前的还大，而且相差较小，认为audioDuration不太准确，加长duration
                                if (currentAudioPlayTime + duration - latestPTSUs < 500000) {
                                    audioPTSOffset++;
                                }
                            }

                            latestPTSUs = decoderSamplePTSUs + (audioPTSOffset * duration) - start;

                            // Passing the decoder's flags carries its end-of-stream flag into the
                            // encoder, which later marks the last encoded sample.
                            encoder.queueInputBuffer(status
                                    , 0
                                    , decoderOutputInfo.size
                                    , latestPTSUs
                                    , decoderOutputInfo.flags);
                        }
                        decoder.releaseOutputBuffer(pendingAudioDecoderOutputBufIndex, false);
                        pendingAudioDecoderOutputBufIndex = -1;

                        if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            isDecoderEOS = true;
                    }
                }

                //drain encoder to file
                if (!isEncoderEOS && !stopped) {
                    int encoderStatus = encoder.dequeueOutputBuffer(encoderOutputInfo, 10000);
                    if (encoderStatus == -1) {
                        // give up after more than 20 empty requests
                        if (encoderRetry++ > 20){
                            break;
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutputBuffers = encoder.getOutputBuffers();
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // this status indicates the output format of codec is changed

                        encoder.getOutputFormat();

                        if (muxer == null) {
                            throw new Exception("MeidaMuxer is null!!!");
                        }

                        // register the track and start the muxer
                        if (!muxerStarted && muxer != null) {
                            outputFormat = encoder.getOutputFormat();
                            muxerTrackIndex = muxer.addTrack(outputFormat);
                            muxerStarted = true;

                            // When start() returns false, this thread polls every 100 ms until the
                            // muxer reports it has started; an interrupt abandons the whole encode
                            // loop.
                            if (!muxer.start()) {
                                synchronized (muxer) {
                                    while (!muxer.isStarted()) {
                                        try {
                                            muxer.wait(100);
                                        } catch (final InterruptedException e) {
                                            break encodeLoop;
                                        }
                                    }
                                }
                            }

                            // After the track is registered, encoding pauses until something
                            // notifies lock, such as requestStop() or updateAudioEndTime().
                            synchronized (lock) {
                                try {
                                    lock.wait();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        encoderRetry = 0;
                        final ByteBuffer encodedData = codecOutputBuffers[encoderStatus];

                        final boolean bfg = (encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if (bfg) {
                            // codec config data is not written to the muxer
                            encoderOutputInfo.size = 0;
                        }

                        if (encoderOutputInfo.size > 0) {
                            // Once the decoder has ended, each sample written carries the
                            // end-of-stream flag, which also ends this loop after the release
                            // below.
                            if (isDecoderEOS) {
                                encoderOutputInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            }
                            muxer.writeSampleData(muxerTrackIndex, encodedData, encoderOutputInfo);
                            final long timeUs = encoderOutputInfo.presentationTimeUs;
                            // Progress is a percentage of audioEndTime: microseconds divided by
                            // milliseconds times 10. Example: an audioEndTime of 20000 gives a
                            // divisor of 200,000, and 10,000,000 us reports 50.
                            final long divisor = audioEndTime * 10;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProgress((int) (timeUs / divisor));
                                    }
                                }
                            });
                        }

                        encoder.releaseOutputBuffer(encoderStatus, false);

                        if ((encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            isEncoderEOS = true;
                        }

                    }
                }

            }

            // After an immediate stop, the encoder has not reached end of stream, so writeBuffer
            // gets a null buffer stamped at audioEndTime in microseconds, and finishEncoding is
            // called.
            if (stopped && !isEncoderEOS) {
                Log.i("Test", "-------------------stop recording audio-----------------------");
                writeBuffer(null, 0, audioEndTime * 1000L);
                finishEncoding();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // The codecs are released here on every exit path, and onEncodingFinished is then
            // called on this thread, not posted to the main thread.
            release();
            completed = true;
            if (callback != null) {
                callback.onEncodingFinished(true);
            }
        }
    }

    /**
     * Captures 16-bit mono PCM at 44100 Hz from the microphone, which matches the format prepare()
     * sets up when there is no file. It hands each chunk to writeBuffer with the current timestamp
     * and then signals the encoding thread.
     */
    private class AudioRecordThread extends Thread {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            final int min_buffer_size = AudioRecord.getMinBufferSize(
                    44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int buffer_size = 25600;
            if (buffer_size < min_buffer_size) {
                // The buffer is 25600 bytes unless the device minimum is larger. In that case the
                // minimum is rounded up to the next KiB and doubled: a minimum of 30000 gives (29
                // + 1) * 1024 * 2 = 61440.
                buffer_size = ((min_buffer_size / 1024) + 1) * 1024 * 2;
            }

            AudioRecord audioRecord = null;
            // The sources are tried in order, and the first one to reach STATE_INITIALIZED is
            // used.
            for (final int source : audioSources) {
                try {
                    audioRecord = new AudioRecord(source,
                            44100, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffer_size);

                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                        audioRecord = null;
                } catch (final Exception e) {
                    audioRecord = null;
                }
                if (audioRecord != null) break;
            }

            if (audioRecord == null) {
                Log.e("Test", "failed to initialize AudioRecord");
                return;
            }
            try {
                if (running) {
                    int readBytes;
                    // create buffer for reading audio data(PCM)
                    final ByteBuffer buf = ByteBuffer.allocateDirect(1024);

                    int audioRetry = 0;
                    // start audio recording
                    audioRecord.startRecording();
                    audioRecord.startRecording();
                    try {
                        while (running && !stopped && !endOfStream) {
                            // read audio data from internal mic
                            buf.clear();
                            // read() fills the buffer without moving its position, so the position
                            // is set to readBytes by hand before flip() limits it to the bytes
                            // read.
                            readBytes = audioRecord.read(buf, 1024);
                            if (readBytes > 0) {
                                // set audio data to encoder
                                buf.position(readBytes);
                                buf.flip();
                                writeBuffer(buf, readBytes, currentTimeUs());
                                signalAvailable();
                            } else {
                                // audioRetry is never reset after a good read, so three failed
                                // reads in total over the session set audioError and end capture.
                                if (++audioRetry >= 3){
                                    audioError = true;
                                    Log.e("Test", "audio recorder error..");
                                    break;
                                }
                            }
                        }

                        // A final signal wakes the encoding thread once capture ends, so it can
                        // see that no more input is coming.
                        signalAvailable();
                    } finally {
                        audioRecord.stop();
                    }
                }
            } catch (final Exception e) {
                Log.e("Test", "AudioThread#run", e);
            } finally {
                try {
                    audioRecord.release();
                } catch (final Exception e) {
                    Log.e("Test", "AudioThread#run", e);
                }
            }
        }

    }



    /**
     * onStopped comes from a requestStop call that is not immediate, on the caller's thread.
     * onProgress runs on the main thread with a percentage. onEncodingFinished runs on the
     * encoding thread, always with true.
     */
    public interface Callback2 {
        public void onStopped();
        public void onEncodingFinished(boolean isAudioEncoding);
        public void onProgress(int progress);
    }


}
