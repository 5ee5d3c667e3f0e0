/*
 * Mixes a list of audio clips into one output file and reports progress, completion or error to a
 * listener. startCompose first drops clips whose file is missing or whose cut is 120 ms or
 * shorter, fills in durations and cut ends, and derives the output length. Each remaining clip
 * that is not already an uncut raw WAV is then decoded with MediaExtractor and MediaCodec to a
 * temporary PCM file and turned into a cached WAV under tempDir. composeAudio hands the WAV list
 * to AudioUtils.composeAudioSync, and the run succeeds only if that returns non-negative, nothing
 * was cancelled and the output exceeds 100 KB. cancel() clears the volatile flags the decode loop
 * polls and stops a running mix.
 */
package org.ixvoro.audio.compose;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import common.app.storage.AppStorage;
import org.ixvoro.audioutils.jninative.AudioComposeItem;
import org.ixvoro.audioutils.jninative.AudioConvertParam;
import org.ixvoro.audioutils.useless.IAudioUtilsAudioCompose;
import org.ixvoro.mediautils.AudioUtils;
import org.ixvoro.mediautils.audiodeal.AudioEncoder;

public class AudioComposer implements IAudioUtilsAudioCompose {

    /**
     * Volatile so a cancel() call from another thread is seen by startCompose and composeAudio;
     * cleared again at each start.
     */
    private volatile boolean cancelled = false;  //是否取消
    /**
     * Set true by startCompose and false only by cancel(); decodeSegment reads and writes only
     * while it is true, and skips the WAV conversion once it is false.
     */
    private volatile boolean running = false;
    /**
     * Null falls back to the app storage root plus "tmp" at start; holds the temporary .data PCM
     * files and the cached WAV files.
     */
    private String tempDir = null;  //临时文件目录

    /**
     * Fractions of the 0..1 progress range: decoding takes decodeWeight and mixing takes
     * composeWeight. startCompose sets them to 0.6 and 0.4 when something must be decoded, or to 0
     * and 1 when no clip needs decoding.
     */
    private float decodeWeight = 0.6f;
    private float composeWeight = 0.4f;
    /**
     * Within one clip's weight, decoding fills the first composeBase (80%) and WAV conversion the
     * remaining composeRatio (20%).
     */
    private float composeBase = 0.8f;
    private float composeRatio = 0.2f;

    /**
     * One entry per audioList index: that clip's share of the total decode duration, or 0 when it
     * needs no decoding. Built after the first pass has removed clips, so its indexes match the
     * ones decodeSegment looks up.
     */
    private float[] itemWeights = null;

    private Context context;

    /**
     * Holds the clip list, output file name, sample rate, channels and total duration;
     * startCompose edits its items and list in place.
     */
    AudioConvertParam convertParam = null;
    private ComposeListener listener;

    /**
     * Kept in a field so cancel() can stop a mix in progress; null until composeAudio runs.
     */
    AudioUtils audioUtils = null;

    /**
     * onProgress values lie in 0..1 and only ever rise within one run.
     */
    public interface ComposeListener {
        void onProgress(float progress);

        void onComplete(String outputFileName);

        void onError();
    }

    /**
     * tempDir may be null; startCompose then picks a default. Nothing is validated here.
     */
    public AudioComposer(Context context, AudioConvertParam convertParam, String tempDir) {
        this.context = context;
        this.convertParam = convertParam;
        this.tempDir = tempDir;
    }

