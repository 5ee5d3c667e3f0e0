/*
 * A bottom panel for recording with special effects: cancel and apply buttons plus a horizontal
 * list of every effect from SpecialEffectRepository. List gestures come through
 * RecyclerTouchListener into this view's own callbacks. A long press removes the thumbnail padding
 * and reports the effect as selected; the matching touch-up restores the padding and reports
 * position 0 with no effect. A single tap only reports that an effect was clicked, without a
 * position.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import beauty.musicvideo.videoeditor.videoshow.R;

import org.ixvoro.slideshow.filter.effect.SpecialEffectRepository;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;

public class RecordEffectView extends FrameLayout implements View.OnClickListener, EffectItemListener {

    public interface RecordEffectListener extends VideoEffectView.SpecialEffectListener {
        void onEffectClicked();
    }

    private RecordEffectListener listener;
    protected SpecialEffectAdapter effectAdapter;
    private SpecialEffectRepository effectSource;

    public RecordEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.bottom_effect_record_view, this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnApply).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lvEffect);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));

        // This view itself receives the tap, long-press and touch-up callbacks.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), this));

        effectSource = new SpecialEffectRepository();
        final int count = effectSource.getCount();
        SpecialEffectRes[] effects = new SpecialEffectRes[count];

        for (int j = 0; j < count; j++) {
            effects[j] = effectSource.getRes(j);
        }
        effectAdapter = new SpecialEffectAdapter(getContext(), effects);
        recyclerView.setAdapter(effectAdapter);
    }

    /*
     * Called when the touch on an item is released or cancelled
     */
    @Override
    public void onTouchUp(RecyclerView.ViewHolder holder) {
        // Only a touch-up that ends a long press does anything. The flag also stops the repeated
        // cancels that RecyclerTouchListener sends, while the finger moves over other items, from
        // repeating the release.
        if (!longPressed || listener == null) {
            return;
        }

        SpecialEffectAdapter.EffectViewHolder viewHolder = (SpecialEffectAdapter.EffectViewHolder) holder;

        View thumbView = viewHolder.imageView;
        if (thumbView != null) {
            int padding = (int) getResources().getDimension(R.dimen.effect_cell_cover_padding);
            thumbView.setPadding(padding, padding, padding, padding);
        }
        // The flag is cleared before the listener is notified, so later touch-ups from the same
        // gesture are ignored.
        longPressed = false;
        listener.onEffectSelected(0, null);

    }

    @Override
    public void onSingleTap(RecyclerView.ViewHolder holder, final int position) {
        if (listener != null) {
            listener.onEffectClicked();
        }
    }

    /**
     * Records whether the current gesture is a long press; onLongPress sets it and onTouchUp reads
     * and clears it.
     */
    private boolean longPressed = false;

    @Override
    public void onLongPress(RecyclerView.ViewHolder holder, final int position) {
        // Set before the try, so the touch-up still restores padding and sends the release even
        // when the body below throws.
        longPressed = true;
        try {
            SpecialEffectAdapter.EffectViewHolder viewHolder = (SpecialEffectAdapter.EffectViewHolder) holder;

            View thumbView = viewHolder.imageView;
            if (thumbView != null) {
                thumbView.setPadding(0, 0, 0, 0);
            }
            if (listener != null) {
                listener.onEffectSelected(position, effectSource.getRes(position));
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onClick(View v) {

        // Without a listener the buttons do nothing.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    listener.onCancel();
                    break;
                case R.id.btnApply:
                    listener.onApply();
                    break;
                default:
                    break;
            }
        }
    }

    public void setSpecialEffectViewListener(RecordEffectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRelease() {
    }
}
