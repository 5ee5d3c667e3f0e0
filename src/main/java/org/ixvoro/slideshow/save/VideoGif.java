package org.ixvoro.slideshow.save;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GIF sticker saved for video export: its source, its time span, the sticker transform and the
 * four corners in GL coordinates. Parcelled with a leading format version, like VideoImage.
 */
public class VideoGif implements Parcelable {
    public String imageFileName;
    /** 1: a file path, 0: an asset name. */
    public int fileType;
    public float i_startMSec = -1;
    public float i_endMSec = -1;
    public float[] trans = new float[9];
    public float[] scale = new float[9];
    public float[] rotate = new float[9];
    /** Bottom-left, bottom-right, top-left, top-right, as x,y pairs in -1..1. */
    public float[] coord = new float[8];

    public VideoGif() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(imageFileName);
        dest.writeInt(fileType);
        dest.writeFloat(i_startMSec);
        dest.writeFloat(i_endMSec);
        dest.writeFloatArray(trans);
        dest.writeFloatArray(scale);
        dest.writeFloatArray(rotate);
        dest.writeFloatArray(coord);
    }

    protected VideoGif(Parcel in) {
        if (in.readInt() >= 1) {
            imageFileName = in.readString();
            fileType = in.readInt();
            i_startMSec = in.readFloat();
            i_endMSec = in.readFloat();
            trans = in.createFloatArray();
            scale = in.createFloatArray();
            rotate = in.createFloatArray();
            coord = in.createFloatArray();
        }
    }

    public static final Creator<VideoGif> CREATOR = new Creator<VideoGif>() {
        @Override
        public VideoGif createFromParcel(Parcel source) {
            return new VideoGif(source);
        }

        @Override
        public VideoGif[] newArray(int size) {
            return new VideoGif[size];
        }
    };
}
