/*
 * Describes an image of the media store for the shared media-item base. Its thumbnail path is
 * looked up in the platform's image thumbnail table by image id, and it is passed between
 * components as a Parcelable that CREATOR rebuilds.
 */
package org.ixvoro.sys.base;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import org.ixvoro.sys.media.MediaItemRes;

/**
 * An image row of the media store.
 */
public class ImageMediaItem extends MediaItemRes {

    public ImageMediaItem(String id, String path, Uri uri, String bucketId,
                          String bucketDisplayName, long dateTaken) {
        super(id, path, uri, bucketId, bucketDisplayName, dateTaken);
    }

    /**
     * Rebuilds the item from a parcel through the base class; CREATOR calls this.
     */
    protected ImageMediaItem(Parcel in) {
        super(in);
    }

    @Override
    public String getThumbnailPath(ContentResolver resolver, String id) {
        // Searches the image thumbnail table, matching its IMAGE_ID column against id.
        return queryThumbnailPath(resolver, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Thumbnails.IMAGE_ID, id);
    }

    public static final Creator<ImageMediaItem> CREATOR = new Creator<ImageMediaItem>() {
        @Override
        public ImageMediaItem createFromParcel(Parcel in) {
            return new ImageMediaItem(in);
        }

        @Override
        public ImageMediaItem[] newArray(int size) {
            return new ImageMediaItem[size];
        }
    };
}
