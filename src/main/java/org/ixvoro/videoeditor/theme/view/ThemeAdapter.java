/*
 * Shows ThemeItem entries in a RecyclerView, each row inflated from video_theme_item with a
 * thumbnail, a title and an apply button. The caller's list is held by reference, so its owner can
 * change the contents and then notify the adapter. One position at a time is selected:
 * setSelectedPosition sends Boolean payloads that the payload bind uses to restyle only the
 * affected rows, while a full bind also loads the thumbnail with Glide. Row clicks and apply
 * clicks both go to a single ThemeItemListener. An ad listener field acts only on the ad held in
 * adView.
 */
package org.ixvoro.videoeditor.theme.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

import org.ixvoro.slideshow.view.MyImageView;
import org.ixvoro.videoeditor.R;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    static class ThemeViewHolder extends RecyclerView.ViewHolder {

        View itemClickArea;
        View applyButton;
        public MyImageView thumbView;
        public TextView titleView;
        ViewGroup adContainer;
        public TextView adLabel;
        View progressBar;
        View badge;
        public View overlay;

        ThemeViewHolder(View itemView) {
            super(itemView);
            itemClickArea = itemView.findViewById(R.id.theme_item_click);
            applyButton = itemView.findViewById(R.id.theme_apply_btn);
            thumbView = (MyImageView) itemView.findViewById(R.id.theme_thumb);
            thumbView.setName("SpecialEffectAdapter");
            titleView = (TextView) itemView.findViewById(R.id.theme_title);
            overlay = itemView.findViewById(R.id.theme_overlay);

            // The cast requires theme_ad_container to be a FrameLayout in the item layout, or
            // holder creation throws ClassCastException.
            adContainer = (FrameLayout) itemView.findViewById(R.id.theme_ad_container);
            adLabel = (TextView) itemView.findViewById(R.id.theme_ad_label);
            progressBar = itemView.findViewById(R.id.theme_progress);
            badge = itemView.findViewById(R.id.theme_badge);
        }

        private void clearThumbnail(MyImageView imageView) {
        }

        public void releaseThumbnail() {
            clearThumbnail(thumbView);
        }
    }

    private LayoutInflater inflater;
    private List<ThemeItem> items;
    /**
     * -1 means no row is selected; every bind compares its position against this value to pick the
     * row's styling.
     */
    private int selectedPosition = -1;
    private ThemeItemListener listener;
    private Context context;
    /**
     * adListener compares the ad passed to its callbacks against this field.
     */
    NativeAd adView;
    String logTag = "SpecialEffectAdapter";

    public interface ThemeItemListener {
        void onItemClick(int position);
        void onItemApply(int position);
    }

    public ThemeAdapter(Context context, List<ThemeItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, final int position) {
        // Listeners are set again on every bind. They read holder.getAdapterPosition() at click time instead of the
        // bound position, and item clicks are ignored when it returns -1.
        holder.itemClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (holder.getAdapterPosition() != -1) {
                        listener.onItemClick(holder.getAdapterPosition());
                    }
                }
            }
        });

        holder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemApply(holder.getAdapterPosition());
                }
            }
        });

        if (items != null) {
            holder.releaseThumbnail();
            ThemeItem item = items.get(position);
            // The ad views and progress bar are hidden on each bind, so a recycled row does not
            // keep them from an earlier item.
            holder.adLabel.setVisibility(View.GONE);
            holder.adContainer.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);

            if (item.type == 0) {
                String thumbPath = "file:///android_asset/" + item.localPath;
                com.bumptech.glide.Glide.with(context).load(thumbPath).into(holder.thumbView);
            } else if (item.type == 1 && item.isDownloaded(context)) {
                com.bumptech.glide.Glide.with(context).load(item.localPath).into(holder.thumbView);
            } else {
                com.bumptech.glide.Glide.with(context).load(item.themeConfig.icon).into(holder.thumbView);
            }

            String name = item.name;
            holder.titleView.setText(name);
            // These colors and apply-button visibility must match the payload bind below, which
            // sets the same values without reloading the thumbnail.
            if (position == selectedPosition) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.theme_item_selected_bg));
                holder.applyButton.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_item_text));
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.applyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A Boolean payload from setSelectedPosition restyles only the title and apply button, so the
     * thumbnail is not reloaded. Only the latest payload is checked. Any other payload falls
     * through to a full bind.
     */
    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position, List<Object> payloads) {
        if (!payloads.isEmpty()) {
            Object payload = payloads.get(payloads.size() - 1);
            if (payload instanceof Boolean) {
                if ((boolean) payload) {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                    holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.theme_item_selected_bg));
                    holder.applyButton.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_item_text));
                    holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.white));
                    holder.applyButton.setVisibility(View.GONE);
                }
                return;
            }
        }

        this.onBindViewHolder(holder, position);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row's root proper layout params.
        View holder = inflater.inflate(R.layout.video_theme_item, parent, false);
        return new ThemeViewHolder(holder);
    }

    public void setOnItemClickListener(ThemeItemListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int pos) {
        // The field is set before the equality check, so selecting the current row again sends
        // nothing. Moving from 2 to 5 rebinds row 2 with FALSE and row 5 with TRUE; passing -1
        // only clears the old row.
        int oldPos = selectedPosition;
        selectedPosition = pos;
        if (oldPos == pos) {
            return;
        }
        if (oldPos != -1) {
            this.notifyItemChanged(oldPos, Boolean.FALSE);
        }
        if (pos != -1) {
            this.notifyItemChanged(pos, Boolean.TRUE);
        }
    }

    AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            Log.i(logTag, adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                // Callbacks for any other ad, or while adView is null, return at once. Otherwise
                // unregisterView is called on adView, and any exception or other Throwable is
                // printed and swallowed so it does not leave the callback.
                if (adView == null || adView != ad) {
                    return;
                }

                adView.unregisterView();
            } catch (Exception e1) {
                e1.printStackTrace();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Log.i(logTag, "onLoggingImpression");
        }
    };

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
}
