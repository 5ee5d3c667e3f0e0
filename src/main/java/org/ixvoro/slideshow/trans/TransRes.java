/*
 * Describes one slide transition, its icon and name, and its zoom, pan and layer motion, and can
 * pass itself through a Parcel. writeToParcel and the Parcel constructor handle the same values in
 * the same order. copy() uses that pair to build an independent object, then restores by hand the
 * effect item, which the Parcel never carries, and the context. getIconBitmap and getDisplayName
 * turn the stored paths and resource id into what the transitions list shows.
 */
package org.ixvoro.slideshow.trans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.InputStream;

import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;

/**
 * A transition between two slides: how it is drawn (filter, multi-image strip, shader or a
 * theme's own), where its image comes from, its length, and the zoom/pan it applies. It can be
 * passed through a Parcel; the theme item it came from is not parcelled.
 */
public class TransRes extends DownloadSourceUtil implements Parcelable {

    /**
     * Both enums are parcelled by constant name and read back with valueOf, so the names written
     * must still be declared when the Parcel is read.
     */
    public enum ResType {
        NOTRANS, FILTER, MUTIPLE_IMAGES_IN_ONE, SHADER, THEME_TRANS
    }

    public enum ResSaveType {
        ASSETS, FILTER, ONLINE
    }

    private String key;
    /**
     * 0 means no string resource, and getDisplayName then falls back to getName().
     */
    private int nameResId;
    private int duration;
    private String imageFileName;
    private ResType resType;
    private ResSaveType saveType;
    private int rowCount;
    private int itemNum;
    private int filterType;
    private int showMask;
    private int extraParam;
    private int index;
    /**
     * Holds either a file path or, when the effect item's resource is in the assets, an asset
     * name; getIconBitmap decides which.
     */
    private String iconPath;
    /**
     * Storage path of the transition image; isDownloaded also checks that the file exists.
     */
    private String texturePath;
    private int frameRate;
    private int overlayMode;
    private boolean repeat;
    /**
     * Null for a transition outside any group; isGroup and TransGroup test it.
     */
    private String groupName;
    /**
     * New transitions start enabled, and the Parcel keeps the flag as 1 or 0.
     */
    private boolean enabled = true;

    /**
     * A scale of 1 and a shift of (0,0) leave the slide's size and position unchanged.
     */
    private float startScale = 1.0f;
    private float endScale = 1.0f;
    private PointF startTrans = new PointF(0, 0);
    private PointF endTrans = new PointF(0, 0);

    // Motion of a theme transition's two layers, read from the theme's animations.
    public boolean hasBaseAnim;
    public float baseScaleX = 1.0f;
    public float baseScaleY = 1.0f;
    /**
     * These offsets stay null until assigned; the Parcel carries a null point as null.
     */
    public PointF baseOffset;
    public PointF baseOffset2;
    public boolean hasOverlayAnim;
    public float overlayScaleX = 1.0f;
    public float overlayScaleY = 1.0f;
    public PointF overlayOffset;
    public PointF overlayOffset2;
    /**
     * Not parcelled. copy() carries this reference over by hand, so a TransRes read straight from
     * a Parcel has none.
     */
    public VIThemeEffectItem effectItem;
    public int effectId;

    // The editor's theme pass: a scale-locked transition, the motion of its animated layer and
    // the layer it belongs to.
    public boolean lockScale;
    public float animStartScale = 1.0f;
    public float animEndScale = 1.0f;
    /**
     * Unlike the base and overlay offsets, these start as non-null (0,0) points.
     */
    public PointF animStartOffset = new PointF(0, 0);
    public PointF animEndOffset = new PointF(0, 0);
    public int layerId;

    // Carried over when the editor swaps a clip's transition for another.
    private int mode;
    private int direction;
    private PointF startPoint;
    private PointF endPoint;

    public TransRes() {
    }

