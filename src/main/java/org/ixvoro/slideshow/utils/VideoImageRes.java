/*
 * Keeps one slide's settings as public fields with a few accessors. Derives from them the file
 * names and the memory key under which the decoded and filtered picture are cached, and moves them
 * through a Parcel. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, because both CREATOR and copy rebuild an object by replaying that stream. The border
 * and icon are not written, so they come back null unless copy puts them back; the three
 * cached-path strings are written.
 */
package org.ixvoro.slideshow.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import common.app.storage.AppStorage;

import java.io.File;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.border.WBBorderRes;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.DownloadSourceUtil;

/**
 * One slide of a slideshow: an image with its show time, transition, start and end zoom/pan,
 * filter, border and background. It can be passed through a Parcel; the icon, border and cached
 * bitmap paths are not parcelled.
 */
public class VideoImageRes implements Parcelable {

    /**
     * Part of the cache file names (temps/<id>) and of PlayControl's slide cache key, and
     * PlayControl's replaceImageRes matches slides by it, so two slides with the same id share
     * cache files.
     */
    public int id;
    public String imagePath;
    public String imageUri;
    /**
     * Goes into the cache file name as _r<rotation>, so each rotation has its own cache file.
     */
    public int rotation = 0;
    public int imageWidth;
    public int imageHeight;

    // Show time of the slide in ms, time before it (fade in) and its transition.
    public int displayTime = 3000;
    /**
     * PlayControl adds this to displayTime for a picture's length and fades the slide in over it.
     */
    public int extraDuration = 0;
    // The "Time" panel: a variable show time of at least minDuration, or a fixed one.
    public boolean variableDuration = false;
    /**
     * Written and read with the other duration fields; no method of this class reads it.
     */
    public int minDuration = 1;
    public int fixedDuration = 0;
    /**
     * Null means no transition: getTransitionDuration then gives 0.
     */
    public TransRes transRes;

    // Fit and background: fitMode above 1 puts the image on a square background, blurred or of
    // backgroundColor.
    public int fitMode = 1;
    /**
     * Only used when isSquareOutput is true: blurred fills the background with the picture itself,
     * otherwise backgroundColor fills it.
     */
    public boolean blurBackground = false;
    /**
     * In the cache name as lower-case hex when the background is a colour; PlayControl also fills
     * colour clips with it.
     */
    public int backgroundColor = 0xFFFFFFFF;
    public int blurSize = 0;
    /**
     * Only its name goes through a Parcel; the read side builds a new object holding just that
     * name.
     */
    public DownloadSourceUtil backgroundRes;
    /**
     * May be null; writeParcelable and readParcelable carry the null through.
     */
    public RectF cropRect;

    /**
     * PlayControl multiplies its zoom by scale and shifts the picture by translateX and translateY
     * times the output width and height.
     */
    public float scale = 1.0f;
    public float translateX = 0;
    public float translateY = 0;

    // Zoom and pan at the start and at the end of the slide; translations are fractions of the
    // view size.
    public float startScale = 1.0f;
    public float endScale = 1.0f;
    /**
     * The setters store the object passed in, not a copy, so a caller that changes that PointF
     * afterwards also changes this slide.
     */
    public PointF startTrans = new PointF(0, 0);
    public PointF endTrans = new PointF(0, 0);
    /**
     * When false, PlayControl ignores the start and end zoom and pan and draws the slide still.
     */
    public boolean motionEnabled = true;

    public boolean soundEnabled = true;
    public boolean isHeadRes = false;
    public boolean isTailRes = false;
    // Set when the slide was rendered with the theme's image background primaryKey.
    public boolean usePrimary = false;
    /**
     * Written and read with usePrimary; no method of this class uses it otherwise.
     */
    public int primaryKey = 0;

    /**
     * Goes through a Parcel as its name and type only, so a copy holds a new InstaFilter with just
     * those two values.
     */
    public InstaFilter filter;
    public String textRes;
    public String stickerRes;
    public String frameRes;
    public String animRes;
    public String effectRes;
    public String maskRes;

    /**
     * Not parcelled; copy hands the same object to the copy, and getCachePath puts its name into
     * the file name.
     */
    public WBBorderRes border;

    // Cache files of the rendered slide, its scaled copy and its thumbnail.
    public String primaryPath;
    /**
     * With primaryPath and tertiaryPath, written and read as plain strings; nothing here creates
     * those files.
     */
    public String secondaryPath;
    public String tertiaryPath;

