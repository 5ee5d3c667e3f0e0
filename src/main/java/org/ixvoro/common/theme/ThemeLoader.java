/*
 * Builds a theme's playback data from a parsed theme JSON. loadTheme copies the top-level
 * settings, then walks effectList and loads each item's resource JSON. It sorts the items by
 * effectType into head/tail settings, special-effect filters, transitions, scale/position
 * animations, overlay items, a mask item and Instagram-style filters, and removes items it cannot
 * use from effectList. buildTransRes turns one effect item into a TransRes, using applyAnimation
 * and computeOffset for scale and offsets. buildTransRes builds its paths from themePath and
 * themeIconName, so loadTheme must set those first.
 */
package org.ixvoro.common.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRepository;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.videoeditor.edit.view.filter.FilterCatalog;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectAnimation;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectMaterial;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectScreen;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectTexture;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.json.VIThemeVIResScalePos;

public class ThemeLoader extends Theme {

    /**
     * The theme passed to loadTheme; its effectList is pruned in place while loading, so after
     * loading it holds only the items that were kept.
     */
    public VIThemeJson themeJson = null;
    /**
     * Transitions from effectType 3 items, in effectList order; stays null if the theme has none.
     */
    public List<TransRes> transList = null;
    /**
     * Special-effect filters from effectType 2 items; stays null if none resolve.
     */
    public List<SpecialEffectRes> filterList = null;
    public int resScaleListUseType = 0;
    /**
     * One entry per animation in the first screen of each effectType 4 item, each carrying that
     * item's duration.
     */
    public List<VIThemeVIResScalePos> scalePosList = null;
    public int resEffectListUseType = 0;
    /**
     * effectType 5 items whose first screen has at least one animation; the items themselves are
     * stored, not converted.
     */
    public List<VIThemeEffectItem> overlayItems = null;
    /**
     * Set from effectType 8 items with animations; a later such item replaces an earlier one.
     */
    public VIThemeEffectItem maskItem = null;

    /**
     * Created on the first effectType 9 item even when no filter is found, so it can be non-null
     * but empty.
     */
    public List<InstaFilter> instaFilterList = null;

    public static int defaultIndex = 1;

    /**
     * Convert theme effect item to trans res.
     */
    public TransRes convertItem(VIThemeEffectItem tItem) {
        // Passing fromOverlay false means only animations with materialId -2 or -1 affect the
        // result; any other id is ignored.
        return buildTransRes(tItem, false);
    }

