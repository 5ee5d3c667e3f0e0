package org.ixvoro.sys.resource.filter;

import org.ixvoro.sys.resource.DownloadSourceUtil;

/** A fixed, indexed list of resources, such as filters or effects, for a list view. */
public interface FilterProvider {

    int getCount();

    /** The entry at position, 0..getCount()-1. */
    DownloadSourceUtil getRes(int position);
}
