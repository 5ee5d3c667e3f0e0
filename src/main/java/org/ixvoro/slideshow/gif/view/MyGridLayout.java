/*
 * A ViewGroup that lays out its children in a grid with a fixed number of columns, equal column
 * widths, a 24dp margin on each side and configurable spacing. onMeasure sets itemCount from the
 * child count and measures each child square at the column width. onLayout then places the first
 * itemCount children row by row, so layout uses the count from the last measure pass. Children
 * come from addItem, which binds clicks to the item listener with the child's index, or from
 * setGridAdapter. recycleAll walks the whole tree and recycles the bitmaps of
 * MaterialItemImageView leaves.
 */
package org.ixvoro.slideshow.gif.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import beauty.musicvideo.videoeditor.videoshow.R;

import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.useless.ISlideShowGifView;

public class MyGridLayout extends ViewGroup implements ISlideShowGifView {
	public final String tag = "MyGridLayout";
	
	private GridAdapter gridAdapter;

	public static int defaultHorizontalSpacing = 20;
	public static int defaultVerticalSpacing = 20;
	public static int defaultColumnCount = 4;
	
	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;
	private int columnCount = defaultColumnCount;
	
	private int itemCount = 0;
	
	private ItemClickListener itemClickListener;
	
	public static int defaultItemHeight = 40;
	private int itemHeight = 0;
	
	public MyGridLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Without attrs, the column count comes from the static defaultColumnCount, and spacings and
		// itemHeight stay 0.
		if (null != attrs) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyGridLayout);
			// Attributes are read by index: 2 is columns, 0 horizontal spacing, 3 vertical
			// spacing, 1 item height. The static defaults apply when an attribute is absent.
			columnCount = a.getInteger(2, defaultColumnCount);
			horizontalSpacing = a.getInteger(0, defaultHorizontalSpacing);
			verticalSpacing = a.getInteger(3, defaultVerticalSpacing);
			itemHeight = a.getInteger(1, defaultItemHeight);
			a.recycle();
		}
	}
	
	public void addItem(final View item) {
		addView(item);
		
		// The position is fixed when the item is added. It matches the child index only while no
		// earlier child is removed.
		final int position = getChildCount() - 1;
		item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != itemClickListener) {
					itemClickListener.onItemClick(item, position);
				}
			}
		});
		
	}
	
	/**
	 * Descends into ViewGroups and recycles bitmaps only in MaterialItemImageView leaves; other
	 * views are skipped. Drawables stay attached, so the views should not be drawn again without
	 * new images.
	 */
	private void recycleViews(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				recycleViews(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof MaterialItemImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (null != drawable) {
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (null != bitmap) {					
						if (!bitmap.isRecycled()) {						
							bitmap.recycle();
						}
					}
				}
			}
		}
	}
	
	public void recycleAll() {
		for (int i = 0; i < getChildCount(); i++) {
			recycleViews(getChildAt(i));
		}
	}

	public int getHorizontalSpacing() {
		return horizontalSpacing;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public int getVerticalSpacing() {
		return verticalSpacing;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int w = r - l;
		int row = 0;
		int column = 0;

		int itemWidth = 0;
		// Example: w=1080, spacing 20, 4 columns and 24dp at density 3 (72px) give itemSpace = 60
		// + 144 = 204, so itemWidth = (1080 - 204) / 4 = 219.
		int itemSpace = horizontalSpacing * (columnCount - 1) + 2 * ScreenUtils.dip2px(getContext(), 24); 
					
		itemWidth = (w- itemSpace) / columnCount;
		
		
		int count = itemCount;		
		// Rounds up: 10 items in 4 columns give 3 rows. On exact division count is also
		// overwritten with the row count (8 items become 2), so the zero check below only returns
		// when itemCount is 0.
		int rowCount = (count % columnCount == 0) ? (count /= columnCount)
				: (count / columnCount + 1);

		if (count == 0) {
			return;
		}

		int y = 0;

		int childLeft = 0;
		int childRight =  0;
		int childTop = 0;
		int childButtom = 0;		

		int childHeight = 0;

		for (int j = 0; j < rowCount; j++) {
			row = j;

			for (int i = 0; i < columnCount; i++) {
				column = i;
				View view = getChildAt(row * columnCount+ column);
				
				// In a partly filled last row, the first missing index ends layout. With 10 items
				// in 4 columns, index 10 is null, so layout stops there.
				if (null == view) {
					return;
				}
				
				// Both branches give 24dp + i * (itemWidth + spacing). With the numbers above,
				// column 2 starts at 72 + 2 * 239 = 550.
				childLeft = (i == 0) ? ScreenUtils.dip2px(getContext(), 24) : (itemWidth + horizontalSpacing)
						* i + ScreenUtils.dip2px(getContext(), 24);

				childTop = y;

				childRight = childLeft + itemWidth;
				
				// A child is measured again only if its width differs. The height bound is the
				// previous child's height, which is 0 for the first child.
				if(itemWidth != view.getMeasuredWidth()) {
					view.measure(MeasureSpec.makeMeasureSpec(itemWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							childHeight, MeasureSpec.AT_MOST));
				}
				childHeight = view.getMeasuredHeight();
				childButtom = y + childHeight;
				
				view.layout(childLeft, childTop, childRight, childButtom);
			}
			

			// Each row steps down by the height of its last child plus the vertical spacing.
			y += childHeight + verticalSpacing;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// Same formula as in onLayout, so the measured widths match the laid-out ones.
		int itemWidth =  (widthSpecSize- horizontalSpacing * (columnCount - 1) - 2 * ScreenUtils.dip2px(getContext(), 24)) / columnCount;

		// The variable now holds a MeasureSpec. It is passed as both the width and the height
		// spec, so children are measured itemWidth square; a MaterialItemImageView then replaces
		// its height by its aspect ratio.
		widthSpecSize = MeasureSpec.makeMeasureSpec(itemWidth,
				MeasureSpec.EXACTLY);

		// The count includes GONE children and is kept for onLayout.
		itemCount = getChildCount();
		if(itemCount == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int height = 0;
		for (int i = 0; i < itemCount; i++) {
			View child = getChildAt(i);
			int childVisibility = child.getVisibility();
			if (childVisibility == GONE)
				continue;
			child.measure(widthSpecSize, widthSpecSize);
			// Each row's height comes from the child that starts it. If that child is GONE, the
			// row adds nothing. Example: three 219px rows give 219*3 + 20*2 = 697.
			if(i % columnCount == 0 ) {
				height += child.getMeasuredHeight();
				if(i != 0) {
					height += this.verticalSpacing;
				}
			}
		}
		
		// The width is taken from the spec whatever its mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	/**
	 * Appends one view per adapter position without removing existing children. These views go
	 * through addView, not addItem, so they get no click listener.
	 */
	public void setGridAdapter(GridAdapter gridAdapter) {
		this.gridAdapter = gridAdapter;
		int count = gridAdapter.getCount();

		for (int i = 0; i < count; i++) {
			addView(gridAdapter.getView(i));
		}
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public void setOnItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public interface GridAdapter {
		View getView(int position);
		int getCount();
	}
	
	public interface ItemClickListener {
		void onItemClick(View view, int position);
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
