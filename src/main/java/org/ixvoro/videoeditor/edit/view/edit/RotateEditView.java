/*
 * Four buttons for rotating and flipping a layer, each reporting one step to an OnRotateListener.
 * The view keeps its own running rotation and flip flags. The listener receives only the change
 * made by that click: a rotation of 90 or 270 degrees, or a flip flag set to true, never the
 * accumulated state.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.ixvoro.videoeditor.R;

public class RotateEditView extends FrameLayout {
    /**
     * Only set at its declaration, so every event passes false.
     */
    private boolean locked = false;

    /**
     * Accumulates degrees without wrapping; for example, three right turns give 270, and a left
     * turn after that gives 540.
     */
    int rotation = 0;
    boolean flipHorizontal = false;
    boolean flipVertical = false;

    OnRotateListener listener;

    public RotateEditView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_layer_rotate, this, true);

        findViewById(R.id.left_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A left turn is sent as 270 degrees clockwise rather than as a negative angle.
                rotation = rotation + 270;
                if (listener != null) {
                    listener.onRotateChanged(locked, 270, false, false);
                }
            }
        });

        findViewById(R.id.right_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rotation = rotation + 90;
                if (listener != null) {
                    listener.onRotateChanged(locked, 90, false, false);
                }
            }
        });

        findViewById(R.id.flip_horizontal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets true on every click, meaning toggle once, while the local flag
                // alternates.
                flipHorizontal = !flipHorizontal;
                if (listener != null) {
                    listener.onRotateChanged(locked, 0, true, false);
                }
            }
        });

        findViewById(R.id.flip_vertical).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                flipVertical = !flipVertical;
                if (listener != null) {
                    listener.onRotateChanged(locked, 0, false, true);
                }
            }
        });
    }

    public void setOnRotateEditViewListener(OnRotateListener listener) {
        this.listener = listener;
    }

    public interface OnRotateListener {
        void onRotateChanged(boolean locked, int rotation, boolean flipHorizontal, boolean flipVertical);
    }

    public void reset() {
    }
}
