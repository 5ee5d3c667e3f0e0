package org.ixvoro.videoeditor.theme.view;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.ixvoro.slideshow.theme.Theme;

public class ThemeItem {
    public String name = "None";
    public int type = 0;
    public boolean selectable = false;
    public String url = null;
    public String localPath = null;
    public boolean isNew = false;
    public boolean isLocked = false;
    public Theme themeConfig = null;

    /**
     * True only when themeConfig exists and both the background file and the music file are
     * present in the theme folder. The background name is the part of bgUrl after the last "/", so
     * "a/b/bg1.jpg" gives "bg1.jpg". An empty URL or music name counts as not downloaded.
     */
    public boolean isDownloaded(Context context) {
        boolean ret = false;
        StringBuilder builder = new StringBuilder();
        File storageDir = common.app.storage.AppStorage.getRootDir();
        builder.append(storageDir.getAbsolutePath()).append("/")
                .append(".norratec").append("/")
                .append(context.getPackageName()).append("/")
                .append("theme").append("/");

        String themeDir = builder.toString();
        if (this.themeConfig != null) {
            String bgUrl = this.themeConfig.dataZip;
            if (TextUtils.isEmpty(bgUrl)) {
                return false;
            }

            String bgFileName = bgUrl.substring(bgUrl.lastIndexOf("/") + 1);
            String musicFileName  = this.themeConfig.musicFileName;
            if (TextUtils.isEmpty(bgFileName) || TextUtils.isEmpty(musicFileName)) {
                return false;
            }

            File bgFile = new File(themeDir + bgFileName);
            File musicFile = new File(themeDir + musicFileName);
            ret = bgFile.exists() && musicFile.exists();
        }
        return ret;
    }
}
