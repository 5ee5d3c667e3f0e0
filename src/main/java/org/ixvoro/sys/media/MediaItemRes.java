package org.ixvoro.sys.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the media store as the pickers show it: the file, its content Uri, the folder
 * (bucket) it sits in and the time it was taken. Images and videos extend it.
 */
public abstract class MediaItemRes implements Parcelable {

    protected String id;
    protected String path;
    protected Uri uri;
    protected String bucketId;
    protected String bucketDisplayName;
    protected long dateTaken;

    protected MediaItemRes(String id, String path, Uri uri, String bucketId,
                           String bucketDisplayName, long dateTaken) {
        this.id = id;
        this.path = path;
        this.uri = uri;
        this.bucketId = bucketId;
        this.bucketDisplayName = bucketDisplayName;
        this.dateTaken = dateTaken;
    }

    protected MediaItemRes(Parcel in) {
        id = in.readString();
        path = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        bucketId = in.readString();
        bucketDisplayName = in.readString();
        dateTaken = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
        dest.writeString(bucketId);
        dest.writeString(bucketDisplayName);
        dest.writeLong(dateTaken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The media store _id of the row. */
    public String getId() {
        return id;
    }

    /** The file path (_data). */
    public String getPath() {
        return path;
    }

    /** The content Uri of the row. */
    public Uri getUri() {
        return uri;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    /** Milliseconds since the epoch. */
    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * The path of the thumbnail the media store keeps for the row with this id, or null when
     * it has none.
     */
    public abstract String getThumbnailPath(ContentResolver resolver, String id);

    /** Reads the _data column of the thumbnail table row whose idColumn is id. */
    protected static String queryThumbnailPath(ContentResolver resolver, Uri thumbnails,
                                               String idColumn, String id) {
        Cursor cursor = resolver.query(thumbnails, new String[]{"_data"}, idColumn + " = ?",
                new String[]{id}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
