/*
 * Feeds a horizontal list of filter thumbnails. For each row, getView inflates or reuses a view,
 * frees that view's previous thumbnail bitmap, asks the bound filter for its icon asynchronously
 * and colours the row as selected or not. Each bound row is remembered by position in cachedViews.
 * setSelectedPosition uses that map, together with selectedLabel and selectedIndicator, to move
 * the highlight from the old row to the new one without rebinding. Every holder ever created is
 * kept in holders so that recycleAll can free all thumbnails when the owner releases the list.
 */
package org.ixvoro.videoeditor.edit.view.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.videoeditor.R;

public class FilterAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private InstaFilter[] filters;
	/**
	 * Every holder created by getView, kept so that recycleAll can free their thumbnails; it only
	 * grows until recycleAll clears it.
	 */
	private List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private int selectedPosition = 0;
	/**
	 * Label and background of the row currently highlighted. getView sets them when it binds the
	 * selected position, setSelectedPosition sets them otherwise, and they are painted back to the
	 * normal colours when the highlight moves away.
	 */
	TextView selectedLabel;
	View selectedIndicator;
	// last item view bound for each position
	HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();

	public FilterAdapter(Context context, InstaFilter[] filters) {

		this.context = context;
		this.filters = filters;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Frees the thumbnail bitmap of every holder and then forgets them all; rows still attached
	 * would show nothing until rebound, so FilterView.release detaches the list before calling
	 * this.
	 */
	public void recycleAll() {
		for(int i=0; i<holders.size(); i++) {
			ViewHolder holder = holders.get(i);
			holder.recycle();
		}
		holders.clear();
	}

    /**
     * The position is stored first, so a later getView highlights it even when no view is cached
     * for it yet. If a view is cached, the previous label and indicator get the normal colours
     * back before the new ones take the highlight colour. Example: moving from 2 to 5 with both
     * rows on screen restores row 2's colours and colours row 5.
     */
    public void setSelectedPosition(int position){
    	
        selectedPosition = position;
		View contentView = cachedViews.get(position);
		if(null != contentView) {
			ViewHolder contentHolder = (ViewHolder) contentView.getTag();
			TextView label = contentHolder.label;
			View background = contentHolder.background;
			
			if(label != selectedLabel) {
				if(null != selectedLabel) {
					selectedLabel.setTextColor(context.getResources().getColor(R.color.text_black_color));
					selectedLabel.invalidate();
				}
				
				selectedLabel = label;
			}
			
			if(background != selectedIndicator ) {
				if(null != selectedIndicator ) {
					selectedIndicator.setBackgroundColor(context.getResources().getColor(R.color.bottom_text));
					selectedIndicator.invalidate();
				}
				
				selectedIndicator = background;
			}

			if(null != selectedLabel) {
				selectedLabel.setTextColor(context.getResources().getColor(R.color.toolbar_bottom_reset_normal));
				selectedLabel.invalidate();
			}
			if(null != selectedIndicator) {
				selectedIndicator.setBackgroundColor(context.getResources().getColor(R.color.toolbar_bottom_reset_normal));
				selectedIndicator.invalidate();
			}

		}
    }
    
    @Override
	public int getCount() {
    	if(null != filters) {
    		return filters.length;
    	}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if(null != filters) {
			return filters[position];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		
		ViewHolder contentHolder = null;
		// A new row stores its holder as the view's tag, so that when the view comes back as a
		// reused convertView the else branch finds the holder again.
		if(null == contentView) {
			contentView = inflater.inflate(R.layout.layout_list_item, parent, false);
			ImageView thumbnailView = (ImageView) contentView.findViewById(R.id.image);
			TextView label = (TextView) contentView.findViewById(R.id.label);
			FrameLayout background = (FrameLayout) contentView.findViewById(R.id.item_background);
			contentHolder = new ViewHolder();
			contentHolder.thumbnail = thumbnailView;
			contentHolder.background = background;
			contentHolder.label = label;
			
			contentView.setTag(contentHolder);
			holders.add(contentHolder);
		} else {
			contentHolder = (ViewHolder) contentView.getTag();
		}
		
		if(null == contentHolder) {
			return null;
		}

		if(null != filters) {
			// Recycling before rebinding frees the bitmap this reused row showed for its previous
			// filter; the new icon only appears once the callback below delivers it.
			contentHolder.recycle();
			DownloadSourceUtil filter = filters[position];
			filter.setContext(context.getApplicationContext());
			final ViewHolder captureHolder = contentHolder;
			// Tags the thumbnail with the filter now bound to this row.
			contentHolder.thumbnail.setTag(filter);
			filter.getAsyncIconBitmap(new BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap result) {
					// A null or already recycled bitmap is never set on the view, nor an icon that
					// arrives after the row was bound to another filter.
					if (null != result && !result.isRecycled() && captureHolder.thumbnail.getTag() == filter) {
						captureHolder.thumbnail.setImageBitmap(result);
					}
				}
			});
			
			contentHolder.label.setText(filter.getShowText());
			
			// Binding the selected position also re-points selectedLabel and selectedIndicator at
			// this row, so the next setSelectedPosition un-highlights the views actually on
			// screen.
			if (position == selectedPosition) {
				contentHolder.label.setTextColor(context.getResources().getColor(R.color.toolbar_bottom_reset_normal));
				contentHolder.background.setBackgroundColor(context.getResources().getColor(R.color.toolbar_bottom_reset_normal));
			    selectedLabel = contentHolder.label;
			    selectedIndicator = contentHolder.background;
			} else {
				contentHolder.background.setBackgroundColor(context.getResources().getColor(R.color.bottom_text));
				contentHolder.label.setTextColor(context.getResources().getColor(R.color.text_black_color));
			}
			
		}
		
        // Stores the row under its position, replacing any older view for it; setSelectedPosition
        // depends on this map to restyle a row in place.
        cachedViews.put(position, contentView);
		
		return contentView;
	}
	
    private static class ViewHolder {

        public ImageView thumbnail;
        public View background;
        public TextView label;

        /**
         * The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap;
         * dropping the drawable's callback stops the drawable from referring back to the view.
         */
        private void recycleImage(ImageView imageView) {
            if (null != imageView) {
                Drawable thumbDrawable = imageView.getDrawable();
                imageView.setImageBitmap(null);
                if(null != thumbDrawable) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable)thumbDrawable;
                    bmpDrawable.setCallback(null);
                    Bitmap bmp = bmpDrawable.getBitmap();
                    if(null != bmp && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }

        }

        public void recycle() {
            recycleImage(thumbnail);
        }
    }
}
