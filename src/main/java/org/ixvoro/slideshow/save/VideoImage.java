/*
 * Holds one overlay's placement, timing, size, alpha, resource reference, three 3x3 transform
 * arrays and optional text data, and moves it through an Android Parcel. writeToParcel writes a
 * leading format number followed by the fields in a fixed order. The Parcel constructor reads that
 * number and then the same fields in the same order, so a new field has to be added at the same
 * position on both sides. CREATOR is the hook Parcel readers use to rebuild instances and arrays
 * of them.
 */
package org.ixvoro.slideshow.save;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.ixvoro.slideshow.useless.ISave;

public class VideoImage implements Parcelable ,ISave{
    public String  imageFileName;
    public int    i_overlayX   =0;
    public int    i_overlayY   =0;
    public float  i_startMSec  = -1;
    public float  i_endMSec    = -1;
    public int    i_width      =0;
    public int    i_height     =0;
    public float  i_alpha      =0;

    public String resPath;
    public int resType;

    /**
     * Not written to the Parcel, so a rebuilt instance always has a null stickerBmp.
     */
    public Bitmap stickerBmp=null;
    /**
     * These arrays must stay length 9, because the Parcel constructor reads into these
     * preallocated arrays and the lengths written and read have to match.
     */
    public float[] trans = new float[9];
    public float[] scale = new float[9];
    public float[] rotate = new float[9];

    public TextDrawSaver textDrawSaver;
    public int stickerType = 1;

    @Override
    public String toString() {
        // Only the name, timing, position, size and alpha are printed; the resource fields,
        // matrices and text data are left out.
        StringBuilder sb = new StringBuilder("Sticker:");
        sb.append(imageFileName);
        sb.append(" ST:");
        sb.append(i_startMSec);
        sb.append(" ET:");
        sb.append(i_endMSec);
        sb.append(" x:");
        sb.append(i_overlayX);
        sb.append(" y:");
        sb.append(i_overlayY);
        sb.append(" w:");
        sb.append(i_width);
        sb.append(" h:");
        sb.append(i_height);
        sb.append(" alpha:");
        sb.append(i_alpha);
        return sb.toString();
    }

    public VideoImage() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(this.imageFileName);
        dest.writeInt(this.i_overlayX);
        dest.writeInt(this.i_overlayY);
        dest.writeFloat(this.i_startMSec);
        dest.writeFloat(this.i_endMSec);
        dest.writeInt(this.i_width);
        dest.writeInt(this.i_height);
        dest.writeFloat(this.i_alpha);
        dest.writeString(this.resPath);
        dest.writeInt(this.resType);
        dest.writeFloatArray(trans);
        dest.writeFloatArray(scale);
        dest.writeFloatArray(rotate);
        dest.writeParcelable(this.textDrawSaver, flags);
        dest.writeInt(this.stickerType);
    }

    protected VideoImage(Parcel in) {
        int version = in.readInt();
        // With a version below 1 nothing more is read, and every field keeps its initial value,
        // for example -1 for both times.
        if (version >= 1) {
            this.imageFileName = in.readString();
            this.i_overlayX = in.readInt();
            this.i_overlayY = in.readInt();
            this.i_startMSec = in.readFloat();
            this.i_endMSec = in.readFloat();
            this.i_width = in.readInt();
            this.i_height = in.readInt();
            this.i_alpha = in.readFloat();
            this.resPath = in.readString();
            this.resType = in.readInt();
            in.readFloatArray(trans);
            in.readFloatArray(scale);
            in.readFloatArray(rotate);
            // writeParcelable also records a null, so a null textDrawSaver comes back as null;
            // TextDrawSaver's class loader is needed to find that class when rebuilding it.
            this.textDrawSaver = in.readParcelable(TextDrawSaver.class.getClassLoader());
            this.stickerType = in.readInt();
        }
    }

    public static final Creator<VideoImage> CREATOR = new Creator<VideoImage>() {
        @Override
        public VideoImage createFromParcel(Parcel source) {
            return new VideoImage(source);
        }

        @Override
        public VideoImage[] newArray(int size) {
            return new VideoImage[size];
        }
    };
    
	@Override
	public void isa() {
	}

	@Override
	public void isc() {
	}

	@Override
	public void isb() {
	}
}
