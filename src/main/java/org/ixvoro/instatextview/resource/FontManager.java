package org.ixvoro.instatextview.resource;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.resource.DownloadSourceUtil;

/** The fonts the text editor offers, shipped in the assets under fonts/. */
public class FontManager {

    /** One font: its display name and its file in the assets. */
    public static class FontRes extends DownloadSourceUtil {
        private final String assetPath;

        FontRes(String name, String assetPath) {
            setName(name);
            setIconType(DownloadSource.ASSERT);
            this.assetPath = assetPath;
        }

        public String getAssetPath() {
            return assetPath;
        }

        /** Loads the font, or returns null when the file is missing or unreadable. */
        public Typeface getTypeface(Context context) {
            try {
                return Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private final List<FontRes> fonts = new ArrayList<FontRes>();

    public FontManager(Context context) {
        fonts.add(new FontRes("Sans", "fonts/DejaVuSans.ttf"));
        fonts.add(new FontRes("Serif", "fonts/DejaVuSerif.ttf"));
        fonts.add(new FontRes("Mono", "fonts/DejaVuSansMono.ttf"));
        fonts.add(new FontRes("Light", "fonts/DejaVuSans-ExtraLight.ttf"));
    }

    public int getCount() {
        return fonts.size();
    }

    public FontRes getRes(int index) {
        return fonts.get(index);
    }
}
