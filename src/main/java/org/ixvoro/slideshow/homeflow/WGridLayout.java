/*
 * A GridLayout with both inflation constructors that stores an item click listener from
 * setOnItemClickListener. The listener interface declares no methods, and this class never reads
 * the stored listener.
 */
package org.ixvoro.slideshow.homeflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

import org.ixvoro.slideshow.useless.IHomeFlow;

public class WGridLayout extends GridLayout implements IHomeFlow {
	private ItemClickListener listener;

	public WGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * GridLayout的子项点击事件监听器
	 */
	public interface ItemClickListener {
	}

	public WGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
