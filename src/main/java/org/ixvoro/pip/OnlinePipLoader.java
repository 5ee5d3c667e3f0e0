/*
 * Variant of the asset loader that fetches the material index from a web endpoint, caches it as
 * online_materials.json in the pip directory, and builds the pips list from that cache instead of
 * from assets. The download happens only with a network connection, and only when the stored load
 * time says it is due or the cache file is missing.
 */
package org.ixvoro.pip;

import android.content.Context;

import com.weldelix.musiclibrary.utils.ApiUrls;
import com.weldelix.musiclibrary.utils.HttpUtils;
import com.weldelix.musiclibrary.utils.LoadTimeStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ixvoro.videoeffect.content.PIPResourcesBean;

public class OnlinePipLoader extends LocalPipLoader {
    private static OnlinePipLoader instance2;

    protected OnlinePipLoader(Context context) {
        super(context);
    }

    /**
     * Separate singleton field, because the inherited getInstance would create a plain
     * LocalPipLoader.
     */
    public static OnlinePipLoader getInstance2(Context mContext) {
        if (instance2 == null) {
            instance2 = new OnlinePipLoader(mContext.getApplicationContext());
        }
        return instance2;
    }

    @Override
    protected void loadLocalPips(Context context, final int type) {
        File list = new File(pipDir, "online_materials.json");
        Reader reader = null;
        Writer fw = null;
        try {
            if (LoadTimeStore.shouldLoad(context,
                    "last_load_online_pip_time",
                    "new_time") || !list.exists()) {
                if (HttpUtils.isNetworkAvailable(context)) {
                    Response response =
                            HttpUtils.get(ApiUrls.build("V1/SlideShow/getGroupPips?statue=2"));
                    if (response != null && response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            reader = body.charStream();
                            char[] buf = new char[2048];
                            fw = new FileWriter(list);
                            int bytes = 0;
                            while ((bytes = reader.read(buf)) != -1) {
                                fw.write(buf, 0, bytes);
                            }
                            // The writer stays open until the finally block, so flushing here is
                            // what puts the data in the file before it is read back below.
                            fw.flush();
                            LoadTimeStore.markLoaded(context,
                                    "last_load_online_pip_time",
                                    "new_time");
                        }

                    } else if (response != null) {
                        response.close();
                    }
                }
            }
            if (type != 0) {
                pips.clear();
                // Closes the network stream before the variable is reused for the cache file, so
                // the finally block closes the file reader instead.
                if (reader != null) reader.close();
                // If no download ever succeeded and the file is absent, this throws, the exception
                // is printed, and pips stays empty after the clear above.
                reader = new FileReader(list);
                PIPResourcesBean pr = gson.fromJson(reader, PIPResourcesBean.class);
                if (pr != null && pr.getData() != null)
                    filterPips(pr.getData(), type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
