/*
 * Backs a grid of slideshow resources with one extra trailing cell that shows the add.png asset,
 * so the count is the resource count plus one. getView binds each recycled cell from the
 * SlideshowManager given to setSource. Each cell gets a thumbnail from its loader (or a request
 * through OnItemActionListener.onThumbNeeded), the clip length, and a check mark when the resource
 * is in selectedItems. Cells and delete buttons carry their position as a string tag, which
 * toggleSelect and ItemClickListener parse back to find the resource. Selection lives in
 * selectedItems, selectedPosition and selectedView, and check marks follow selectedItems on the
 * next getView.
 */
package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.view.MyImageView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;

public class ImageListAdapter extends BaseAdapter {
	
    /**
     * Receives thumbnail requests from getView and removal requests from the delete buttons; while
     * it is null, both calls are skipped.
     */
    private OnItemActionListener listener;
	private ItemClickListener clickListener;
	
	private SlideshowManager source = null;
	
	private List<InputRes> selectedItems = new ArrayList<InputRes>();
	
	/**
	 * Every cell inflated by getView, kept so the single-select branch of toggleSelect can hide
	 * the check mark on all of them; only clear() empties it.
	 */
	private List<View> itemViews = new ArrayList<View>();
	
	
	private Context context;

	private Bitmap addBitmap = null;

	private View selectedView = null;
	/**
	 * Index of the last selected resource, or -1 when nothing is selected; selectPosition returns
	 * false when asked for this same index.
	 */
	private int selectedPosition = 0;
	
	/**
	 * When false, toggleSelect keeps at most one item selected; set through setMultiSelect.
	 */
	private boolean multiSelect = false;
	
	boolean showDelete = true;
	
    public interface OnItemActionListener {
    	public void onThumbNeeded(InputRes res);
    	public void onItemRemove(int index);
    }
	
	public ImageListAdapter(Context context2) {
		super();
		clickListener = new ItemClickListener();
		context = context2;
	}
	
	public void clear()
	{
		if(itemViews!=null) itemViews.clear();
		if(selectedItems!=null) selectedItems.clear();
	}
	
	
	@Override
	public int getCount() {
		// One cell more than there are resources, and the last position is the add cell: 3
		// resources give 4 cells, with position 3 as the add cell. With no source only the add
		// cell exists.
		return source != null ? source.getResCount()+1 : 1;
	}

	@Override
	public InputRes getItem(int position) {
		// Returns null for the add cell and for any index past the last resource, which is how
		// getView and toggleSelect tell the add cell apart.
		return source != null && position<source.getResCount() ? source.getResAtIndex(position) : null;
	}
	
	public void setShowDelete(boolean _showDelete)
	{
		showDelete = _showDelete;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{		
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_imagelist_layout, parent, false);
			// Cell height is a quarter of the screen width less 40 pixels, e.g. (1080-40)/4 = 260
			// on a 1080-pixel-wide screen.
			convertView.getLayoutParams().height = (ScreenUtils.getScreenWidth(context)-40)/4;
			itemViews.add(convertView);
		}
		// Reset on every bind because recycled views move between positions; toggleSelect parses
		// this string to find the resource.
		convertView.setTag(""+position);
		
		
		InputRes res = getItem(position);

		// Makes the first cell selectedView when its resource is already selected, e.g. after
		// setSource selected index 0.
		if(selectedView==null&&position==0)
		{
			if(res!=null)
			{	
				if(selectedItems.contains(res)) selectedView = convertView;
				
				selectedPosition = 0;
			}
		}

		MyImageView imgView = (MyImageView) convertView.findViewById(R.id.resouce_image);
		imgView.setName("ImageListAdapter");
		
		
		ImageView delBtn = (ImageView) convertView.findViewById(R.id.resource_del);
		ImageView seleBtn = (ImageView) convertView.findViewById(R.id.resource_select);
		
