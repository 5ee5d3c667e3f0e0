/*
 * Binds an array of SpecialEffectRes entries to item views that show a thumbnail, a label and a
 * lock icon, and keeps one position highlighted as selected. getView inflates an item view on
 * first use and caches its subviews in a ViewHolder stored as the view's tag. It then recycles the
 * holder's old thumbnail and rebinds the view from the effect at that position. viewsByPosition
 * records which view currently shows which position, so setSelectedPosition and selectPosition can
 * restyle a visible item without a full rebind. selectedPosition, selectedLabel and
 * selectedItemView are written both by getView and by the selection methods. An AdListener field
 * logs native ad callbacks.
 */
package org.ixvoro.slideshow.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.filter.IFilterEffect;
import org.ixvoro.slideshow.view.MyImageView;

public class SpecialEffectAdapter extends BaseAdapter implements IFilterEffect
{
    private LayoutInflater inflater;
    private Context context;
    /**
     * May be null, in which case the adapter reports no items.
     */
    private SpecialEffectRes[] effects;

    /**
     * Holds every holder getView has created since the last recycleHolders call, so their
     * thumbnails can be freed together.
     */
    private List<ViewHolder> holders = new ArrayList<>();

    public SpecialEffectAdapter(Context context, SpecialEffectRes[] effects)
    {
        this.context = context;
        this.effects = effects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Recycles the thumbnail bitmap of each tracked holder, then forgets the holders. They stay
     * attached as tags to their views, and getView adds a holder only when it inflates a new view.
     * A reused view's holder is therefore not tracked again, and a later call does not reach it.
     */
    public void recycleHolders()
    {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).recycle();
        }

