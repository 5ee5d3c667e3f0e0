/*
 * Describes one special effect. It holds an icon source inherited from DownloadSourceUtil, a
 * filter class name in filePath with two integer parameters, intensity and ratio settings, and
 * lock and ad flags. getFilter builds the GPU filter on first use from filePath, countX and
 * countY, and caches it. loadBitmap decodes the icon according to the icon type. writeToParcel and
 * the Parcel constructor carry a versioned subset of the fields, and copy duplicates the settings
 * while leaving the filter to be rebuilt.
 */
package org.ixvoro.slideshow.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.ads.NativeAd;

import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.useless.filter.IFilterEffect;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageGrayToColorFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageMirror2Filter;
import org.ixvoro.sys.filter.gpu.special.GPUImageMirrorFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageParticleSystemFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageReverseFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageSnowSystemFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageSolarSystemFilter;
import org.ixvoro.sys.filter.gpu.special.GPUImageZoomFilter;
import org.ixvoro.sys.resource.DownloadSourceUtil;

public class SpecialEffectRes extends DownloadSourceUtil implements Parcelable, IFilterEffect {
    /**
     * isDownloaded returns false for any context and label.
     */
    public static class ResourceChecker {
        public static boolean isDownloaded(Context context, String label) {
            return false;
        }
    }

    private String filePath = null;
    /**
     * Cached result of createFilter. setFilter can replace it, and a copy starts without one.
     */
    private GPUImageFilter filter = null;
    private float intensity = 0;
    private float ratio = 1.0f;
    private int countX = 0;
    private int countY = 0;
    private float speed = 0;
    private boolean locked = false;
    /**
     * Defaults to -1 and is carried through copy and the parcel.
     */
    public int sortOrder = -1;

    public Object tag = null;
    // the theme entry this effect came from, and its id
    public org.ixvoro.videoeditor.theme.json.VIThemeEffectItem effectItem = null;
    public int effectId = 0;
    private boolean isAd = false;
    private NativeAd nativeAd = null;


