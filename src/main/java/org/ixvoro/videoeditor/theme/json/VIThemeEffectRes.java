package org.ixvoro.videoeditor.theme.json;

import java.util.List;

/**
 * The resource JSON of one theme effect.
 */
public class VIThemeEffectRes {
    public String name;
    public String iconName;
    public String filterName;
    public List<Object> paramsOfFilter;
    public List<VIThemeEffectTexture> textures;
    public List<VIThemeEffectMaterial> materials;
    public List<VIThemeEffectScreen> screens;
    // set by the loader: folder of this resource and whether it is in assets
    public transient String parentPath;
    public transient boolean isAssertRes;
}