    public TransRes copy() {
        // Obtained Parcels come from a pool, so the finally block recycles this one even when
        // reading throws.
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            // Writing left the position at the end, where reading would find nothing, so it is
            // rewound to the start.
            p.setDataPosition(0);
            TransRes r = new TransRes(p);
            // The copy shares this effect item rather than getting a duplicate of it.
            r.effectItem = effectItem;
            r.setContext(context);
            return r;
        } finally {
            p.recycle();
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    /** The name shown to the user: the string resource when there is one, else the name. */
    public String getDisplayName(Context context) {
        // With nameResId 0 the inherited name is returned as it stands, so translated text is only
        // used when a resource id was set.
        return nameResId != 0 ? context.getString(nameResId) : getName();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    /** The transition image inside the assets (ASSETS entries). */
    public String getAssetPath() {
        return imageFileName;
    }

    /** The transition image on storage (ONLINE entries and theme transitions). */
    public String getLocalPath() {
        return texturePath;
    }

    public boolean isDownloaded() {
        // A path alone is not enough; the file must exist on storage now, so a deleted file counts
        // as not downloaded.
        return texturePath != null && new File(texturePath).exists();
    }

    public void setResType(ResType resType) {
        this.resType = resType;
    }

    public ResType getResType() {
        // May be null until set; writeToParcel and the constructor keep that null.
        return resType;
    }

    public ResSaveType getSaveType() {
        return saveType;
    }

    public void setSaveType(ResSaveType saveType) {
        this.saveType = saveType;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setItemNum(int itemNum) {
        this.itemNum = itemNum;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void setShowMask(int showMask) {
        this.showMask = showMask;
    }

    public void setExtraParam(int extraParam) {
        this.extraParam = extraParam;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setTexturePath(String texturePath) {
        this.texturePath = texturePath;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setOverlayMode(int overlayMode) {
        this.overlayMode = overlayMode;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isGroup() {
        // True for any non-null name, including an empty one.
        return groupName != null;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    /** The icon: a theme's icon when set (a built-in theme's is in the assets), else the assets' one. */
    public Bitmap getIconBitmap(Context context) {
        // A file path is decoded from storage unless the effect item marks its resource as in the
        // assets. BitmapFactory returns null for a file it cannot read.
        if (iconPath != null && !(effectItem != null && effectItem.effectRes.isAssertRes)) {
            return BitmapFactory.decodeFile(iconPath);
        }
        // Here a set iconPath is an asset name; otherwise the inherited icon file name is used.
        // With neither, there is no icon.
        String name = iconPath != null ? iconPath : getIconFileName();
        if (name == null) {
            return null;
        }
        // try-with-resources closes the asset stream, and any failure to open or decode gives null
        // instead of an exception.
        try (InputStream is = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field. Inserting or moving
        // one write shifts every later read.
        dest.writeString(getName());
        dest.writeString(getIconFileName());
        dest.writeString(key);
        dest.writeInt(nameResId);
        dest.writeInt(duration);
        dest.writeString(imageFileName);
        // An unset type is written as a null string, so it comes back as null instead of failing
        // valueOf.
        dest.writeString(resType == null ? null : resType.name());
        dest.writeString(saveType == null ? null : saveType.name());
        dest.writeInt(rowCount);
        dest.writeInt(itemNum);
        dest.writeInt(filterType);
        dest.writeInt(showMask);
        dest.writeInt(extraParam);
        dest.writeInt(index);
        dest.writeString(iconPath);
        dest.writeString(texturePath);
        dest.writeInt(frameRate);
        dest.writeInt(overlayMode);
        // Booleans are written as 1 or 0 ints and read back as true for any nonzero value.
        dest.writeInt(repeat ? 1 : 0);
        dest.writeString(groupName);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeFloat(startScale);
        dest.writeFloat(endScale);
        // PointF is itself Parcelable; a null point is written as a null marker and read back as
        // null.
        dest.writeParcelable(startTrans, flags);
        dest.writeParcelable(endTrans, flags);
        dest.writeInt(hasBaseAnim ? 1 : 0);
        dest.writeFloat(baseScaleX);
        dest.writeFloat(baseScaleY);
        dest.writeParcelable(baseOffset, flags);
        dest.writeParcelable(baseOffset2, flags);
        dest.writeInt(hasOverlayAnim ? 1 : 0);
        dest.writeFloat(overlayScaleX);
        dest.writeFloat(overlayScaleY);
        dest.writeParcelable(overlayOffset, flags);
        dest.writeParcelable(overlayOffset2, flags);
        // Only the effect id travels; the effect item itself is restored by copy() or left null.
        dest.writeInt(effectId);
        dest.writeInt(lockScale ? 1 : 0);
        dest.writeFloat(animStartScale);
        dest.writeFloat(animEndScale);
        dest.writeParcelable(animStartOffset, flags);
        dest.writeParcelable(animEndOffset, flags);
        dest.writeInt(layerId);
        dest.writeInt(mode);
        dest.writeInt(direction);
        dest.writeParcelable(startPoint, flags);
        dest.writeParcelable(endPoint, flags);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Null unless set, unlike startTrans, which starts at (0,0).
     */
    public PointF getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
    }

    protected TransRes(Parcel in) {
        // Name and icon file name are read first because writeToParcel wrote them first, and they
        // go through the inherited setters.
        setName(in.readString());
        setIconFileName(in.readString());
        key = in.readString();
        nameResId = in.readInt();
        duration = in.readInt();
        imageFileName = in.readString();
        String type = in.readString();
        // valueOf throws IllegalArgumentException for a name the enum does not declare.
        resType = type == null ? null : ResType.valueOf(type);
        String save = in.readString();
        saveType = save == null ? null : ResSaveType.valueOf(save);
        rowCount = in.readInt();
        itemNum = in.readInt();
        filterType = in.readInt();
        showMask = in.readInt();
        extraParam = in.readInt();
        index = in.readInt();
        iconPath = in.readString();
        texturePath = in.readString();
        frameRate = in.readInt();
        overlayMode = in.readInt();
        repeat = in.readInt() != 0;
        groupName = in.readString();
        enabled = in.readInt() != 0;
        startScale = in.readFloat();
        endScale = in.readFloat();
        // The class loader that loaded PointF, passed so that readParcelable can rebuild each
        // point.
        ClassLoader cl = PointF.class.getClassLoader();
        startTrans = in.readParcelable(cl);
        endTrans = in.readParcelable(cl);
        hasBaseAnim = in.readInt() != 0;
        baseScaleX = in.readFloat();
        baseScaleY = in.readFloat();
        baseOffset = in.readParcelable(cl);
        baseOffset2 = in.readParcelable(cl);
        hasOverlayAnim = in.readInt() != 0;
        overlayScaleX = in.readFloat();
        overlayScaleY = in.readFloat();
        overlayOffset = in.readParcelable(cl);
        overlayOffset2 = in.readParcelable(cl);
        effectId = in.readInt();
        lockScale = in.readInt() != 0;
        animStartScale = in.readFloat();
        animEndScale = in.readFloat();
        animStartOffset = in.readParcelable(cl);
        animEndOffset = in.readParcelable(cl);
        layerId = in.readInt();
        mode = in.readInt();
        direction = in.readInt();
        startPoint = in.readParcelable(cl);
        endPoint = in.readParcelable(cl);
    }

    /**
     * The framework uses this to rebuild a TransRes from a Parcel and to make typed arrays of
     * them.
     */
    public static final Creator<TransRes> CREATOR = new Creator<TransRes>() {
        @Override
        public TransRes createFromParcel(Parcel in) {
            return new TransRes(in);
        }

        @Override
        public TransRes[] newArray(int size) {
            return new TransRes[size];
        }
    };
}
