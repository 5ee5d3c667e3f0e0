/*
 * Holds one sticker category for the sticker scroll pager: display and metadata fields filled
 * through setters, the SourceType telling where its files live, and the list of stickers it
 * contains. StickerIconAdapter and StickerPagerAdapter read its source, thumb URL, name and items
 * to decide how to draw the category's icon and pages. Stickers are appended in call order, and
 * getItems returns that same list, so the adapters' page * 8 + position indices point straight
 * into it.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.useless.sticker.IStickerScrollViewPager;
import org.ixvoro.sys.resource.DownloadSourceUtil;

public class StickerCategory extends DownloadSourceUtil implements Serializable, IStickerScrollViewPager {

    private int kind;
    private String imageUrl;
    private String name;
    private String sourceTag;
    public int sortIndex;
    private String iconPath;

    /**
     * Where a category's files come from. The pager adapter shows an ASSERT or SDCARD category as
     * a page of eight sticker cells. It shows an ONLINE category as a single cell.
     */
    public enum SourceType {
        ASSERT,
        ONLINE,
        SDCARD
    }

    /**
     * Stays null until setSource is called. With a null source the pager adapter reports one cell
     * and builds the download card. The icon adapter's source branches all skip it.
     */
    private SourceType source;

    /**
     * Kept in insertion order and read by page: page 1, position 3 reads index 1 * 8 + 3 = 11.
     */
    private List<DownloadSourceUtil> items = new ArrayList<>();

    /**
     * Stays null unless setThumbUrl receives a usable value. Both adapters treat null as "no
     * thumbnail".
     */
    private String thumbUrl = null;


    private String version = "0";

    public int getKind() {
        return kind;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    private int state = 0;
    private int priority = 0;
    private int size;
    private int weight = 0;

    private String title;
    private String dataSize;

    private boolean enabled;
    private int level;


    private Context context;


    /**
     * Only stores the context. Every other field keeps its declared default until a setter runs.
     */
    public StickerCategory(Context applicationContext) {
        this.context = applicationContext;
    }


    public String getSourceTag() {
        return sourceTag;
    }

    public int getWeight() {
        return weight;
    }

    public int getState() {
        return state;
    }

    public int getSize() {
        return size;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    public void setThumbUrl(String thumbUrl) {
        // Rejects null, empty and the literal text "null", keeping whatever URL was stored before.
        // For example, setThumbUrl("null") after setThumbUrl("a") leaves "a". This is why the
        // adapters' null and empty checks are enough to detect a missing thumbnail.
        if(thumbUrl == null || thumbUrl.isEmpty() || "null".equals(thumbUrl)){
            return;
        }
        this.thumbUrl = thumbUrl;
    }



    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * These package-private fields start as empty strings or zero, and index starts at -1. Their
     * getters return those defaults until a setter replaces them.
     */
    String description = "";
    int rank = 0;
    int offset = 0;


    String author = "";
    String license = "";
    String note = "";
    String label = "";
    String tag = "";
    String link = "";
    int repeat = 0;
    int delay = 0;
    int index = -1;

    /**
     * Appends with no duplicate check, so a sticker added twice fills two cells.
     */
    public void addItem(DownloadSourceUtil sticker) {
        items.add(sticker);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the field itself, so a caller that changes this list changes the category's items.
     */
    public List<DownloadSourceUtil> getItems() {
        return items;
    }

    public int getIndex() {
        return index;
    }


    public StickerCategory.SourceType getSource() {
        return source;
    }

    /**
     * The three IStickerScrollViewPager overrides here have empty bodies.
     */
    @Override
    public void isc() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isa() {

    }
}
