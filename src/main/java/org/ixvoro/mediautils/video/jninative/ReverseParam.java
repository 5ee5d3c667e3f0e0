/*
 * Carries the settings for one media job through an Android Parcel: input, output and temporary
 * file names, a start and end time, bitrate, frame rate, volume, audio rate and channel count, and
 * several on/off switches. The Parcel constructor and writeToParcel handle the same fields in the
 * same order, and CREATOR rebuilds instances from that stream.
 */
package org.ixvoro.mediautils.video.jninative;

import android.os.Parcel;
import android.os.Parcelable;

public class ReverseParam implements Parcelable {
    public String inputFileName;
    public String outputFileName;
    public boolean muteAudio = false;
    public int startMiSec = 0;
    public int endMiSec = 0;
    public int bitRate = 0;
    public boolean keepOriginal = false;
    public int frameRate = 0;
    public int volume = 0;
    public boolean hasAudio = false;
    public int sampleRate = 1;
    public boolean useHardware = false;
    public int channelCount = 1;
    public String tempFileName;

    public ReverseParam(){}

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a Parcel holds no
     * field names; a field added in only one of the two places shifts every value read after it.
     */
    protected ReverseParam(Parcel in) {
        inputFileName = in.readString();
        outputFileName = in.readString();
        // Booleans travel as a single byte: writeToParcel writes 1 or 0, and any nonzero byte
        // reads back as true.
        muteAudio = in.readByte() != 0;
        startMiSec = in.readInt();
        endMiSec = in.readInt();
        bitRate = in.readInt();
        keepOriginal = in.readByte() != 0;
        frameRate = in.readInt();
        volume = in.readInt();
        hasAudio = in.readByte() != 0;
        sampleRate = in.readInt();
        useHardware = in.readByte() != 0;
        channelCount = in.readInt();
        tempFileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inputFileName);
        dest.writeString(outputFileName);
        dest.writeByte((byte) (muteAudio ? 1 : 0));
        dest.writeInt(startMiSec);
        dest.writeInt(endMiSec);
        dest.writeInt(bitRate);
        dest.writeByte((byte) (keepOriginal ? 1 : 0));
        dest.writeInt(frameRate);
        dest.writeInt(volume);
        dest.writeByte((byte) (hasAudio ? 1 : 0));
        dest.writeInt(sampleRate);
        dest.writeByte((byte) (useHardware ? 1 : 0));
        dest.writeInt(channelCount);
        dest.writeString(tempFileName);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks up this static CREATOR field to rebuild ReverseParam objects and arrays
     * from a Parcel.
     */
    public static final Creator<ReverseParam> CREATOR = new Creator<ReverseParam>() {
        @Override
        public ReverseParam createFromParcel(Parcel in) {
            return new ReverseParam(in);
        }

        @Override
        public ReverseParam[] newArray(int size) {
            return new ReverseParam[size];
        }
    };
}
