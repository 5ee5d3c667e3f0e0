package org.ixvoro.slideshow.sticker;

import android.content.Context;

import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.prefs.PrefsHelper;

public class StickerPurchaseChecker implements ISticker {

    /**
     * True when PrefsHelper returns any non-null value for the category's description and
     * "has_buy_use_coin". The stored value itself is not checked.
     */
    public static boolean isPurchasedWithCoin(Context context, StickerCategory stickerCategory) {
        String seKey = stickerCategory.getDescription();

        boolean one = PrefsHelper.getValue(context, seKey, "has_buy_use_coin") != null;

        return one;
    }

}