    /**
     * Apply animation.
     */
    public final void applyAnimation(VIThemeEffectAnimation animation, TransRes trans, boolean fromOverlay) {
        // Which fields are written depends on materialId: -2 always writes the base fields, even
        // when fromOverlay is true. -1, or any id when fromOverlay is true, writes the overlay
        // fields. Anything else changes nothing.
        if (animation != null && trans != null) {
            if (animation.materialId == -2) {
                trans.hasBaseAnim = true;
                // scaleX holds one or two values; the second goes to baseScaleY and pairs with
                // baseOffset2, and a single value is reused for both. With no scaleX, the scale
                // already in the TransRes is kept.
                if (animation.scaleX != null && animation.scaleX.length > 0) {
                    trans.baseScaleX = animation.scaleX[0];
                    if (animation.scaleX.length > 1) {
                        trans.baseScaleY = animation.scaleX[1];
                    } else {
                        trans.baseScaleY = trans.baseScaleX;
                    }
                }
                // The first elements of transX/transY build the first offset and the second
                // elements build the second; a missing array counts as 0, and a single value is
                // used for both.
                float _tx = 0.0f;
                float _ty = 0.0f;
                float _tx2 = 0.0f;
                float _ty2 = 0.0f;
                if (animation.transX != null && animation.transX.length > 0) {
                    _tx = animation.transX[0];
                    if (animation.transX.length > 1) {
                        _tx2 = animation.transX[1];
                    } else {
                        _tx2 = _tx;
                    }
                }
                if (animation.transY != null && animation.transY.length > 0) {
                    _ty = animation.transY[0];
                    if (animation.transY.length > 1) {
                        _ty2 = animation.transY[1];
                    } else {
                        _ty2 = _ty;
                    }
                }
                // Example: scaleX {0.8, 1.0}, transX {0.1}, no transY gives baseOffset (0.1+0.1,
                // 0+0.1) = (0.2, 0.1) and baseOffset2 (0.1+0, 0+0) = (0.1, 0).
                trans.baseOffset = computeOffset(trans.baseScaleX, _tx, _ty);
                trans.baseOffset2 = computeOffset(trans.baseScaleY, _tx2, _ty2);
            } else if (animation.materialId == -1 || fromOverlay) {
                // Same steps as the base branch, written to the overlay fields.
                trans.hasOverlayAnim = true;
                if (animation.scaleX != null && animation.scaleX.length > 0) {
                    trans.overlayScaleX = animation.scaleX[0];
                    if (animation.scaleX.length > 1) {
                        trans.overlayScaleY = animation.scaleX[1];
                    } else {
                        trans.overlayScaleY = trans.overlayScaleX;
                    }
                }
                float _tx = 0.0f;
                float _ty = 0.0f;
                float _tx2 = 0.0f;
                float _ty2 = 0.0f;
                if (animation.transX != null && animation.transX.length > 0) {
                    _tx = animation.transX[0];
                    if (animation.transX.length > 1) {
                        _tx2 = animation.transX[1];
                    } else {
                        _tx2 = _tx;
                    }
                }
                if (animation.transY != null && animation.transY.length > 0) {
                    _ty = animation.transY[0];
                    if (animation.transY.length > 1) {
                        _ty2 = animation.transY[1];
                    } else {
                        _ty2 = _ty;
                    }
                }
                trans.overlayOffset = computeOffset(trans.overlayScaleX, _tx, _ty);
                trans.overlayOffset2 = computeOffset(trans.overlayScaleY, _tx2, _ty2);
            }
        }
    }

    /**
     * Adds (1 - sc) / 2 to both translations, which places content scaled by sc at the centre of a
     * unit frame. For example sc 0.5 adds 0.25; sc above 1 gives a negative shift.
     */
    public PointF computeOffset(float sc, float _tx, float _ty) {
        float realScale = (1.0f - sc) / 2.0f;
        return new PointF(
                _tx+realScale,
                _ty+realScale
        );
    }

