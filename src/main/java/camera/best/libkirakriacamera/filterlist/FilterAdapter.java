/*
 * Supplies the rows of a filter picker, each showing a filter's icon, name, a like mark and an
 * optional divider, all sized from a single item dimension. getView builds or reuses a row, starts
 * an asynchronous icon load and records the row in viewCache. setSelected and toggleCheck then
 * change only rows found there. Selection is kept both as a position and as the bordered image of
 * its row, so a later bind of that position restores the border. recycleHolders frees the bitmaps
 * of every row created so far and forgets those rows.
 */
package camera.best.libkirakriacamera.filterlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.view.BorderImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.sys.util.ScreenUtils;

public class FilterAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private InstaFilter[] filters;
    /**
     * Position that carries the border; -1 means none is selected.
     */
    private int selectedPosition = -1;
    /**
     * Image and holder of the row currently drawn with the selection border; both are null when
     * that row is not bound.
     */
    BorderImageView selectedImage;
    ViewHolder selectedHolder;
    /**
     * Every holder getView has created, kept so recycleHolders can reach rows that are off screen.
     */
    private List<ViewHolder> holders = new ArrayList<>();

    /**
     * Maps each position to the view that currently shows it. toggleCheck and setSelected can
     * only reach rows that are bound at the moment.
     */
    HashMap<Integer, View> viewCache = new HashMap<>();

    private String highlightKeyword = null;
    /**
     * Liked positions, stored as decimal strings such as "3"; getView shows the like icon for each
     * one.
     */
    private List<String> checkedItems = new ArrayList<>();
    /**
     * Placeholder colour; getView replaces it from the camera_filter_color resource on every bind.
     */
    private int selectedColor = Color.argb(185, 87, 215, 194);

    private int itemSize = 0;
    /**
     * One-based position that gets a divider: 0 shows none, and 3 shows it on the row at position
     * 2.
     */
    private int highlightIndex = 0;

    public FilterAdapter(Context context, InstaFilter[] filters,int itemSize, String highlightKeyword, int highlightIndex) {
        this.context = context;
        this.itemSize = itemSize;
        this.highlightIndex = highlightIndex;
        // A null or empty keyword leaves the field null, which turns off keyword highlighting.
        if (highlightKeyword != null && highlightKeyword.length() > 0) {
            this.highlightKeyword = highlightKeyword;
        }
        this.filters = filters;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Recycles the icon and like-icon bitmaps of each tracked holder, then empties the list.
     */
    public void recycleHolders() {
        for(int i=0; i<holders.size(); i++){
            ViewHolder vh = holders.get(i);
            vh.recycleImages();
        }
        holders.clear();
    }

    private boolean isDirty = false;

    /**
     * Acts only when the row of index is cached. The icon's current visibility
     * decides the direction, and checkedItems is updated to match so a rebind shows the same
     * state.
     */
    public void toggleCheck(int index) {
        if (viewCache != null && viewCache.get(index) != null) {
            View it = viewCache.get(index);
            ViewHolder holder = (ViewHolder) it.getTag();
            if (holder.likeIcon.getVisibility() == View.VISIBLE) {
                if (checkedItems.contains("" + index)) {
                    checkedItems.remove("" + index);
                }
                holder.likeIcon.setVisibility(View.INVISIBLE);
            } else {
                if (!checkedItems.contains("" + index)) {
                    checkedItems.add("" + index);
                }
                holder.likeIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the position first, so a row bound later for it gets the border even if it is not on
     * screen now.
     */
    public void setSelected(int position) {
        this.selectedPosition = position;
        View it = viewCache.get(position);
        // The target row is not bound, so the old border is turned off and dropped, since no row
        // can carry the new one yet.
        if (it == null && selectedImage != null) {
            selectedImage.setShowBorder(false);
            selectedImage.invalidate();
            selectedImage = null;
            selectedHolder = null;
        }
        if (it!= null) {
            ViewHolder currentHolder = (ViewHolder) it.getTag();
            // Moving to another row clears the previous border before the new image takes over;
            // reselecting the same row just repaints it.
            if (currentHolder.borderImage != selectedImage) {
                if (selectedImage != null) {
                    selectedImage.setShowBorder(false);
                    selectedImage.invalidate();
                }
                selectedImage = currentHolder.borderImage;
                selectedHolder = currentHolder;
            }
            if (selectedImage != null) {
                selectedImage.setBorderColor(selectedColor);
                selectedImage.setShowBorder(true);
                selectedImage.invalidate();
            }
        }
    }

    @Override
    public int getCount() {
        if (filters != null) {
            return filters.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (filters != null) {
            return filters[position];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Read on each bind so the border colour always follows the current resources.
        selectedColor = context.getResources().getColor(R.color.camera_filter_color);
        ViewHolder holder = null;
        InstaFilter itemFilter = filters[position];
        itemFilter.setContext(context.getApplicationContext());

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stickercamera_adapter_filter_item, parent, false);
            ViewGroup ly_item = (ViewGroup)convertView.findViewById(R.id.ly_item);
            ViewGroup.LayoutParams lp_item = ly_item.getLayoutParams();
            // The row is square at itemSize. For itemSize 100 px, the image is 80 × 80, the filter
            // frame is 80 high, and the name sits 60 px down in an 80 × 20 box.
            lp_item.width = lp_item.height = itemSize;
            ly_item.setLayoutParams(lp_item);

            FrameLayout ly_filter_item = (FrameLayout)convertView.findViewById(R.id.ly_filter_item);
            FrameLayout.LayoutParams lp_filter_item = (FrameLayout.LayoutParams)ly_filter_item.getLayoutParams();
            lp_filter_item.height = (int)(itemSize * 0.8f);
            lp_filter_item.gravity = Gravity.CENTER_VERTICAL;
            ly_filter_item.setLayoutParams(lp_filter_item);
            BorderImageView imageView = (BorderImageView) convertView.findViewById(R.id.img_main);
            FrameLayout.LayoutParams lp_imageView = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            lp_imageView.height = (int) (itemSize * 0.8f);
            lp_imageView.width = (int) (itemSize * 0.8f);
            imageView.setLayoutParams(lp_imageView);

            TextView nameText = (TextView) convertView.findViewById(R.id.txt_name);
            FrameLayout.LayoutParams lp_nameText = (FrameLayout.LayoutParams)nameText.getLayoutParams();
            lp_nameText.topMargin = (int)(itemSize * 0.6f);
            lp_nameText.height = (int)(itemSize * 0.2f);
            lp_nameText.width = (int)(itemSize * 0.8f);
            // Text size is the 20% band converted to dp and divided by 1.3, so for itemSize 100 px
            // it is px2dip(20) / 1.3.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ScreenUtils.px2dip(context,itemSize * 0.2f) * 1 / 1.3f);
            nameText.setLayoutParams(lp_nameText);

            ImageView likeIcon= (ImageView) convertView.findViewById(R.id.img_like);
            FrameLayout.LayoutParams lp_likeIcon = (FrameLayout.LayoutParams)likeIcon.getLayoutParams();
            likeIcon.setLayoutParams(lp_likeIcon);

            View dividerLine = convertView.findViewById(R.id.filter_like_divide_line);

            ViewGroup ly_main = (ViewGroup)convertView.findViewById(R.id.ly_main);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ly_main.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            ly_main.setLayoutParams(lp);

            holder = new ViewHolder();
            holder.imageView = imageView;
            holder.likeIcon = likeIcon;
            holder.nameText = nameText;
            holder.dividerLine = dividerLine;
            holder.borderImage = imageView;

            // A fresh row bound at the selected position becomes the selected image, so a
            // selection made while the row was off screen shows when it appears.
            if (selectedPosition == position) {
                selectedImage = holder.borderImage;
                selectedHolder = holder;
                selectedImage.setBorderColor(selectedColor);
                holder.borderImage.setShowBorder(true);
                holder.borderImage.invalidate();
            }

            convertView.setTag(holder);
            holders.add(holder);
        } else {
            /* Reset properties on the item at the given position before you use it. */
            // 取出缓冲中的数据
            holder = (ViewHolder) convertView.getTag();
            // A reused row may still carry another position's border. It is cleared unless this is
            // the selected position, and the old image is removed before the new load.
            holder.borderImage.setTag(itemFilter);
            if(selectedPosition != position) {
                holder.borderImage.setShowBorder(false);
            } else {
                selectedImage = holder.borderImage;
                selectedImage.setBorderColor(selectedColor);
                holder.borderImage.setShowBorder(true);
            }
            holder.borderImage.setImageBitmap(null);
        }

        if (filters != null) {
            // Recycles both bitmaps held by this row before the asynchronous icon load. The
            // callback only sets a non-null bitmap for the filter the row still shows.
            holder.recycleImages();
            holder.borderImage.setTag(itemFilter);
            final ViewHolder holder1 = holder;
            final InstaFilter filter = filters[position];
            filter.setContext(context.getApplicationContext());
            filter.getAsyncIconBitmap(new BitmapCallback() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // imageView and borderImage are the same view, so this compares against the
                    // tag set just above. If the row was rebound to another filter before the load
                    // finished, the stale bitmap is dropped.
                    if (bitmap != null && holder1.imageView.getTag() == filter) {
                        holder1.imageView.setImageBitmap(bitmap);
                    }
                }
            });
            holder.nameText.setText(filter.getName());
            // The keyword test is a substring check on the keyword. A keyword of "Lomo,Amaro"
            // marks filters named Lomo or Amaro, and also any filter whose name appears inside it,
            // such as "Lo".
            if ((highlightKeyword != null && highlightKeyword.contains(filter.getName()))
                    || checkedItems.contains("" + position)) {
                holder.likeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.likeIcon.setVisibility(View.INVISIBLE);
            }
            if (highlightIndex > 0 && position == highlightIndex - 1) {
                holder.dividerLine.setVisibility(View.VISIBLE);
            } else {
                holder.dividerLine.setVisibility(View.INVISIBLE);
            }
        }
        // A reused view may still be mapped to the position it showed before; removing that entry
        // first keeps each view under one position only.
        viewCache.values().remove(convertView);
        viewCache.put(position, convertView);
        return convertView;
    }

    /**
     * References to one row's child views, stored as the row's tag so a reused row skips
     * findViewById.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public ImageView likeIcon;
        public BorderImageView borderImage;
        public View dividerLine;

        /**
         * Clears the view before recycling, so it never draws a recycled bitmap; the drawable's
         * callback is detached, and a bitmap that is already recycled is left alone.
         */
        private void recycleImage(ImageView image) {
            if(image != null) {
                Drawable drawable = image.getDrawable();
                image.setImageBitmap(null);
                if(drawable != null) {
                    BitmapDrawable bitmapDrawable =(BitmapDrawable)drawable;
                    bitmapDrawable.setCallback(null);
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }

        public void recycleImages() {
            recycleImage(imageView);
            recycleImage(likeIcon);
        }
    }
}