    /**
     * Not parcelled; copy shares the same Bitmap, so recycling it through one object makes hasIcon
     * false for both.
     */
    private Bitmap icon;

    public VideoImageRes() {
    }

    /**
     * Writes this object into a Parcel and reads it back through the Parcel constructor. Every
     * parcelled field is therefore rebuilt in the copy; only border and icon are shared with the
     * original.
     */
    public VideoImageRes copy() {
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            // Rewinds to the start of the stream so the constructor reads what was just written;
            // without it the read would start at the end.
            p.setDataPosition(0);
            VideoImageRes r = new VideoImageRes(p);
            r.border = border;
            r.icon = icon;
            return r;
        } finally {
            // Returns the Parcel to the pool even when reading fails.
            p.recycle();
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    /** Takes the picked image's path. */
    public void setMediaItem(ImageMediaItem item) {
        // A null item clears the path.
        imagePath = item == null ? null : item.getPath();
    }

    public int getRotation() {
        return rotation;
    }

    public int getDuration() {
        return displayTime;
    }

    public void setDuration(int displayTime) {
        this.displayTime = displayTime;
    }

    public int getExtraDuration() {
        return extraDuration;
    }

    public TransRes getTransition() {
        return transRes;
    }

    public void setTransRes(TransRes transRes) {
        this.transRes = transRes;
    }

    public int getTransitionDuration() {
        // Zero without a transition; PlayControl adds this time after every slide except the last.
        return transRes != null ? transRes.getDuration() : 0;
    }

    public float getStartScale() {
        return startScale;
    }

    public void setStartScale(float startScale) {
        this.startScale = startScale;
    }

    public float getEndScale() {
        return endScale;
    }

    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    public PointF getStartTrans() {
        return startTrans;
    }

    public void setStartTrans(PointF startTrans) {
        this.startTrans = startTrans;
    }

    public PointF getEndTrans() {
        return endTrans;
    }

    public void setEndTrans(PointF endTrans) {
        this.endTrans = endTrans;
    }

    public void setDynamicEffectEnabled(boolean enabled) {
        this.motionEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isBlurBackground() {
        return blurBackground;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isSquareOutput() {
        // fitMode 0 or 1 gives false, 2 or more true.
        return fitMode > 1;
    }

    public void setInstaFilter(InstaFilter filter) {
        this.filter = filter;
    }

    public InstaFilter getFilterRes() {
        return filter;
    }

    public WBBorderRes getBorderRes() {
        return border;
    }

    public boolean hasIcon() {
        // A recycled icon counts as none, so callers redraw it instead of using a dead bitmap.
        return icon != null && !icon.isRecycled();
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /** Cache file of the slide without transform or filter. */
    public String getPlainPath() {
        // Example: id 7 gives <root>/temps/7.data.
        return new File(AppStorage.getRootDir(), "temps" + File.separator + id).getPath() + ".data";
    }

    /**
     * Cache file of the decoded slide: rotation, border and square background change the picture,
     * so they are part of the name.
     */
    public String getCachePath() {
        String path = getPlainPath();
        // Strips the .data suffix and adds the rotation. Example: id 7, rotation 90, border named
        // b1, fitMode 2, not blurred, backgroundColor 0xFF000000 gives
        // temps/7_r90_Bb1_bff000000.data, since %x prints the int as unsigned hex.
        path = path.substring(0, path.length() - ".data".length()) + "_r" + rotation;
        if (border != null) {
            path += "_B" + border.getName();
        }
        // The blurred background adds just _b, the colour background _b plus its hex value.
        if (isSquareOutput()) {
            path += blurBackground ? "_b" : "_b" + String.format("%x", backgroundColor);
        }
        return path + ".data";
    }

    /** Memory cache key of the filtered slide; the cache path when there is no filter. */
    public String getFilterCacheKey() {
        // No filter and NOFILTER share the key of the unfiltered picture, so both reuse one cached
        // entry.
        if (filter == null || filter.getFilterType() == GPUFilterType.NOFILTER) {
            return getCachePath();
        }
        return getCachePath() + "_" + filter.getFilterType();
    }

    /**
     * No file descriptors are written, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; inserting or moving one field
     * here alone shifts every later read. Booleans go as ints 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imagePath);
        dest.writeString(imageUri);
        dest.writeInt(rotation);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(displayTime);
        dest.writeInt(extraDuration);
        dest.writeInt(variableDuration ? 1 : 0);
        dest.writeInt(minDuration);
        dest.writeInt(fixedDuration);
        dest.writeParcelable(transRes, flags);
        dest.writeInt(fitMode);
        dest.writeInt(blurBackground ? 1 : 0);
        dest.writeInt(backgroundColor);
        dest.writeInt(blurSize);
        dest.writeString(backgroundRes == null ? null : backgroundRes.getName());
        dest.writeParcelable(cropRect, flags);
        dest.writeFloat(scale);
        dest.writeFloat(translateX);
        dest.writeFloat(translateY);
        dest.writeFloat(startScale);
        dest.writeFloat(endScale);
        dest.writeParcelable(startTrans, flags);
        dest.writeParcelable(endTrans, flags);
        dest.writeInt(motionEnabled ? 1 : 0);
        dest.writeInt(soundEnabled ? 1 : 0);
        dest.writeInt(isHeadRes ? 1 : 0);
        dest.writeInt(isTailRes ? 1 : 0);
        dest.writeInt(usePrimary ? 1 : 0);
        dest.writeInt(primaryKey);
        // The filter travels as its name and type.
        dest.writeString(filter == null ? null : filter.getName());
        // The type goes as its enum constant name, or null when there is no filter or no type.
        dest.writeString(filter == null || filter.getFilterType() == null ? null : filter.getFilterType().name());
        dest.writeString(textRes);
        dest.writeString(stickerRes);
        dest.writeString(frameRes);
        dest.writeString(animRes);
        dest.writeString(effectRes);
        dest.writeString(maskRes);
        dest.writeString(primaryPath);
        dest.writeString(secondaryPath);
        dest.writeString(tertiaryPath);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected VideoImageRes(Parcel in) {
        id = in.readInt();
        imagePath = in.readString();
        imageUri = in.readString();
        rotation = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        displayTime = in.readInt();
        extraDuration = in.readInt();
        variableDuration = in.readInt() != 0;
        minDuration = in.readInt();
        fixedDuration = in.readInt();
        // Each readParcelable gets the class loader of the type it expects, so the stored class
        // can be found when it is unparcelled.
        transRes = in.readParcelable(TransRes.class.getClassLoader());
        fitMode = in.readInt();
        blurBackground = in.readInt() != 0;
        backgroundColor = in.readInt();
        blurSize = in.readInt();
        // A null name means no background resource was set; otherwise a new DownloadSourceUtil
        // holding only that name is built.
        String bgName = in.readString();
        if (bgName != null) {
            backgroundRes = new DownloadSourceUtil();
            backgroundRes.setName(bgName);
        }
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        scale = in.readFloat();
        translateX = in.readFloat();
        translateY = in.readFloat();
        startScale = in.readFloat();
        endScale = in.readFloat();
        startTrans = in.readParcelable(PointF.class.getClassLoader());
        endTrans = in.readParcelable(PointF.class.getClassLoader());
        motionEnabled = in.readInt() != 0;
        soundEnabled = in.readInt() != 0;
        isHeadRes = in.readInt() != 0;
        isTailRes = in.readInt() != 0;
        usePrimary = in.readInt() != 0;
        primaryKey = in.readInt();
        String filterName = in.readString();
        String filterType = in.readString();
        // A filter is rebuilt when either string is there; with a name but no type, the type stays
        // at whatever a new InstaFilter holds.
        if (filterName != null || filterType != null) {
            filter = new InstaFilter();
            filter.setName(filterName);
            if (filterType != null) {
                // valueOf throws IllegalArgumentException when the stored name matches no
                // GPUFilterType constant.
                filter.setFilterType(GPUFilterType.valueOf(filterType));
            }
        }
        textRes = in.readString();
        stickerRes = in.readString();
        frameRes = in.readString();
        animRes = in.readString();
        effectRes = in.readString();
        maskRes = in.readString();
        primaryPath = in.readString();
        secondaryPath = in.readString();
        tertiaryPath = in.readString();
    }

    /**
     * Android uses this static field to rebuild the object from a Parcel.
     */
    public static final Creator<VideoImageRes> CREATOR = new Creator<VideoImageRes>() {
        @Override
        public VideoImageRes createFromParcel(Parcel in) {
            return new VideoImageRes(in);
        }

        @Override
        public VideoImageRes[] newArray(int size) {
            return new VideoImageRes[size];
        }
    };
}
