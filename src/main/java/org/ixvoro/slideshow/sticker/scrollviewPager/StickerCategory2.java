/*
 * Holds the fields of one category as its setters fill them in, plus the list of StickerCategory
 * groups inside it, which getItems exposes.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * One top-level entry of the online sticker config: a named category holding sticker groups.
 */
public class StickerCategory2 {
    private String id;
    private String name;
    private String icon;
    private int sortNum;
    private String description;
    /**
     * Starts as an empty list rather than null, but setItems stores whatever it is given, null
     * included.
     */
    private List<StickerCategory> items = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<StickerCategory> getItems() {
        return items;
    }

    public void setItems(List<StickerCategory> items) {
        this.items = items;
    }
}
