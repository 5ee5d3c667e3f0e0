/*
 * Lets the user pick a video background, either a blur or a solid color, and reports each choice
 * through VideoBgListener. The blur button reports the current blur size and hides the color
 * gallery's pointer, while the color button reports the current color and shows the pointer. The
 * seek bar turns its progress into a blur size when a drag ends, and the gallery updates the color
 * on each selection. setMaxBlurSize, setBlurSize and setPointTo set the controls from outside.
 */
package org.ixvoro.videoeffect.widget;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.sys.picker.listener.OnColorSelectedListener;
import org.ixvoro.sys.widget.colorgallery.ColorGalleryView;
import org.ixvoro.videoeffect.useless.IWidget;

public class VideoBgBar extends RelativeLayout implements IWidget {

    /**
     * True from the end of initView until the first color selection that arrives while a listener
     * is set; that selection is not reported.
     */
    private boolean initialized = false;
    private VideoBgListener listener;
    /**
     * Blur size at full seek-bar progress; blur size and progress convert through it in both
     * directions.
     */
    private int maxBlurSize = 16;
    /**
     * Current blur size; the blur button reports it, and it is updated when a seek-bar drag ends.
     */
    private int blurSize = 16;
    private SeekBar blurSeekBar = null;
    private ColorGalleryView colorGallery;
    /**
     * Current color, opaque black until the gallery reports a selection.
     */
    private int color = 0xff000000;
    Handler handler = new Handler();
    private Context context;

    public VideoBgBar(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_video_blur_bar, this, true);

        findViewById(R.id.btn_blur_bg).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onBlurChanged(blurSize);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (colorGallery != null)
                            colorGallery.setGalleryPointerViewVisibility(false);
                    }
                });

            }

        });

        findViewById(R.id.btn_color_bg).setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onColorChanged(color);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (colorGallery != null)
                            colorGallery.setGalleryPointerViewVisibility(true);
                    }
                });

            }

        });

        blurSeekBar = (SeekBar) findViewById(R.id.seekbarBlurSize);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer math: with max 16 and progress 70, 16*70/100 = 11. The blur is reported
                // only when the drag ends, not while it moves.
                blurSize = (maxBlurSize * seekBar.getProgress() / 100);

                if (listener != null)
                    listener.onBlurChanged(blurSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag hides the gallery pointer, as the blur button does.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (colorGallery != null)
                            colorGallery.setGalleryPointerViewVisibility(false);
                    }
                });
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        colorGallery = (ColorGalleryView) findViewById(R.id.gallery);
        colorGallery.setFocusable(true);
        colorGallery.setupGallery(10, 40, 0, true);
        colorGallery.setListener(new OnColorSelectedListener() {

            @Override
            public void onColorSelected(int selectedColor) {
                color = selectedColor;
                // The flag is cleared only when a listener is set, so with no listener the skip
                // waits for the first selection after one is attached. A skipped selection still
                // updates color but leaves the pointer unchanged.
                if (listener != null) {
                    // The first selection after initialization is not reported.
                    if (initialized) {
                        initialized = false;
                        return;
                    }
                    listener.onColorChanged(color);
                }
                // After a reported selection the pointer is shown, as the color button does.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setGalleryPointerViewVisibility(true);
                    }
                });
            }
        });
        initialized = true;
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }

    public void setBlurSize(int size) {
        blurSize = size;
        // 更新blur size seekbar
        int progress = (size * 100 / maxBlurSize);
        if (blurSeekBar != null)
            blurSeekBar.setProgress(progress);
    }

    public void setGalleryPointerViewVisibility(boolean isVisible) {
        if (colorGallery != null)
            colorGallery.setGalleryPointerViewVisibility(isVisible);
    }

    /**
     * Only stores the new max; the seek bar is not moved, and later drags and setBlurSize calls
     * use the new value.
     */
    public void setMaxBlurSize(int size) {
        maxBlurSize = size;
    }

    public void setOnVideoBgListener(VideoBgListener listener) {
        this.listener = listener;
    }

    public void setPointTo(int color) {
        if (colorGallery != null) {
            // The parameter is reused to hold the color's index in ColorList; -1 means the color
            // is not listed, and the gallery stays where it is.
            color = ColorList.indexOf(color);
            if (color != -1)
                colorGallery.setPointTo(color);
        }
    }

    public void reset() {

    }

    /**
     * onBlurChanged receives the blur size and onColorChanged the selected color.
     */
    public interface VideoBgListener {
        void onBlurChanged(int radius);

        void onColorChanged(int color);
    }
}
