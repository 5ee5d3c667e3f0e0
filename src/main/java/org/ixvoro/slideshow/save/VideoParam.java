/*
 * Holds encoder settings for video output: static defaults for size, frame rate, bit rate,
 * keyframe interval and the AVC MIME type, plus one lazily created shared instance. The instance
 * copies the bit rate, interval and output path, and its constructor checks that the device has an
 * encoder for that MIME type. getInstance uses double-checked locking on a volatile field, so the
 * codec scan runs once when it succeeds. If the scan throws, no instance is stored and the next
 * call scans again.
 */
package org.ixvoro.slideshow.save;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import common.app.storage.AppStorage;

import org.ixvoro.slideshow.useless.ISave;

public class VideoParam implements ISave{
    private static final String TAG = "VideoParam";
    private static final boolean DEBUG = false;
    
    public static int VIDEO_WIDTH = 720;
    public static int VIDEO_HEIGHT = 720;
    public static int FPS = 25;
    /**
     * 4*1024*1024 = 4,194,304 bits per second.
     */
    public static final int BPS = 4*1024*1024;//4M,bit rate
    public static final int IFI = 1;//I frame interval /s
    public static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String SDCARD = AppStorage.getRootDir().getPath();
    /**
     * Built once when the class loads, from the width and height at that moment; with the defaults
     * it ends in "/1Test_720x720_4.mp4". Later changes to VIDEO_WIDTH or VIDEO_HEIGHT do not
     * change it.
     */
    public static final String OUTPUT = SDCARD + "/1"+ "Test_"+VIDEO_WIDTH+"x"+VIDEO_HEIGHT+"_4.mp4";
    public static int duration =0;
    public static int ImageIconSize = 100;

    private volatile static VideoParam sInstance = null;
    private static final Object sSyncObj = new Object();
    public final int mBps;
    public final int mIfi;
    public final String mOutput ;
    public final String mMime;
    
    private VideoParam() {
        mBps = BPS;
        mIfi = IFI;
        mOutput = OUTPUT;
        int numCodecs = MediaCodecList.getCodecCount();
        String result = null;
        // Every codec is scanned, and result is set only when an encoder lists exactly MIME, so a
        // found result always equals MIME.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (MIME.equals(type)) {
                        result = type;
                    }
                }
            }
        }
        // The exception leaves the constructor through getInstance, and sInstance stays null.
        if (result == null) {
            throw new UnsupportedOperationException(String.format("Not support MIME: %s", MIME));
        }
        mMime = result;
    }
    
    public static VideoParam getInstance() {   
        if (sInstance == null) {   
            synchronized(sSyncObj) {   
                if (sInstance == null) {   
                    sInstance = new VideoParam();   
                }   
            }   
        }   
        return sInstance;   
    } 
    
    @Override
	public void isa() {
	}

	@Override
	public void isc() {
	}

	@Override
	public void isb() {
	}
}
