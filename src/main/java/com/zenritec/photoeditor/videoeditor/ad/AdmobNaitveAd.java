/*
 * A FrameLayout that loads one AdMob unified native ad and displays it inside itself. Construction
 * inflates a placeholder layout into this view, plus a separate ad template that stays detached.
 * loadAd builds an AdLoader for adUnitId, and its loaded callback binds the ad's assets into the
 * template, then calls showAd to swap the placeholder for the template. The added flag makes that
 * swap happen once, and loaded reports to callers that the ad is on screen.
 */
package com.zenritec.photoeditor.videoeditor.ad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zenritec.photoeditor.videoeditor.R;

public class AdmobNaitveAd extends FrameLayout {
    /**
     * Kept for building the AdLoader in loadAd.
     */
    private Context context;
    /**
     * Default unit id. setOid must run before loadAd, because the loader reads adUnitId when it
     * is built.
     */
    private String adUnitId = "download_native";
    /**
     * Template inflated without a parent, so it stays off screen until showAd attaches it; every
     * load binds into this same instance.
     */
    private UnifiedNativeAdView loadedAdView;
    /**
     * Null until the first ad loads; showAd does nothing while it is null.
     */
    private UnifiedNativeAdView shownAdView;
    private RelativeLayout adContainer;
    private TextView headlineView;
    private ImageView iconView;
    private TextView bodyView;
    private ImageView starRatingView;
    private View advertiserView;
    /**
     * Becomes true only after showAd attaches the ad view; a failed load leaves it false.
     */
    private boolean loaded = false;
    private Handler handler = new Handler();
    private int defaultWidth = 320;
    /**
     * Set by showAd after the first attach, so later loads rebind the already attached template
     * without re-adding it.
     */
    boolean added = false;

    public AdmobNaitveAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateLayout();
    }

    public AdmobNaitveAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        inflateLayout();
    }

    public void setBigImageLightShow(boolean bigImageLightShow) {

    }


    private void inflateLayout() {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The placeholder layout is attached to this view now and is removed by removeAllViews in
        // showAd once an ad is ready.
        inflater.inflate(R.layout.native_ad_container, this, true);

        // Passing a null parent keeps the template detached; showAd supplies its layout params
        // when adding it.
        View view = inflater.inflate(R.layout.v3_admob_native_template, null);

        loadedAdView = (UnifiedNativeAdView) view;

        adContainer = (RelativeLayout) view.findViewById(R.id.native_main_view);

        headlineView = (TextView) loadedAdView.findViewById(R.id.ad_headline);
        iconView = (ImageView) loadedAdView.findViewById(R.id.native_icon_image);
        bodyView = (TextView) loadedAdView.findViewById(R.id.ad_body);
        starRatingView = (ImageView) loadedAdView.findViewById(R.id.ad_stars);
        advertiserView = (ImageView) loadedAdView.findViewById(R.id.ad_advertiser);
    }

    /**
     * Used as the log tag for every load event.
     */
    public String getClassName() {
        return "AdmobNaitveDownloadAd";
    }

    /**
     * Registers the template's asset views with the ad view and fills them from the ad;
     * setNativeAd runs last, after the views are registered.
     */
    private void bindAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {

        MediaView mediaView = unifiedNativeAdView.findViewById(R.id.ad_media);
        unifiedNativeAdView.setMediaView(mediaView);
        mediaView.setVisibility(VISIBLE);

        unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
        unifiedNativeAdView.setBodyView(unifiedNativeAdView.findViewById(R.id.ad_body));
        unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
        unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.native_icon_image));

        ((TextView) unifiedNativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        // A missing body becomes INVISIBLE, so its space is kept and the layout does not shift.
        if (unifiedNativeAd.getBody() == null) {
            unifiedNativeAdView.getBodyView().setVisibility(INVISIBLE);
        } else {
            unifiedNativeAdView.getBodyView().setVisibility(VISIBLE);
            ((TextView) unifiedNativeAdView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        // A missing call to action is likewise hidden but keeps its space.
        if (unifiedNativeAd.getCallToAction() == null) {
            unifiedNativeAdView.getCallToActionView().setVisibility(INVISIBLE);
        } else {
            unifiedNativeAdView.getCallToActionView().setVisibility(VISIBLE);
            ((TextView) unifiedNativeAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // A missing icon is GONE, so the icon's space collapses, unlike the body and button.
        if (unifiedNativeAd.getIcon() == null) {
            unifiedNativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) unifiedNativeAdView.getIconView()).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            unifiedNativeAdView.getIconView().setVisibility(VISIBLE);
        }

        unifiedNativeAdView.setNativeAd(unifiedNativeAd);
    }

    private void showAd() {
        try {

            // Called before any ad loaded, there is nothing to attach.
            if (shownAdView == null) return;

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // A second load must not add the same view again, since it is already a child of this
            // layout.
            if (added) {
                return;
            }

            // Clears the placeholder inflated in the constructor before the ad view goes in.
            removeAllViews();
            addView(shownAdView, layoutParams);
            shownAdView.setVisibility(VISIBLE);
            shownAdView.invalidate();

            added = true;
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadAd() {
        Log.d(getClassName(), " load");
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        Log.d(getClassName(), "load pid=" + adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                Log.d(getClassName(), "loaded");
                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Set before showAd because showAd reads this field to decide whether to
                    // attach.
                    shownAdView = loadedAdView;

                    bindAdView(unifiedNativeAd, loadedAdView);

                    showAd();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);
        // A failed load is only logged: no retry is made and loaded stays false.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(getClassName(), "load fail code=" + errorCode);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reflects this view's own visibility, not whether an ad has loaded; getIsSuccess reports
     * that.
     */
    public boolean getIsShow() {
        return getVisibility() == VISIBLE;
    }

    public boolean getIsSuccess() {
        return loaded;
    }

    public void setOid(String id) {
        adUnitId = id;
    }
}
