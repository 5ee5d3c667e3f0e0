/*
 * Models one clip of a slideshow or video edit, on top of the image settings it inherits from
 * VideoImageRes: source and trim times, speed, color adjustments, flips, layer and
 * picture-in-picture data. The id given at construction names the clip's cache files. getIconPath
 * and buildPath place those files in the SlideShowStore temp directory and add the start time,
 * background, transform and filter settings to the name, so files made under different settings
 * get different names. refreshLength turns trim or display time plus transition time into
 * cachedLength. The clip is written to and read from a Parcel, and both sides must keep the same
 * field order.
 */
package org.ixvoro.videoeditor.resouce;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeditor.R;

public class InputRes extends VideoImageRes implements Parcelable {

    public PIPRes pipRes;
    public String sourcePath = null;
    public int type = 0;        // 0: video, 2: background color
    public String label = null;
    public long startTime = 0;
    /**
     * -1 means no trim end: refreshLength then ends the clip at sourceOffset, and buildPath with
     * trimInfo writes "_en".
     */
    public long endTime = -1;
    public long sourceOffset = 0;
    public float speed = 1.0f;
    public int brightness = 0;
    public int contrast = 0;
    public int saturation = 0;
    public boolean flipHorizontal = false;
    public boolean flipVertical = false;
    /**
     * Total from the last refreshLength call, clip plus transition; it does not follow later edits
     * until refreshLength runs again.
     */
    public int cachedLength = 0;
    public boolean enabled = false;
    public boolean reversed = false;
    public int layerIndex = -1;
    public VideoMediaItem mediaItem;
    public Object tag;

    /**
     * Each slide made gets its own id, by which its thumbnail and preview cache files are named.
     * It counts on from the start time in seconds, above the ids of an earlier run's draft.
     */
    private static int nextId = (int) (System.currentTimeMillis() / 1000);

    public InputRes() {
        // Post-increment hands out the current counter value, so two clips built in a row get
        // consecutive ids, for example 100 then 101.
        id = nextId++;
    }

    public InputRes copy() {
        // The copy gets a fresh id from the constructor, so it writes its own cache files instead
        // of sharing the source's. Object fields such as mediaItem, transRes, filter and pipRes
        // are assigned by reference, so both clips share those objects. label is not carried over
        // and stays null.
        InputRes vr = new InputRes();
        vr.sourcePath = this.sourcePath;
        vr.type = this.type;
        vr.startTime = this.startTime;
        vr.endTime = this.endTime;
        vr.sourceOffset = this.sourceOffset;
        vr.speed = this.speed;
        vr.brightness = this.brightness;
        vr.contrast = this.contrast;
        vr.saturation = this.saturation;
        vr.rotation = this.rotation;
        vr.flipHorizontal = this.flipHorizontal;
        vr.flipVertical = this.flipVertical;
        vr.cachedLength = this.cachedLength;
        vr.mediaItem = this.mediaItem;

        // VideoImageRes Attributes
        vr.imagePath = this.imagePath;
        vr.imageUri = this.imageUri;
        vr.blurBackground = this.blurBackground;
        vr.backgroundColor = this.backgroundColor;
        vr.cropRect = this.cropRect;
        vr.scale = this.scale;
        vr.transRes = this.transRes;
        vr.translateX = this.translateX;
        vr.translateY = this.translateY;
        vr.displayTime = this.displayTime;
        vr.textRes = this.textRes;
        vr.stickerRes = this.stickerRes;
        vr.frameRes = this.frameRes;
        vr.animRes = this.animRes;
        vr.effectRes = this.effectRes;
        vr.filter = this.filter;
        vr.backgroundRes = this.backgroundRes;

        vr.tag = this.tag;
        vr.layerIndex = this.layerIndex;
        vr.enabled = this.enabled;
        vr.reversed = this.reversed;

        // copy PIP
        vr.pipRes = this.pipRes;

        vr.imageWidth = this.imageWidth;
        vr.fitMode = this.fitMode;
        vr.blurBackground = this.blurBackground;
        vr.imageHeight = this.imageHeight;

        vr.backgroundColor = this.backgroundColor;

        vr.maskRes = this.maskRes;

        return vr;
    }

    public String getIconPath() {
        // A separator is appended only when missing, so "/tmp" and "/tmp/" produce the same file
        // names.
        String dstPath = SlideShowStore.getTempsDir();
        if (!dstPath.endsWith(File.separator)) {
            dstPath = dstPath + File.separator;
        }

        // Background-color clips add the color in hex, so a color change gives a new icon file; id
        // 42 with color 0xFF000000 gives "42cff000000_icon.data", because %x prints a negative int
        // as its two's-complement bits.
        if (this.type == 2) {
            return dstPath + this.id + "c" + String.format("%x", this.backgroundColor) + "_icon.data";
        }

        return dstPath + this.id + "_icon.data";
    }

    public String getExtra() {
        return null;
    }

    public String getDataPath() {
        // Same arguments as getFilePath, so both return the same name.
        return buildPath(false, true, true);
    }

