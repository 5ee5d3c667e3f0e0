/*
 * Builds an effect-editing bar. It inflates popwin_layout_add_effect_bar into itself, fills its
 * ListView with an EffectListAdapter that shows indicators, and wires an add button. List events
 * go out through SpecialEffectEditBarListener: seek changes are forwarded directly, item clicks
 * are forwarded and then refresh the list, and add clicks are posted to the handler before being
 * reported. The add button is visible only while the SpecialEffectManager is absent or empty; both
 * an item click and setSpecialEffectManager re-check this. Callers set the listener and the
 * manager after construction and call release to free the adapter.
 */
package org.ixvoro.videoeffect.widget;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.ixvoro.slideshow.filter.effect.EffectListAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.videoeffect.useless.IWidget;

public class SpecialEffectEditBar extends LinearLayout implements IWidget {
    ListView listView;
    ImageView addButton = null;
    SpecialEffectEditBarListener effectListener;
    EffectListAdapter effectAdapter;
    SpecialEffectManager effectManager;
    /**
     * Created on the constructing thread's looper; every deferred update in this bar is posted to
     * it.
     */
    Handler handler = new Handler();
    private Context context;

    public SpecialEffectEditBar(Context context) {
        super(context);
        this.context = context;
        initView(context);

    }

    /**
     * Needs listView and addButton already found, which initView does before calling this.
     */
    private void setupEffectList() {
        effectAdapter = new EffectListAdapter(this.context);
        effectAdapter.setIndicatorVisible(true);
        effectAdapter.setItemListener(new EffectListAdapter.EffectItemListener() {

            @Override
            public void onSeekChanged(int id, float leftValue, float rightValue, boolean inChangingProgress) {
                if (effectListener != null)
                    effectListener.onEffectParamChanged(id, leftValue, rightValue, inChangingProgress);

            }

            @Override
            public void onItemClick(int i) {
                if (effectListener != null)
                    effectListener.onEffectSelected(i);
                // The list is redrawn after the listener has handled the click, so any changes it
                // made to the effects are shown.
                if (effectAdapter != null)
                    effectAdapter.notifyDataSetChanged();

                // The visibility check is posted to run after the current click finishes, so it
                // sees the manager's size after the listener's changes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (effectManager != null) {
                            if (effectManager.size() > 0) {
                                addButton.setVisibility(View.INVISIBLE);
                            } else {
                                addButton.setVisibility(View.VISIBLE);
                            }
                        } else
                            addButton.setVisibility(View.VISIBLE);

                    }
                });
            }
        });

        if (effectManager != null)
            effectAdapter.setEffectManager(effectManager, 0);

        listView.setAdapter(effectAdapter);

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add callback is posted rather than run inside the click handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (effectListener != null)
                                effectListener.onAddClicked();
                        }
                    });
                }
            }
        });
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this bar, so
        // findViewById on this bar finds them.
        inflater.inflate(R.layout.popwin_layout_add_effect_bar, this, true);
        listView = (ListView) findViewById(R.id.specialBarListView);
        addButton = (ImageView) findViewById(R.id.addEffectButton);

        setupEffectList();
    }

    public void release() {
        if (effectAdapter != null) {
            effectAdapter.release();
        }
    }

    public void setSpecialEffectEditBarListener(SpecialEffectEditBarListener listener) {
        effectListener = listener;
    }

    /**
     * Points the adapter at the manager with 0 as the second argument, then redraws the list.
     */
    public void setSpecialEffectManager(SpecialEffectManager manager) {
        effectManager = manager;
        if (effectAdapter != null) {
            effectAdapter.setEffectManager(effectManager, 0);
            effectAdapter.notifyDataSetChanged();
        }

        if (effectManager != null) {
            if (effectManager.size() > 0) {
                addButton.setVisibility(View.INVISIBLE);
                // When effects exist, the list scrolls to the last one after a 400 ms delay, for
                // example to position 2 for three effects; effectManager is read again when the
                // runnable fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null)
                            listView.smoothScrollToPosition(effectManager.size() - 1);
                    }
                }, 400);
            } else
                addButton.setVisibility(View.VISIBLE);
        } else
            addButton.setVisibility(View.VISIBLE);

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

    public void setVideoDuration(int duration) {
        if (effectAdapter != null)
            effectAdapter.setVideoDuration(duration);
    }

    /**
     * onAddClicked comes from the add button and onEffectSelected from the clicked row index;
     * onEffectParamChanged receives the adapter's id, leftValue, rightValue and
     * inChangingProgress, in that order.
     */
    public interface SpecialEffectEditBarListener {
        void onAddClicked();

        void onEffectSelected(int index);

        void onEffectParamChanged(int effectIndex, float intensity, float ratio, boolean userInteraction);
    }
}
