/*
 * Builds and holds one in-memory catalogue of slideshow transition entries, each a TransRes,
 * created the first time getInstance is called. The constructor fills the list in a fixed order
 * through initTransList. Every entry passes through buildRes, most of them by way of the filter
 * and multi-image helpers, and buildRes reads each entry's display name through the stored
 * context. Callers then read the shared list or search it by name resource id, display name, key
 * or position. Each search is a linear scan that returns the first match or null.
 */
package org.ixvoro.slideshow.trans;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.ITrans;

/**
 * The ITrans methods below have empty bodies. The class's working state is the catalogue in
 * transResList, which is built once when the single instance is constructed.
 */
public class TransResManager implements ITrans {

    /**
     * Holds the application context passed in by getInstance, so the static instance does not keep
     * an activity alive. buildRes uses it to read string resources.
     */
    private Context context;

    /**
     * Created lazily inside getInstance under the class lock, and never reset in this class.
     */
    private static TransResManager instance;
    /**
     * The order set by initTransList is the order that getResList and getByIndex expose, and each
     * find method returns the first match. Inserting or reordering entries therefore shifts every
     * later index.
     */
    private List<TransRes> transResList = null;

    /**
     * Private, so instances come only from getInstance. Because the list is built here, every
     * string resource named in initTransList is resolved once, on first access, on the calling
     * thread.
     */
    private TransResManager(Context context) {
        this.context = context;
        transResList = new ArrayList<TransRes>();
        // This must run after the context is assigned, because buildRes reads string resources
        // through it. With the two steps swapped, the first entry would throw a
        // NullPointerException.
        initTransList();
    }