    /**
     * Returns null when the item or its loaded effectRes is missing. effectRes is only set by
     * loadTheme for items with a resPath whose JSON loaded.
     */
    public TransRes buildTransRes(VIThemeEffectItem tItem, boolean fromOverlay) {
        if (tItem == null) {
            return null;
        }
        VIThemeEffectRes effectRes = tItem.effectRes;
        if (effectRes == null) {
            return null;
        }
        TransRes trans = new TransRes();
        trans.setName(effectRes.name);
        trans.setIndex(-1);
        trans.setDuration(tItem.duration);
        // A null or "NONE" icon name falls back to the theme icon at the theme root instead of the
        // item's folder.
        if (effectRes.iconName != null && !"NONE".equals(effectRes.iconName)) {
            trans.setIconPath(themePath + File.separator + tItem.resPath + File.separator + effectRes.iconName);
        } else {
            trans.setIconPath(themePath + File.separator + themeIconName);
        }
        // Only the first texture is used as the texture path.
        if (effectRes.textures != null && effectRes.textures.size() > 0) {
            trans.setTexturePath(themePath + File.separator + tItem.resPath + File.separator + effectRes.textures.get(0).fileName);
        } else {
            trans.setTexturePath(null);
        }
        // A transUseType other than 0, 1 or 2 leaves the resource type as the TransRes already had
        // it.
        if (tItem.transUseType == 0) {
            trans.setResType(TransRes.ResType.THEME_TRANS);
        } else if (tItem.transUseType == 1) {
            trans.setResType(TransRes.ResType.FILTER);
        } else if (tItem.transUseType == 2) {
            trans.setResType(TransRes.ResType.SHADER);
        }
        trans.setFrameRate(30); // default value.
        // overlay mode of the material that uses the first texture
        if (effectRes.textures != null && effectRes.textures.size() > 0) {
            // The overlay mode comes from the first material bound to the first texture's id; if
            // none matches, the overlay mode is left unset.
            int textureId = effectRes.textures.get(0).id;
            if (effectRes.materials != null) {
                for (VIThemeEffectMaterial m : effectRes.materials) {
                    if (textureId == m.textureId) {
                        trans.setOverlayMode(m.overlayMode);
                        break;
                    }
                }
            }
        }
        trans.effectItem = tItem;
        trans.effectId = tItem.id;
        // screen, only take first screen
        if ((tItem.effectRes) != null && tItem.effectRes.screens != null && tItem.effectRes.screens.size() > 0) {
            VIThemeEffectScreen screen = tItem.effectRes.screens.get(0);
            if (screen != null && screen.animations != null && screen.animations.size() > 0) {
                for (VIThemeEffectAnimation animation : screen.animations) {
                    applyAnimation(animation, trans, fromOverlay);
                }
            } else {
                // With no animations, both base and overlay use identity values: scale 1 and zero
                // offsets.
                trans.overlayScaleX = 1.0f;
                trans.overlayScaleY = 1.0f;
                trans.overlayOffset = new PointF(0, 0);
                trans.overlayOffset2 = new PointF(0, 0);
                trans.baseScaleX = 1.0f;
                trans.baseScaleY = 1.0f;
                trans.baseOffset = new PointF(0, 0);
                trans.baseOffset2 = new PointF(0, 0);
            }
        } else {
            trans.overlayScaleX = 1.0f;
            trans.overlayScaleY = 1.0f;
            trans.overlayOffset = new PointF(0, 0);
            trans.overlayOffset2 = new PointF(0, 0);
            trans.baseScaleX = 1.0f;
            trans.baseScaleY = 1.0f;
            trans.baseOffset = new PointF(0, 0);
            trans.baseOffset2 = new PointF(0, 0);
        }
        return trans;
    }

