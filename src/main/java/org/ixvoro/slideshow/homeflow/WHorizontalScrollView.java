/*
 * A horizontal scroller that builds its single child, a horizontal LinearLayout with 7.5dp padding
 * at both ends, in its constructor and hides the scroll bar. Callers add items to the layout
 * returned by getLinearLayout, not to the scroll view. A click listener can be stored, but its
 * interface declares no methods.
 */
package org.ixvoro.slideshow.homeflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.ixvoro.slideshow.useless.IHomeFlow;
import org.ixvoro.sys.util.ScreenUtils;

public class WHorizontalScrollView extends HorizontalScrollView implements IHomeFlow {
	private LinearLayout content;
	private ItemClickListener listener;

	public WHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		content = new LinearLayout(context);	
		content.setOrientation(LinearLayout.HORIZONTAL);
		// Uses FrameLayout params because HorizontalScrollView is a FrameLayout. The width matches
		// the parent and the height wraps the items.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);		
		content.setLayoutParams(params);
		content.setPadding(ScreenUtils.dip2px(context, 7.5f), 0, ScreenUtils.dip2px(context, 7.5f), 0);
		// HorizontalScrollView accepts only one direct child, so every item has to go inside
		// content.
		addView(content);
		setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * 获取内部的LinearLayout
	 */
	public LinearLayout getLinearLayout(){
		return content;
	}
	
	public void setOnItemClickListener(ItemClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * 子项点击事件监听器
	 */
	public interface ItemClickListener {
	}

	@Override
	public void ihfa() {
		
	}

	@Override
	public void ihfb() {
		
	}

	@Override
	public void ihfc() {
		
	}

}