		if(delBtn!=null)
		{
			if(position==getCount()-1) //add按钮
			{			
	            imgView.setBackgroundColor(Color.BLACK);
            	
            	if (seleBtn != null) seleBtn.setVisibility(View.INVISIBLE);
	            imgView.setTag("ImageListView"+imgView.hashCode()+position);
	            
	            if(addBitmap==null||addBitmap.isRecycled())
	            {
	                try {
	                	addBitmap = BitmapFactory.decodeStream(context.getAssets().open("add.png"));	
	                }
	                catch (Exception e1) {
	                	e1.printStackTrace();
	                }		
	            }
	           
	            if(addBitmap!=null&&!addBitmap.isRecycled())
	               imgView.setImageBitmap(addBitmap);
	            else
	            	imgView.setImageBitmap(null);

	            // 65535 lies outside any resource index, so the range check in ItemClickListener
	            // leaves the selection untouched for this tag.
	            delBtn.setTag("65535");
	            delBtn.setVisibility(View.INVISIBLE);
	            
	            int pixelSize = (ScreenUtils.getScreenWidth(context)-40)/4;
	            int iconSize = ScreenUtils.dip2px(context, 20.0F);
	            
	            // The add icon is shrunk by the delete-icon size: a 260-pixel cell and a 60-pixel
	            // icon give 200 by 200. Resource cells set MATCH_PARENT again below, which a
	            // recycled add cell needs.
	            int width = pixelSize - iconSize;
	            
	            imgView.getLayoutParams().width = width;
	            imgView.getLayoutParams().height = width;
	            
	            
			}
			else
			{
				if (seleBtn != null) {
					seleBtn.setVisibility(View.VISIBLE);
					seleBtn.setSelected(false);
				}
				
				// Without a source or loader the cell is drawn as a blank black tile instead.
				if(res!=null&&source!=null&&source.loader!=null)
				{	
					if(seleBtn!=null&&res.type==0)
					   seleBtn.setSelected(true);

					imgView.setTag("ImageListView"+res.id);
					
                    if(res.type == 2) {
                        imgView.setImageBitmap(null);
                    	imgView.setBackgroundColor(res.backgroundColor);
                    }
                    else {			                   	                     
                    	// A missing or recycled cached bitmap leaves the image as it is and only
                    	// asks the listener to produce the thumbnail.
                    	Bitmap thumb = source.loader.getCachedBitmap(res.getIconPath());
		                if(thumb!=null&&!thumb.isRecycled()) 					
		                     imgView.setImageBitmap(thumb);
		                else
		                	if(this.listener!=null)
		                		this.listener.onThumbNeeded(res);
                    }
                    
				}
                else
                {
                	imgView.setTag("ImageListView"+imgView.hashCode()+position);	 
                	imgView.setImageBitmap(null);
	                imgView.setBackgroundColor(Color.BLACK);
                }

                imgView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                imgView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                
				if(showDelete)
				{	
					delBtn.setVisibility(View.VISIBLE);			
					// The delete button carries the position so ItemClickListener knows which
					// resource to drop.
					delBtn.setTag(""+position);
					delBtn.setOnClickListener(clickListener);
				}
				else
					delBtn.setVisibility(View.INVISIBLE);
                
			}
		}
		else
		{
			Log.e("ImageListAdapter", "imgView==null || delBtn==null");
		}
		
	
		TextView tv = (TextView) convertView.findViewById(R.id.resource_item_time);
		if(tv!=null)
		{
			if(res==null||position==getCount()-1)
				tv.setVisibility(View.INVISIBLE);
			else
			{	
				tv.setVisibility(View.VISIBLE);
				// The shown time excludes the transition and is formatted as mm:ss.cc, e.g. 65430
				// ms gives 01:05.43.
				int length = res.cachedLength-res.getTransitionDuration();
				tv.setText(String.format("%02d:%02d.%02d", length/1000/60,length/1000%60,length%1000/10));
			}
		}
		else
		{
			Log.e("ImageListAdapter", "textView==null");
		}
		