    /**
     * The context argument only matters on the first call. Later calls return the existing
     * instance and ignore it, so a different context cannot change the catalogue once it exists.
     */
    public static TransResManager getInstance(Context context) {
        // The null check and the creation both run under the class lock, so two threads making the
        // first call at the same time cannot build two catalogues. The cost is taking the lock on
        // every call.
        synchronized (TransResManager.class) {
            if (instance == null) {
                // Only the application context is kept. A null context on the first call fails
                // here with a NullPointerException.
                instance = new TransResManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Filter entries pass 0 for numRow and extraParam, and multi-image entries pass 0 for filterType to
     * extraParam, so only the fields that matter to each kind carry data. The nameId must resolve to a
     * string resource, or getString throws while the list is being built.
     */
    private TransRes buildRes(String key, int nameId, String suffix, String iconName, int defDuration, TransRes.ResType type, TransRes.ResSaveType saveType, int numRow, int itemNum, int filterType, int showMask, int extraParam) {
        TransRes transRes = new TransRes();
        transRes.setKey(key);
        transRes.setNameResId(nameId);
        transRes.setDuration(defDuration);
        // The image file name receives an asset path for multi-image entries and a filter name
        // such as Blind or Transfer for filter entries. It is null for the two NOTRANS entries.
        transRes.setImageFileName(suffix);
        // This value is replaced a few lines below, so the icon the finished entry carries never
        // depends on the iconName argument.
        transRes.setIconFileName(iconName);
        // the icon is replaced by the item image named after the lower-cased display name
        String lowcaseResName = context.getResources().getString(nameId).toLowerCase();
        transRes.setIconFileName("trans/item/" + lowcaseResName + ".jpg");
        transRes.setResType(type);
        transRes.setSaveType(saveType);
        // The remaining fields are copied without checks. Across initTransList, 0 is what each
        // kind passes for the fields it does not use.
        transRes.setRowCount(numRow);
        transRes.setItemNum(itemNum);
        transRes.setFilterType(filterType);
        transRes.setShowMask(showMask);
        transRes.setExtraParam(extraParam);

        // A new object comes back on every call. buildRes does not add it to the list;
        // initTransList does that.
        return transRes;
    }

    /**
     * Each entry is appended in sequence, so the first two, the random and none placeholders with
     * duration 0, sit at indexes 0 and 1. Entries that share a filter name such as Transfer or
     * FanTransfer differ only in filterType, showMask and duration.
     */
    private void initTransList() {
        // random
        transResList.add(buildRes("trans_random", R.string.no_trans,
                null, "trans/trans_icon.png",
                0, TransRes.ResType.NOTRANS, TransRes.ResSaveType.ASSETS,
                0, 0, 0, 0, 0));
        // none
        transResList.add(buildRes("trans_none", R.string.TR_NONE,
                null, "trans/trans_icon.png",
                0, TransRes.ResType.NOTRANS, TransRes.ResSaveType.ASSETS,
                0, 0, 0, 0, 0));

        // The Transparent filter uses filterType 0. Every other filter entry in this list passes a
        // type of 1 or more, so this pairing is unique.
        transResList.add(createFilterRes("trans_gradient", R.string.trans_gradient, "Transparent",
                "trans/trans_icon.png", 1000, 0, 0));

        // Multi-image entries pass numRow 15. The fence passes itemNum 1, where burn and screw
        // pass 0. The icon path given here is dropped by buildRes in favour of one built from the
        // display name.
        transResList.add(createMultiImageRes("trans_fence", R.string.trans_fence, "trans/fence.jpg",
                "trans/item/fence.jpg", 1000, 15, 1));

        transResList.add(createMultiImageRes("trans_burn", R.string.trans_burn, "trans/burn.jpg",
                "trans/item/burn.jpg", 1000, 15, 0));

        // The image asset name is not derived from the key here, so neither the key nor the
        // display name can be used to find this image file.
        transResList.add(createMultiImageRes("trans_screw", R.string.trans_screw, "trans/taiji.jpg",
                "trans/item/screw.jpg", 1000, 15, 0));

        // blind
        transResList.add(createFilterRes("trans_blinds_1", R.string.trans_blinds_1, "Blind", "trans/trans_icon.png", 1000, 0, 1));
        // The Blind entries go through createFilterRes, so each gets showMask 0 and duration 1000.
        // Blind types 1 to 6 map one-to-one onto blinds_1 to blinds_6.
        transResList.add(createFilterRes("trans_blinds_2", R.string.trans_blinds_2, "Blind", "trans/trans_icon.png", 1000, 0, 2));
        transResList.add(createFilterRes("trans_blinds_3", R.string.trans_blinds_3, "Blind", "trans/trans_icon.png", 1000, 0, 3));
        transResList.add(createFilterRes("trans_blinds_4", R.string.trans_blinds_4, "Blind", "trans/trans_icon.png", 1000, 0, 4));
        transResList.add(createFilterRes("trans_blinds_5", R.string.trans_blinds_5, "Blind", "trans/trans_icon.png", 1000, 0, 5));
        transResList.add(createFilterRes("trans_blinds_6", R.string.trans_blinds_6, "Blind", "trans/trans_icon.png", 1000, 0, 6));

        // transfer
        transResList.add(createFilterResFull("trans_t_1", R.string.trans_t_1, "Transfer", "trans/trans_icon.png", 1000, 0, 1, 1));
        // trans_t_1 to trans_t_4 use Transfer types 1 to 4 with showMask 1 and duration 1000.
        // trans_t_5 to trans_t_8 further down reuse types 1 to 4 with showMask 0 and duration 600,
        // so the key, not the filterType, tells these entries apart.
        transResList.add(createFilterResFull("trans_t_2", R.string.trans_t_2, "Transfer", "trans/trans_icon.png", 1000, 0, 2, 1));
        transResList.add(createFilterResFull("trans_t_3", R.string.trans_t_3, "Transfer", "trans/trans_icon.png", 1000, 0, 3, 1));
        transResList.add(createFilterResFull("trans_t_4", R.string.trans_t_4, "Transfer", "trans/trans_icon.png", 1000, 0, 4, 1));
        transResList.add(createFilterResFull("trans_o_1", R.string.trans_o_1, "Transfer", "trans/trans_icon.png", 1000, 0, 19, 1));
        transResList.add(createFilterResFull("trans_o_2", R.string.trans_o_2, "Transfer", "trans/trans_icon.png", 1000, 0, 20, 1));
        transResList.add(createFilterResFull("trans_o_3", R.string.trans_o_3, "Transfer", "trans/trans_icon.png", 1000, 0, 21, 1));
        transResList.add(createFilterResFull("trans_o_4", R.string.trans_o_4, "Transfer", "trans/trans_icon.png", 1000, 0, 22, 1));
        // trans_o_5 to trans_o_8 switch to duration 600 and showMask 0 for types 23 to 26.
        // trans_ripple keeps 600 but takes showMask 1 with type 27.
        transResList.add(createFilterResFull("trans_o_5", R.string.trans_o_5, "Transfer", "trans/trans_icon.png", 600, 0, 23, 0));
        transResList.add(createFilterResFull("trans_o_6", R.string.trans_o_6, "Transfer", "trans/trans_icon.png", 600, 0, 24, 0));
        transResList.add(createFilterResFull("trans_o_7", R.string.trans_o_7, "Transfer", "trans/trans_icon.png", 600, 0, 25, 0));
        transResList.add(createFilterResFull("trans_o_8", R.string.trans_o_8, "Transfer", "trans/trans_icon.png", 600, 0, 26, 0));
        transResList.add(createFilterResFull("trans_ripple", R.string.trans_ripple, "Transfer", "trans/trans_icon.png", 600, 0, 27, 1));

        // From here through trans_wave_4 every entry has duration 600. These first eight reuse
        // types 1 to 8 with showMask 0, so types 1 to 4 now appear twice in the list.
        transResList.add(createFilterResFull("trans_t_5", R.string.trans_t_5, "Transfer", "trans/trans_icon.png", 600, 0, 1, 0));
        transResList.add(createFilterResFull("trans_t_6", R.string.trans_t_6, "Transfer", "trans/trans_icon.png", 600, 0, 2, 0));
        transResList.add(createFilterResFull("trans_t_7", R.string.trans_t_7, "Transfer", "trans/trans_icon.png", 600, 0, 3, 0));
        transResList.add(createFilterResFull("trans_t_8", R.string.trans_t_8, "Transfer", "trans/trans_icon.png", 600, 0, 4, 0));
        transResList.add(createFilterResFull("trans_t_9", R.string.trans_t_9, "Transfer", "trans/trans_icon.png", 600, 0, 5, 0));
        transResList.add(createFilterResFull("trans_t_10", R.string.trans_t_10, "Transfer", "trans/trans_icon.png", 600, 0, 6, 0));
        transResList.add(createFilterResFull("trans_t_11", R.string.trans_t_11, "Transfer", "trans/trans_icon.png", 600, 0, 7, 0));
        transResList.add(createFilterResFull("trans_t_12", R.string.trans_t_12, "Transfer", "trans/trans_icon.png", 600, 0, 8, 0));
        // trans_o_9 through trans_gate_6 continue the Transfer types from 9 to 18, all with
        // showMask 1.
        transResList.add(createFilterResFull("trans_o_9", R.string.trans_o_9, "Transfer", "trans/trans_icon.png", 600, 0, 9, 1));
        transResList.add(createFilterResFull("trans_o_10", R.string.trans_o_10, "Transfer", "trans/trans_icon.png", 600, 0, 10, 1));
        transResList.add(createFilterResFull("trans_o_11", R.string.trans_o_11, "Transfer", "trans/trans_icon.png", 600, 0, 11, 1));
        transResList.add(createFilterResFull("trans_o_12", R.string.trans_o_12, "Transfer", "trans/trans_icon.png", 600, 0, 12, 1));
        transResList.add(createFilterResFull("trans_gate_1", R.string.trans_gate_1, "Transfer", "trans/trans_icon.png", 600, 0, 13, 1));
        transResList.add(createFilterResFull("trans_gate_2", R.string.trans_gate_2, "Transfer", "trans/trans_icon.png", 600, 0, 14, 1));
        transResList.add(createFilterResFull("trans_gate_3", R.string.trans_gate_3, "Transfer", "trans/trans_icon.png", 600, 0, 15, 1));
        transResList.add(createFilterResFull("trans_gate_4", R.string.trans_gate_4, "Transfer", "trans/trans_icon.png", 600, 0, 16, 1));
        transResList.add(createFilterResFull("trans_gate_5", R.string.trans_gate_5, "Transfer", "trans/trans_icon.png", 600, 0, 17, 1));
        transResList.add(createFilterResFull("trans_gate_6", R.string.trans_gate_6, "Transfer", "trans/trans_icon.png", 600, 0, 18, 1));
        // Types 19 to 27 are already held by trans_o_1 to trans_o_8 and trans_ripple, so gate_7 to
        // gate_10 pick up at 28. The wave entries then run from 32 to 35.
        transResList.add(createFilterResFull("trans_gate_7", R.string.trans_gate_7, "Transfer", "trans/trans_icon.png", 600, 0, 28, 1));
        transResList.add(createFilterResFull("trans_gate_8", R.string.trans_gate_8, "Transfer", "trans/trans_icon.png", 600, 0, 29, 1));
        transResList.add(createFilterResFull("trans_gate_9", R.string.trans_gate_9, "Transfer", "trans/trans_icon.png", 600, 0, 30, 1));
        transResList.add(createFilterResFull("trans_gate_10", R.string.trans_gate_10, "Transfer", "trans/trans_icon.png", 600, 0, 31, 1));
        transResList.add(createFilterResFull("trans_wave_1", R.string.trans_wave_1, "Transfer", "trans/trans_icon.png", 600, 0, 32, 1));
        transResList.add(createFilterResFull("trans_wave_2", R.string.trans_wave_2, "Transfer", "trans/trans_icon.png", 600, 0, 33, 1));
        transResList.add(createFilterResFull("trans_wave_3", R.string.trans_wave_3, "Transfer", "trans/trans_icon.png", 600, 0, 34, 1));
        transResList.add(createFilterResFull("trans_wave_4", R.string.trans_wave_4, "Transfer", "trans/trans_icon.png", 600, 0, 35, 1));

        // Sector
        transResList.add(createFilterRes("trans_sector_1", R.string.trans_sector_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 1));
        // FanTransfer entries use createFilterRes, so all take showMask 0 and duration 1000.
        // Sectors use types 1 to 26, diamonds 27 to 34, and the oval and feather entries use 35 to
        // 62.
        transResList.add(createFilterRes("trans_sector_2", R.string.trans_sector_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 2));
        transResList.add(createFilterRes("trans_sector_3", R.string.trans_sector_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 3));
        transResList.add(createFilterRes("trans_sector_4", R.string.trans_sector_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 4));
        transResList.add(createFilterRes("trans_sector_5", R.string.trans_sector_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 5));
        transResList.add(createFilterRes("trans_sector_6", R.string.trans_sector_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 6));
        transResList.add(createFilterRes("trans_sector_7", R.string.trans_sector_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 7));
        transResList.add(createFilterRes("trans_sector_8", R.string.trans_sector_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 8));
        transResList.add(createFilterRes("trans_sector_9", R.string.trans_sector_9, "FanTransfer", "trans/trans_icon.png", 1000, 0, 9));
        transResList.add(createFilterRes("trans_sector_10", R.string.trans_sector_10, "FanTransfer", "trans/trans_icon.png", 1000, 0, 10));
        transResList.add(createFilterRes("trans_sector_11", R.string.trans_sector_11, "FanTransfer", "trans/trans_icon.png", 1000, 0, 11));
        transResList.add(createFilterRes("trans_sector_12", R.string.trans_sector_12, "FanTransfer", "trans/trans_icon.png", 1000, 0, 12));
        transResList.add(createFilterRes("trans_sector_13", R.string.trans_sector_13, "FanTransfer", "trans/trans_icon.png", 1000, 0, 13));
        transResList.add(createFilterRes("trans_sector_14", R.string.trans_sector_14, "FanTransfer", "trans/trans_icon.png", 1000, 0, 14));
        transResList.add(createFilterRes("trans_sector_15", R.string.trans_sector_15, "FanTransfer", "trans/trans_icon.png", 1000, 0, 15));
        transResList.add(createFilterRes("trans_sector_16", R.string.trans_sector_16, "FanTransfer", "trans/trans_icon.png", 1000, 0, 16));
        transResList.add(createFilterRes("trans_sector_17", R.string.trans_sector_17, "FanTransfer", "trans/trans_icon.png", 1000, 0, 17));
        transResList.add(createFilterRes("trans_sector_18", R.string.trans_sector_18, "FanTransfer", "trans/trans_icon.png", 1000, 0, 18));
        transResList.add(createFilterRes("trans_sector_19", R.string.trans_sector_19, "FanTransfer", "trans/trans_icon.png", 1000, 0, 19));
        transResList.add(createFilterRes("trans_sector_20", R.string.trans_sector_20, "FanTransfer", "trans/trans_icon.png", 1000, 0, 20));
        transResList.add(createFilterRes("trans_sector_21", R.string.trans_sector_21, "FanTransfer", "trans/trans_icon.png", 1000, 0, 21));
        transResList.add(createFilterRes("trans_sector_22", R.string.trans_sector_22, "FanTransfer", "trans/trans_icon.png", 1000, 0, 22));
        transResList.add(createFilterRes("trans_sector_23", R.string.trans_sector_23, "FanTransfer", "trans/trans_icon.png", 1000, 0, 23));
        transResList.add(createFilterRes("trans_sector_24", R.string.trans_sector_24, "FanTransfer", "trans/trans_icon.png", 1000, 0, 24));
        transResList.add(createFilterRes("trans_sector_25", R.string.trans_sector_25, "FanTransfer", "trans/trans_icon.png", 1000, 0, 25));
        transResList.add(createFilterRes("trans_sector_26", R.string.trans_sector_26, "FanTransfer", "trans/trans_icon.png", 1000, 0, 26));

        //diamond
        transResList.add(createFilterRes("trans_diamond_1", R.string.trans_diamond_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 27));
        transResList.add(createFilterRes("trans_diamond_2", R.string.trans_diamond_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 28));
        transResList.add(createFilterRes("trans_diamond_3", R.string.trans_diamond_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 29));
        transResList.add(createFilterRes("trans_diamond_4", R.string.trans_diamond_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 30));
        transResList.add(createFilterRes("trans_diamond_5", R.string.trans_diamond_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 31));
        transResList.add(createFilterRes("trans_diamond_6", R.string.trans_diamond_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 32));
        transResList.add(createFilterRes("trans_diamond_7", R.string.trans_diamond_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 33));
        transResList.add(createFilterRes("trans_diamond_8", R.string.trans_diamond_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 34));

        // oval
        transResList.add(createFilterRes("trans_oval_1", R.string.trans_oval_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 35));
        transResList.add(createFilterRes("trans_oval_2", R.string.trans_oval_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 36));
        // feather_1 and feather_2 take types 61 and 62 yet sit between oval_2 and oval_3, so list
        // position and FanTransfer type order do not match from here on. getByIndex follows list
        // position.
        transResList.add(createFilterRes("trans_feather_1", R.string.trans_feather_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 61));
        transResList.add(createFilterRes("trans_feather_2", R.string.trans_feather_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 62));
        transResList.add(createFilterRes("trans_oval_3", R.string.trans_oval_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 37));
        transResList.add(createFilterRes("trans_oval_4", R.string.trans_oval_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 38));
        transResList.add(createFilterRes("trans_oval_5", R.string.trans_oval_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 39));
        transResList.add(createFilterRes("trans_oval_6", R.string.trans_oval_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 40));
        transResList.add(createFilterRes("trans_oval_7", R.string.trans_oval_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 41));
        transResList.add(createFilterRes("trans_oval_8", R.string.trans_oval_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 42));
        transResList.add(createFilterRes("trans_oval_9", R.string.trans_oval_9, "FanTransfer", "trans/trans_icon.png", 1000, 0, 43));
        transResList.add(createFilterRes("trans_oval_10", R.string.trans_oval_10, "FanTransfer", "trans/trans_icon.png", 1000, 0, 44));
        transResList.add(createFilterRes("trans_oval_11", R.string.trans_oval_11, "FanTransfer", "trans/trans_icon.png", 1000, 0, 45));
        transResList.add(createFilterRes("trans_oval_12", R.string.trans_oval_12, "FanTransfer", "trans/trans_icon.png", 1000, 0, 46));
        transResList.add(createFilterRes("trans_oval_13", R.string.trans_oval_13, "FanTransfer", "trans/trans_icon.png", 1000, 0, 47));
        transResList.add(createFilterRes("trans_oval_14", R.string.trans_oval_14, "FanTransfer", "trans/trans_icon.png", 1000, 0, 48));
        transResList.add(createFilterRes("trans_oval_15", R.string.trans_oval_15, "FanTransfer", "trans/trans_icon.png", 1000, 0, 49));
        transResList.add(createFilterRes("trans_oval_16", R.string.trans_oval_16, "FanTransfer", "trans/trans_icon.png", 1000, 0, 50));
        transResList.add(createFilterRes("trans_oval_17", R.string.trans_oval_17, "FanTransfer", "trans/trans_icon.png", 1000, 0, 51));
        transResList.add(createFilterRes("trans_oval_18", R.string.trans_oval_18, "FanTransfer", "trans/trans_icon.png", 1000, 0, 52));
        transResList.add(createFilterRes("trans_oval_19", R.string.trans_oval_19, "FanTransfer", "trans/trans_icon.png", 1000, 0, 53));
        transResList.add(createFilterRes("trans_oval_20", R.string.trans_oval_20, "FanTransfer", "trans/trans_icon.png", 1000, 0, 54));
        transResList.add(createFilterRes("trans_oval_21", R.string.trans_oval_21, "FanTransfer", "trans/trans_icon.png", 1000, 0, 55));
        transResList.add(createFilterRes("trans_oval_22", R.string.trans_oval_22, "FanTransfer", "trans/trans_icon.png", 1000, 0, 56));
        // feather_3 to feather_6 fill types 57 to 60. Together with feather_1 and feather_2,
        // FanTransfer types 1 to 62 are each used once.
        transResList.add(createFilterRes("trans_feather_3", R.string.trans_feather_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 57));
        transResList.add(createFilterRes("trans_feather_4", R.string.trans_feather_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 58));
        transResList.add(createFilterRes("trans_feather_5", R.string.trans_feather_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 59));
        transResList.add(createFilterRes("trans_feather_6", R.string.trans_feather_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 60));

        // These last four reuse Transfer types 19 to 22 from trans_o_1 to trans_o_4, but with
        // showMask 0 and duration 600 instead of 1 and 1000.
        transResList.add(createFilterResFull("trans_o_13", R.string.trans_o_13, "Transfer", "trans/trans_icon.png", 600, 0, 19, 0));
        transResList.add(createFilterResFull("trans_o_14", R.string.trans_o_14, "Transfer", "trans/trans_icon.png", 600, 0, 20, 0));
        transResList.add(createFilterResFull("trans_o_15", R.string.trans_o_15, "Transfer", "trans/trans_icon.png", 600, 0, 21, 0));
        transResList.add(createFilterResFull("trans_o_16", R.string.trans_o_16, "Transfer", "trans/trans_icon.png", 600, 0, 22, 0));
    }

    /**
     * This only builds an entry; nothing is added to the catalogue. The entry is stored as
     * MUTIPLE_IMAGES_IN_ONE from ASSETS, with the given numRow as its row count, and its
     * filterType, showMask and extraParam all 0.
     */
    public TransRes createMultiImageRes(String key, int nameId, String suffix, String iconName, int defDuration, int numRow, int itemNum) {
        return buildRes(key, nameId, suffix, iconName, defDuration, TransRes.ResType.MUTIPLE_IMAGES_IN_ONE, TransRes.ResSaveType.ASSETS, numRow, itemNum, 0, 0, 0);
    }

    /**
     * Returns the list the singleton holds, not a copy. Adding, removing or reordering through it
     * changes what getByIndex, getCount and every find method see for all callers.
     */
    public List<TransRes> getResList() {
        return transResList;
    }

    /**
     * Returns 0 while the list is null, otherwise its size. Valid indexes for getByIndex run from
     * 0 to this count minus 1.
     */
    public int getCount() {
        return transResList == null ? 0 : transResList.size();
    }

    /**
     * Filter entry with showMask fixed at 0. Every Blind and FanTransfer entry and the Transparent
     * gradient are built through this helper.
     */
    public TransRes createFilterRes(String key, int nameId, String suffix, String iconName, int defDuration, int itemNum, int filterType) {
        return createFilterResFull(key, nameId, suffix, iconName, defDuration, itemNum, filterType, 0);
    }

    /**
     * Stores both the ResType and the ResSaveType as FILTER, with row count 0 and extraParam 0.
     * Like the other helpers, it does not add the entry to the list.
     */
    public TransRes createFilterResFull(String key, int nameId, String suffix, String iconName, int defDuration, int itemNum, int filterType, int showMask) {
        return buildRes(key, nameId, suffix, iconName, defDuration, TransRes.ResType.FILTER, TransRes.ResSaveType.FILTER, 0, itemNum, filterType, showMask, 0);
    }

    /**
     * Matches the string resource id that names the entry, not its list position. The scan returns
     * the first entry whose id matches, or null if none does or the list is empty.
     */
    public TransRes findById(int ResId) {
        if (transResList == null || transResList.size() <= 0) return null;

        for (TransRes iter : transResList) {
            if (ResId == iter.getNameResId()) {
                return iter;
            }
        }

        return null;
    }

    /**
     * The context parameter shadows the field and is the one passed to getDisplayName, so the
     * caller decides which context's text is compared against ResName.
     */
    public TransRes findByName(Context context, String ResName) {
        if (transResList == null || transResList.size() <= 0) return null;

        for (TransRes iter : transResList) {
            // TextUtils.equals returns true when both values are null or when their contents are
            // equal, so a null ResName matches only an entry whose display name is also null.
            if (TextUtils.equals(ResName, iter.getDisplayName(context))) {
                return iter;
            }
        }

        return null;
    }

    /**
     * Keys are the string literals given in initTransList. Unlike display names they do not change
     * with the device language, and unlike indexes they do not shift when the list order changes.
     */
    public TransRes findByKey(String ResKey) {
        if (transResList == null || transResList.size() <= 0) return null;

        for (TransRes iter : transResList) {
            if (TextUtils.equals(ResKey, iter.getKey())) {
                return iter;
            }
        }

        return null;
    }

    /**
     * An out-of-range index, including a negative one, returns null instead of throwing. For
     * example, index 0 gives the trans_random entry and index 1 the trans_none entry.
     */
    public TransRes getByIndex(int index) {
        if (transResList == null) return null;

        // With the list at its full size, any index from the count upward falls into this branch
        // and yields null.
        if (index < 0 || index >= transResList.size()) return null;

        return transResList.get(index);
    }

    /**
     * All three ITrans methods here have empty bodies, so calling them through the interface does
     * nothing and leaves the catalogue unchanged.
     */
    @Override
    public void ita() {}

    @Override
    public void itb() {}

    @Override
    public void itc() {}

}
