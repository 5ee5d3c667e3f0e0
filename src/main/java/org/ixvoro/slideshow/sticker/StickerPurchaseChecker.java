package org.ixvoro.slideshow.sticker;

import android.content.Context;

import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.ISticker;
import com.valvatec.dialog.PreferenceHelper;

public class StickerPurchaseChecker implements ISticker {

    /**
     * True when PreferenceHelper returns any non-null value for the category's description and
     * "has_buy_use_coin". The stored value itself is not checked.
     */
    public static boolean isPurchasedWithCoin(Context context, StickerCategory stickerCategory) {
        String seKey = stickerCategory.getDescription();

        boolean one = PreferenceHelper.getPreference(context, seKey, "has_buy_use_coin") != null;

        return one;
    }

}
