/*
 * Binds an array of special effects to a RecyclerView. Each row is inflated from frame_effect_item
 * and shows the effect's name and bitmap. The array is held as given, so the item count and the
 * binding reflect whatever it holds, and a null array gives an empty list.
 */
package org.ixvoro.videoeffect.widget;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.videoeffect.useless.IVideoEffectWidget;

class SpecialEffectAdapter extends RecyclerView.Adapter<SpecialEffectAdapter.EffectViewHolder> implements IVideoEffectWidget {
    private Context context;
    private SpecialEffectRes[] effects;

    SpecialEffectAdapter(Context context, SpecialEffectRes[] items) {
        this.context = context;
        effects = items;
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, int position) {
        // Positions past the end of the array are skipped, leaving the row as it was.
        if (effects != null && effects.length > position) {
            SpecialEffectRes res = effects[position];
            holder.titleView.setText(res.getName());
            Bitmap bitmap = res.loadBitmap(context);
            // A missing or recycled bitmap is not set, so the image view keeps its current
            // content.
            if (bitmap != null && !bitmap.isRecycled())
                holder.imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with a null root, so no parent supplies layout parameters for the
        // layout's root.
        View effectView = View.inflate(context, R.layout.frame_effect_item, null);
        return new EffectViewHolder(effectView);
    }

    @Override
    public int getItemCount() {
        return effects != null ? effects.length : 0;
    }

    @Override
    public void ivewa() {

    }

    @Override
    public void ivewb() {

    }

    @Override
    public void ivewc() {

    }

    /**
     * Looks up the image and title views once per row, so binding does not search the row again.
     */
    class EffectViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;

        EffectViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.media_effect_imgview);
            titleView = (TextView) itemView.findViewById(R.id.media_effect_title);
        }
    }
}
