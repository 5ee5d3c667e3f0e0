/*
 * A horizontal, centered row of dots that shows which page is current. setPageCount rebuilds the
 * row with one dot per page and marks the first dot as selected. setSelectedPage then swaps
 * backgrounds so only the chosen dot looks selected. The dots list stays null until setPageCount
 * runs, so that call has to come first.
 */
package org.ixvoro.slideshow.gif.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.useless.ISlideShowGifView;

public class PageIndicatorView extends LinearLayout implements ISlideShowGifView {
	private Context context = null;
	private int dotSize = 5;
	private int dotMargin = 5;
	
	private List<View> dots = null;
	
	public PageIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		// Converts the dp values to pixels in place, so the fields hold pixels from here on.
		dotSize = ScreenUtils.dip2px(context, dotSize);
		dotMargin = ScreenUtils.dip2px(context, dotMargin);
	}
	
	public void setPageCount(int pageCount) {
		if(dots == null) {
			dots = new ArrayList<View>();
		} else {
			dots.clear();
			removeAllViews();
		}
		
		// One LayoutParams is shared by every dot: a dotSize square with dotMargin on all four
		// sides.
		LinearLayout.LayoutParams params = new LayoutParams(dotSize,dotSize);
		params.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);		
		
		for(int i=0; i<pageCount; i++){
			View dotItem = new View(context);
			// 未选中的圆点
			dotItem.setBackgroundResource(R.drawable.gif_page_dot_normal);
			addView(dotItem,params);
			dots.add(dotItem);
		}
		
		if(dots.size()>0){
			View firstChild = dots.get(0);
			// 选中的圆点
			firstChild.setBackgroundResource(R.drawable.gif_page_dot_selected);
		}
	}
	
	public void setSelectedPage(int pageNum){
		for(int i=0; i<dots.size();i++){
			// A pageNum outside 0..size-1 leaves every dot in the normal state.
			if(i==pageNum){
				dots.get(i).setBackgroundResource(R.drawable.gif_page_dot_selected);
			}else{
				dots.get(i).setBackgroundResource(R.drawable.gif_page_dot_normal);
			}
		}
	}

	@Override
	public void issgva() {
		
	}

	@Override
	public void issgvb() {
		
	}

	@Override
	public void issgvc() {
		
	}
}
