package org.norratec.photoselectorforvideo.library;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A base class for sectioned list adapters. Each section is shown as a header
 * row followed by the section's items.
 * <p>
 * Section lookups and counts are cached, since computing them means walking
 * over the sections.
 */
public abstract class SectionedListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {
	/** Note: Cached values are invalidated when {@link #notifyDataSetChanged()} is called. */
	private SparseArray<Integer> sectionIndexCache;
	private SparseArray<Integer> positionInSectionCache;
	private SparseArray<Integer> itemCountCache;
	/**
	 * A value of -1 in cachedCount and cachedSectionCount means not yet computed. A real count of
	 * 0 is cached like any other.
	 */
	private int cachedCount;


	private int cachedSectionCount;

	/**
	 * Both are static and never assigned here, so headers and items use type 0 unless a subclass
	 * overrides the getters.
	 */
	private static int headerViewType;
	private static int itemViewType;

	/**
	 * Constructs a new {@code SectionedListAdapter}.
	 */
	public SectionedListAdapter() {
		sectionIndexCache = new SparseArray<>();
		positionInSectionCache = new SparseArray<>();
		itemCountCache = new SparseArray<>();
		cachedCount = -1;
		cachedSectionCount = -1;
	}

	/**
	 * Counts are cached per section until notifyDataSetChanged or notifyDataSetInvalidated.
	 * Subclasses must call one of these after their data changes, or stale counts are used.
	 */
	private int getSectionItemCount(int section) {
		Integer count = itemCountCache.get(section);
		if (count != null) {
			return count;
		} else {
			int c = getItemCountInSection(section);
			itemCountCache.put(section, c);
			return c;
		}
	}

	private int getSectionCount() {
		if (cachedSectionCount >= 0) {
			return cachedSectionCount;
		}
		cachedSectionCount = computeSectionCount();
		return cachedSectionCount;
	}

	public abstract int computeSectionCount();

	public abstract int getItemCountInSection(int section);

	/**
	 * Returns the number of types of Views that will be returned by
	 * {@link #getItemView(int, int, View, ViewGroup)}.
	 *
	 * @return The count of different types of item views used by this adapter.
	 *
	 * @see #getItemViewTypeForItem(int, int)
	 */
	public int getItemViewTypeCount() {
		return 1;
	}

	/**
	 * Returns an integer representing the type of View that will be returned
	 * by {@link #getItemView(int, int, View, ViewGroup)} for the given item.
	 * <p>
	 * The returned integer must be between 0 and
	 * {@link #getItemViewTypeCount()} - 1.
	 *
	 * @param section
	 *            The index of the section of the item for which to get the
	 *            view type.
	 * @param position
	 *            The index of the item for which to get the view type.
	 * @return An integer between 0 and {@link #getItemViewTypeCount()} - 1.
	 */
	public int getItemViewTypeForItem(int section, int position) {
		return itemViewType;
	}

	/**
	 * Returns the number of types of Views that will be returned by
	 * {@link #getSectionHeaderView(int, View, ViewGroup)}.
	 *
	 * @return The count of different types of header views used by this adapter.
	 * @see #getSectionHeaderType(int)
	 */
	public int getSectionHeaderTypeCount() {
		return 1;
	}

	/**
	 * Returns an integer representing the type of View that will be returned
	 * by {@link #getSectionHeaderView(int, View, ViewGroup)} for the given
	 * section.
	 * <p>
	 * The returned integer must be between 0 and
	 * {@link #getSectionHeaderTypeCount()} - 1.
	 *
	 * @param section
	 *            The index of the section for which to get the header view
	 *            type.
	 * @return An integer between 0 and {@link #getSectionHeaderTypeCount()} -
	 *         1.
	 */
	@Override
	public int getSectionHeaderType(int section) {
		return headerViewType;
	}