    /**
     * Load theme: function\effects ...
     */
    public void loadTheme(Context context, VIThemeJson theme, String folder, boolean fromAssets) {
        // A null theme or empty folder returns before any field is touched, so earlier state is
        // kept.
        if (theme == null || TextUtils.isEmpty(folder)) {
            return;
        }
        themeJson = theme;
        themeName = themeJson.themeName;
        themeIconName = themeJson.themeIconName;
        imageBgType = themeJson.imageBgType;
        blurSize = themeJson.blurSize;
        themeTransListUseType = themeJson.themeTransListUseType;
        resScaleListUseType = themeJson.themeResScaleListUseType;
        musicPathType = themeJson.musicPathType;
        musicFileName = themeJson.musicFileName;
        musicSaveType = themeJson.musicSaveType;
        musicStartMs = themeJson.musicStartMs;
        musicEndMs = themeJson.musicEndMs;
        resEffectListUseType = themeJson.themeResEffectListUseType;
        this.themePath = folder;
        // sourceType 0 marks assets; the same test later selects the asset loader and the icon
        // source.
        this.sourceType = fromAssets ? 0 : 1;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // would stop loading here.
        if (this.themeJson.backgroundColor != null) {
            this.backgroundColor = Color.parseColor(this.themeJson.backgroundColor);
        }
        if (themeJson.effectList == null) {
            return;
        }
        // The filter catalog is created once, at the first effectType 9 item, and reused for the
        // rest of the loop.
        FilterCatalog filterCatalog = null;
        // effectList shrinks during the loop. After each removal i is decremented, so the item
        // that moves into slot i is not skipped.
        for (int i = 0; i < themeJson.effectList.size(); i++) {
            boolean needDelete = false;
            VIThemeEffectItem tItem = themeJson.effectList.get(i);
            VIThemeEffectRes item = null;
            // Items without a resPath keep item null. They still reach the type dispatch, where
            // types that need a resource get flagged for removal.
            if (tItem != null && !TextUtils.isEmpty(tItem.resPath)) {
                item = JsonLoader.loadJson(
                        context,
                        this.themePath + File.separator + tItem.resPath + File.separator + tItem.jsonFileName,
                        this.sourceType == 0,
                        VIThemeEffectRes.class
                );
                // An item whose resource JSON fails to load is removed before the type dispatch,
                // so it sets no head/tail flags and builds nothing.
                if (item == null) {
                    themeJson.effectList.remove(tItem);
                    i--;
                    continue;
                }
                // Resource paths are recorded on the loaded resource so that later code can locate
                // its files under the theme folder.
                item.parentPath = this.themePath + File.separator + tItem.resPath;
                item.isAssertRes = fromAssets;
                tItem.effectRes = item;
            }

            // Head and tail items only record settings. If several appear, the last one's type and
            // duration win.
            if (tItem.effectType == 0) { // head
                hasHeadEffect = true;
                headStartEndType = tItem.startEndType;
                headDuration = tItem.duration;
            } else if (tItem.effectType == 1) { // tail
                hasTailEffect = true;
                tailStartEndType = tItem.startEndType;
                tailDuration = tItem.duration;
            } else if (tItem.effectType == 2) { // special effect filter
                SpecialEffectRes sFilter = null;
                // transEffectType 1 looks up a built-in effect by effectName and needs no loaded
                // resource. Any other value builds the filter from the loaded resource JSON.
                if (tItem.transEffectType == 1) {
                    sFilter = new SpecialEffectRepository().findByName(tItem.effectName);
                    if (sFilter != null) {
                        sFilter.effectItem = tItem;
                    }
                } else if (item != null) {
                    sFilter = new SpecialEffectRes();
                    sFilter.setName(item.name);
                    if (item.iconName != null && !"NONE".equals(item.iconName)) {
                        sFilter.setIconFileName(this.themePath + File.separator + tItem.resPath + File.separator + item.iconName);
                    } else {
                        sFilter.setIconFileName(this.themePath + File.separator + themeIconName);
                    }
                    if (this.sourceType == 0) {
                        sFilter.setIconType(DownloadSourceUtil.DownloadSource.ASSERT);
                    } else {
                        sFilter.setIconType(DownloadSourceUtil.DownloadSource.ONLINE);
                    }
                    sFilter.setFilePath(item.filterName);
                    sFilter.setIntensityAndRatio(0.0f, 1.0f);
                    // The first two filter parameters are countX and countY. JSON numbers may
                    // arrive as Integer or Double, and doubles are truncated, so 3.7 becomes 3.
                    // Other types leave the count unset.
                    if (item.paramsOfFilter != null && item.paramsOfFilter.size() >= 2) {
                        Object countX = item.paramsOfFilter.get(0);
                        Object countY = item.paramsOfFilter.get(1);
                        if (countX instanceof Integer) {
                            sFilter.setCountX((Integer) countX);
                        } else if (countX instanceof Double) {
                            Double _cx = (Double)countX;
                            sFilter.setCountX(_cx.intValue());
                        }
                        if (countY instanceof Integer) {
                            sFilter.setCountY((Integer) countY);
                        } else if (countY instanceof Double) {
                            Double _cy = (Double)countY;
                            sFilter.setCountY(_cy.intValue());
                        }
                    }
                    // For this one name and filter pair, countY is replaced by a drawable resource
                    // id, overriding any value set from the parameters.
                    if ("FlareSun".equals(item.name) && "GPUImageParticleSystemFilter".equals(item.filterName)) {
                        sFilter.setCountY(R.drawable.fragment_x);
                    }
                    sFilter.effectId = tItem.id;
                    sFilter.effectItem = tItem;
                }
                if (sFilter != null) {
                    if (filterList == null) {
                        filterList = new ArrayList<>();
                    }
                    filterList.add(sFilter);
                } else {
                    // A filter that neither the repository nor the resource produced is removed
                    // from effectList.
                    needDelete = true;
                }
            } else if (tItem.effectType == 3) { // transition
                TransRes trans = null;
                // Built-in transitions are copied from the repository so that the shared instance
                // is not modified. buildTransRes runs with fromOverlay true only to take its scale
                // and offset values. That TransRes is null when the item has no loaded resource,
                // and then the repository defaults remain.
                if (tItem.transEffectType == 1) {
                    TransResManager resManager = TransResManager.getInstance(context);
                    // Find res in repository
                    TransRes pRes = resManager.findByKey(tItem.effectName);
                    if (pRes != null) {
                        trans = pRes.copy();
                        TransRes overlayRes = buildTransRes(tItem, true);
                        if (overlayRes != null) {
                            trans.overlayScaleX = overlayRes.overlayScaleX;
                            trans.overlayScaleY = overlayRes.overlayScaleY;
                            trans.overlayOffset = overlayRes.overlayOffset;
                            trans.overlayOffset2 = overlayRes.overlayOffset2;
                            trans.hasOverlayAnim = overlayRes.hasOverlayAnim;
                            trans.hasBaseAnim = overlayRes.hasBaseAnim;
                            trans.baseScaleX = overlayRes.baseScaleX;
                            trans.baseScaleY = overlayRes.baseScaleY;
                            trans.baseOffset = overlayRes.baseOffset;
                            trans.baseOffset2 = overlayRes.baseOffset2;
                        }
                        // The theme item's duration replaces the repository duration.
                        trans.setDuration(tItem.duration);
                    }
                } else if (item != null) {
                    trans = buildTransRes(tItem, false);
                }
                if (trans != null) {
                    if (transList == null) {
                        transList = new ArrayList<>();
                    }
                    // A further copy is stored, so later changes to trans do not reach the list.
                    transList.add(trans.copy());
                } else {
                    needDelete = true;
                }
            } else if (tItem.effectType == 4) { // scale/position animation
                // A scale/position item needs at least one animation in its first screen;
                // otherwise it is removed.
                if (item != null && item.screens != null && item.screens.size() > 0) {
                    VIThemeEffectScreen screen = item.screens.get(0);
                    if (screen != null && screen.animations != null && screen.animations.size() > 0) {
                        if (scalePosList == null) {
                            scalePosList = new ArrayList<>();
                        }
                        for (VIThemeEffectAnimation animation : screen.animations) {
                            VIThemeVIResScalePos lcRes = new VIThemeVIResScalePos();
                            lcRes.duration = tItem.duration;
                            lcRes.animation = animation;
                            scalePosList.add(lcRes);
                        }
                    } else {
                        needDelete = true;
                    }
                } else {
                    needDelete = true;
                }
            } else if (tItem.effectType == 5) { // overlay item
                // Overlay items are kept under the same first-screen rule as scale/position items
                // and are removed otherwise.
                if (item != null && item.screens != null && item.screens.size() > 0) {
                    VIThemeEffectScreen screen = item.screens.get(0);
                    if (screen != null && screen.animations != null && screen.animations.size() > 0) {
                        if (overlayItems == null) {
                            overlayItems = new ArrayList<>();
                        }
                        overlayItems.add(tItem);
                    } else {
                        needDelete = true;
                    }
                } else {
                    needDelete = true;
                }
            } else if (tItem.effectType == 8) { // mask item
                // Mask items follow the same first-screen rule; only maskItem holds the result.
                if (item != null && item.screens != null && item.screens.size() > 0) {
                    VIThemeEffectScreen screen = item.screens.get(0);
                    if (screen != null && screen.animations != null && screen.animations.size() > 0) {
                        maskItem = tItem;
                    } else {
                        needDelete = true;
                    }
                } else {
                    needDelete = true;
                }
            } else if (tItem.effectType == 9) {
                // Instagram filter.
                if (filterCatalog == null) {
                    filterCatalog = new FilterCatalog(null);
                }
                if (instaFilterList == null) {
                    instaFilterList = new ArrayList<>();
                }
                // A name the catalog does not know is skipped, and the item stays in effectList,
                // because this branch never sets needDelete.
                InstaFilter iFilter = (InstaFilter) filterCatalog.findFilterByName(tItem.effectName);
                if (iFilter != null) {
                    instaFilterList.add(iFilter);
                }
            }
            // Removal happens only after the item has been handled, and i is decremented so the
            // next item is not skipped.
            if (needDelete) {
                themeJson.effectList.remove(tItem);
                i--;
            }
        }
    }

}