    public SpecialEffectRes() {
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Each call decodes a new bitmap; nothing is cached here. RES decodes the icon resource id,
     * ASSERT loads the asset at the icon file name, and ONLINE passes the icon file name to
     * BitmapLoader2.loadBitmap. A null file name, or any other icon type, gives null.
     */
    public Bitmap loadBitmap(Context context) {
        if (this.getIconType() == DownloadSourceUtil.DownloadSource.RES) {
            return BitmapLoader2.decodeResource(context.getResources(), this.getIconID());
        } else if (this.getIconType() == DownloadSourceUtil.DownloadSource.ASSERT) {
            String assetFulllPath = getIconFileName();
            if (assetFulllPath == null) {
                return null;
            }
            return BitmapLoader2.loadAssetBitmap(context.getResources(), assetFulllPath);
        } else if (this.getIconType() == DownloadSourceUtil.DownloadSource.ONLINE) {
            if (getIconFileName() == null)
                return null;

            return BitmapLoader2.loadBitmap(context, getIconFileName());
        }
        return null;
    }

    public int getCountX() {
        return countX;
    }

    public int getCountY() {
        return countY;
    }

    public float getIntensity() {
        return intensity;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setCountX(int countX) {
        this.countX = countX;
    }

    public void setCountY(int countY) {
        this.countY = countY;
    }

    /**
     * Intensity and ratio are set together; intensity starts at 0 and ratio at 1.0.
     */
    public void setIntensityAndRatio(float intensity, float ratio) {
        this.intensity = intensity;
        this.ratio = ratio;
    }

    @Override
    public void effect() {

    }

    @Override
    public void filter() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The leading 1 is a format version that the Parcel constructor checks, and the fields after
     * it must be read back in exactly this order. Name, filter, lock, ad, tag, effectItem and
     * effectId are not written, so an entry read back has none of them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(filePath);
        dest.writeFloat(intensity);
        dest.writeFloat(ratio);
        dest.writeInt(countX);
        dest.writeInt(countY);
        dest.writeFloat(speed);
        dest.writeInt(sortOrder);

        dest.writeInt(getIconID());
        dest.writeString(getIconFileName());
        int sourceType;
        // Icon types map to 1 for RES, 2 for ASSERT and 3 for anything else, and the reader turns
        // 3 into ONLINE.
        if (getIconType() == DownloadSourceUtil.DownloadSource.RES) {
            sourceType = 1;
        } else if (getIconType() == DownloadSourceUtil.DownloadSource.ASSERT) {
            sourceType = 2;
        } else {
            sourceType = 3;
        }
        dest.writeInt(sourceType);
    }

    public static final Parcelable.Creator<SpecialEffectRes> CREATOR = new Parcelable.Creator<SpecialEffectRes>() {
        @Override
        public SpecialEffectRes createFromParcel(Parcel in) {
            return new SpecialEffectRes(in);
        }

        @Override
        public SpecialEffectRes[] newArray(int size) {
            return new SpecialEffectRes[size];
        }
    };


    /**
     * The filter is reset to null. The lock flag and ad fields are not copied. tag refers
     * to the same object as the source's.
     */
    public SpecialEffectRes copy() {
        // effectItem and effectId also stay at their defaults; only the icon data and the fields
        // below are carried over.
        SpecialEffectRes ret = new SpecialEffectRes();
        ret.setName(getName());
        ret.setIconFileName(getIconFileName());
        ret.setIconID(getIconID());

        ret.setIconType(this.getIconType());

        ret.filePath = filePath;
        ret.filter = null;
        ret.intensity = intensity;
        ret.ratio = ratio;
        ret.countX = countX;
        ret.countY = countY;
        ret.speed = speed;
        ret.sortOrder = sortOrder;
        ret.tag = tag;

        return ret;
    }

    public float getRatio() {
        return ratio;
    }

    /** The effect's filter, made on the first call from the class name in filePath. */
    public GPUImageFilter getFilter() {
        // If createFilter returns null for an unrecognized class name, the field stays null and
        // each later call tries again.
        if (filter == null && filePath != null) {
            filter = createFilter();
        }
        return filter;
    }

    /** countX is the filter's variant; countY the drawable the particles draw. */
    private GPUImageFilter createFilter() {
        // filePath is non-null here because getFilter checks it. Example: Mirror3 has countX 3,
        // which gives new GPUImageMirrorFilter(3). An unrecognized name yields null.
        switch (filePath) {
            case "GPUImageParticleSystemFilter":
                // Each time a particle filter is built, its drawable is decoded from the
                // application context's resources, with countY as the resource id.
                return new GPUImageParticleSystemFilter(countX,
                        BitmapLoader2.decodeResource(SlideShowApplication.getAppContext().getResources(), countY));
            case "GPUImageSnowSystemFilter": return new GPUImageSnowSystemFilter();
            case "GPUImageSolarSystemFilter": return new GPUImageSolarSystemFilter();
            case "GPUImageZoomFilter": return new GPUImageZoomFilter(countX);
            case "GPUImageGrayToColorFilter": return new GPUImageGrayToColorFilter(countX);
            case "GPUImageMirrorFilter": return new GPUImageMirrorFilter(countX);
            case "GPUImageMirror2Filter": return new GPUImageMirror2Filter(countX);
            case "GPUImageReverseFilter": return new GPUImageReverseFilter(countX);
            default: return null;
        }
    }

    public SpecialEffectRes(Parcel dest) {
        // A version below 1 reads nothing further and leaves every field at its default.
        int version = dest.readInt();
        if (version >= 1) {
            filePath = dest.readString();
            intensity = dest.readFloat();
            ratio = dest.readFloat();
            countX = dest.readInt();
            countY = dest.readInt();
            speed = dest.readFloat();
            sortOrder = dest.readInt();

            setIconID(dest.readInt());
            setIconFileName(dest.readString());
            // A type code other than 1, 2 or 3 leaves the icon type unset.
            int resType = dest.readInt();
            if (resType == 1) {
                setIconType(DownloadSourceUtil.DownloadSource.RES);
            } else if (resType == 2) {
                setIconType(DownloadSourceUtil.DownloadSource.ASSERT);
            } else if (resType == 3) {
                setIconType(DownloadSourceUtil.DownloadSource.ONLINE);
            }
        }
    }
}
