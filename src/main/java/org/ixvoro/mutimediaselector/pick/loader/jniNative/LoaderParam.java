/*
 * Holds the settings passed to the native loadIcon call in LoaderUtils: two paths, start and end
 * times, flags and numeric options, plus one free-form string. As a Parcelable it can also be
 * passed between Android components. writeToParcel and the Parcel constructor must handle the
 * fields in the same order and with the same types, because Parcel reads are positional. CREATOR
 * is the hook Android uses to rebuild instances.
 */
package org.ixvoro.mutimediaselector.pick.loader.jniNative;

import android.os.Parcel;
import android.os.Parcelable;

public class LoaderParam implements Parcelable {
    public String inputPath;
    public String outputPath;
    public boolean keepAudio = false;
    public int startTime = 0;
    public int endTime = 0;
    public int quality = 0;

    public boolean mirror = false;
    public int rotation = 0;

    public int bitrate = 0;
    public boolean loop = false;
    public int frameRate = 1;
    public boolean overwrite = false;
    public int threadCount = 1;
    public String extraArgs;

    public LoaderParam() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.inputPath);
        dest.writeString(this.outputPath);
        // Each boolean is written as one byte, 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte(this.keepAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.startTime);
        dest.writeInt(this.endTime);
        dest.writeInt(this.quality);
        dest.writeByte(this.mirror ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rotation);
        dest.writeInt(this.bitrate);
        dest.writeByte(this.loop ? (byte) 1 : (byte) 0);
        dest.writeInt(this.frameRate);
        dest.writeByte(this.overwrite ? (byte) 1 : (byte) 0);
        dest.writeInt(this.threadCount);
        dest.writeString(this.extraArgs);
    }

    /**
     * Reads must mirror writeToParcel step by step. A field added to one method but not the other
     * shifts every later read onto the wrong bytes.
     */
    protected LoaderParam(Parcel in) {
        this.inputPath = in.readString();
        this.outputPath = in.readString();
        this.keepAudio = in.readByte() != 0;
        this.startTime = in.readInt();
        this.endTime = in.readInt();
        this.quality = in.readInt();
        this.mirror = in.readByte() != 0;
        this.rotation = in.readInt();
        this.bitrate = in.readInt();
        this.loop = in.readByte() != 0;
        this.frameRate = in.readInt();
        this.overwrite = in.readByte() != 0;
        this.threadCount = in.readInt();
        this.extraArgs = in.readString();
    }

    public static final Parcelable.Creator<LoaderParam> CREATOR = new Parcelable.Creator<LoaderParam>() {
        @Override
        public LoaderParam createFromParcel(Parcel source) {
            return new LoaderParam(source);
        }

        @Override
        public LoaderParam[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel fills when it reads
            // typed arrays.
            return new LoaderParam[size];
        }
    };
}
