package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.norratec.onlinemusiclibrary.R;

/**
 * The part of a music row that opens below it: a play/pause button (id music_cut_play_btn) and a
 * two-thumb bar that picks the part of the track to use, in percent of the track.
 */
public class MusicCutView extends LinearLayout {

    public interface CutViewListener {
        /**
         * The cut range moved: start and end in percent of the track (0..100). commit is false
         * while a thumb is being dragged and true once it is let go.
         */
        void onCutRangeChanged(int start, int end, boolean commit);

        /** The play/pause button was tapped. */
        void onCutViewEvent();
    }

    private final DoubleSeekBar seekBar;
    private final View playButton;
    private CutViewListener listener;

    public MusicCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_music_cut, this, true);
        playButton = findViewById(R.id.music_cut_play_btn);
        seekBar = (DoubleSeekBar) findViewById(R.id.music_cut_seekbar);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCutViewEvent();
            }
        });
        seekBar.setOnSeekBarChangeListener(new DoubleSeekBar.OnRangeChangeListener() {
            @Override
            public void onRangeChanged(DoubleSeekBar bar, int leftProgress, int rightProgress, boolean commit) {
                if (listener != null)
                    listener.onCutRangeChanged(leftProgress, rightProgress, commit);
            }
        });
    }

    public void setOnMusicCutViewListener(CutViewListener listener) {
        this.listener = listener;
    }

    /** The picture drawn on both thumbs. */
    public void setCutViewBitmap(Bitmap bitmap) {
        seekBar.setCutViewBitmap(bitmap);
        seekBar.invalidate();
    }

    /** Track length in ms, for the time labels above the thumbs. */
    public void setMusicDuration(int duration) {
        seekBar.setMusicDuration(duration);
        seekBar.invalidate();
    }

    /** True shows the button as playing (selected: pause sign), false as stopped (play sign). */
    public void setPlayBtnState(boolean playing) {
        playButton.setSelected(playing);
    }

    /** Redraws the bar. */
    public void refresh() {
        seekBar.invalidate();
    }

    /** Back to the whole track and the stopped button. */
    public void reset() {
        playButton.setSelected(false);
        seekBar.requestInit();
        seekBar.invalidate();
    }

    /** Frees the thumb picture. */
    public void release() {
        seekBar.releaseBitmap();
    }
}
