package camera.best.libfacestickercamera.codec.audio;

/**
 * Where an encoder's input comes from.
 */
public enum EncoderConfig {
    /** The encoder's own thread pushes the samples: a file's track, decoded music, the microphone. */
    MEDIA_PUSH,
    /** Frames drawn by GL into the encoder's input surface. */
    SURFACE
}
