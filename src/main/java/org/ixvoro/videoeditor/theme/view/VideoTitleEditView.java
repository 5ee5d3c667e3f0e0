/*
 * A panel for head and end title options: toggles that mark the head and end as checked, previews
 * of each one's sticker bitmap, and apply, start, delete, left and right buttons, each forwarding
 * to a TitleClickListener. The checked flags live in fields while the user toggles. The apply
 * buttons copy both flags into the TitleState given to setHeadEndText, which is the caller's own
 * object. Each draw pass pulls the preview bitmaps from that state. setHeadEndText must receive a
 * non-null state before the view draws or an apply button is clicked, since both read titleState
 * directly.
 */
package org.ixvoro.videoeditor.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.zhanghai.android.materialprogressbar.R;
import org.ixvoro.sys.stickerkit.core.Sticker;

/**
 * Allows editing head and end
 */
public class VideoTitleEditView extends FrameLayout {

    /**
     * The committed head and end flags and the stickers whose bitmaps the previews show. It is
     * shared by reference with whoever passed it to setHeadEndText.
     */
    public static class TitleState {
        public boolean headChecked = false;
        public boolean endChecked = false;
        public Sticker headBitmap;
        public Sticker endBitmap;
    }

    private View leftButton;
    private View rightButton;
    private View startButton;
    private View headApplyButton;
    private View deleteButton;
    private View endApplyButton;
    private ImageView headPreview;
    private ImageView endPreview;
    /**
     * Working flags changed by the toggles. They can differ from titleState until an apply button
     * copies them over.
     */
    private boolean headChecked = false;
    private boolean endChecked = false;
    private TitleState titleState;
    private TitleClickListener listener;

    private View headSelected;
    private View endSelected;
    private View headHighlight;
    private View endHighlight;

    public VideoTitleEditView(Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_video_title_edit, this, true);

        startButton = findViewById(R.id.title_start_btn);
        headApplyButton = findViewById(R.id.title_head_apply);
        deleteButton = findViewById(R.id.title_delete);
        endApplyButton = findViewById(R.id.title_end_apply);
        headPreview = (ImageView) findViewById(R.id.title_head_preview);
        endPreview = (ImageView) findViewById(R.id.title_end_preview);
        headSelected = findViewById(R.id.title_head_selected);
        endSelected = findViewById(R.id.title_end_selected);
        headHighlight = findViewById(R.id.title_head_highlight);
        endHighlight = findViewById(R.id.title_end_highlight);
        leftButton = findViewById(R.id.title_left_btn);
        rightButton = findViewById(R.id.title_right_btn);

        // The empty listeners make these panels clickable, so taps on them are consumed and do
        // nothing else.
        findViewById(R.id.title_panel_a).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {}
        });

        findViewById(R.id.title_panel_b).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

        findViewById(R.id.title_head_toggle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the working flag and updates the indicators; the listener hears only when
                // the flag turns on. From false, a click gives true and onHeadToggled, and a
                // second click gives false with no callback.
                setHeadSelect(!headChecked);
                if (headChecked) {
                    if (listener != null) {
                        listener.onHeadToggled();
                    }
                }
            }
        });

        findViewById(R.id.end).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the head toggle, for the end: only turning the flag on calls
                // onEndToggled.
                setEndSelect(!endChecked);
                if (endChecked) {
                    if (listener != null) {
                        listener.onEndToggled();
                    }
                }
            }
        });

        headApplyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags are committed, not just the head's, before the listener is told.
                titleState.headChecked = headChecked;
                titleState.endChecked = endChecked;

                if (listener != null) {
                    listener.onHeadApplied();
                }
            }
        });

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onStartClick();
                }
            }
        });

        endApplyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits both flags just as the head apply button does, then reports
                // onEndApplied.
                titleState.headChecked = headChecked;
                titleState.endChecked = endChecked;

                if (listener != null) {
                    listener.onEndApplied();
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
        });

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLeftClick();
                }
            }
        });

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRightClick();
                }
            }
        });

        headPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onHeadPreviewClick();
                }
            }
        });

        endPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onEndPreviewClick();
                }
            }
        });
    }

    public interface TitleClickListener {

        void onCancelClick();
        void onLeftClick();
        void onRightClick();
        void onHeadApplied();
        void onEndApplied();
        void onHeadToggled();
        void onEndToggled();
        void onHeadPreviewClick();
        void onEndPreviewClick();
        void onStartClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // On every draw pass a null sticker, null bitmap or recycled bitmap clears the preview, so
        // a recycled bitmap is not handed to the ImageView; the children draw afterwards.
        if (titleState.headBitmap != null && titleState.headBitmap.getBitmap() != null
                && !titleState.headBitmap.getBitmap().isRecycled()) {
            headPreview.setImageBitmap(titleState.headBitmap.getBitmap());
        } else {
            headPreview.setImageBitmap(null);
        }

        if (titleState.endBitmap != null && titleState.endBitmap.getBitmap() != null
                && !titleState.endBitmap.getBitmap().isRecycled()) {
            endPreview.setImageBitmap(titleState.endBitmap.getBitmap());
        } else {
            endPreview.setImageBitmap(null);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public void refreshEndPreview() {
        // Updates the end preview at once instead of at the next draw; a null sticker or recycled
        // bitmap clears it.
        if (titleState.endBitmap != null && !titleState.endBitmap.getBitmap().isRecycled()) {
            endPreview.setImageBitmap(titleState.endBitmap.getBitmap());
        } else {
            endPreview.setImageBitmap(null);
        }
    }

    public void refreshHeadPreview() {
        // Head counterpart of refreshEndPreview: a null sticker or recycled bitmap clears the
        // preview.
        if (titleState.headBitmap != null && !titleState.headBitmap.getBitmap().isRecycled()) {
            headPreview.setImageBitmap(titleState.headBitmap.getBitmap());
        } else {
            headPreview.setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public VideoTitleEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public VideoTitleEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public void setEndSelect(boolean selected) {
        // Stores the flag and mirrors it onto the selected state of two indicator views. No
        // listener is called, so restoring state from setHeadEndText fires no callback.
        this.endChecked = selected;

        if (selected) {
            endSelected.setSelected(true);
            endHighlight.setSelected(true);
        } else {
            endSelected.setSelected(false);
            endHighlight.setSelected(false);
        }
    }

    public void setHeadEndText(TitleState state) {
        // A null state is ignored and the previous one kept. Otherwise the caller's object itself
        // is stored, so later applies write into it, and the working flags and indicators are
        // reset from it.
        if (state != null) {
            this.titleState = state;
            setHeadSelect(state.headChecked);
            setEndSelect(state.endChecked);
        }
    }

    public void setHeadSelect(boolean selected) {
        // Same as setEndSelect, for the head indicators, with no listener call.
        this.headChecked = selected;

        if (selected) {
            headSelected.setSelected(true);
            headHighlight.setSelected(true);
        } else {
            headSelected.setSelected(false);
            headHighlight.setSelected(false);
        }
    }

    public void setOnVideoTitleClickListener(TitleClickListener listener) {
        // Replaces any earlier listener; every click handler checks for null, so passing null
        // silences all callbacks.
        this.listener = listener;
    }
}
