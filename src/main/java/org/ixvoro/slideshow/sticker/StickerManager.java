/*
 * Builds a list of sticker groups from three sources: folders in the sticker directory on storage,
 * two bundled asset groups, and online entries parsed from a JSON string saved in preferences.
 * refresh runs them in that order, merges online entries into groups at their configured weight,
 * then derives per-group item and page counts. getInstance creates one shared instance with the
 * first context passed, and the constructor already runs refresh. hiddenNames is the filter shared
 * by these steps: a fixed set of names plus, after each refresh, the storage folders just loaded,
 * so those names are not offered again as online entries.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.ixvoro.slideshow.sticker.json.JsonUtil;
import org.ixvoro.slideshow.sticker.online.ModifiedTimeComparator;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory2;
import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import com.valvatec.dialog.PreferenceHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager implements ISticker {
    private Context context;
    /**
     * Merged result of refresh, read by getGroups and computePages; cleared and rebuilt on each
     * refresh.
     */
    private List<StickerCategory> groups = new ArrayList<>();
    /**
     * Online categories from the last loadOnlineConfig, each carrying its entries that are not
     * VIP.
     */
    private List<StickerCategory2> categories = new ArrayList<>();
    /**
     * Online entries with a positive is_rec value whose names are not in hiddenNames; refresh
     * merges the ones in state 0 into groups.
     */
    private List<StickerCategory> onlineStickers = new ArrayList<>();
    private static StickerManager instance;
    /**
     * 总页数
     */
    private int totalPages = 0;

    /**
     * Parallel to groups by index and filled by computePages; they no longer match once groups
     * changes, until computePages runs again.
     */
    private int[] pageCounts;
    private int[] itemCounts;

    /**
     * Names are wrapped in '&' so a lookup of "&name&" matches whole names only: "face" matches,
     * "fac" does not.
     */
    private String hiddenNames = "&animal&face&gesture&symbol&icons&";

    /**
     * Names of the storage folders loaded by the last loadSdcardGroups, each preceded by '&', e.g.
     * "&a&b"; refresh appends a closing '&' and adds the result to hiddenNames.
     */
    StringBuffer sdcardNames = new StringBuffer();

    private List<StickerCategory> pendingStickers = new ArrayList<>();
    /**
     * Flattened entries of all online categories, filled by loadAllStickers and searched by
     * findStickerByName.
     */
    private List<StickerCategory> allStickers = new ArrayList<StickerCategory>();

    /**
     * Creates the shared instance on first use; later calls return it and ignore their context
     * argument.
     */
    public static StickerManager getInstance(Context context) {
        if (instance == null)
            instance = new StickerManager(context);

        return instance;
    }

    public StickerManager(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * Each asset file under assetsPath becomes one BitmapSticker named after the file, with sort
     * order counting from 1; if listing the assets throws, the error is printed and the group is
     * returned empty.
     */
    private StickerCategory createAssetGroup(String groupName, String icon,
                                             String assetsPath) {
        StickerCategory group = new StickerCategory(context);
        group.setName(groupName);
        group.setSource(StickerCategory.SourceType.ASSERT);// ASSERT
        group.setIconFileName(icon);
        group.setIconPath(assetsPath);
        try {
            String[] items = context.getAssets().list(assetsPath);
            int i = 0;
            if (items != null) {
                for (i = 0; i < items.length; i++) {
                    group.addItem(createBitmapSticker(items[i], assetsPath
                            + "/" + items[i], i + 1, DownloadSourceUtil.DownloadSource.ASSERT));
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return group;
    }

    /**
     * Clears both online lists first, so each call replaces rather than adds. Parsing expects
     * status 1 and a data array of categories, each with a conf array whose entries hold a
     * material object; a missing status, conf or material throws JSONException, which ends parsing
     * and keeps the categories read so far.
     */
    private void loadOnlineConfig() {
        this.categories.clear();
        onlineStickers.clear();
        String json = PreferenceHelper.getPreference(context,
                "config", "stickerconfig");

        if (json == null || json.isEmpty())
            return;

        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(json);
            // Any status other than 1 loads nothing.
            if (dataJson.getInt("status") == 1) {
                if (dataJson.isNull("data"))
                    return;
                JSONArray dataArray = dataJson.getJSONArray("data");
                if (dataArray == null || dataArray.length() <= 0)
                    return;

                JSONObject object = null;
                for (int i = 0; i < dataArray.length(); i++) {
                    object = (JSONObject) dataArray.get(i);
                    StickerCategory2 categoryBean = new StickerCategory2();
                    categoryBean.setId(JsonUtil.getString(object, "id"));
                    categoryBean.setName(JsonUtil.getString(object, "name"));
                    categoryBean.setIcon(JsonUtil.getString(object, "icon"));
                    categoryBean.setSortNum(JsonUtil.getInt(object, "sort_num"));
                    categoryBean.setDescription(JsonUtil.getString(object, "desc"));
                    JSONArray conf = (JSONArray) object.get("conf");
                    if (conf != null && conf.length() > 0) {
                        JSONObject item;
                        List<StickerCategory> items = new ArrayList<>();
                        for (int j = 0; j < conf.length(); j++) {
                            StickerCategory categoryItemBean = new StickerCategory(context);
                            item = (JSONObject) conf.get(j);
                            categoryItemBean.setDescription(JsonUtil.getString(item, "uniqid"));
                            categoryItemBean.setWeight(JsonUtil.getInt(item, "position"));
                            categoryItemBean.setVersion(JsonUtil.getString(item, "is_lock"));
                            categoryItemBean.setRank(JsonUtil.getInt(item, "is_hot"));
                            categoryItemBean.setOffset(JsonUtil.getInt(item, "is_new"));
                            categoryItemBean.setSortIndex(JsonUtil.getInt(item, "is_rec"));
                            categoryItemBean.setKind(JsonUtil.getInt(item, "is_m_banner"));
                            categoryItemBean.setPriority(JsonUtil.getInt(item, "is_h_banner"));
                            categoryItemBean.setRepeat(JsonUtil.getInt(item, "is_h_cell"));
                            categoryItemBean.setDelay(JsonUtil.getInt(item, "is_paid"));
                            categoryItemBean.setIndex(JsonUtil.getInt(item, "sort_num"));
                            categoryItemBean.setLicense(JsonUtil.getString(item, "min_version"));
                            categoryItemBean.setNote(JsonUtil.getString(item, "max_version"));
                            categoryItemBean.setLabel(JsonUtil.getString(item, "update_time"));
                            JSONObject sticker = item.getJSONObject("material");
                            if (sticker != null) {
                                categoryItemBean.setAuthor(JsonUtil.getString(sticker, "id"));
                                categoryItemBean.setName(JsonUtil.getString(sticker, "name"));
                                categoryItemBean.setIconFileName(JsonUtil.getString(sticker, "icon"));
                                categoryItemBean.setSourceTag(JsonUtil.getString(sticker, "image"));
                                categoryItemBean.setImageUrl(JsonUtil.getString(sticker, "banner"));
                                categoryItemBean.setTitle(JsonUtil.getString(sticker, "data_zip"));
                                categoryItemBean.setDataSize(JsonUtil.getString(sticker, "data_size"));
                                categoryItemBean.setSize(JsonUtil.getInt(sticker, "data_number"));
                                categoryItemBean.setLink(JsonUtil.getString(sticker, "desc"));
                                categoryItemBean.setThumbUrl(JsonUtil.getString(sticker, "thumbs"));
                            }
                            // State 2 marks entries whose folder already exists under the sticker
                            // directory, state 0 the rest; refresh merges only state 0 entries.
                            if (hasLocalFolder(categoryItemBean.getName()))
                                categoryItemBean.setState(2);
                            else
                                categoryItemBean.setState(0);
                            int isVip = JsonUtil.getInt(item, "is_vip");
                            int vipValue = JsonUtil.getInt(item, "vip_value");
                            // is_vip 1 sets enabled, and enabled entries are left out of the
                            // category's items, though they can still join onlineStickers below.
                            categoryItemBean.setEnabled(isVip == 1);
                            categoryItemBean.setLevel(vipValue);
                            if(!categoryItemBean.isEnabled()) {
                                items.add(categoryItemBean);
                            }
                            // An entry joins onlineStickers when its is_rec value, stored through
                            // setSortIndex, is positive and its material name is not hidden; under
                            // refresh's hiddenNames this excludes the storage folders just loaded.
                            if(categoryItemBean.getSortIndex() > 0
                                    && !hiddenNames.contains("&"+categoryItemBean.getName()
                                    +"&")) {
                                categoryItemBean.setSource(StickerCategory.SourceType.ONLINE);
                                onlineStickers.add(categoryItemBean);
                            }
                        }
                        categoryBean.setItems(items);
                    }
                    categories.add(categoryBean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the directory exists but cannot be listed, and an empty list if it does not
     * exist. The saved sort config decides both which entries are loaded and their order; only
     * without a config are all entries taken, ordered by ModifiedTimeComparator, and that order
     * saved as the new config.
     */
    private List<StickerCategory> loadSdcardGroups() {
        List<StickerCategory> categories = new ArrayList<StickerCategory>();
        // Reset so sdcardNames lists only folders from this run.
        sdcardNames.delete(0,sdcardNames.length());
        String root = StickerDirs.getStickerDir(context);
        File dir = new File(root);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            List<File> list = new ArrayList<>();
            if(files == null)
                return null;

            if(!(getSortConfig() == null
                    || getSortConfig().isEmpty())) {
                String order = getSortConfig();
                // The config is ';'-delimited at both ends: ";a;b;" is trimmed to "a;b" and split
                // into a and b, while ";a;" trims to "a", which has no ';' and is matched as one
                // name. Only entries named in the config are loaded, in config order; a config of
                // two characters or fewer is saved back as empty and this run loads none.
                if(!order.isEmpty() && order.length() > 2) {
                    order = order.substring(1, order.length() - 1);
                    if(order.contains(";")) {
                        String[] orders = order.split(";");
                        for (String s:orders ) {
                            for (File file : files) {
                                if (file.getName().equals(s)) {
                                    if (!hiddenNames.contains("&"+file.getName()+"&"))
                                        list.add(file);
                                }
                            }
                        }
                    }
                    else {
                        if(order.length() > 0) {
                            for (File file : files) {
                                if (file.getName().equals(order)) {
                                    if (!hiddenNames.contains("&" + file.getName() + "&"))
                                        list.add(file);
                                }
                            }
                        }
                    }
                }
                else
                    saveSortConfig("");

            }
            else {
                // The saved config skips hidden names, e.g. folders a and icons give ";a;"; if
                // every entry is hidden it is just ";", which the next run resets to empty.
                for (int i = 0;i < files.length;i++)
                    list.add(files[i]);
                Collections.sort(list, new ModifiedTimeComparator());
                if (list.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(";");
                    for (File file : list) {
                        if(!hiddenNames.contains("&"+file.getName()+"&"))
                            buffer.append(file.getName()).append(";");
                    }
                    saveSortConfig(buffer.toString());
                }
            }
            // Directories in list become groups unless hidden; plain files that made it into list
            // are deleted from disk.
            for (File f : list) {
                if (f.isDirectory()) {
                    if(hiddenNames.contains("&"+f.getName()+"&"))
                        continue;

                    StickerCategory group = new StickerCategory(context);
                    group.setName(f.getName());
                    group.setSource(StickerCategory.SourceType.SDCARD);// SDCARD
                    // Items are numbered from 0 and named after the folder, unlike asset items,
                    // which are named after the file and numbered from 1.
                    File[] items = f.listFiles();
                    int i = 0;
                    // The group icon is the file named after the folder inside the icons folder;
                    // icons itself is hidden so it never becomes a group.
                    group.setIconFileName((StickerDirs.getStickerDir(context) +
                            "/icons/" + f.getName()));
                    for (i = 0; i < items.length; i++) {
                        group.addItem(createBitmapSticker(
                                f.getName(), items[i].getAbsolutePath(),
                                i, DownloadSourceUtil.DownloadSource.CACHE));
                    }
                    categories.add(group);
                    sdcardNames.append("&").append(f.getName());
                } else {
                    f.delete();
                }
            }
        }

        return categories;
    }

    /**
     * Removes one level only: each direct entry is deleted, then dir; a subdirectory that still
     * has entries is not removed by File.delete, and dir then stays too. Results are not checked.
     */
    public void deleteDir(File dir){

        if (dir.isDirectory() ){
            File[] files = dir.listFiles() ;
            for( File file : files ) {
                file.delete() ;
            }
            dir.delete() ;
        }

    }

    /**
     * Does nothing unless root/folderName exists as a directory; groups is not rebuilt here.
     */
    public void deleteCacheFolder(String folderName) {
        String stickerRootFolder = StickerDirs
                .getStickerDir(context);
        String folder = stickerRootFolder + "/" + folderName;
        File file = new File(folder);
        if (file.exists() && file.isDirectory()) {
            deleteDir(file);
        }
    }

    /**
     * Compares name with each entry's description, which loadOnlineConfig fills from uniqid;
     * returns null until loadAllStickers has filled allStickers, or when nothing matches.
     */
    public StickerCategory findStickerByName(String name) {
        if(allStickers.size() <= 0)
            return null;

        for(int i = 0; i < allStickers.size(); i++) {
            if(name.equals(allStickers.get(i).getDescription())){
                return allStickers.get(i);
            }
        }
        return null;
    }

    public int[] getPageCounts() {
        return pageCounts;
    }

    public List<StickerCategory> getGroups() {
        return groups;
    }

    public List<StickerCategory> getAllStickers() {
        return allStickers;
    }

    /**
     * loadSdcardGroups treats a null or empty result as no config.
     */
    public String getSortConfig(){
        String cfg = PreferenceHelper.getPreference(context,
                "stickers_sort", "stickers_sort_key");
        return cfg;
    }

    /**
     * Reparses the online config on every call, but fills allStickers only while it is still
     * empty, so later calls leave it as it is. Entries are sorted ascending by their sort_num
     * value through StickerComparator.
     */
    public void loadAllStickers() {
        loadOnlineConfig();
        if(allStickers.size() > 0)
            return;

        if(categories.size() > 0)
            for (int i = 0; i < categories.size(); i++)
                allStickers.addAll(categories.get(i).getItems());

        Collections.sort(allStickers, new StickerComparator());
    }

    /**
     * Appends the two bundled groups after any storage groups already in groups; any exception is
     * printed, and groups added before it remain.
     */
    public void loadAssetGroups() {
        try {
            groups.add(
                    this.createAssetGroup(
                            "FatMoji",
                            "sticker/group/FatMoji-icon.png",
                            "sticker/FatMoji"));
            groups.add(
                    this.createAssetGroup(
                            "PixelTag",
                            "sticker/group/PixelTag-icon.png",
                            "sticker/PixelTag"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * sortOrder is stored through setSampleSize, and groupName becomes the item's name.
     */
    public BitmapSticker createBitmapSticker(String groupName, String path,
                                             int sortOrder, DownloadSourceUtil.DownloadSource source) {
        BitmapSticker item = new BitmapSticker();
        item.setName(groupName);
        item.setImageFileName(path);
        item.setSampleSize(sortOrder);
        item.setSourceType(source);
        return item;
    }

    /**
     * check if {@code groupName} is already downloaded
     */
    public boolean hasLocalFolder(String groupName) {
        // True only when root/groupName is an existing directory; a plain file with that name
        // gives false.
        String stickerRootFolder = StickerDirs
                .getStickerDir(context);
        String folder = stickerRootFolder + "/" + groupName;
        File file = new File(folder);
        return file.exists() && file.isDirectory();
    }

    /**
     * Order matters: storage groups must load before hiddenNames is extended with their names, and
     * that must happen before loadOnlineConfig filters onlineStickers with it. hiddenNames is
     * first reset so names from an earlier refresh do not carry over.
     */
    public void refresh() {
        groups.clear();
        hiddenNames = "&animal&face&gesture&symbol&icons&";
        List<StickerCategory> sdcardGroups = loadSdcardGroups();
        if(sdcardGroups != null)
            groups.addAll(sdcardGroups);
        loadAssetGroups();
        hiddenNames += (sdcardNames.append("&").toString());
        loadOnlineConfig();
        if (onlineStickers.size()>0) {
            for (int i = 0; i < onlineStickers.size(); i++) {
                StickerCategory onlineSticker = onlineStickers.get(i);
                if(onlineSticker != null) {
                    if(onlineSticker.getState() != 0)
                        continue;
                    int index = onlineSticker.getWeight();
                    // A weight w with 0 < w < groups.size() inserts at index w - 1, e.g. weight 3
                    // among 5 groups lands at index 2; a weight of 0, a negative one or one too
                    // large appends. Each insert grows groups, so later entries see the larger
                    // size.
                    if(index > 0 && index < groups.size()) {
                        groups.add (index - 1, onlineSticker);
                    }
                    else
                        groups.add(onlineSticker);
                }
            }
        }

        computePages();
    }

    /**
     * Sizes both arrays to the current groups. Bundled and storage groups count their items, e.g.
     * 17 items give 3 pages and 0 items give 0 pages; an online group with no thumbs URL counts as
     * one item with pages from its item list, and any other group is one item on one page.
     */
    public void computePages() {
        itemCounts = new int[groups.size()];
        pageCounts = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            // eight stickers fit on one page
            if (groups.get(i).getSource() == StickerCategory.SourceType.ASSERT
                    || groups.get(i).getSource() == StickerCategory.SourceType.SDCARD) {
                itemCounts[i] = groups.get(i).getItems().size();
                pageCounts[i] = (int) Math
                        .ceil(itemCounts[i] / 8.0f);
            } else if (groups.get(i).getSource() == StickerCategory.SourceType.ONLINE
                    && (groups.get(i).getThumbUrl() == null || groups.get(i).getThumbUrl().isEmpty())) {// ONLINE
                itemCounts[i] = 1;
                pageCounts[i] = (int)Math.ceil(groups.get(i).getItems().size()
                        / 8.0f);
            }
            else {
                itemCounts[i] = 1;
                pageCounts[i] = 1;
            }
            this.totalPages += pageCounts[i];
        }
    }

    /**
     * Saves the order of the groups kept on the sticker directory as the sort config, e.g. ";a;b;".
     */
    public void saveGroups() {
        // Only storage groups are written, in their current order in groups; with no storage group
        // the buffer stays ";" and an empty string is saved instead, which loadSdcardGroups takes
        // as no config.
        StringBuffer buffer = new StringBuffer(";");
        for (StickerCategory group : groups) {
            if (group.getSource() == StickerCategory.SourceType.SDCARD)
                buffer.append(group.getName()).append(";");
        }
        saveSortConfig(buffer.length() > 1 ? buffer.toString() : "");
    }

    /**
     * Stored under the stickers_sort preference; loadSdcardGroups reads it back through
     * getSortConfig.
     */
    public void saveSortConfig(String sortConfig) {
        PreferenceHelper.setPreference(context,
                "stickers_sort", "stickers_sort_key", sortConfig);
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    /**
     * Orders by getIndex ascending, with equal indexes comparing as 0; Collections.sort is stable,
     * so equal entries keep their category order.
     */
    class StickerComparator implements Comparator<StickerCategory> {

        @Override
        public int compare(StickerCategory o1, StickerCategory o2) {
            return o1.getIndex() > o2.getIndex() ? 1 : o1.getIndex() == o2
                    .getIndex() ? 0 : -1;
        }

    }
}
