/*
 * Pulls the audio track out of a media file and writes it as an ADTS-framed AAC stream, a WAV file
 * or an MP3 file, optionally limited to a time window. prepare() reads the duration, selects the
 * first audio track and sets up the MediaCodec decoder and encoder when the samples cannot simply
 * be re-framed. start() then runs the whole job on the calling thread: AAC input going to AAC
 * output goes through copyAudioFrames, and everything else goes through transcodeAudio. For WAV
 * and MP3 output, transcodeAudio writes raw PCM to a temporary file, which AudioEncoder turns into
 * WAV and AudioUtils then turns into MP3. The volatile running flag is polled by those loops, so
 * stop() from another thread ends them, and AudioDealListener receives progress and the final
 * outcome. Expected order: constructor, setContext (needed for non-AAC output) and setListener,
 * then prepare(), start() and release().
 */
package org.ixvoro.mediautils.audiodeal;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.ixvoro.mediautils.AudioUtils;
import org.ixvoro.mediautils.useless.IAudio;

public class AudioDeal implements IAudio {

    String inputPath = null;
    String outputPath = null;

    /**
     * Created by prepare() and nulled by release(); decoder stays null only when copyAacDirectly
     * is set, and encoder is created only for AAC output that goes through the decoder.
     */
    MediaExtractor extractor = null;
    MediaCodec decoder = null;
    /**
     * Starts as the selected track's format and is replaced by the decoder's output format when
     * that changes, so the WAV step and, lacking an encoder format, the ADTS header use the real
     * PCM rate and channel count.
     */
    MediaFormat decoderFormat = null;
    MediaCodec encoder = null;
    /**
     * Built in prepare() for re-encoded AAC output and replaced by the encoder's reported output
     * format; writeAdtsHeader prefers it over decoderFormat.
     */
    MediaFormat encoderFormat = null;

    /**
     * outputAac selects AAC, outputWav selects WAV, and both false means MP3.
     */
    boolean outputAac = true;
    boolean outputWav = false;
    /**
     * startTimeMs is forced to 0 when cutting is off; endTimeMs of -1 is replaced by the file
     * duration in prepare(), and both are measured from the first sample's timestamp.
     */
    boolean cutEnabled = false;
    int startTimeMs = 0;
    int endTimeMs = 0;

    boolean prepared = false;

    /**
     * copyAacDirectly means AAC in, AAC out and no cut, so samples are re-framed from the first
     * one; inputIsAac with AAC output but a cut makes start() re-frame from the seek point
     * instead.
     */
    boolean copyAacDirectly = false;
    boolean inputIsAac = false;

    /**
     * Volatile so that stop() on another thread is seen by the processing loops, which check it on
     * every pass.
     */
    volatile boolean running = false;

    /**
     * Read from file metadata in prepare(); used as the progress denominator when cutting is off.
     */
    int durationMs=0;

    AudioDealListener listener = null;

    /**
     * Only created in the constructor, and only for WAV or MP3 output; stop() nulls it, so the PCM
     * conversion step then reports failure.
     */
    AudioEncoder wavEncoder = null;
    /**
     * Held only while the MP3 conversion runs so that stop() can interrupt it.
     */
    AudioUtils mp3Utils = null;
    private Context context = null;

