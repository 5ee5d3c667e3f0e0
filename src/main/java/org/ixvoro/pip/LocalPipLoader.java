/*
 * Loads picture-in-picture materials bundled in the app's assets. A JSON index lists groups of
 * entries; each entry's zip is unpacked into its own folder under the package's pip directory, and
 * the entries are turned into PIPRes objects filtered by a bit mask. The shared pips list is
 * cleared and refilled on each non-zero load and handed to callbacks on the main thread. init
 * performs only the unpacking step, while loadPips also filters and reports.
 */
package org.ixvoro.pip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dobest.sysutillib.zip.ZipUtil;
import org.ixvoro.slideshow.utils.StorageUtils;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.videoeffect.content.PIPResourcesBean;
import org.ixvoro.videoeffect.pip.PIPRes;

public class LocalPipLoader implements PipLoader {
    private static LocalPipLoader instance;
    protected final Gson gson;
    protected final String pipDir;
    /**
     * Result list shared with callbacks; it is cleared and refilled in place, so a list received
     * earlier changes on the next non-zero load.
     */
    protected final ArrayList<PIPRes> pips;

    protected LocalPipLoader(Context context) {
        gson = new Gson();
        pipDir = StorageUtils.getPackageDir(context, "pip");
        pips = new ArrayList<>();
    }

    public static LocalPipLoader getInstance(Context mContext) {
        // The first caller creates the instance from its application context; later calls return
        // that instance whatever context they pass.
        if (instance == null) {
            instance = new LocalPipLoader(mContext.getApplicationContext());
        }
        return instance;
    }

    public static void saveSortOrder(Context context, String sortString) {
        if (context == null) return;
        PreferenceHelper.setPreference(context, "pip_config_pref", "pip_sort_string", sortString);
    }

    public static String getSortOrder(Context context) {
        // Returns "" for a null context, otherwise whatever PreferenceHelper returns for the key.
        if (context == null) return "";
        return PreferenceHelper.getPreference(context, "pip_config_pref", "pip_sort_string");
    }

    @Override
    public void init(final Context context) {
        loadLocalPips(context, 0);
    }

    @Override
    public void loadPips(final Context context, final int type, final PipLoadCallback
            cb) {
        loadLocalPips(context, type);
        // The callback is posted to the main looper after loading has finished on the calling
        // thread, and it receives the live pips list, not a copy.
        if (cb != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onPipsLoaded(pips);
                }
            });

    }

    @Override
    public void destroy() {
        pips.clear();
    }

    protected void loadLocalPips(Context context, final int type) {
        try {

            InputStreamReader reader = new InputStreamReader(context.getAssets().open("pip" + File.separator + "local_materials" +
                    ".json"));
            PIPResourcesBean resb;
            try {
                resb = gson.fromJson(reader, PIPResourcesBean.class);
            } finally {
                reader.close();
            }
            for (PIPResourcesBean.DataBean data : resb.getData()) {
                if (data == null) continue;
                List<PIPResourcesBean.DataBean.ConfBean> conf = data.getConf();
                if (conf != null && conf.size() > 0) {
                    for (PIPResourcesBean.DataBean.ConfBean c : conf) {
                        // Every entry's archive is unpacked into pipDir/uniqid on every call,
                        // whether or not that folder already existed.
                        File dest = new File(pipDir, c.getUniqid());
                        if (!dest.exists()) dest.mkdirs();
                        ZipUtil.unzip(context.getAssets().open("pip" + File.separator + c.getMaterial().getData_zip()),
                                        dest.getPath());
                    }
                }
            }
            // Type 0 stops after unpacking; any other value replaces the list with the filtered
            // entries.
            if (type != 0) {
                pips.clear();
                filterPips(resb.getData(), type);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PIPRes for each entry, with paths under pipDir, and sorts it by the type bits. Bit
     * 4 sends recommended entries straight into pips, ahead of everything collected in temp. For
     * example, type 6 (4|2): an entry with is_rec 1 is added first, loading its config if
     * isDownloaded is true. Other entries fall past the bit 1/0x40 check and are added by bit 2
     * without loading config. Bit 0x40 accepts both downloaded and missing entries.
     */
    protected synchronized void filterPips(List<PIPResourcesBean.DataBean> data, int type) {
        List<PIPRes> temp = new ArrayList<>();
        for (PIPResourcesBean.DataBean d : data) {
            if (d == null) continue;
            List<PIPResourcesBean.DataBean.ConfBean> conf = d.getConf();
            if (conf != null && conf.size() > 0) {
                for (PIPResourcesBean.DataBean.ConfBean c : conf) {
                    PIPResourcesBean.DataBean.ConfBean.MaterialBean mb = c.getMaterial();
                    PIPRes pip = new PIPRes();
                    pip.setName(mb.getName());
                    pip.setDownloadSource(DownloadSourceUtil.DownloadSource.ONLINE);
                    pip.setDataZip(mb.getData_zip());
                    pip.setIconUrl(mb.getIcon());
                    pip.setUniqid(c.getUniqid());
                    pip.setGroupName(d.getName());
                    pip.setLocalDir(pipDir + File.separator + c.getUniqid());
                    pip.setConfigPath(pip.getLocalDir() + File.separator + "config.json");
                    File dir = new File(pipDir);
                    if (!dir.exists()) dir.mkdirs();
                    pip.setZipPath(new File(dir, c.getUniqid() + ".zip").getPath());
                    if ((type & 4) != 0 && c.getIs_rec() == 1) {
                        if (pip.isDownloaded()) {
                            PIPRes.loadConfig(pip);
                        }
                        pips.add(pip);
                        continue;
                    }
                    if (pip.isDownloaded() && ((type & 1) != 0 || (type &
                            0x40) != 0)) {
                        PIPRes.loadConfig(pip);
                        temp.add(pip);
                        continue;
                    }
                    if ((type & 2) != 0 || (type & 0x40) !=
                            0) {
                        temp.add(pip);
                    }
                }
            }
        }
        pips.addAll(temp);
    }
}
