/*
 * Lets the user pick up to 50 media items, then either returns them to the calling screen or opens
 * the video editor with them. onCreate reads the editing mode and tab-specific extras from the
 * launching intent, and onConfirmWithItems copies them into the editor intent. The chosen items
 * travel through the static SlideShowStore.selectedMedia rather than as intent extras. The
 * activity also prepares an interstitial cache and loads a banner whose pause, resume and destroy
 * follow the activity's own lifecycle.
 */
package org.ixvoro.videoeditor.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import com.zenritec.photoeditor.videoeditor.R;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.cache.AdManager;
import org.ixvoro.mutimediaselector.MultiVideoImageSelectorActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.video.service.VideoMediaItem;

public class TemplateMultiVideoSelectorActivity extends
		MultiVideoImageSelectorActivity {

	/**
	 * When true, the selector was opened to add to an existing selection, and confirming returns
	 * result code 259 instead of launching the editor.
	 */
	boolean addImage = false;
	/**
	 * Read from "menu_mode" in onCreate, defaulting to 2; only the value 1 makes bottomType and
	 * its extras get read and forwarded.
	 */
	private int menuMode = 2;

	private int fileType = -1;
	private int bottomType;
	private String filePath;
	private String groupName = "";

	@Override
	public void onConfirmWithItems(List<Uri> list, List<MediaItemRes> list2) {
		if (list2 != null) {
			if (list2.size() > 0) {
				if (addImage == false) {
					final Intent intent = new Intent(this,
							VideoEditorActivity.class);
					intent.putExtra("menu_mode", menuMode);

					// The Gif tab forwards fileType and filePath, and the Sticker tab forwards
					// group_name, mirroring the extras onCreate read for the same bottomType.
					if (menuMode == 1) {
						intent.putExtra("bottom_type", bottomType);
						if (bottomType == VideoEditorActivity.EditTab.Gif
								.ordinal()) {
							intent.putExtra("fileType", fileType);
							intent.putExtra("filePath", filePath);
						} else {
							if (bottomType == VideoEditorActivity.EditTab.Sticker
									.ordinal()) {
								intent.putExtra("group_name", groupName);
							}
						}
					}

					// The selection reaches the next screen only through this static field, so it
					// is set before any start or finish.
					SlideShowStore.selectedMedia = list2;
					// when an interstitial is ready, the editor opens after it is closed
					if (AdManager.getInstance().isAdReady()) {
						AdListener listener = new AdListener() {
							@Override
							public void onAdClosed() {
								startActivity(intent);
								// Finishing here drops the selector from the back stack once the
								// editor has been launched.
								finish();
							}
						};
						AdManager.getInstance().showAd(listener);
					} else {
						startActivity(intent);
						finish();
					}
				} else {
					SlideShowStore.selectedMedia = list2;
					// The caller gets no result data here; the items are available only in
					// SlideShowStore.selectedMedia.
					setResult(259);
					finish();
				}

			}
		}
	}

	@Override
	public void onItemSelected(MediaItemRes item) {
	}

	@Override
	public void onConfirm(List<Uri> paths) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMaxSelectCount(50);

		Intent intent = getIntent();
		addImage = intent.getBooleanExtra("AddImage", false);
		if (addImage == true) {
			// Stored videos are handed to addItems only when the list is non-null and non-empty.
			List<VideoMediaItem> seleteds = SlideShowStore.selectedVideos;
			if (seleteds != null) {
				if (seleteds.size() > 0) {
					addItems(seleteds);
				}
			}
		}
		menuMode = intent.getIntExtra("menu_mode", 2);
		if (menuMode == 1) {
			bottomType = intent.getIntExtra("bottom_type", -1);
			if (bottomType == VideoEditorActivity.EditTab.Gif.ordinal()) {
				fileType = intent.getIntExtra("fileType", -1);
				filePath = intent.getStringExtra("filePath");
			}else if (bottomType == VideoEditorActivity.EditTab.Sticker.ordinal()) {
				groupName = intent.getStringExtra("group_name");
			}
		}
		selectMediaType(menuMode);
		initSlideShowAd();
		loadBannerAd();
	}

	private void initSlideShowAd() {
		Application app = getApplication();
		if (app instanceof SlideShowApplication) {
			// The cache is initialised only when the application is a SlideShowApplication and the
			// config enables the main interstitial.
			if (AdConfig.shouldShowMainInterAd()) {
				((SlideShowApplication)app).initAdCache();
			}
		}
	}

	private AdView adView;

	private void loadBannerAd() {
		final FrameLayout container = (FrameLayout)this.findViewById(R.id.fl_video_add_media_sel_ad_view);
		final String pref_banner_id = AdConfig.getBannerGalleryAdId();
		// The banner is created only when the container exists, the gallery banner is enabled and
		// the unit id is non-empty; otherwise adView stays null and the lifecycle hooks skip it.
		if (container != null && AdConfig.shouldShowBannerGalleryAd() && !TextUtils.isEmpty(pref_banner_id)) {
			final AdView banner = new AdView(TemplateMultiVideoSelectorActivity.this);
			adView = banner;
			banner.setAdSize(AdSize.BANNER);
			banner.setAdUnitId(pref_banner_id);
			banner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (container != null && banner != null) {
						final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						// The banner is inserted at index 0 only after a successful load, so a
						// failed load leaves the container without an empty ad view.
						container.addView(banner, 0, params);
					}
				}
			});
			final AdRequest adRequest = new AdRequest.Builder().build();
			banner.loadAd(adRequest);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
