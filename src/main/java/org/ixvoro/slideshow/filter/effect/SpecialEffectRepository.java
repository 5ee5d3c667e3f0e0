/*
 * Builds a fixed, ordered list of SpecialEffectRes entries and serves them by index or by name.
 * Each entry carries a display name, an asset icon path, a filter class name stored as filePath,
 * and two integers that SpecialEffectRes.createFilter later turns into a GPU filter. The
 * no-argument constructor builds 24 asset entries. The NativeAd constructor builds 20 asset
 * entries with an ad entry at index 4. getRes and findByName return the stored entries themselves,
 * so a change a caller makes to one is seen by every later lookup.
 */
package org.ixvoro.slideshow.filter.effect;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.filter.IFilterEffect;
import org.ixvoro.sys.resource.filter.FilterProvider;

public class SpecialEffectRepository implements FilterProvider, IFilterEffect {
    /**
     * List order is display order, since getRes indexes straight into this list.
     */
    private List<SpecialEffectRes> effects = new ArrayList<>();

    /**
     * Two entries are named Star, with star2.png first and star.png later, so findByName("Star")
     * returns the star2 one. Every newLockableAssetEffect call here passes false, so no entry is
     * locked.
     */
    public SpecialEffectRepository() {
        effects.add(newAssetEffect("Lip", "particle/lip.png", "GPUImageParticleSystemFilter", 5, R.drawable.vertexshader));
        effects.add(newAssetEffect("Flare", "particle/flare.png", "GPUImageParticleSystemFilter", 6, R.drawable.fragment_x));
        effects.add(newLockableAssetEffect("Star", "particle/star2.png", "GPUImageParticleSystemFilter", 8, R.drawable.vignetteshader, false));
        effects.add(newLockableAssetEffect("Love", "particle/Love.png", "GPUImageParticleSystemFilter", 5, R.drawable.fragmentshader_acid, false));
        effects.add(newAssetEffect("Heart", "particle/heart.png", "GPUImageParticleSystemFilter", 3, R.drawable.fragmentshader4));

        effects.add(newAssetEffect("Ghost1", "particle/ghost1.png", "GPUImageZoomFilter", 0, 0));
        effects.add(newLockableAssetEffect("Snow", "particle/snow2.png", "GPUImageParticleSystemFilter", 7, R.drawable.fragmentshader_bw, false));
        effects.add(newLockableAssetEffect("Hello", "particle/Hello.png", "GPUImageParticleSystemFilter", 0, R.drawable.fragmentshader_acid2, false));
        effects.add(newAssetEffect("Color1", "particle/color1.png", "GPUImageGrayToColorFilter", 0, 0));
        effects.add(newAssetEffect("Rose", "particle/rose.png", "GPUImageParticleSystemFilter", 0, R.drawable.particle_ellipticalgradient_fs));

        effects.add(newAssetEffect("Music", "particle/music.png", "GPUImageSolarSystemFilter", 0, 0));
        effects.add(newAssetEffect("Ghost2", "particle/ghost2.png", "GPUImageZoomFilter", 1, 0));
        effects.add(newAssetEffect("Heart Fly", "particle/heart_fly.png", "GPUImageParticleSystemFilter", 2, R.drawable.fragmentshader10));
        effects.add(newAssetEffect("Star", "particle/star.png", "GPUImageParticleSystemFilter", 4, R.drawable.fragmentshader_noisy));
        effects.add(newAssetEffect("SnowFlake", "particle/snow.png", "GPUImageSnowSystemFilter", 0, 0));
        effects.add(newAssetEffect("Mirror3", "particle/mirror3.png", "GPUImageMirrorFilter", 3, 0));
        effects.add(newAssetEffect("Mirror1", "particle/mirror1.png", "GPUImageMirrorFilter", 1, 0));
        effects.add(newAssetEffect("Color2", "particle/color2.png", "GPUImageGrayToColorFilter", 1, 0));
        effects.add(newAssetEffect("Mirror6", "particle/mirror6.png", "GPUImageMirror2Filter", 1, 0));
        effects.add(newAssetEffect("Mirror10", "particle/mirror10.png", "GPUImageMirror2Filter", 5, 0));
        effects.add(newAssetEffect("Mirror7", "particle/mirror7.png", "GPUImageMirror2Filter", 2, 0));
        effects.add(newAssetEffect("Mirror9", "particle/mirror9.png", "GPUImageMirror2Filter", 4, 0));
        effects.add(newAssetEffect("Reverse2", "particle/reverse2.png", "GPUImageReverseFilter", 1, 0));
        effects.add(newAssetEffect("Reverse1", "particle/reverse1.png", "GPUImageReverseFilter", 0, 0));
    }

