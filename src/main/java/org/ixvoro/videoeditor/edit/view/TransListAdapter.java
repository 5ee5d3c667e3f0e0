/*
 * Lists the slideshow's resources, one cell each with no add cell. Each cell shows the clip's
 * thumbnail, its length without the transition, the transition's duration, and an icon for its
 * transition. Thumbnails come from the SlideshowManager loader or are requested through
 * OnTransRequestListener. Transition icons are kept in bitmapCache keyed by transition name, with
 * the key "none" for resources without a transition. Selection is held in selectedItems,
 * selectedPosition and selectedView, changed by toggleSelect, selectPosition and setSource, and
 * shown by getView.
 */
package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.view.MyImageView;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;

public class TransListAdapter extends BaseAdapter {
	
	private OnTransRequestListener listAdapter;
	private SlideshowManager source = null;
	private List<InputRes> selectedItems = new ArrayList<InputRes>();
	private Context context;
	private View selectedView = null;
	/**
	 * -1 when nothing is selected; getView sets it to 0 whenever it binds position 0 while
	 * selectedView is null.
	 */
	private int selectedPosition = 0;
	private boolean multiSelect = false;
	
	/**
	 * Transition icons keyed by transition name, plus "none" for the asset shown when a resource
	 * has no transition; clear() empties it.
	 */
	private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	public TransListAdapter(Context context2) {
		super();
		context = context2;
	}
	
	/**
	 * Only drops references; cached bitmaps are not recycled here. selectedPosition is reset with
	 * the selection.
	 */
	public void clear()
	{
		if(selectedItems!=null)  selectedItems.clear();
		selectedPosition = -1;
		if(bitmapCache!=null) bitmapCache.clear();
	}

	@Override
	public int getCount() {
		// No add cell here, and an unset source gives an empty list.
		return source != null ? source.getResCount() : 0;
	}
	
	public List<InputRes> getSelectedItems()
	{
		return selectedItems;
	}
	
	@Override
	public InputRes getItem(int position) {
		// There is no range check; the index goes straight to the source.
		return source != null ? source.getResAtIndex(position) : null;
	}
	
