package org.ixvoro.sys.onlinestore.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.dobest.sysutillib.zip.ZipUtil;
import org.ixvoro.sys.onlinestore.download.ResDownloader;
import org.ixvoro.sys.resource.DownloadSourceUtil;

/**
 * An item of an online material store (a PIP frame, ...): its name, the zip on the server and its
 * icon, and where it lives on the device once downloaded: the zip file, the folder it unpacks into
 * and the config file inside that folder.
 */
public class StoreItem {
    private Context context;
    private String name;
    private DownloadSourceUtil.DownloadSource downloadSource;
    private String dataZip;
    private String iconUrl;
    private String iconPath;
    private String uniqid;
    private String groupName;
    private String localDir;
    private String configPath;
    private String zipPath;
    private boolean downloaded;
    private volatile boolean downloading;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name the resource goes by; the same as getName.
     */
    public String getResName() {
        return name;
    }

    public void setResName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setDownloadSource(DownloadSourceUtil.DownloadSource downloadSource) {
        this.downloadSource = downloadSource;
    }

    /**
     * The address of the zip on the server.
     */
    public void setDataZip(String dataZip) {
        this.dataZip = dataZip;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * The icon's address on the server, the item's picture in store lists.
     */
    public String getUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return iconUrl;
    }

    public String getThumbUrl() {
        return iconUrl;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setUniqid(String uniqid) {
        this.uniqid = uniqid;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    /**
     * The folder the zip unpacks into.
     */
    public String getResDir() {
        return localDir;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    /**
     * Where the downloaded zip is written.
     */
    public String getLocalFilePath() {
        return zipPath;
    }

    /**
     * Marked downloaded, or its config file is on disk.
     */
    public boolean isDownloaded() {
        return downloaded || (configPath != null && new File(configPath).exists());
    }

    /**
     * An item can be used once it is downloaded.
     */
    public boolean isUnlocked() {
        return isDownloaded();
    }

    public void markDownloaded() {
        downloaded = true;
    }

    /**
     * Forgets the downloaded mark; isDownloaded then follows the files alone.
     */
    public void resetState() {
        downloaded = false;
    }

    /**
     * Unpacks the downloaded zip into the item's folder.
     */
    public void unzip() {
        ZipUtil.unzip(getLocalFilePath(), getResDir());
    }

    /**
     * Downloads the zip to getLocalFilePath and unpacks it; the item is ready when its config file
     * is then on disk.
     */
    public void download(Context context, final ResDownloader.OnDownloadListener listener) {
        downloading = true;
        ResDownloader.download(dataZip, new File(getLocalFilePath()), new ResDownloader.AfterDownload() {
            @Override
            public boolean run() {
                unzip();
                return configPath == null || new File(configPath).exists();
            }
        }, new ResDownloader.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                if (listener != null) listener.onDownloadSuccess();
            }

            @Override
            public void onDownloadError(Integer... progress) {
                if (listener != null) listener.onDownloadError(progress);
            }

            @Override
            public void onDownloadFinished(Object result) {
                downloading = false;
                if (listener != null) listener.onDownloadFinished(result);
            }
        });
    }

    /**
     * A download of the item has started and not yet ended.
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Removes the downloaded zip, which is no longer needed once unpacked.
     */
    public void deleteFiles() throws IOException {
        File zip = new File(getLocalFilePath());
        if (zip.exists() && !zip.delete()) {
            throw new IOException("cannot delete " + zip);
        }
    }

    /**
     * Removes the zip and the unpacked folder, so the item is no longer downloaded.
     */
    public void delete() {
        if (zipPath != null) {
            new File(zipPath).delete();
        }
        if (localDir != null) {
            deleteTree(new File(localDir));
        }
        downloaded = false;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
