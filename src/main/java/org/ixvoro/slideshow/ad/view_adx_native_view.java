/*
 * Hosts a native ad: it inflates a base layout into itself and separately inflates an ad layout
 * picked by placement type. It then finds the title, icon, body, cover and logo views inside that
 * ad layout and sizes its main frame from the screen width. The constructors run initViews, which
 * picks the layout, collects the child views and finally calls adjustLayout. Showing and hiding
 * only toggle this view's own visibility, and getIsShow reads that state back.
 */
package org.ixvoro.slideshow.ad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.ixvoro.libnativemanager.NativeAdLoadSuccessListener;
import org.ixvoro.libnativemanager.NativeManager;
import org.ixvoro.slideshow.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.slideshow.useless.IAd;

/**
 * admob 原生广告显示层
 */

public class view_adx_native_view extends FrameLayout implements NativeManager,IAd
{
    private UnifiedNativeAdView adView;
    private RelativeLayout mainLayout;
    private TextView titleText;
    private ImageView iconImage;
    private TextView bodyText;
    private ImageView coverImage;
    private View extraImage;
    private ViewGroup container;
    private String oid="home_top_native";
    private Context context;
    private NativeAdLoadSuccessListener nativeAdLoadSuccessListener;
    private boolean success=false;
    private Handler handler = new Handler();
    /**
     * Ad frame height and extra vertical padding, both in dp; adjustLayout recomputes adHeight and
     * adds padding to it, and the SAVE layout sets padding to zero.
     */
    private int adHeight = 180, padding = 18;

    @Override
    public boolean getIsSuccess() {
        return success;
    }

    public void setNativeAdLoadSuccessListener(NativeAdLoadSuccessListener nativeAdLoadSuccessListener) {
        this.nativeAdLoadSuccessListener = nativeAdLoadSuccessListener;
    }

    NativeManager nextButtonAdManager;
    private int adWidth = 320;
    /**
     * Dp taken off the screen width to get the ad width; the SAVE layout sets it to zero so the ad
     * spans the full screen width.
     */
    private int topOffset = 78;
    private int screenWidth = 320;
    boolean hidden=false;
    private NativeManager.AdPosition adType=NativeManager.AdPosition.HOMETOP;

    public void setOid(String s) {
        oid=s;
    }

    @Override
    public NativeManager getNextButtonAdManager() {
        return nextButtonAdManager;
    }

    public void setNextButtonAdManager(NativeManager nextButtonAdManager) {
        this.nextButtonAdManager = nextButtonAdManager;
    }

    public view_adx_native_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initViews();
    }

    public view_adx_native_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        initViews();
    }

    /**
     * 初始化显示的view
     */
    private void initViews() {
        // The base layout is attached to this FrameLayout, while the ad layout below is inflated
        // with no parent, so it is not part of this view's hierarchy at this point.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.app_install_ad_view, this, true);
        // The layout is chosen from adType as it stands when the constructor runs, which is its
        // field initializer value because initializers run before the constructor body; changing
        // it later does not re-inflate. The SAVE branch also sets padding and topOffset before
        // adjustLayout reads them.
        if (adType==NativeManager.AdPosition.HOMETOP)
            adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_logo_top_navigate, null);
        else if (adType==NativeManager.AdPosition.SHARE)
            adView = (UnifiedNativeAdView) inflater.inflate(R.layout.share_secondary_ad_view, null);
        else if (adType==NativeManager.AdPosition.BACK)
            adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_logo_top_back, null);
        else if(adType==NativeManager.AdPosition.SAVE)
        {
            adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_logo_top_save, null);
            padding = 0;
            topOffset = 0;
        }
        else
            adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_logo_top_navigate, null);
        // Lookups go through adView rather than this, because these views live in the separately
        // inflated ad layout.
        mainLayout = adView.findViewById(R.id.mainLayout);

        titleText =  adView.findViewById(R.id.adTitle);
        iconImage =  adView.findViewById(R.id.adIcon);
        bodyText =  adView.findViewById(R.id.adText);
        coverImage =  adView.findViewById(R.id.adCOver);
        extraImage = (ImageView) adView.findViewById(R.id.imgLogo);
        // Sizing reads main_frame from adView, so it must run after the inflation above.
        adjustLayout();
    }

    @Override
    public void hideAd() {
        // INVISIBLE keeps the space reserved in the parent layout, and getIsShow then reports
        // false.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void showAd() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setBigImageLightShow(boolean flag) {

    }

    @Override
    public void doSomethiing() {

    }

    @Override
    public String getClassName() {
        return "view_admob_native_view";
    }

    /**
     * 调整广告大小
     */
    public void adjustLayout() {
        container = (ViewGroup) adView.findViewById(R.id.main_frame);
        screenWidth = ScreenUtils.getScreenWidthDp(context);
        // Example: a 360 dp screen gives adWidth 360 - 78 = 282 and adHeight 141 through integer
        // division, so the frame is dip2px(141 + 18 = 159) px tall. With the SAVE layout it gives
        // 360 wide, 180 high and dip2px(180).
        adWidth = screenWidth - topOffset;
        adHeight = adWidth / 2;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Existing params only get a new height and keep their XML width; a width is set only when
        // the frame has no params yet.
        if (lp != null) {
            lp.height = ScreenUtils.dip2px(context, adHeight + padding);
        } else {
            lp = new ViewGroup.LayoutParams(ScreenUtils.dip2px(context, adWidth), ScreenUtils.dip2px(context, adHeight + padding));
        }
        container.setLayoutParams(lp);
    }

    @Override
    public boolean getIsShow() {
        // Only VISIBLE counts as shown; INVISIBLE from hideAd and GONE both give false.
        return getVisibility()== View.VISIBLE;
    }

    @Override
    public void rest() {

    }

}
