package org.ixvoro.audioutils.jninative;

import java.util.ArrayList;
import java.util.List;

/** A mix for AudioComposer: its tracks and the WAV it is written to. */
public class AudioConvertParam {
    public List<AudioComposeItem> audioList = new ArrayList<>();
    /** Length of the output in ms; 0 or less: up to the end of the latest track. */
    public int durationMs = 0;
    public String outputFileName;
    public int outputSampleRate = 44100;
    public int outputChannels = 2;
}
