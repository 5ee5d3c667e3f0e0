package org.ixvoro.audioutils.jninative;

/**
 * One track of a mix (AudioComposer): its file, the part of it that is used, where that part starts
 * on the output's time line, whether it repeats to the output's end, and its volume.
 */
public class AudioComposeItem {
    public String fileName;
    /** Length of the file in ms; 0 or less: read from the file. */
    public int mAudioDurationMs = 0;
    /** The part used, in ms of the file; an end of 0 or less means its end. */
    public int mCutStartMs = 0;
    public int mCutEndMs = -1;
    /** Start of the part on the output's time line, in ms. */
    public int composeStartMs = 0;
    /** The part is played again and again up to the output's end. */
    public boolean isRepeat = false;
    /** Gain, 1 = as recorded. */
    public float audioVolume = 1.0f;
    /** The decoded part as a 16-bit WAV, set by AudioComposer. */
    public String wavFileName;
}