	/**
	 * Returns the index of the section that contains the given position in
	 * the data set.
	 *
	 * @param position
	 *            The position of a header or item in the data set.
	 * @return The index of the section containing that position, or 0 if none
	 *         does.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		Integer cached = sectionIndexCache.get(position);
		if (cached != null) {
			return cached;
		} else {
			// Each section takes its item count plus one rows, header first. With sections of 3
			// and 2 items, positions 0 and 4 are headers, 1-3 belong to section 0 and 5-6 to
			// section 1. Out-of-range positions fall through to section 0.
			int offset = 0;
			for (int i = 0; i < getSectionCount(); i++) {
				int size = getSectionItemCount(i) + 1;
				if (position >= offset && position < (offset + size)) {
					sectionIndexCache.put(position, i);
					return i;
				} else {
					offset += size;
				}
			}
			return 0;
		}
	}

	/**
	 * Returns the position of the item in the section it is located in. Header
	 * positions give <code>-1</code>.
	 *
	 * @param position
	 *            The position of an item in the data set.
	 * @return The position of the item in the section it is located in.
	 */
	public int getPositionInSection(int position) {
		// Header positions give -1. The cache only serves values >= 0, so headers are recomputed
		// on every call. With sections of 3 and 2 items, position 5 gives 5 - 4 - 1 = 0.
		Integer cached = positionInSectionCache.get(position);
		if (cached != null && cached >= 0) {
			if(cached == -1){
				Log.e("sss", "getPositionInSectionForPosition: " );
			}
			return cached;
		} else {
			int offset = 0;
			for (int i = 0; i < getSectionCount(); i++) {
				int size = getSectionItemCount(i) + 1;
				if (position >= offset && position < (offset + size)) {
					int posInSection = position - offset - 1;
					positionInSectionCache.put(position, posInSection);
					if(posInSection == -1){
						Log.e("sss", "getPositionInSectionForPosition: " );
					}
					return posInSection;
				} else {
					offset += size;
				}
			}
			// A position past the last row returns 0, the same as a first item.
			return 0;
		}
	}

	/**
	 * Returns true if the given position represents a header, and false
	 * otherwise.
	 *
	 * @param position
	 *            The position of an item in the data set.
	 * @return true iff the given position represents a header.
	 */
	@Override
	public final boolean isSectionHeader(int position) {
		// Not cached: this walks the sections on every call, and both getView and getItemViewType
		// call it. A position past the end returns false.
		int offset = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int size = getSectionItemCount(i) + 1;
			if (position == offset) {
				return true;
			} else if (position < offset) {
				return false;
			}
			offset += size;
		}
		return false;
	}

	@Override
	public final int getCount() {
		if (cachedCount >= 0) {
			return cachedCount;
		}
		// With sections of 3 and 2 items the count is (3+1) + (2+1) = 7.
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			count += getSectionItemCount(i) + 1;
		}
		cachedCount = count;
		return cachedCount;
	}

	@Override
	public final Object getItem(int position) {
		// For a header position the index within the section is -1, so getItemForSection and
		// getItemIdForSection must accept -1.
		return getItemForSection(getSectionForPosition(position), getPositionInSection(position));
	}

	@Override
	public final long getItemId(int position) {
		return getItemIdForSection(getSectionForPosition(position), getPositionInSection(position));
	}

	/**
	 * Returns the item that corresponds to the given position in the given
	 * section.
	 *
	 * @param section
	 *            The index of the section that contains the item to return.
	 * @param position
	 *            The index of the item to return.
	 * @return The item that corresponds to the given position in the given
	 *         section.
	 */
	public abstract Object getItemForSection(int section, int position);

	/**
	 * @param section The index of the section to return.
	 * @param position The index of the item within the given section.
	 * @return The id of the item at the given position in the given section.
	 */
	public abstract long getItemIdForSection(int section, int position);

	@Override
	public final int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			// Header types are shifted past the item types. With one item type and one header
			// type, items use 0 and headers 1, matching a getViewTypeCount of 2.
			return getItemViewTypeCount() + getSectionHeaderType(getSectionForPosition(position));
		} else {
			return getItemViewTypeForItem(getSectionForPosition(position), getPositionInSection(position));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSectionHeader(position)) {
			return getSectionHeaderView(getSectionForPosition(position), convertView, parent);
		} else {
			return getItemView(getSectionForPosition(position), getPositionInSection(position), convertView, parent);
		}
	}

	/**
	 * Returns a {@link View} that displays the header item for a given section.
	 *
	 * @param section
	 *            The index of the section whose header to get a View for.
	 * @param convertView
	 *            The old View to reuse, if any.
	 * @param parent
	 *            The parent that this View will eventually be attached to.
	 * @return A View for the section header.
	 */
	@Override
	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * Returns a {@link View} that displays the item for a given section.
	 *
	 * @param section
	 *            The index of the section that contains the item for which to
	 *            get a View.
	 * @param position
	 *            The index of the item for which to get a View.
	 * @param convertView
	 *            The old View to reuse, if any.
	 * @param parent
	 *            The parent that this View will eventually be attached to.
	 * @return A View corresponding to the relative position.
	 */
	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	@Override
	public final int getViewTypeCount() {
		return getSectionHeaderTypeCount() + getItemViewTypeCount();
	}

	/**
	 * Both notify methods clear the same caches before calling super, so the list's requery sees
	 * fresh counts.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Invalidate cached values
		sectionIndexCache.clear();
		positionInSectionCache.clear();
		itemCountCache.clear();
		cachedCount = -1;
		cachedSectionCount = -1;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Invalidate cached values
		sectionIndexCache.clear();
		positionInSectionCache.clear();
		itemCountCache.clear();
		cachedCount = -1;
		cachedSectionCount = -1;
		super.notifyDataSetInvalidated();
	}
}