		View select = convertView.findViewById(R.id.resource_check_view);
		if(select!=null)
		{
			if(res!=null&&selectedItems!=null)
			{	
				if(selectedItems.contains(res))
				{	
					select.setVisibility(View.VISIBLE);
					
					// With exactly one selected item, the first bound cell showing it becomes
					// selectedView, so a later single-select toggle can clear its mark.
					if(selectedView==null&&selectedItems!=null&&selectedItems.size()==1)
						selectedView = convertView;
				}
				else
				   select.setVisibility(View.GONE);
			}
			else
				select.setVisibility(View.GONE);
		}
		else
		{
			Log.e("ImageListAdapter", "selectView==null");
		}
		
		
		return convertView;
	}

	/**
	 * Handles delete-button clicks once a source is set. It drops the resource from the selection,
	 * then reports the parsed position to onItemRemove even when that position is out of range.
	 * The resource list itself is not changed here.
	 */
	class ItemClickListener implements OnClickListener {		
		@Override
		public void onClick(View v) {
			if(v==null) return;
			if(source==null) return;
			
			int position = Integer.parseInt((String) v.getTag());
			if(position>=0&&position<source.getResCount())
			{
				if(selectedItems!=null)
				{	
					InputRes res = source.getResAtIndex(position);
					if(selectedItems.contains(res))
					{		
						selectedItems.remove(res);
					}
				}							
			}
			
			if(listener!=null) listener.onItemRemove(position);
			
		}

	}
	
	public List<InputRes> getSelectedItems()
	{
		return selectedItems;
	}

	/**
	 * Selects every resource but leaves selectedPosition and selectedView as they were.
	 */
	public void selectAll() {
		if(selectedItems==null) selectedItems = new ArrayList<InputRes>();
		selectedItems.clear();
	    if(source!=null) selectedItems.addAll(source.getResList());
	}

	public void toggleSelect(View view, int position)
	{
		// Works only on cell views, whose tag holds their position; the tag, not the position
		// argument, picks the resource. The add cell is ignored.
		if(!(view instanceof FrameLayout)) return;
		
		if(selectedItems==null) return;
		
		if(position==getCount()-1) return;
		
		int tag = Integer.parseInt((String) view.getTag());
		
		InputRes res = getItem(tag);
		if(res==null) return;
		
		if(selectedItems.contains(res))
		{		
			selectedItems.remove(res);
			
			View select = view.findViewById(R.id.resource_check_view);
			if(select!=null) select.setVisibility(View.GONE);
			
			selectedPosition = -1;
			selectedView = null;
		}
		else
		{
			if (multiSelect) {
				selectedItems.add(res);

				View select = view.findViewById(R.id.resource_check_view);
				if (select != null)
					select.setVisibility(View.VISIBLE);

				selectedPosition = tag;
				selectedView = view;
			}else{

				// In single select, every tracked check mark and the previous selectedView's mark
				// are hidden before this view is marked, and then res becomes the only selection.
				if(itemViews!=null)
				{	
					for(View v : itemViews)
					{
						View select = v.findViewById(R.id.resource_check_view);
						if(select.getVisibility()==View.VISIBLE)
						{
							select.setVisibility(View.GONE);
							v.invalidate();
						}
					}
				}
				
				if (selectedView != null) {
					
					View seleBtn = selectedView.findViewById(R.id.resource_check_view);
					
					if (seleBtn != null)
						seleBtn.setVisibility(View.GONE);
					selectedView.invalidate();
				}
				
				selectedView = view;
				selectedPosition = tag;
				
				View select = view.findViewById(R.id.resource_check_view);
				if(select!=null) select.setVisibility(View.VISIBLE);
				
				selectedItems.clear();
				selectedItems.add(res);
			}
		}
	}

	
	public boolean selectPosition(int index) 
	{
		if(source==null) return false;
		
		// Selecting the current index again does nothing and returns false. Only the model changes
		// here; getView redraws check marks from selectedItems when cells are bound again.
		if(selectedPosition == index) return false;
		
		if(selectedItems==null)
			selectedItems = new ArrayList<InputRes>();
		
		if(index>=0&&index<source.getResCount())
		{
			selectedItems.clear();
			selectedPosition = index;
			selectedItems.add(source.getResAtIndex(index));

			return true;
		}
		else
		{

			return false;
		}
	}
	
	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Resets the selection to the first resource, and selectedPosition with it (-1 when there is
	 * none). selectedView is left as it was.
	 */
	public void setSource(SlideshowManager source) {
		this.source = source;
		selectedItems.clear();
		if(this.source!=null&&this.source.getResCount()>0) selectedItems.add(this.source.getResAtIndex(0));
		selectedPosition = selectedItems.isEmpty() ? -1 : 0;
	}
	
	public void setMultiSelect(boolean enabled) {
		multiSelect = enabled;
	}
	
	public void clearSelection()
	{
		if(selectedItems==null) selectedItems = new ArrayList<InputRes>();
		selectedItems.clear();
		// Check marks already drawn stay visible until the cells are bound again.
		selectedPosition = -1;
	}

}