    /**
     * Builds a different list: several icons are .jpg files, Meteor takes the place of the second
     * Star, and index 4 holds the ad entry.
     */
    public SpecialEffectRepository(NativeAd nativeAd) {
        effects.add(newAssetEffect("Flare", "particle/flare.jpg", "GPUImageParticleSystemFilter", 6, R.drawable.fragment_x));
        effects.add(newAssetEffect("Lip", "particle/lips.jpg", "GPUImageParticleSystemFilter", 5, R.drawable.vertexshader));
        effects.add(newAssetEffect("Ghost1", "particle/Ghost1.png", "GPUImageZoomFilter", 0, 0));
        effects.add(newAssetEffect("Music", "particle/music.png", "GPUImageSolarSystemFilter", 0, 0));

        // The ad entry has no filePath, so getFilter on it returns null.
        effects.add(newAdEffect(nativeAd));
        effects.add(newAssetEffect("SnowFlake", "particle/snow.jpg", "GPUImageSnowSystemFilter", 0, 0));
        effects.add(newAssetEffect("Ghost2", "particle/Ghost2.png", "GPUImageZoomFilter", 1, 0));
        effects.add(newAssetEffect("Heart Fly", "particle/heart_fly.jpg", "GPUImageParticleSystemFilter", 2, R.drawable.fragmentshader10));
        effects.add(newAssetEffect("Color1", "particle/color1.png", "GPUImageGrayToColorFilter", 0, 0));
        effects.add(newAssetEffect("Reverse1", "particle/reverse1.png", "GPUImageReverseFilter", 0, 0));
        effects.add(newAssetEffect("Heart", "particle/heart.jpg", "GPUImageParticleSystemFilter", 3, R.drawable.fragmentshader4));
        effects.add(newAssetEffect("Rose", "particle/rose.jpg", "GPUImageParticleSystemFilter", 0, R.drawable.particle_ellipticalgradient_fs));
        effects.add(newAssetEffect("Meteor", "particle/stars.jpg", "GPUImageParticleSystemFilter", 4, R.drawable.fragmentshader_noisy));
        effects.add(newAssetEffect("Mirror1", "particle/mirror1.png", "GPUImageMirrorFilter", 1, 0));
        effects.add(newAssetEffect("Mirror10", "particle/mirror10.png", "GPUImageMirror2Filter", 5, 0));
        effects.add(newAssetEffect("Color2", "particle/color2.png", "GPUImageGrayToColorFilter", 1, 0));
        effects.add(newAssetEffect("Reverse2", "particle/reverse2.png", "GPUImageReverseFilter", 1, 0));
        effects.add(newAssetEffect("Mirror6", "particle/mirror6.png", "GPUImageMirror2Filter", 1, 0));
        effects.add(newAssetEffect("Mirror3", "particle/mirror3.png", "GPUImageMirrorFilter", 3, 0));
        effects.add(newAssetEffect("Mirror9", "particle/mirror9.png", "GPUImageMirror2Filter", 4, 0));
        effects.add(newAssetEffect("Mirror7", "particle/mirror7.png", "GPUImageMirror2Filter", 2, 0));
    }

    /**
     * Only the ad and its flag are set; the name, icon and filter fields keep their defaults.
     */
    private SpecialEffectRes newAdEffect(NativeAd nativeAd) {
        SpecialEffectRes res = new SpecialEffectRes();
        res.setNativeAd(nativeAd);
        res.setAd(true);
        return res;
    }
    @Override
    public int getCount() {
        return effects != null ? effects.size() : 0;
    }

    /**
     * There is no bounds check: an index outside 0 to getCount() - 1 throws
     * IndexOutOfBoundsException from the list.
     */
    @Override
    public SpecialEffectRes getRes(int index) {
        SpecialEffectRes specialEffectRes = null;
        specialEffectRes = effects.get(index);
        return specialEffectRes;
    }

    /**
     * A linear scan that returns the first entry whose name equals pName exactly,
     * case-sensitively, or null when none match.
     */
    public SpecialEffectRes findByName(String pName) {
        for (int i = 0; i < effects.size(); i++) {
            SpecialEffectRes effect = effects.get(i);
            if (effect.getName().compareTo(pName) == 0) {
                return effect;
            }
        }
        return null;
    }
    /**
     * filePath receives the filter class name, not a file path, because createFilter switches on
     * it. countX selects the filter's variant. countY is a drawable id that only particle filters
     * decode; other filters get 0. Example: Heart becomes a GPUImageParticleSystemFilter with
     * variant 3 and R.drawable.fragmentshader4. The ASSERT icon type makes loadBitmap read the
     * icon from assets.
     */
    protected SpecialEffectRes newAssetEffect(String name, String icon, String filterName, int countX, int countY) {
        SpecialEffectRes res = new SpecialEffectRes();
        res.setName(name);
        res.setIconFileName(icon);
        res.setIconType(org.ixvoro.sys.resource.DownloadSourceUtil.DownloadSource.ASSERT );

        res.setFilePath(filterName);
        res.setCountX(countX);
        res.setCountY(countY);
        return res;
    }

    /**
     * Same as newAssetEffect, plus the lock flag that the adapter checks when it shows the lock
     * icon.
     */
    protected SpecialEffectRes newLockableAssetEffect(String name, String icon, String filterName, int countX, int countY, boolean locked) {
        SpecialEffectRes res = newAssetEffect(name, icon, filterName, countX, countY);
        res.setLocked(locked);
        return res;
    }


    @Override
    public void effect() {

    }

    @Override
    public void filter() {

    }
}
