package camera.best.libfacestickercamera.codec.audio;

/**
 * Told when an encoder has its codec ready and when it has stopped and let its track go.
 */
public interface EncoderCallback {
    void onPrepared(BaseEncoder encoder);

    void onStopped(BaseEncoder encoder);
}
