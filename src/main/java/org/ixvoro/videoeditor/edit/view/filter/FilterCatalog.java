/*
 * Builds a fixed, ordered list of asset-backed filters once, in the constructor. It serves them by
 * index through the FilterProvider methods or by label through findFilterByName. Each entry pairs
 * a label with an icon asset path and a GPUFilterType; the first entry has an empty path and
 * NOFILTER. The list order is the order callers index, so FilterView's strip positions map
 * straight onto it.
 */
package org.ixvoro.videoeditor.edit.view.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.filter.FilterProvider;

public class FilterCatalog implements FilterProvider {

    private Context context;
	/**
	 * Position i in this list is position i in the filter strip and in the adapter's array, since
	 * FilterView copies it in order.
	 */
	private List<InstaFilter> filters = new ArrayList<InstaFilter>();
    
    public FilterCatalog(Context context) {
        this.context = context;
        filters.add(createFilter("ORI", "", GPUFilterType.NOFILTER));
        filters.add(createFilter("C1", "filter/Film/Agx100/map.png", GPUFilterType.LOFI));
        filters.add(createFilter("C2", "filter/Film/Kuc100.jpg", GPUFilterType.XPRO2));
        filters.add(createFilter("C3", "filter/Era/1977.jpg", GPUFilterType.Y1977));
        filters.add(createFilter("C4", "filter/Vintage/Weson.jpg", GPUFilterType.EARLYBIRD));
        filters.add(createFilter("C5", "filter/Vintage/Lethe.jpg", GPUFilterType.SUTRO));
        filters.add(createFilter("C6", "filter/Era/1970.jpg", GPUFilterType.Y1970));
        filters.add(createFilter("C7", "filter/Era/1974.jpg", GPUFilterType.Y1975));
        filters.add(createFilter("C8", "filter/Classic/Alone.jpg", GPUFilterType.KELVIN));
        filters.add(createFilter("C9", "filter/Classic/Passion.jpg", GPUFilterType.HEFE));
        filters.add(createFilter("C10", "filter/Classic/Vigour.jpg", GPUFilterType.TOASTER));
        filters.add(createFilter("C11", "filter/Classic/Drama.jpg", GPUFilterType.BRANNAN));
        filters.add(createFilter("C12", "filter/Classic/Pizazz.jpg", GPUFilterType.NASHVILLE));

        // Several entries reuse one icon asset and differ only by filter type; for example, B1,
        // B6, B7 and B8 all point at Kopan.jpg.
        filters.add(createFilter("B1", "filter/BW/Kopan.jpg", GPUFilterType.CHARMES));
        filters.add(createFilter("B2", "filter/BW/BWRetro.jpg", GPUFilterType.GINGHAM));
        filters.add(createFilter("B3", "filter/BW/Selium.jpg", GPUFilterType.WILLOW));
        filters.add(createFilter("B4", "filter/BW/Selium.jpg", GPUFilterType.ASHBY));
        filters.add(createFilter("B5", "filter/BW/BWRetro.jpg", GPUFilterType.BWRetro));
        filters.add(createFilter("B6", "filter/BW/Kopan.jpg", GPUFilterType.CLARENDON));
        filters.add(createFilter("B7", "filter/BW/Kopan.jpg", GPUFilterType.INKWELL));
        filters.add(createFilter("B8", "filter/BW/Kopan.jpg", GPUFilterType.DOGPATCH));

        filters.add(createFilter("V1", "filter/Classic/Fade.jpg", GPUFilterType.VALENCIA));
        filters.add(createFilter("V2", "filter/Classic/Gloss.jpg", GPUFilterType.AMARO));
        filters.add(createFilter("V3", "filter/Classic/Pale.jpg", GPUFilterType.WALDEN));
        filters.add(createFilter("V4", "filter/Classic/Icy.jpg", GPUFilterType.HUDSON));
        filters.add(createFilter("V5", "filter/Classic/Versa.jpg", GPUFilterType.MAYFAIR));
        filters.add(createFilter("V6", "filter/Classic/Listless.jpg", GPUFilterType.RISE));
        filters.add(createFilter("V7", "filter/Classic/Mild.jpg", GPUFilterType.SIERRA));

        //curveFilter
        filters.add(createFilter("Sunshine", "filter/curve/f6.png", GPUFilterType.F6));
        filters.add(createFilter("Chocolate", "filter/curve/f10.png", GPUFilterType.F10));
        filters.add(createFilter("Dream", "filter/curve/f13.png", GPUFilterType.F13));
        filters.add(createFilter("Ice", "filter/curve/f4.png", GPUFilterType.F4));

    }
    
	@Override
	public int getCount() {
		return filters.size();
	}
	
	@Override
	public DownloadSourceUtil getRes(int position) {
		return filters.get(position);
	}

	/**
	 * Linear search comparing names with String.compareTo, so the match is exact and
	 * case-sensitive: "C3" finds the entry built for Y1977 while "c3" finds nothing. It returns
	 * the first match, or null when nothing matches.
	 */
	public DownloadSourceUtil findFilterByName(String name) {
		DownloadSourceUtil filter = null, item;
		for (int i = 0; i < filters.size(); i++) {
			item = filters.get(i);
			if(item.getName().compareTo(name) == 0) {
				filter = item;
				break;
			}
		}
		
		return filter;
	}
	
	/**
	 * The label is set as both name and show text. The context stored is the application context,
	 * and a null catalog context stays null. Every entry gets icon type FILTERED and image type
	 * ASSERT, so only the path and filter type vary between entries.
	 */
	protected InstaFilter createFilter(String text, String assertPath, GPUFilterType ownerType) {
		    InstaFilter filter = new org.ixvoro.instafilter.resource.InstaFilter();
		    filter.setContext(this.context == null ? null : this.context.getApplicationContext());
		    filter.setName(text);
			filter.setFilterType(ownerType);
			filter.setIconFileName(assertPath);
			filter.setIconType(DownloadSourceUtil.DownloadSource.FILTERED);
			filter.setImageType(DownloadSourceUtil.DownloadSource.ASSERT);
			filter.setShowText(text);
			filter.setIsShowText(true);
			filter.setTextColor(-1);
			return filter;
	}
	
}