        holders.clear();
    }

    /**
     * Position to the view most recently returned for it. When a view is rebound to another
     * position, its entry for the old position is removed.
     */
    HashMap<Integer, View> viewsByPosition = new HashMap<>();
    /**
     * -1 matches no position, so no item is highlighted until a selection is set.
     */
    private int selectedPosition = -1;
    /**
     * The label currently styled as selected. It is kept so its colors can be restored when
     * another item is chosen.
     */
    TextView selectedLabel;
    View selectedItemView;
    NativeAd nativeAd;

    /**
     * If the position has no recorded view, only selectedPosition changes, and getView applies the
     * highlight when that position is next bound. Otherwise the previous label gets lable text on
     * a label_color background, and the new label gets label_color text on item_view_color.
     */
    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
        View view = viewsByPosition.get(position);
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            TextView label = holder.label;
            View container = holder.container;
            // Skipping the reset when the same label is selected again avoids restyling it as
            // unselected just before highlighting it.
            if (label != selectedLabel) {
                if (selectedLabel != null) {
                    selectedLabel.setTextColor(context.getResources().getColor(R.color.lable));
                    selectedLabel.setBackgroundColor(context.getResources().getColor(R.color.label_color));
                    selectedLabel.invalidate();
                }
                selectedLabel = label;
            }
            if (container != selectedItemView) {
                selectedItemView = container;
            }
            if (selectedLabel != null) {
                selectedLabel.setTextColor(context.getResources().getColor(R.color.label_color));
                selectedLabel.setBackgroundColor(context.getResources().getColor(R.color.item_view_color));
                selectedLabel.invalidate();
            }
        }
    }

    @Override
    public int getCount() {
        return effects != null ? effects.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // position is not range-checked; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return effects != null ? effects[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // A null convertView means a fresh item view. Its subviews are looked up once and cached
        // in a new holder, which is also tracked for recycleHolders.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_spfx_item, parent, false);
            MyImageView thumb = (MyImageView) view.findViewById(R.id.thumb_image);
            thumb.setName("SpecialEffectAdapter");
            TextView label = (TextView) view.findViewById(R.id.label);
            FrameLayout containerView = (FrameLayout) view.findViewById(R.id.spfx_item_root);
            FrameLayout frame = (FrameLayout)view.findViewById(R.id.frame);
            TextView hot = (TextView) view.findViewById(R.id.hot);
            View newSpfx = view.findViewById(R.id.new_spfx);
            View overlay = view.findViewById(R.id.overlay);
            View adMask = view.findViewById(R.id.ad);

            holder = new ViewHolder();
            holder.thumb = thumb;
            holder.container = containerView;
            holder.label = label;
            holder.badge = hot;
            holder.frame = frame;
            holder.hintView = newSpfx;
            holder.overlay = overlay;
            holder.lockIcon = adMask;

            view.setTag(holder);
            holders.add(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only a reused view with no tag leaves holder null, and in that case this returns null as
        // the item view.
        if (holder == null) {
            return null;
        }

        if (effects != null) {
            // The reused holder's previous thumbnail bitmap is recycled before binding. For
            // example, a view moving from position 3 to position 10 frees the bitmap drawn for
            // position 3.
            holder.recycle();

            SpecialEffectRes res = effects[position];
            res.setContext(context.getApplicationContext());

            holder.badge.setVisibility(View.GONE);
            holder.frame.setVisibility(View.GONE);
            holder.hintView.setVisibility(View.GONE);
            holder.label.setVisibility(View.VISIBLE);

            // The lock icon shows only for a locked effect that ResourceChecker reports as
            // downloaded. INVISIBLE keeps the icon's layout space, unlike GONE.
            if (res.isLocked()) {
                if (SpecialEffectRes.ResourceChecker.isDownloaded(context, res.getName())) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            }

            Bitmap bitmap = res.getIconBitmap();
            // A null or recycled icon is skipped, leaving the thumbnail that recycle cleared
            // above.
            if (bitmap != null && !bitmap.isRecycled()) {
                holder.thumb.setImageBitmap(bitmap);
            }
            String label = res.getShowText();
            // A null or empty show text falls back to the effect's name.
            if (label == null || label.isEmpty()) {
                label = res.getName();
            }
            holder.label.setText(label);

            // Binding the selected position also makes its label the tracked selection, so a later
            // setSelectedPosition can restore it.
            if (position == selectedPosition) {
                holder.label.setTextColor(context.getResources().getColor(R.color.label_color));
                holder.label.setBackgroundColor(context.getResources().getColor(R.color.item_view_color));
                selectedLabel = holder.label;
                selectedItemView = holder.container;
            } else {
                // Unselected labels here get a fixed 0xff666666 text color rather than a resource
                // color.
                holder.label.setTextColor(0xff666666);
                holder.label.setBackgroundColor(context.getResources().getColor(R.color.label_color));
            }
        }

        // values().remove drops only the first entry mapping to this view. Every put is preceded
        // by this removal, so a view has at most one entry.
        viewsByPosition.values().remove(view);
        viewsByPosition.put(position, view);
        return view;
    }


    /**
     * Hides the lock icon on the position's visible item, if there is one, and then applies the
     * same highlight as setSelectedPosition.
     */
    public void selectPosition(int position) {
        selectedPosition = position;
        View view = viewsByPosition.get(position);
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.lockIcon.setVisibility(View.INVISIBLE);
        }
        setSelectedPosition(position);
    }

    private static class ViewHolder {
        public MyImageView thumb;
        public View lockIcon;
        public TextView badge;
        public ViewGroup frame;
        public View hintView;
        public View container;
        public View overlay;
        public TextView label;

        /**
         * The image is detached from the view before its bitmap is recycled, so the view no longer
         * draws it. The drawable must be a BitmapDrawable; any other kind throws
         * ClassCastException.
         */
        private void recycleImage(MyImageView imageView)
        {
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                imageView.setImageBitmap(null);
                if (drawable != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                    bitmapDrawable.setCallback(null);
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }

        /**
         * Only the thumbnail holds a bitmap to free; the other views are left as they are.
         */
        public void recycle()
        {
            recycleImage(thumb);
        }
    }

    @Override
    public void effect() {

    }

    @Override
    public void filter() {

    }

    String logTag = "SpecialEffectAdapter";
    /**
     * Logs each callback under logTag.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Log.i(logTag, "onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            Log.i(logTag, "onLoggingImpression");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ad loaded callback
            try {
                NativeAdBase currentAd = nativeAd;
                // The comparison is by identity: only the ad held in nativeAd is unregistered, and
                // a null field skips the call.
                if (currentAd != null && currentAd == ad) {
                    currentAd.unregisterView();
                    Log.i(logTag, "onAdLoaded");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Ad error callback
            Log.i(logTag, adError.getErrorMessage());
        }
    };
}
