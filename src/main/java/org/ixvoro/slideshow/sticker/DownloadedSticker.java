/*
 * Builds a sticker record from one database cursor row, reading the columns title, _data,
 * download_state, icon_url, url, file_type and image_url, and exposes the values through getters
 * and setters. The title goes to the superclass through setName. The defaults of 2 for
 * downloadState and 1 for fileType apply only to instances built without fromCursor, since
 * fromCursor overwrites both.
 */
package org.ixvoro.slideshow.sticker;

import android.database.Cursor;

import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.useless.ISlideShowSticker;

public class DownloadedSticker extends DownloadSourceUtil implements ISlideShowSticker{
    private String iconUrl;
    private String url;
    private int downloadState = 2;
    private String filePath;
    private int fileType = 1;
    private String imageUrl;

    /**
     * The cursor must already sit on a row; this method neither moves nor closes it. Each column
     * index is looked up by name at every call.
     */
    public static DownloadedSticker fromCursor(Cursor cursor){
        DownloadedSticker downloadedSticker = new DownloadedSticker();
        downloadedSticker.setName(cursor.getString(cursor.getColumnIndex("title")));
        downloadedSticker.setFilePath(cursor.getString(cursor.getColumnIndex("_data")));
        downloadedSticker.setDownloadState(cursor.getInt(cursor.getColumnIndex("download_state")));
        // the local file is used as icon when present, else the remote icon url
        downloadedSticker.setIconUrl(downloadedSticker.getFilePath());
        // The icon_url column is read only when _data is null. When a row has both, getIconUrl
        // returns the local path rather than a remote URL.
        if(downloadedSticker.getIconUrl()  == null){
             downloadedSticker.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        }

        downloadedSticker.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        downloadedSticker.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
        downloadedSticker.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        return downloadedSticker;
    }


    public String getIconUrl() {
        return iconUrl;
    }
    public String getUrl() {
        return url;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDownloadState() {
        return downloadState;
    }
    public String getFilePath() {
        return filePath;
    }

    public int getFileType() {
        return fileType;
    }


	@Override
	public void issga() {
	}


	@Override
	public void issgb() {
	}


	@Override
	public void issgc() {
	}
}