    public void setListener(ComposeListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the decoding and the call to the mixer before returning. A missing or empty clip list
     * fails at once, before the cancel and running flags are reset.
     */
    public void startCompose() {
        if (convertParam == null
                || convertParam.audioList == null
                || convertParam.audioList.size() == 0) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // Cleared on each start so a cancel from an earlier run does not stop this one.
        cancelled = false;
        running = true;
        if (tempDir == null) {
            tempDir = AppStorage.getRootDir() + File.separator + "tmp";
        }
        //检测所有文件是否存在，不存在时则去除该个文件，此外，还计算出最大的合成音频时长
        int composeMaxDurationMs = 0;
        // The list is edited while iterating: each removal is paired with i-- so the element that
        // slides into slot i is examined next.
        for (int i = 0; i < convertParam.audioList.size(); i++) {
            AudioComposeItem item = convertParam.audioList.get(i);
            if (fileExists(item.fileName)) {
                // Cut length before corrections; recomputed below whenever the cut end is filled
                // in or clamped.
                int tempCutMs = item.mCutEndMs - item.mCutStartMs;
                if (item.mAudioDurationMs <= 0) {
                    // A known duration is kept; 0 or less is looked up from file metadata, which
                    // itself yields 0 on failure.
                    item.mAudioDurationMs = getDurationMs(item.fileName);
                }
                // A cut end of 0 or less means "to the end of the file". Example: duration 8000
                // and start 500 give end 8000 and length 7500; with no readable duration the
                // length becomes 0 and the clip is dropped below.
                if (item.mCutEndMs <= 0) {
                    if (item.mAudioDurationMs <= 0) {
                        tempCutMs = 0;
                    } else {
                        item.mCutEndMs = item.mAudioDurationMs;
                        tempCutMs = item.mAudioDurationMs - item.mCutStartMs;
                    }
                }
                // Clamps an end past the file. Example: end 12000 on a 10000 ms file with start
                // 1000 becomes 10000, length 9000.
                if (item.mCutEndMs > item.mAudioDurationMs) {
                    item.mCutEndMs = item.mAudioDurationMs;
                    tempCutMs = item.mAudioDurationMs - item.mCutStartMs;
                }
                // 截取后的音频时长，有些文件可能会有些微误差
                if (tempCutMs > 120) {
                    if (composeMaxDurationMs < item.composeStartMs + tempCutMs) {
                        composeMaxDurationMs = item.composeStartMs + tempCutMs;
                    }
                } else {
                    //音频时长太短，直接移除
                    i--;
                    convertParam.audioList.remove(item);
                }
            } else {
                //文件不存在，移除
                i--;
                convertParam.audioList.remove(item);
            }
        }
        if (convertParam.audioList.size() <= 0) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // An explicit positive durationMs is kept; otherwise the output ends where the last clip
        // ends.
        if (convertParam.durationMs <= 0) {
            convertParam.durationMs = composeMaxDurationMs;
        }
        //循环需要编码的音频列表，编码成wav格式
        int totalDuration = 0;
        // Clips that still need decoding; totalDuration sums their decoded lengths, which for a
        // repeating clip is the whole output duration.
        List<AudioComposeItem> toDecodeList = new ArrayList<>();
        for (int i = 0; i < convertParam.audioList.size(); i++) {
            if (cancelled) break;
            AudioComposeItem item = convertParam.audioList.get(i);
            //先判断该文件是否已转换过
            item.wavFileName = buildWavFileName(item);

            if (fileExists(item.wavFileName)) {
                //转换后的wav文件已存在
                continue;
            }
            // A non-repeating audio/raw source used from its start to its end is mixed directly
            // without conversion.
            if (!item.isRepeat && isRawWav(item.fileName) &&
                    item.mCutStartMs == 0 &&
                    (item.mCutEndMs == -1 || item.mCutEndMs == item.mAudioDurationMs)) {
                item.wavFileName = item.fileName;
                continue;
            }
            toDecodeList.add(item);
            if (item.isRepeat) {
                // A repeating clip is decoded in loops until it fills the output duration, so its
                // decode cost counts as durationMs.
                totalDuration += convertParam.durationMs;
            } else {
                totalDuration += (item.mCutEndMs - item.mCutStartMs);
            }
        }
        // Progress state is per run and must be cleared before decoding reports anything.
        resetProgress();
        // Example: a 3000 ms cut plus a repeating clip with durationMs 9000 give a total of 12000
        // and weights 0.25 and 0.75. Clips not in toDecodeList get 0, so with nothing to decode
        // the zero total is never divided by.
        itemWeights = new float[convertParam.audioList.size()];
        for (int i = 0; i < convertParam.audioList.size(); ++i) {
            AudioComposeItem item = convertParam.audioList.get(i);
            if (null != item && toDecodeList.contains(item)) {
                if (item.isRepeat) {
                    itemWeights[i] = convertParam.durationMs * 1.0f / totalDuration;
                } else {
                    itemWeights[i] = (item.mCutEndMs - item.mCutStartMs) * 1.0f / totalDuration;
                }
            } else {
                itemWeights[i] = 0;
            }
        }

        if (toDecodeList.size() > 0) {
            // Restores the default split, since an earlier run on this object may have set 0 and
            // 1.
            decodeWeight = 0.6f;
            composeWeight = 0.4f;
            // Decoded one at a time in list order. The boolean result is not checked here;
            // composeAudio drops any clip whose WAV file does not exist.
            for (AudioComposeItem item : toDecodeList) {
                decodeItem(item);
            }
        } else {
            // Every clip is already a usable WAV, so mixing progress fills the whole range.
            decodeWeight = 0;
            composeWeight = 1;
        }

        toDecodeList.clear();
        if (convertParam.audioList.size() <= 0) {
            if (listener != null) {
                listener.onError();
                return;
            }
        }

        AudioComposeItem item = convertParam.audioList.get(0);
        if (null == item) {
            listener.onError();
            return;
        }
        // A negative value means failure.
        int ret = composeAudio();

        //回调
        if (listener != null) {
            // An output of 100 KB (102400 bytes) or less counts as failure and is deleted;
            // available() on a freshly opened FileInputStream is taken as the file size.
            boolean fileSizeOk = false;
            try {
                File file = new File(convertParam.outputFileName);
                if (file.exists()) {
                    FileInputStream in = new FileInputStream(convertParam.outputFileName);
                    if (in.available() > 1024 * 100) {
                        fileSizeOk = true;
                        in.close();
                    } else {
                        in.close();
                        //删除该文件
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancellation is reported as an error even when mixing returned success.
            if (ret < 0 || cancelled || fileSizeOk == false) {
                listener.onError();
            } else {
                listener.onComplete(convertParam.outputFileName);
            }
        }
    }

    /**
     * May be called from another thread. Clearing running makes decodeSegment stop at its next
     * loop check and skip the WAV conversion, and stopProcess stops a mix in progress. Clips not
     * yet reached are still passed to decodeItem, whose decode loop then exits at once.
     */
    public void cancel() {
        cancelled = true;
        running = false;
        if(null != audioUtils) {
            audioUtils.stopProcess();
        }
    }

    @Override
    public void iauaca() {
    }

    @Override
    public void iauacb() {
    }

    @Override
    public void iauacc() {
    }

    //合成音频
    private int composeAudio() {
        // Returns -1 without mixing when cancelled or when no clip is left.
        if (null == convertParam || convertParam.audioList == null || convertParam.audioList.size() == 0 || cancelled) {
            return -1;
        }
        // Stored in the field before mixing so cancel() can reach it.
        audioUtils = new AudioUtils();
        AudioUtils.AudioProgressListener callback = new AudioUtils.AudioProgressListener() {
            @Override
            public void onFinish(boolean success) {

            }

            @Override
            public void onProgress(float progress) {
                // Mix progress is stage 3, mapped into the share that follows decoding.
                reportProgress(3, progress, 0);
            }

            @Override
            public void onStop() {

            }
        };
        audioUtils.setAudioProgressListener(callback);

        //移除那些不支持合成的文件
        for (int i = 0; i < convertParam.audioList.size(); i++) {
            AudioComposeItem item = convertParam.audioList.get(i);
            try {
                if (new File(item.wavFileName).exists()) {
                    //文件已存在 判断是否支持合成
                    if (audioUtils.supportedWavFormat(item.wavFileName)) {
                        //格式支持 不在移除
                        if(item.mAudioDurationMs > 0) {
                            continue;
                        } else {
                            convertParam.audioList.remove(item);
                        }
                    } else {
                        //格式不支持 需要移除
                        convertParam.audioList.remove(item);
                    }
                    i--;
                } else {
                    i--;
                    convertParam.audioList.remove(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (convertParam.audioList.size() <= 0) {
            return -1;
        }

        int ret = -1;
        try {
            // Without this, an old output from an earlier run could pass the 100 KB check after a
            // failed mix.
            File file = new File(convertParam.outputFileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each clip becomes a map with the keys audioVolume, composeStartMs and wavFileName, in
        // list order, for composeAudioSync.
        HashMap[] audioList = new HashMap[convertParam.audioList.size()];
        for (int i = 0; i < convertParam.audioList.size(); i++) {
            AudioComposeItem item = convertParam.audioList.get(i);
            HashMap map = new HashMap<>();
            map.put("audioVolume", item.audioVolume);
            map.put("composeStartMs", item.composeStartMs);
            map.put("wavFileName", item.wavFileName);
            audioList[i] = map;
        }
        // The output length passed here is the durationMs settled in startCompose.
        ret = audioUtils.composeAudioSync(audioList, convertParam.outputFileName, convertParam.outputSampleRate, convertParam.outputChannels, convertParam.durationMs);
        return ret;
    }

    /**
     * Decodes one clip to its WAV cache file and returns whether that worked. The first audio
     * track is chosen, its format configures a platform decoder, and decodeSegment does the
     * reading and writing. The extractor is released on every return path, and so is the codec
     * whenever one was created.
     */
    private boolean decodeItem(AudioComposeItem item) {
        boolean ret = true;
        try {
            File file = new File(tempDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int sampleRate = 44100;
        int channelCount = 2;
        long duration = 0;
        String mime = "";

        // Temp PCM name from the source file name: "/sdcard/a.mp3" gives "a_mp3.data" in tempDir.
        // Any leftover file of that name is deleted first.
        int index = item.fileName.lastIndexOf(File.separator);
        int index1 = item.fileName.lastIndexOf(".");
        String tmpPrefix = "temp";
        if (index > 0 && index1 > 0 && index1 > index) {
            tmpPrefix = item.fileName.substring(index + 1, index1);
            if (index1 + 1 < item.fileName.length()) {
                tmpPrefix = tmpPrefix + "_" + item.fileName.substring(index1 + 1);
            }
        } else if (index > 0) {
            tmpPrefix = item.fileName.substring(index + 1);
        }
        String decodeTmpFileName = tempDir + File.separator + tmpPrefix + ".data";
        try {
            File temp = new File(decodeTmpFileName);
            if (temp.exists()) {
                temp.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean decodeDone = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        MediaCodec codec = null;
        try {
            extractor.setDataSource(item.fileName);
            // Picks the first track whose MIME starts with "audio/". format is reset to null after
            // each other track, so it ends up null when none matches.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
                format = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        // An unreadable source or a file with no audio track fails here after releasing the
        // extractor.
        if (ret == false || format == null) {
            try{
                extractor.release();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
            }
            if (codec != null) {
                try { codec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try { codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {}
            }
            return ret;
        }
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            duration = format.getLong(MediaFormat.KEY_DURATION);
        }
        if (format.containsKey(MediaFormat.KEY_MIME)) {
            mime = format.getString(MediaFormat.KEY_MIME);
        }

        if (duration == 0) {
            duration = getDurationMs(item.fileName);
        }

        // Fails when the track format gives no audio MIME.
        if (mime == null || TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            ret = false;
        }
        if(ret == false) {
            try{
                extractor.release();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
            }
            if (codec != null) {
                try { codec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try { codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {}
            }
            return false;
        }
        //在这里做一个特殊处理
        if("audio/ffmpeg".equals(mime)) {
            mime = "audio/mpeg";
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        }
        try {
            // Here decodeDone only records that the decoder was created, configured and started.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            decodeDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodeDone) {
            ret = decodeSegment(extractor, codec, format, decodeTmpFileName, item);
        } else {
            ret = false;
        }
        try{
            extractor.release();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
        }
        if (codec != null) {
            try { codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try { codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {}
        }
        return ret;
    }

    /**
     * Feeds the extractor's samples from the cut start through the decoder, appends the raw PCM to
     * decodeTmpFileName, then turns that file into a WAV at item.wavFileName. For a repeating clip
     * the cut range is replayed until the output duration is filled, with timestamps continued
     * across loops. Returns false on setup failure, cancellation or conversion failure; the temp
     * file is removed on every exit.
     */
    private boolean decodeSegment(MediaExtractor extractor, MediaCodec codec, MediaFormat format, String decodeTmpFileName, AudioComposeItem item) {
        if (item == null || extractor == null || codec == null || format == null) return false;
        // Index into itemWeights for progress; a clip no longer in the list fails.
        int itemIndex = convertParam.audioList.indexOf(item);
        if (itemIndex == -1) return false;
        String output = item.wavFileName;
        int startMs = item.mCutStartMs;
        int endMs = item.mCutEndMs;
        int duration = item.mAudioDurationMs;
        boolean bRepeat = item.isRepeat;
        // Target decoded length in ms: the whole output duration when repeating, otherwise the cut
        // length.
        int maxDuration = convertParam.durationMs;
        int segmentDuration = endMs - startMs;
        if (!bRepeat) {
            maxDuration = segmentDuration;
        }
        FileOutputStream fosTmpFile = null;
        BufferedOutputStream bosTmpFile = null;
        boolean decodeDone = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int waitInputCount = 0;
        int waitOutputCount = 0;
        int loopRepeat = 0;
        long oldPosition = 0;
        int sampleSize = 0;
        // Each dequeue call waits at most 10 ms.
        int timeoutUs = 10000;
        try {
            // Timestamp of the first sample, clamped to 0; every cut time is measured from it.
            oldPosition = extractor.getSampleTime();
            if (oldPosition < 0) oldPosition = 0;
            int seekMs = startMs;
            // SEEK_TO_PREVIOUS_SYNC may land well before the target, so the loop below steps
            // forward until the current sample is less than 500 ms before the cut start. Example:
            // start 3000 with a sync point at 1000 advances until the sample is beyond 2500 ms.
            // Reaching end of stream first fails the clip.
            long seek = (long) seekMs * 1000 + oldPosition;
            extractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (seekMs > 0) {
                //向前快进
                boolean isEnd = false;
                while (!isEnd) {
                    long curTime = extractor.getSampleTime();
                    if (seekMs + oldPosition / 1000 - curTime / 1000 < 500) {
                        break;
                    }
                    isEnd = !extractor.advance();
                }
                if (isEnd) {
                    return false;
                }
            }
            try {
                File tmpFile = new File(decodeTmpFileName);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                File file = new File(decodeTmpFileName);
                fosTmpFile = new FileOutputStream(file);
                bosTmpFile = new BufferedOutputStream(fosTmpFile, 64 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Buffer arrays from the older MediaCodec API; the output array is refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // Each pass queues input (one sample in normal mode, as many as free buffers allow in
            // repeat mode), then polls for one output buffer, until end of stream or cancel.
            while (running && !decodeDone) {
                //decoder stage
                while (!inputDone && running) {
                    int inIndex = codec.dequeueInputBuffer(timeoutUs);
                    if (inIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // After more than 100 consecutive empty polls, roughly one second with the
                        // 10 ms timeout, input gives up: it tries once more to queue end of stream
                        // and stops feeding.
                        waitInputCount++;
                        if (waitInputCount > 100) {
                            int eosIndex = codec.dequeueInputBuffer(timeoutUs);
                            if (eosIndex >= 0) {
                                codec.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            inputDone = true;
                            break;
                        } else {
                            // No free input buffer right now, so the loop moves on to drain
                            // output.
                            break;
                        }
                    } else {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        sampleSize = extractor.readSampleData(buffer, 0);

                        long sampleTime = extractor.getSampleTime();
                        //如果是重复模式，循环解码音频
                        if (bRepeat) {
                            //正在循环
                            //判断是否已经超过最大循环时长
                            long sampleOffsetTime = sampleTime - oldPosition - startMs * 1000;
                            // Repeat mode lays the loops end to end: offset = position inside the
                            // cut plus loopRepeat full cut lengths. Example: cut 2000..5000,
                            // second loop (loopRepeat 1), sample at 2500 ms with the first sample
                            // at 0 gives 500 + 3000 = 3500 ms.
                            sampleOffsetTime = sampleOffsetTime + loopRepeat * (long) (segmentDuration) * 1000;
                            // Once the output would come within 100 ms of the target, end of
                            // stream is queued instead of the sample.
                            if ((sampleOffsetTime / 1000) > (maxDuration - 100)) {
                                //超过最大循环时长了
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                                break;
                            }
                            if (sampleSize >= 0) {
                                codec.queueInputBuffer(inIndex, 0, sampleSize, sampleOffsetTime, extractor.getSampleFlags());
                            }
                            extractor.advance();
                            waitInputCount = 0;
                            waitOutputCount = 0;
                            long curSampleTime = extractor.getSampleTime();
                            int curSampleMs = (int) (curSampleTime / 1000);
                            // Near the cut end (50 ms before it) or the file end (150 ms before
                            // it) the next loop starts: the counter rises and the extractor seeks
                            // back to the cut start.
                            if (curSampleMs > endMs - 50 || curSampleMs > duration - 150) {
                                loopRepeat++;
                                extractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            }
                            //小于开始
                            while (!inputDone && curSampleTime / 1000 < startMs - 50) {
                                // Skips samples that the backward seek left more than 50 ms before
                                // the cut start; running out of samples ends input.
                                curSampleTime = extractor.getSampleTime();
                                inputDone = !extractor.advance();
                            }
                            // Repeat mode keeps feeding while input buffers are free.
                            continue;
                        }
                        // Normal mode ends input at the cut end measured from the first sample; an
                        // endMs of -1 means reading to the end of the file.
                        if (endMs != -1 && (sampleTime - oldPosition) >= endMs * 1000) {
                            //音频素材循环完毕了 跳转到结束状态
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                            break;
                        }
                        // A read of 0 or fewer bytes means the extractor has run out, which is
                        // sent as end of stream.
                        if (sampleSize > 0) {
                            codec.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, extractor.getSampleFlags());
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        extractor.advance();
                        waitInputCount = 0;
                        waitOutputCount = 0;
                        // Normal mode feeds one sample per pass before checking output.
                        break;
                    }
                }
                //output result
                if (running && !decodeDone) {
                    int inIndex = codec.dequeueOutputBuffer(info, timeoutUs);
                    // Once input has ended, more than 50 consecutive empty polls (about half a
                    // second) end decoding even without an end-of-stream buffer.
                    if (inIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        waitOutputCount++;
                        if (inputDone && waitOutputCount > 50) {
                            decodeDone = true;
                        }
                    } else if (inIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                        waitOutputCount = 0;
                    } else if (inIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The decoder's actual output format replaces the track format, so the WAV
                        // is written with the decoded sample rate, channel count and PCM encoding.
                        format = codec.getOutputFormat();
                        waitOutputCount = 0;
                    } else {
                        // Codec config data holds no audio; it is released unwritten and the loop
                        // restarts at the input stage.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            codec.releaseOutputBuffer(inIndex, false);
                            waitOutputCount = 0;
                            continue;
                        }
                        // Copies the valid region out of the decoder's buffer, because the buffer
                        // goes back to the codec below.
                        if (info.size > 0) {
                            ByteBuffer btbuffer = outputBuffers[inIndex];
                            btbuffer.position(info.offset);
                            btbuffer.limit(info.offset + info.size);
                            byte[] temp = new byte[info.size];
                            btbuffer.get(temp, 0, info.size);
                            btbuffer.position(info.offset);
                            try {
                                bosTmpFile.write(temp, 0, temp.length);
                                // Repeat-mode timestamps already start at 0; normal mode subtracts
                                // the first-sample time and the cut start. Example: cut 2000..5000
                                // and a buffer at 3,500,000 µs give (3500000 - 2000000) / 1000 /
                                // 3000 = 0.5.
                                float decodeProgress = (bRepeat ? info.presentationTimeUs : info.presentationTimeUs - oldPosition - startMs * 1000L) / 1000.0f / maxDuration;
                                reportProgress(1, decodeProgress, itemIndex);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decodeDone = true;
                        }
                        codec.releaseOutputBuffer(inIndex, false);
                        waitOutputCount = 0;
                    }
                }
            }

            boolean ret = false;
            // After cancel nothing is converted and false is returned.
            if (running) {
                //解码完毕 合成音频
                bosTmpFile.flush();
                // Defaults of 44100 Hz, two channels and 16-bit apply only where the output format
                // lacks the key or reading it throws.
                int sampleRate = 44100;
                int channelCount = 2;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                if (format != null) {
                    try {
                        sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                    } catch (Exception e) {
                        e.printStackTrace();
                        sampleRate = 44100;
                    }
                    try {
                        channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
                    } catch (Exception e) {
                        e.printStackTrace();
                        channelCount = 2;
                    }
                    try {
                        audioFormat = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : audioFormat;
                    } catch (Exception e) {
                        e.printStackTrace();
                        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    }
                }
                try {
                    // The minimum record buffer size for these values is handed to pcmToWav.
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, audioFormat);
                    // Shared instance whose progress callback is replaced for each clip;
                    // conversion reports as stage 2.
                    AudioEncoder wavRecorder = AudioEncoder.getInstance();
                    wavRecorder.setProgressCallback(new AudioEncoder.EncodeProgressCallback() {
                        @Override
                        public void onProgress(float progress) {
                            reportProgress(2, progress, itemIndex);
                        }
                    });

                    // The PCM temp file is deleted once conversion returns, whatever the result.
                    ret = wavRecorder.pcmToWav(decodeTmpFileName, output, sampleRate, bufferSize, channelCount);
                    try {
                        File file = new File(decodeTmpFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bosTmpFile != null) {
                try {
                    bosTmpFile.flush();
                    bosTmpFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fosTmpFile != null) {
                try {
                    fosTmpFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                File file = new File(decodeTmpFileName);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the container duration in milliseconds. Any failure, including missing metadata that
     * parseInt rejects, yields 0.
     */
    private int getDurationMs(String filename) {
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //这里是本地文件路径
            retriever.setDataSource(filename);
            duration = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release() declares IOException here, which is rethrown unchecked.
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return duration;
    }

    /**
     * Example: "/sdcard/a.mp3" cut 0..5000 without repeat gives the key "a_mp3_s0_e5000_nc". The
     * full source path and key go through FileNames.hash, giving "Tmp_" plus the hash with ".wav" under tempDir.
     * A cut end of -1 is written as "n".
     */
    private String buildWavFileName(AudioComposeItem item) {
        // A null clip gets a name from the current time under a tmp subfolder of tempDir, so no
        // cached file is reused for it.
        if (null == item) {
            return tempDir + "/tmp/tmp_" + System.currentTimeMillis() + ".wav";
        }
        // Base key from the file name, built as in decodeItem; a path with no separator after
        // position 0 keeps "temp".
        int index1 = item.fileName.lastIndexOf(File.separator);
        int index2 = item.fileName.lastIndexOf(".");
        String key = "temp";
        if (index1 > 0 && index2 > 0 && index2 > index1) {
            key = item.fileName.substring(index1 + 1, index2);
            if (index2 + 1 < item.fileName.length()) {
                key = key + "_" + item.fileName.substring(index2 + 1);
            }
        } else if (index1 > 0) {
            key = item.fileName.substring(index1 + 1);
        }
        key = key + "_s" + item.mCutStartMs + "_e";
        if (item.mCutEndMs == -1) {
            key = key + "n";
        } else {
            key = key + item.mCutEndMs;
        }
        if (item.isRepeat) {
            key = key + "_rc";
        } else {
            key = key + "_nc";
        }
        return tempDir + File.separator + "Tmp_" + FileNames.hash(item.fileName + "|" + key) + ".wav";
    }

    /**
     * False for null or empty names and whenever the check throws.
     */
    private boolean fileExists(String fileName) {
        boolean exist = false;
        if (fileName != null && !TextUtils.isEmpty(fileName)) {
            try {
                File file = new File(fileName);
                if (file.exists()) {
                    exist = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exist;
    }

    /**
     * Looks only at the first track whose MIME begins with "audio" and reports whether it is
     * audio/raw; an unreadable file counts as not raw.
     */
    private boolean isRawWav(String filename) {
        boolean israw = false;
        if (filename != null && !TextUtils.isEmpty(filename)) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filename);
            } catch (Exception e) {
                return israw;
            }
            for(int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio")) {
                    if(mime.equals(MediaFormat.MIMETYPE_AUDIO_RAW)) {
                        israw = true;
                    }
                    break;
                }
            }
            try {
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return israw;
    }

    /**
     * Progress state for one run, cleared by resetProgress: the highest clip index reached, the
     * summed weight of finished clips, and the last reported value in thousandths.
     */
    int lastItemIndex = 0;

    float accumulatedProgress = 0.0f;
    int lastPercent = 0;
    //stage 1 解码，2 转换为wav，3 合成
    private void reportProgress(int stage, float progress, int itemIndex) {
        if (listener != null) {
            float sp = 0;
            // Stages 1 (decode) and 2 (WAV conversion) place the clip's progress inside its
            // weight, then scale the decode total by decodeWeight. Example for stage 2: weights
            // 0.75 and 0.25 with the second clip half converted give 0.75 + 0.25 × (0.8 + 0.2 ×
            // 0.5) = 0.975, which times 0.6 is 0.585.
            if(stage < 3) {
                // Moving to a later item adds the weights of all indexes before it not yet counted
                // to the finished total. An earlier index never moves it back.
                if(itemIndex > lastItemIndex) {
                    for (int k = lastItemIndex; k < itemIndex && k < itemWeights.length; k++) {
                        accumulatedProgress += itemWeights[k];
                    }
                    lastItemIndex = itemIndex;
                }
                // An index beyond the weights leaves sp at 0, which is never reported because it
                // does not exceed lastPercent.
                if(itemIndex < itemWeights.length) {
                    if (stage == 1) {
                        // Example: with weights 0.75 and 0.25 and the second item half decoded,
                        // the decode share is 0.75 + 0.25 × 0.8 × 0.5 = 0.85, then scaled by decodeWeight.
                        sp = accumulatedProgress + itemWeights[itemIndex] * composeBase * progress;
                    } else {
                        sp = accumulatedProgress + itemWeights[itemIndex] * (composeBase + composeRatio * progress);
                    }
                    sp = sp * decodeWeight;
                }
            } else {
                // Mixing fills the rest: with decodeWeight 0.6, halfway through the mix gives 0.6
                // + 0.4 × 0.5 = 0.8.
                sp = decodeWeight + composeWeight * progress;
                accumulatedProgress = sp;
            }
            if (sp < 0) sp = 0;
            if (sp > 1) sp = 1;

            // Only a rise of at least one thousandth is reported, so the listener gets at most
            // 1000 calls per run and never a lower value.
            int percent = (int)(sp * 1000);
            if (percent > lastPercent) {
                lastPercent = percent;
                listener.onProgress(sp);
            }
        }
    }

    /**
     * Called by startCompose before any decoding; without it a second run would report nothing
     * until it passed the previous run's last value.
     */
    private void resetProgress() {
        lastItemIndex = 0;
        accumulatedProgress = 0.0f;
        lastPercent = 0;
    }

}
