/*
 * Animated sticker that decodes a GIF with GifDecoder and draws the frame for a given time into
 * one reused bitmap, which it hands to the base Sticker through setBitmap. loadFromAssets and
 * loadFromFile record the source kind (0 for assets, 1 for files) and the path, then call loadGif,
 * which replaces any earlier decoder and bitmap and shows frame 0. updateFrame does nothing until
 * a GIF is loaded. Width and height come from the decoder while it exists, and from the base class
 * otherwise. release frees both the decoder and the bitmap.
 */
package org.ixvoro.slideshow.sticker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.useless.ISlideShowSticker;

public final class GifSticker extends Sticker implements ISlideShowSticker {
    private GifDecoder gifDrawable;
    private Bitmap frameBitmap;
    private int currentFrame = 0;
    private String source;
    private int sourceType;
    private int timeOffset = 0;

    public GifSticker(int stickerType) {
        super(stickerType);
    }

    /**
     * If the GifDecoder constructor throws IOException, the old decoder has already been recycled
     * and the field is null.
     */
    private void loadGif(InputSource gifSource) throws IOException {
        // recycle previous gif
        if(gifDrawable != null){
            gifDrawable.recycle();
            gifDrawable = null;
        }

        gifDrawable = new GifDecoder(gifSource);
        // begin from 0
        currentFrame = 0;
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        // Sized to the GIF's canvas so that seekToFrame can render any frame into it.
        frameBitmap = Bitmap.createBitmap(gifDrawable.getWidth(),gifDrawable.getHeight(), Bitmap.Config.ARGB_8888);
        gifDrawable.seekToFrame(currentFrame, frameBitmap);
        setBitmap(frameBitmap);
    }

    @Override
    public void release() {
        // After release, gifDrawable is null, so updateFrame returns false and the size getters
        // fall back to the base class.
        super.release();
        if (gifDrawable != null) {
            gifDrawable.recycle();
        }
        gifDrawable = null;
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        frameBitmap = null;
    }

    @Override
    public int getHeight() {
        if(gifDrawable != null){

            return gifDrawable.getHeight();
        }
        return super.getHeight();
    }

    @Override
    public int getWidth() {
        if(gifDrawable != null){
            return gifDrawable.getWidth();
        }
        return super.getWidth();
    }



    public String getSource() {
        return source;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void loadFromAssets(AssetManager assetManager, String filePath) throws IOException {
        this.sourceType = 0;
        this.source = filePath;
        loadGif(new InputSource.AssetSource(assetManager, filePath));
    }

    public void loadFromFile(String filePath) throws IOException {
        this.sourceType = 1;
        this.source = filePath;
        loadGif(new InputSource.FileSource(filePath));
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }
    // updateFrame, it will animated when time change
    public boolean updateFrame(int timeMillis) {
        if(gifDrawable != null){
            // Guards the modulo below: a duration of 0 would make % throw ArithmeticException.
            if (gifDrawable.getDuration() <= 0) return false;
            // Example: frames of 100 ms each (300 ms in total) with offset 0 and time 1420 give
            // 1420 % 300 = 220. Running sums of 100 and 200 are passed, and frame 2 is chosen when
            // the sum reaches 300. Java's % keeps the sign of the left side, so a time before
            // timeOffset gives a negative value, and the next check rejects it.
            int loopDuration = (timeMillis - timeOffset) % gifDrawable.getDuration();
            int tmpTotalDuration = 0;
            if(loopDuration < 0) return false;
            for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) {
                if (loopDuration >= tmpTotalDuration){
                    tmpTotalDuration += gifDrawable.getFrameDuration( i);
                    if ( loopDuration <= tmpTotalDuration ){
                        // True is returned only when the frame changes. A time exactly on a
                        // boundary matches the earlier frame first; if that frame is already
                        // current, the loop goes on and selects the next one.
                        if (currentFrame != i){
                            currentFrame = i;
                            if (frameBitmap == null || frameBitmap.isRecycled()) {
                                // Rebuilt only when missing or recycled, and then in ARGB_4444
                                // rather than the ARGB_8888 used by loadGif.
                                frameBitmap = Bitmap.createBitmap(gifDrawable.getWidth(),gifDrawable.getHeight(),Bitmap.Config.ARGB_4444);
                            }

                            gifDrawable.seekToFrame(currentFrame, frameBitmap);
                            setBitmap(frameBitmap);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

	@Override
	public void issga() {
	}

	@Override
	public void issgb() {
	}

	@Override
	public void issgc() {
	}
}