    /**
     * Position in this table is the ADTS sampling-frequency index; writeAdtsHeader searches it for
     * the exact rate and keeps index 4 when there is no match.
     */
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};


    /**
     * Any format other than OUT_PUT_AAC and OUT_PUT_WAV, null included, leaves both output flags
     * false and so selects MP3.
     */
    public AudioDeal(String inputPath, String outputPath, OutputFormat format, boolean cutEnabled, int startTimeMs, int endTimeMs) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        if(format == OutputFormat.OUT_PUT_AAC) {
            this.outputAac = true;
        }
        else {
            this.outputAac = false;
            if(format == OutputFormat.OUT_PUT_WAV) {
                this.outputWav = true;
            }
            else {
                this.outputWav = false;
            }
        }
        this.cutEnabled = cutEnabled;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;

        prepared = false;

        // Only startTimeMs is reset; endTimeMs keeps the caller's value and still limits
        // transcodeAudio, so with cutting off it must be -1 or at least the file length.
        if(!this.cutEnabled) {
            this.startTimeMs = 0;
        }

        // The PCM-to-WAV helper is needed for both WAV and MP3 output, since MP3 is made from an
        // intermediate WAV file.
        if(!outputAac) {
            wavEncoder = AudioEncoder.getInstance();
        }
    }

    /**
     * Builds the 7-byte ADTS header in front of one raw AAC frame. It writes the sync word with
     * protection absent, then the AAC LC profile and the rate index and channel layout of the
     * current format, with 44100 Hz stereo when these are unknown. packetLen counts the header
     * too and is split into 13 bits over bytes 3
     * to 5, so it must stay under 8192. Example: packetLen 400 gives byte 2 = 0x50, byte 3 = 0x80,
     * byte 4 = 0x32 and byte 5 = 0x1F.
     */
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        int profile = 2;  //AAC LC
        int freqIdx = 4;  //3: 48000Hz 4: 44100Hz
        int chanCfg = 2;  //CPE
        // The encoder's format wins because it describes the frames actually written when
        // re-encoding; for direct copies encoderFormat is null and the track format is used.
        MediaFormat fmt = encoderFormat != null ? encoderFormat : decoderFormat;
        if(fmt != null) {
            if(fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // A rate missing from the table, such as 45000, leaves freqIdx at 4 (44100 Hz).
                for(int i=0; i<ADTS_SAMPLE_RATES.length; i++) {
                    if(ADTS_SAMPLE_RATES[i] == rate) {
                        freqIdx = i;
                        break;
                    }
                }
            }
            if(fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                int ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Counts 1 to 6 map directly to the channel configuration, 8 channels map to
                // configuration 7, and any other count keeps the stereo default of 2.
                if(ch >= 1 && ch <= 6) chanCfg = ch;
                else if(ch == 8) chanCfg = 7;
            }
        }
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF9;
        // profile-1 puts 1 (LC) in the top two bits; for 48000 Hz stereo freqIdx is 3, giving 0x40
        // + 0x0C + 0 = 0x4C.
        packet[2] = (byte)(((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
        packet[3] = (byte)(((chanCfg&3)<<6) + (packetLen>>11));
        packet[4] = (byte)((packetLen&0x7FF) >> 3);
        packet[5] = (byte)(((packetLen&7)<<5) + 0x1F);
        // Together with the low five bits of byte 5 this sets buffer fullness to all ones
        // (variable bit rate) and zero extra blocks, meaning one raw AAC block per frame.
        packet[6] = (byte)0xFC;
    }

    /**
     * Re-frames compressed AAC samples without decoding: each sample read from the extractor gets
     * a 7-byte ADTS header and is appended to outputPath. With needSeek it starts near startTimeMs
     * and stops at endTimeMs; without it, the whole track is copied. Returns true only when the
     * loop ends while still running and without an error.
     */
    private boolean copyAudioFrames(boolean needSeek) {
        int cutDurationMs = -1;


        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        boolean success = true;

        try {
            long firstSampleTimes = extractor.getSampleTime();

            // Seeks to the sync sample at or before the target, then advances until a sample lies
            // less than 500 ms before it. Example: first sample 0, start 3000 ms, seek lands at
            // 1200 ms: 3000 - 1200 = 1800, so advance; at 2600 ms the gap is 400 and the loop
            // stops.
            if(needSeek && this.startTimeMs > 0) {
                extractor.seekTo(firstSampleTimes+this.startTimeMs*1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                boolean shouldSkip = false;
                while(!shouldSkip) {
                    long sampleTimes = extractor.getSampleTime();
                    if((firstSampleTimes/1000 + this.startTimeMs - sampleTimes/1000) < 500) {
                        break;
                    }
                    shouldSkip = !extractor.advance();
                }

                // Running out of samples before the start point returns false with no listener
                // call and running left true.
                if(shouldSkip) return false;
            }

            // endTimeMs is compared with the time since the first sample, so it is an end position
            // in the track, not a length after startTimeMs.
            if(needSeek) {
                cutDurationMs = this.endTimeMs;
            }
            else {
                cutDurationMs = -1;
            }

            fos = new FileOutputStream(new File(outputPath));
            bos = new BufferedOutputStream(fos, 64*1024);

            // Each compressed sample has to fit in this 50 KiB buffer.
            int maxBufferSize = 50*1024;
            ByteBuffer bbuf = ByteBuffer.allocate(maxBufferSize);

            // Progress is (sample ms - startTimeMs) / processTime; for a cut from 2000 to 12000
            // ms, a sample at 7000 ms reports 0.5.
            int processTime = 0;
            if (this.cutEnabled) processTime = this.endTimeMs - this.startTimeMs;
            else processTime = durationMs;

            while(running) {
                long sampleTimes = extractor.getSampleTime();
                if(cutDurationMs!=-1 && (sampleTimes-firstSampleTimes)/1000>=cutDurationMs) {
                    break;
                }
                int outputPackLen = 0;
                // Reads at offset 0 since outputPackLen is still 0; a negative size means the
                // track has no more samples.
                int readSize = extractor.readSampleData(bbuf, outputPackLen);
                if(readSize<0) {
                    break;
                }
                bbuf.position(0);
                outputPackLen += readSize;
                bbuf.limit(outputPackLen);
                int adtsHeaderCount = 7;
                // The output frame is the sample plus the header, and that total is what the ADTS
                // length field must hold.
                int currentPackLen = readSize + adtsHeaderCount;
                bbuf.position(0);
                bbuf.limit(outputPackLen);
                byte[] h264 = new byte[currentPackLen];
                writeAdtsHeader(h264, currentPackLen);
                // Copies the payload in behind the header at bytes 0 to 6.
                bbuf.get(h264, adtsHeaderCount, readSize);
                bbuf.position(0);

                try {
                    bos.write(h264, 0, h264.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("AudioDeal", "startProc bos.write error!!!");
                    success = false;
                    break;
                }
                // Progress is reported only when another sample follows; after a failed advance
                // the next read returns a negative size and ends the loop.
                boolean advanced = extractor.advance();
                if(advanced) {
                    if(listener != null)
                        listener.onAudioDealProcess((sampleTimes/1000-this.startTimeMs)*1.0f/processTime);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        finally {
            try {
                if(bos!=null) {
                    bos.flush();
                    bos.close();
                }
                if(fos!=null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A cleared flag means stop() was called, which reports stop and returns false; a write
        // error while running returns false without any listener call.
        if(!running) {
            if(listener!=null)
            {
                listener.onAudioDealStop();
            }
            success = false;
        }
        else if(success) {
            if(listener!=null)
            {
                listener.onAudioDealFinsh();
            }
        }
        // Cleared on every exit through here so that a later start() sets it afresh.
        running = false;

        return success;
    }

    /**
     * Returns the stream's available() count, used here as the file size, or 0 after logging when
     * the file does not exist.
     */
    private long getAvailableBytes(File file) throws IOException {
        long getAvailableBytes = 0;
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);

            try {
                getAvailableBytes = in.available();
            } finally {
                in.close();
            }
        } else {
            Log.e("Test", "File not exist!!!");
        }
        return getAvailableBytes;
    }

    /**
     * Decodes the selected track with MediaCodec in synchronous buffer-array mode. For AAC output
     * each decoded PCM buffer is passed to the AAC encoder and every encoded frame is written to
     * outputPath with an ADTS header; otherwise PCM goes to a temporary file that is turned into
     * WAV, and for MP3 further into MP3. Each loop pass feeds the decoder, drains it, hands at
     * most one buffer to the encoder and drains the encoder.
     */
    private boolean transcodeAudio() {
        long firstSampleTimes = 0;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        boolean success = true;

        try {
            firstSampleTimes = extractor.getSampleTime();
            // Same seek-and-settle step as in copyAudioFrames, but driven by cutEnabled.
            if(this.cutEnabled && this.startTimeMs > 0) {
                extractor.seekTo(firstSampleTimes+this.startTimeMs*1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                boolean shouldSkip = false;
                while(!shouldSkip) {
                    long sampleTimes = extractor.getSampleTime();
                    if((firstSampleTimes/1000 + this.startTimeMs - sampleTimes/1000) < 500) {
                        break;
                    }
                    shouldSkip = !extractor.advance();
                }

                if(shouldSkip) return false;
            }

            // Share of the progress range given to decoding. AAC gets 1; WAV gets 0.9 with the
            // last 0.1 for PCM-to-WAV; MP3 gets 0.2, then WAV takes 0.2 to 0.3 and the MP3 step
            // 0.3 to 1.0.
            float encodePercent = 0.0f;
            String wavFilePath = null;
            if(!this.outputAac) {
                // The temporary PCM file lives in the app's external music directory; with no
                // context set the call throws and the outer catch returns false.
                wavFilePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/tmp.data";

                try {
                    File f = new File(wavFilePath);
                    // Deleted first so the new PCM data does not follow leftovers of an earlier
                    // run.
                    if(f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {
                    Log.e("AudioDeal", "transAudio: ",e );
                }
                fos = new FileOutputStream(new File(wavFilePath));
                if(this.outputWav) encodePercent = 0.9f;
                else encodePercent = 0.20f;
            }
            else {
                fos = new FileOutputStream(new File(this.outputPath));
                encodePercent = 1;
            }
            bos = new BufferedOutputStream(fos, 64*1024);

            // Codec buffer indexes returned by the dequeue calls point into these arrays, so they
            // are fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();

            ByteBuffer[] encoderInPutBuffers = null;
            ByteBuffer[] encoderOutPutBuffers = null;
            MediaCodec.BufferInfo encoderInfo = null;
            if(this.outputAac) {
                encoderInPutBuffers = encoder.getInputBuffers();
                encoderOutPutBuffers = encoder.getOutputBuffers();
                encoderInfo = new MediaCodec.BufferInfo();
            }

            // Encoded frames are written only when their timestamp is strictly greater than the
            // last written one, so repeated or earlier timestamps are dropped.
            long maxSampleTimes = -1;
            boolean inputEOF = false;
            //  end of stream already handed from the decoder to the encoder
            boolean decoderEOF = false;
            // outputEOF ends the loop once the final buffer comes out of the decoder (PCM path) or
            // the encoder (AAC path).
            boolean outputEOF = false;
            // Index of a decoder output buffer waiting for the encoder, or -1; while one is held
            // no new decoder output is dequeued, so decInfo still describes it when it is handed
            // over.
            int outputIndex = -1;
            int processTime = 0;
            if (this.cutEnabled) processTime = this.endTimeMs - this.startTimeMs;
            else processTime = this.durationMs;

            // Every codec wait below uses a 10000 µs (10 ms) timeout, so the loop re-checks
            // running at least that often.
            while(this.running && !outputEOF) {
                //  input
                if(!inputEOF && this.running) {
                    int inputBufferIndex = decoder.dequeueInputBuffer(10000);
                    if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer dstBuf = inputBuffers[inputBufferIndex];
                        // The sample is read before the end check, so a buffer past the end is
                        // simply replaced by an empty end-of-stream buffer.
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = extractor.getSampleTime();

                        // Not tied to cutEnabled: any endTimeMs other than -1 ends input there, so
                        // 0 would end it at the very first sample.
                        if(this.endTimeMs != -1 &&
                                (presentationTimeUs-firstSampleTimes)>=this.endTimeMs*1000L) {
                            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEOF = true;
                        }
                        else {
                            // A size of 0 or less means the extractor has no more data, which is
                            // passed on as end of stream.
                            if (sampleSize > 0) {
                                decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, extractor.getSampleFlags());
                            }
                            else {
                                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEOF = true;
                            }
                            // Advances only after queuing, so the same sample is never queued
                            // twice.
                            extractor.advance();
                        }
                    }
                }

                //  output
                if(this.running && !decoderEOF && outputIndex == -1) {
                    // Skipped while a decoder buffer waits for the encoder or once end of stream
                    // has reached the encoder.
                    int decoderOutIndex = decoder.dequeueOutputBuffer(decInfo, 10000);
                    if(decoderOutIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if(decoderOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = decoder.getOutputBuffers();
                        }
                        else if(decoderOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Keeps the decoder's actual PCM layout for the WAV step and for ADTS
                            // headers when the encoder format is still unset.
                            this.decoderFormat = decoder.getOutputFormat();
                        }
                        else {
                            // Codec config buffers carry no PCM and are returned unused.
                            if((decInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) !=0 ) {
                                decoder.releaseOutputBuffer(decoderOutIndex, false);
                            }
                            else {
                                // PCM path: bytes are written and the buffer released at once, so
                                // outputIndex never stays set here.
                                if(!this.outputAac) {
                                    //  dec ==> PCM
                                    if (decInfo.size>0) {
                                        ByteBuffer pcmByteBuffer = outputBuffers[decoderOutIndex];
                                        pcmByteBuffer.position(decInfo.offset);
                                        pcmByteBuffer.limit(decInfo.offset + decInfo.size);
                                        byte[] frameData = new byte[decInfo.size];
                                        pcmByteBuffer.get(frameData, 0, decInfo.size);
                                        pcmByteBuffer.position(decInfo.offset);
                                        try {
                                            bos.write(frameData, 0, frameData.length);
                                            // Scaled by encodePercent so that decoding fills only
                                            // its share of the progress range; here the timestamp
                                            // is taken relative to the first sample.
                                            if(listener != null)
                                                listener.onAudioDealProcess(((decInfo.presentationTimeUs-firstSampleTimes)/1000-this.startTimeMs)*1.0f/processTime * encodePercent);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.e("AudioDeal", "startProc bos.write error!!!");
                                            // Rethrown so the outer catch turns the write error
                                            // into a false result.
                                            throw e;
                                        }
                                    }

                                    decoder.releaseOutputBuffer(decoderOutIndex, false);

                                    // For WAV and MP3 the decoder's end of stream is the end of
                                    // the loop.
                                    if((decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        outputEOF = true;
                                    }
                                    outputIndex = -1;
                                }
                                else {
                                    // AAC path: the buffer stays with the decoder until an encoder
                                    // input buffer is free.
                                    outputIndex = decoderOutIndex;
                                }
                            }
                        }
                    }
                }

                //  to AAC
                if(this.outputAac && outputIndex != -1) {
                    // Moves the held decoder buffer into an encoder input buffer; if none is free
                    // within the timeout, the buffer stays held for the next pass.
                    int encoderInIndex = encoder.dequeueInputBuffer(10000);
                    if (encoderInIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer dstBuf = encoderInPutBuffers[encoderInIndex];

                        int encodeFrameLen = decInfo.size;
                        long encodeTime = decInfo.presentationTimeUs;
                        if (encodeFrameLen >= 0) {
                            int decOutBufIndex = outputIndex;
                            // A duplicate lets position and limit be set without changing the
                            // codec-owned buffer's own state.
                            ByteBuffer decOutBuf = outputBuffers[decOutBufIndex].duplicate();
                            decOutBuf.position(decInfo.offset);
                            decOutBuf.limit(decInfo.offset + encodeFrameLen);
                            dstBuf.position(0);
                            // If the decoded chunk is larger than the encoder input buffer, put
                            // throws BufferOverflowException and the outer catch ends the run with
                            // false.
                            dstBuf.put(decOutBuf);
                            // The decoder flags go through unchanged, so the end-of-stream flag
                            // reaches the encoder together with the last PCM data.
                            encoder.queueInputBuffer(encoderInIndex, 0, encodeFrameLen, encodeTime, decInfo.flags);
                        }
                        // Released only after the copy, since the decoder may reuse the buffer as
                        // soon as it gets it back.
                        decoder.releaseOutputBuffer(outputIndex, false);
                        if ((decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // Once end of stream has reached the encoder, the decoder is no longer
                            // drained.
                            decoderEOF = true;
                        }
                        outputIndex = -1;
                    }
                }

                //  encode
                if(this.outputAac && !outputEOF) {
                    // Drains one encoder output per pass; codec config output is dropped because
                    // each ADTS header already carries the stream parameters.
                    int encoderOutIndex = encoder.dequeueOutputBuffer(encoderInfo, 10000);
                    if(encoderOutIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if(encoderOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutPutBuffers = encoder.getOutputBuffers();
                        }
                        else if(encoderOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Later ADTS headers take rate and channels from this reported format.
                            this.encoderFormat = encoder.getOutputFormat();
                        }
                        else {
                            ByteBuffer aacByteBuffer = encoderOutPutBuffers[encoderOutIndex];
                            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                //  codec config
                                encoder.releaseOutputBuffer(encoderOutIndex, false);
                            } else {
                                // Buffers of size 0, such as a bare end-of-stream buffer, write
                                // nothing but are still checked for the end flag below.
                                if(encoderInfo.size!=0 && maxSampleTimes<encoderInfo.presentationTimeUs) {
                                    maxSampleTimes = encoderInfo.presentationTimeUs;

                                    int packetLen = encoderInfo.size + 7;

                                    aacByteBuffer.position(encoderInfo.offset);
                                    aacByteBuffer.limit(encoderInfo.offset + encoderInfo.size);

                                    byte[] aacData = new byte[packetLen];
                                    writeAdtsHeader(aacData, packetLen);
                                    aacByteBuffer.get(aacData, 7, encoderInfo.size);
                                    aacByteBuffer.position(encoderInfo.offset);

                                    try {
                                        bos.write(aacData);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        throw e;
                                    }

                                    if (listener != null)
                                        listener.onAudioDealProcess((encoderInfo.presentationTimeUs / 1000 - this.startTimeMs) * 1.0f / processTime);
                                }
                                // The flag is taken from encoderInfo before the buffer is handed
                                // back, then ends the loop.
                                boolean endOfStream = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                encoder.releaseOutputBuffer(encoderOutIndex, false);
                                if(endOfStream) {
                                    outputEOF = true;
                                }
                            }
                        }
                    }
                }
            }

            // The conversion step runs only if the job was not stopped and the output is not AAC.
            if(this.running && !outputAac) {
                //  the PCM file is read back below, so push out what is still buffered
                bos.flush();

                // Defaults of 44100 Hz, 2 channels and 16-bit PCM apply when the decoder format
                // lacks these keys.
                int sampRate = 44100;
                boolean bWavExists = true;
                try {
                    File file = new File(wavFilePath);
                    bWavExists = file.exists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without the helper (nulled by stop()) or the PCM file, no conversion is
                // attempted and the result is false.
                if(wavEncoder==null) bWavExists = false;
                success = bWavExists;
                if(bWavExists) {
                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampRate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    int channelCount = 2;

                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            audioFormat = decoderFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The AudioRecord minimum buffer size is passed to pcmToWav as its buffer size
                    // argument.
                    int recBufSize = AudioRecord.getMinBufferSize(sampRate, channelCount, audioFormat);

                    // Copied to a final local so the anonymous callbacks can read it.
                    final float base = encodePercent;
                    wavEncoder.setProgressCallback(new AudioEncoder.EncodeProgressCallback() {
                        @Override
                        public void onProgress(float progress) {
                            if(listener != null)
                                listener.onAudioDealProcess(base + progress * 0.1f);
                        }
                    });
                    // Intermediate WAV file for the MP3 path, deleted once the MP3 step is over.
                    String tmpMp3FilePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/tmp.wav";
                    if(outputWav) {
                        // WAV output: the PCM file becomes the final output directly.
                        success = wavEncoder.pcmToWav(wavFilePath, outputPath, sampRate, recBufSize, channelCount);
                    }
                    else {
                        if(this.running) {
                            // MP3 output: PCM goes to the intermediate WAV first; a false result
                            // from here stays false even if the MP3 step succeeds.
                            success = wavEncoder.pcmToWav(wavFilePath, tmpMp3FilePath, sampRate, recBufSize, channelCount);

                            File f = new File(tmpMp3FilePath);
                            if(f.exists()) {

                                if(this.running) {
									// Size in thousands of bytes, used only for the log line
									// below.
									long size = getAvailableBytes(f)/1000;
									Log.e("AudioDeal", "transAudio: ",new Exception(f+"的size = "+size) );
                                    // Kept in the field while waveToMp3Sync blocks, so stop() can
                                    // call stopProcess on it; cleared again afterwards.
                                    mp3Utils = new AudioUtils();
                                    mp3Utils.setAudioProgressListener(new AudioUtils.AudioProgressListener() {
                                        @Override
                                        public void onFinish(boolean success) {

                                        }

                                        @Override
                                        public void onProgress(float progress) {
                                            if(listener != null)
                                                listener.onAudioDealProcess(base + progress * (1 - base - 0.1f) + 0.1f);
                                        }

                                        @Override
                                        public void onStop() {

                                        }
                                    });
									Log.e("AudioDeal", "transAudio: "+outputPath+"大小："+new File(outputPath).getTotalSpace(),new Exception() );
                                    // A negative result marks the MP3 conversion as failed.
                                    int result = mp3Utils.waveToMp3Sync(tmpMp3FilePath, outputPath, sampRate, channelCount);
                                    if (result < 0) success = false;
                                    mp3Utils=null;
									Log.e("AudioDeal", "transAudio: "+outputPath+"大小："+new File(outputPath).getTotalSpace(),new Exception("result = "+result) );
                                }
                                try {
                                    if(f.exists()) {
                                        f.delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }

                // The PCM file is removed whether the conversion succeeded or not.
                try {
                    File f = new File(wavFilePath);
                    if(f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Any exception from the codecs, file access or the rethrown write errors ends here
            // with a false result.
            e.printStackTrace();
            success = false;
        }
        finally {
            try {
                if(bos!=null) {
                    bos.flush();
                    bos.close();
                }
                if(fos!=null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike copyAudioFrames, a failure while still running reports onAudioDealStop as well,
        // so the listener hears exactly one outcome here.
        if(!running) {
            if(listener!=null)
            {
                listener.onAudioDealStop();
            }
            success = false;
        }
        else {
            if(listener!=null)
            {
                if (success) listener.onAudioDealFinsh();
                else listener.onAudioDealStop();
            }
        }
        running = false;

        return success;
    }

    /**
     * Checks the input, reads its duration, picks the first audio track and chooses direct copy or
     * codec setup; returns true and sets prepared only when all of this succeeds. Failures before
     * the extractor exists just return false; later ones call release() first.
     */
    public boolean prepare() {
        try {
            File inputFile = new File(inputPath);
            if(!inputFile.exists()) {
                return false;
            }

            // A missing or non-numeric duration makes parseInt throw, which is reported as an
            // unsupported format.
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(this.inputPath);
                String timeStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                this.durationMs = Integer.parseInt(timeStr);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                if(listener != null) {
                    listener.onAudioDealNotSupportFormat();
                }
                return false;
            }
            finally {
                try {
                    retr.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // -1 means "to the end of the file", and from here on endTimeMs is a real position in
            // milliseconds.
            if(this.endTimeMs == -1) {
                this.endTimeMs = this.durationMs;
            }

            // A cut needs an end after its start; e.g. start 5000 and end 5000 is rejected.
            if(cutEnabled && this.endTimeMs<=this.startTimeMs) {
                Log.e("AudioDeal", "AudioDeal cut end time < start time");
                return false;
            }

            extractor = new MediaExtractor();
            extractor.setDataSource(this.inputPath);

            this.decoderFormat = null;
            // Selects the first track whose MIME type starts with "audio/"; decoderFormat is reset
            // to null for every other track, so null afterwards means there is none.
            for(int i=0; i<extractor.getTrackCount(); i++) {
                this.decoderFormat = extractor.getTrackFormat(i);
                String mime = decoderFormat.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
                else this.decoderFormat = null;
            }

            if(this.decoderFormat==null) {
                Log.e("AudioDeal", "not a valid file with audio track..");
                try {
                    extractor.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                extractor = null;
                if(listener != null) {
                    listener.onAudioDealNoAudioTrack();
                }
                return false;
            }

            String mime = this.decoderFormat.getString(MediaFormat.KEY_MIME);

            // Direct copy is possible only for AAC in, AAC out and no cut; no codec is created on
            // this path.
            if(!this.cutEnabled && this.outputAac && mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                this.copyAacDirectly = true;
                this.inputIsAac = true;
                this.encoderFormat = null;
            }
            else {
                this.copyAacDirectly = false;
                this.inputIsAac = false;
                // With a cut and AAC output, the decoder and encoder below are still created, but
                // start() sends AAC input to copyAudioFrames(true).
                if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) this.inputIsAac = true;
                else this.inputIsAac = false;
                try {
                    // An IOException here means no decoder exists for this MIME type and is
                    // reported as unsupported; other failures just release and return false.
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(this.decoderFormat, null, null, 0);
                    decoder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onAudioDealNotSupportFormat();
                    }
                    release();
                    return false;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    release();
                    return false;
                }

                if(this.outputAac) {
                    // The encoder keeps the input's rate and channel count, so decoded PCM can be
                    // fed to it unchanged; 48000 Hz, 64000 bit/s and stereo are used when the
                    // track does not say.
                    int sampRate = 48000;
                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampRate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int bitRate = 64000;
                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            bitRate = decoderFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int channelCount = 2;

                    try {
                        if(decoderFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Maximum encoder input size in bytes; the decoded chunks copied in
                    // transcodeAudio have to fit in the buffers the encoder hands out.
                    int maxInputSize = 10240;

                    this.encoderFormat = new MediaFormat();
                    this.encoderFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    this.encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                    this.encoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                    this.encoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampRate);
                    this.encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                    this.encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                    // Failures here fall to the outer catch, which releases everything already
                    // created.
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    encoder.configure(this.encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            release();
            return false;
        }

        // Only a full success sets this; start() refuses to run without it.
        this.prepared = true;

        return true;
    }

    /**
     * Frees the extractor and stops and frees both codecs, each inside its own try, so one failing
     * call does not skip the rest. Fields are nulled, so a second call does nothing.
     */
    public void release() {

        if(extractor!=null) {
            // Throwable is caught as well, so even errors from the native release calls are only
            // logged.
            try {
                extractor.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            extractor = null;
        }
        if(decoder!=null) {
            try {
                decoder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                decoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            decoder = null;
        }
        decoderFormat = null;

        if(encoder!=null) {
            try {
                encoder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                encoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            encoder = null;
        }
        encoderFormat = null;
    }

    public void setListener(AudioDealListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs synchronously and returns the job's result; false at once if prepare() has not
     * succeeded.
     */
    public boolean start() {
        if(!this.prepared) {
            return false;
        }

        {
            // outputPath must contain a '/', since lastIndexOf returning -1 makes substring throw;
            // mkdir creates only the last directory level.
            File f = new File(this.outputPath.substring(0, this.outputPath.lastIndexOf('/')));
            if(!f.exists()) {
                try {
                    f.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.running = true;

        // AAC input with AAC output is re-framed without decoding, from the start when uncut and
        // from startTimeMs otherwise.
        if(this.outputAac) {
            if (this.copyAacDirectly) {
                return copyAudioFrames(false);
            }
            else if (this.inputIsAac) {
                return copyAudioFrames(true);
            }
        }
        // Non-AAC input, and every WAV or MP3 output, goes through the codecs.
        return transcodeAudio();
    }

    /**
     * Only clears the flag and stops the helpers; the running loop notices at its next check and
     * reports onAudioDealStop itself.
     */
    public void stop() {
        this.running = false;
        // Nulling the helper means this instance cannot produce WAV or MP3 again, since only the
        // constructor creates it.
        if(wavEncoder != null) {
            try {
                wavEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wavEncoder = null;
        }
        if(mp3Utils != null) {
            mp3Utils.stopProcess();
            mp3Utils = null;
        }
    }

    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }

    /**
     * Chooses the output container; see the constructor for how values other than AAC and WAV are
     * treated.
     */
    public enum OutputFormat {
        OUT_PUT_AAC,
        OUT_PUT_WAV,
        OUT_PUT_MP3,
    }

    /**
     * Events raised in this class are called on the thread running prepare() or start();
     * onAudioDealProcess receives the completed fraction of the job, split across steps as
     * described for encodePercent.
     */
    public interface AudioDealListener {
        void onAudioDealNotSupportFormat();
        void onAudioDealNoAudioTrack();
        void onAudioDealProcess(float value);
        void onAudioDealStop();
        void onAudioDealFinsh();
    }

}