    public String buildPath(boolean trimInfo, boolean transformInfo, boolean filterInfo) {
        String dstPath = SlideShowStore.getTempsDir();
        if (!dstPath.endsWith(File.separator)) {
            dstPath = dstPath + File.separator;
        }

        // Parts are appended in a fixed order: id, time, background or color, transform, filter,
        // then ".data". For example, id 42 as video with startTime 1500, rotation 90, fitMode 0,
        // no flips, no blur, color 0xFFFFFFFF and no filter gives "42_s1500_f0_r90_bffffffff.data"
        // when transformInfo is true.
        String path = dstPath + this.id;

        if (this.type == 0) {
            // Only video clips carry a time part. Every wrapper here passes trimInfo false and
            // gets the start time; true would put the end time there instead.
            if (!trimInfo) {
                path += "_s" + startTime;
            } else {
                if (endTime == -1) {
                    path += "_en";
                } else {
                    path += "_e" + endTime;
                }
            }
        }

        if (this.type == 2) {
            path += "_c" + String.format("%x", this.backgroundColor);
        } else {
            if (this.backgroundRes != null) {
                path += "_B" + this.backgroundRes.getName();
            }

            // The transform part appears only when fitMode is above 1 or a rotation or flip is
            // set, so an untransformed clip gets no fit, rotation or background marker even with
            // transformInfo true.
            if (transformInfo && (this.fitMode > 1 || this.rotation != 0 || this.flipVertical || this.flipHorizontal)) {
                path += "_f" + this.fitMode;
                path += "_r" + this.rotation;
                if (this.flipHorizontal) {
                    path += "_fh";
                }
                if (this.flipVertical) {
                    path += "_fv";
                }
                // A blurred background writes a bare "_b"; otherwise the hex color follows it, so
                // changing the fill color renames the file.
                if (this.blurBackground) {
                    path += "_b";
                } else {
                    path += "_b" + String.format("%x", this.backgroundColor);
                }
            }

            if (filterInfo) {
                InstaFilter inst = this.filter;
                if (inst != null) {
                    GPUFilterType filterType = inst.getFilterType();
                    // NOFILTER or a null filter adds nothing, so such a clip gets the same name
                    // from getFilePath as from getPathWithoutFilter.
                    if (filterType != GPUFilterType.NOFILTER) {
                        path = path + "_" + this.filter.getFilterType();
                    }
                }
            }
        }

        path += ".data";
        return path;
    }

    @Override
    public String getPlainPath() {
        // Keeps only the id, start time and background parts, leaving out transform and filter.
        return buildPath(false, false, false);
    }

    public String getFilePath() {
        return buildPath(false, true, true);
    }

    public String getPathWithoutFilter() {
        return buildPath(false, true, false);
    }

    /**
     * Returns the transition
     *
     * @return the transition, or null if there is none
     */
    @Override
    public TransRes getTransition() {
        if (this.transRes != null) {
            return this.transRes;
        }
        return null;
    }

    /**
     * Refresh cached length and returns new length
     *
     * @return Returns new length（cached length of trimming length）
     */
    public int refreshLength() {
        // Reset first so repeated calls do not add onto the previous value. Example: video trimmed
        // 1000 to 4000 with a 500 transition gives 3500. Without a trim end (-1) the clip runs to
        // its full length, which sourceOffset holds.
        cachedLength = 0;
        if (type == 0) { // Video
            cachedLength += (endTime == -1 ? sourceOffset : endTime) - startTime;
        } else {
            // Non-video clips last for their display duration plus any extra duration from the
            // base class.
            cachedLength += getDuration() + getExtraDuration();
        }

        cachedLength += getTransitionDuration();

        return cachedLength;
    }

    /**
     * Get transition duration
     *
     * @return transition duration
     */
    @Override
    public int getTransitionDuration() {
        if (this.transRes != null) {
            int transId = this.transRes.getNameResId();
            // A transition whose name resource is TR_NONE counts as zero length, whatever duration
            // it carries.
            if (transId != R.string.TR_NONE) {
                return this.transRes.getDuration();
            }
        }
        return 0;
    }

    // Parcel format version
    private static final int CURRENT_VERSION = 1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base-class fields go first and the version int second; the Parcel constructor reads in
        // this exact order, so a field added here must be read at the same point there.
        super.writeToParcel(dest, flags);
        dest.writeInt(CURRENT_VERSION);
        dest.writeString(sourcePath);
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(brightness);
        dest.writeInt(contrast);
        dest.writeInt(saturation);
        dest.writeLong(sourceOffset);
        dest.writeInt(rotation);
        dest.writeByte((byte) (flipHorizontal ? 1 : 0));
        dest.writeByte((byte) (flipVertical ? 1 : 0));
        dest.writeInt(cachedLength);
        dest.writeFloat(speed);
        // mediaItem and pipRes are written as nested Parcelables. label and tag are not written,
        // so they come back null.
        dest.writeParcelable(mediaItem, flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (reversed ? 1 : 0));
        dest.writeInt(layerIndex);
        dest.writeParcelable(pipRes, flags);
    }

    protected InputRes(Parcel in) {
        super(in);
        // Fields of this class are read only for version 1 or higher; a lower version leaves them
        // at their initial values, such as endTime -1 and speed 1.0, because field initializers
        // run after super(in).
        int version = in.readInt();
        if (version >= 1) {
            sourcePath = in.readString();
            type = in.readInt();
            startTime = in.readLong();
            endTime = in.readLong();
            brightness = in.readInt();
            contrast = in.readInt();
            saturation = in.readInt();
            sourceOffset = in.readLong();
            rotation = in.readInt();
            flipHorizontal = in.readByte() != 0;
            flipVertical = in.readByte() != 0;
            cachedLength = in.readInt();
            speed = in.readFloat();
            mediaItem = in.readParcelable(VideoMediaItem.class.getClassLoader());
            enabled = in.readByte() != 0;
            reversed = in.readByte() != 0;
            layerIndex = in.readInt();
            pipRes = in.readParcelable(PIPRes.class.getClassLoader());
        }
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild InputRes objects and arrays
     * from a Parcel.
     */
    public static final Creator<InputRes> CREATOR = new Creator<InputRes>() {
        @Override
        public InputRes createFromParcel(Parcel in) {
            return new InputRes(in);
        }

        @Override
        public InputRes[] newArray(int size) {
            return new InputRes[size];
        }
    };
}