	public void selectAll() {
		if(selectedItems==null) selectedItems = new ArrayList<InputRes>();
		selectedItems.clear();
	    if(source!=null) selectedItems.addAll(source.getResList());
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_trams_setting_layout, parent, false);
		}
		// toggleSelect parses this string back to find the resource.
		convertView.setTag(""+position);
		
		MyImageView imgView = (MyImageView) convertView.findViewById(R.id.resouce_image);
		imgView.setName("ImageListAdapter2_image");
		
		MyImageView tramsView = (MyImageView) convertView.findViewById(R.id.tranc_image);
		tramsView.setName("ImageListAdapter2_trams");
		
		// Makes position 0's cell selectedView when its resource is selected; selectedPosition
		// becomes 0 here even when that resource is not selected.
		if(selectedView==null&&position==0)
		{
			InputRes res = getItem(0);
			if(res!=null)
			{	
				if(selectedItems.contains(res)) selectedView = convertView;
			}
			
			selectedPosition = 0;
		}
		
		InputRes res = getItem(position);
		if(res!=null)
		{
		
			imgView.setTag("ImageListView"+res.id);
			if(res.type == 2)
			{
				imgView.setImageBitmap(null);
				imgView.setBackgroundColor(res.backgroundColor);
			}
			else
			{
				imgView.setBackgroundColor(Color.BLACK);
				
				// A missing or recycled thumbnail leaves the image untouched and asks the listener
				// for it.
				Bitmap thumb = source.loader.getCachedBitmap(res.getIconPath());
                if(thumb!=null&&!thumb.isRecycled()) 					 
                     imgView.setImageBitmap(thumb);
                else
                	if(listAdapter!=null) listAdapter.onThumbNeeded(res);
			}
			
	        TextView textView = (TextView) convertView.findViewById(R.id.resource_item_time);
	        
	        if(textView!=null)
	        {
	        	// Length without the transition as mm:ss.cc, e.g. 65430 ms gives 01:05.43.
	        	int length = res.cachedLength-res.getTransitionDuration();
	        	textView.setText(String.format("%02d:%02d.%02d", length/1000/60,length/1000%60,length%1000/10));
	        }
	        
	        TextView secondText = (TextView) convertView.findViewById(R.id.resoucre_item_second);
	        if(secondText!=null)
	        {
	        	int duration = res.getTransitionDuration();
	        	if(duration>0)
	        	{	
	        		secondText.setVisibility(View.VISIBLE);
	        		// Seconds wrap at 60 and are followed by hundredths, e.g. 1500 ms shows 1.50S.
	        		// The label is hidden for zero or negative durations.
	        		secondText.setText(String.format("%d.%02dS", duration/1000%60,duration%1000/10));
	        	}
	        	else
	        		secondText.setVisibility(View.INVISIBLE);
	        } 
	        
			View select = convertView.findViewById(R.id.resource_check_view);
			if(select!=null)
			{
				if(selectedItems!=null)
				{
					if(selectedItems.contains(res))
						select.setVisibility(View.VISIBLE);
					else
					   select.setVisibility(View.GONE);
				}
				else
				   select.setVisibility(View.GONE);
			}
			
			ImageView seleBtn = (ImageView) convertView.findViewById(R.id.resource_select);
			if(seleBtn!=null)
			{
				seleBtn.setVisibility(View.VISIBLE);
				
				if(res.type == 0)			 					
					   seleBtn.setSelected(true);
				else
					   seleBtn.setSelected(false);					
			}
			

			
			Bitmap tramsIcon = null;
			
			TransRes trans = res.getTransition();
			if(trans!=null)
			{
				String key = trans.getName();
				if(key!=null&&bitmapCache.containsKey(key))
				   tramsIcon = bitmapCache.get(key);
				
				// A missing or recycled entry is replaced by a fresh icon from the transition.
				// With a null name nothing is cached, and the icon is fetched again on every bind.
				if(tramsIcon==null||tramsIcon.isRecycled())
				{	
					bitmapCache.remove(key);
					
					tramsIcon = trans.getIconBitmap(context);
					key = trans.getName();
					
					if (key!=null) {				
						bitmapCache.put(key, tramsIcon);						
					}
				}
			}	
			else
			{
				// Resources without a transition share one icon decoded from the
				// trans/group/none.jpg asset. It is cached only when decoding succeeds, so a
				// failure is retried on the next bind.
				if(bitmapCache.containsKey("none"))
				   tramsIcon = bitmapCache.get("none");
				
				if(tramsIcon==null||tramsIcon.isRecycled())
				{	
					bitmapCache.remove("none");

					InputStream noneStream = null;
					try {
						noneStream = context.getResources().getAssets().open("trans/group/none.jpg");
						tramsIcon = BitmapFactory.decodeStream(noneStream);
					} catch (Exception e) {
						e.printStackTrace();
						tramsIcon = null;
					} finally {
						if (noneStream != null) {
							try {
								noneStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}			
					
					if(tramsIcon!=null&&!tramsIcon.isRecycled()) bitmapCache.put("none", tramsIcon);
				}
			}	
			
			// A failed load clears the view, so a recycled cell does not keep another resource's
			// icon.
			if(tramsIcon!=null&&!tramsIcon.isRecycled())
			{					
				tramsView.setImageBitmap(tramsIcon);
			}
			else
			{
				tramsView.setImageBitmap(null);
			}
		}
		
		return convertView;
	}
	
	public void toggleSelect(View view, int position)
	{
		if(!(view instanceof FrameLayout)) return;
		
		if(selectedItems==null) return;
		
		// The resource comes from the cell's tag; the position argument is not used.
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
				// Single select hides only the previous selectedView's mark; other cells' marks
				// update on their next getView.
				if (selectedView != null) {
					
					View seleBtn = selectedView.findViewById(R.id.resource_check_view);
					
					if (seleBtn != null)
						seleBtn.setVisibility(View.GONE);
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
		
		// The same index returns false without change. Only the model is updated, and marks follow
		// in getView.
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
	
	public interface OnTransRequestListener {
		public void onThumbNeeded(InputRes res);
	}
	
	public void setListAdapter(OnTransRequestListener listener) {
		this.listAdapter = listener;
	}
	
	/**
	 * Resets the selection to the first resource, and selectedPosition with it (-1 when there is
	 * none). selectedView is kept.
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
		// Marks already drawn stay until the cells are bound again.
		selectedPosition = -1;
	}

}
