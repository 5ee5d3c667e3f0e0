/*
 * Picks an audio file, turns the picker's answer into a file path and hands it on. openFilePicker
 * starts the system content picker with request 1, or DirectorySelectActivity in file mode with
 * request 2 when no app handles the picker intent. Results come back through handlePickResult,
 * which resolves a content, file or browser result to a path and calls onAudioSelected.
 * onAudioSelected returns the path to the caller when the "ProcMode" extra is 85 or 86, or else
 * opens AudioEditorActivity, after an interstitial ad closes if one is ready.
 */
package org.ixvoro.mediautils.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.cache.AdManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.norratec.ringtone.MusicSelectorActivity;

public class MusicSelectActivity extends MusicSelectorActivity implements IActivity {
    /**
     * Set from the "ProcMode" extra in onCreate, 0 when absent; only 85 and 86 change what
     * onAudioSelected does.
     */
    int procMode = 0;
    /**
     * Kept so onDestroy can destroy the banner; null when no banner was requested.
     */
    private AdView mAdView;

    private void loadBannerAd() {
        final FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.ad_container);
        final String bannerAdId = AdConfig.getBannerGalleryAdId();
        // A banner is requested only when the layout has ad_container, gallery banners are enabled
        // in the config and the unit id is non-empty.
        if (bannerContainer != null && AdConfig.shouldShowBannerGalleryAd() && !TextUtils.isEmpty(bannerAdId)) {
            final AdView adView = new AdView(this);
            mAdView = adView;
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerAdId);
            // 加载Banner广告
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (bannerContainer != null && adView != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // The view joins the container at index 0 only after an ad has loaded, so
                        // the container stays empty if loading fails.
                        bannerContainer.addView(adView, 0, layoutParams);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Reads the MediaStore DATA column from the first row for the uri; returns null when there is
     * no row or the query throws, and closes any cursor it opened.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                path = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Prepares the application's ad cache only when the app is a SlideShowApplication and the main
     * interstitial is enabled.
     */
    private void initAds() {
        Application application = getApplication();
        if (application instanceof SlideShowApplication) {
            if (AdConfig.shouldShowMainInterAd()) {
                ((SlideShowApplication) application).initAdCache();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) procMode = i.getIntExtra("ProcMode", 0);

        initAds();
        loadBannerAd();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }


    /**
     * Request 1 comes from the system picker and request 2 from the folder browser; other codes
     * and results other than RESULT_OK are ignored. An exception anywhere, for example from a null
     * data intent, ends in the outer catch with a reselect toast.
     */
    @Override
    protected void handlePickResult(int req, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                switch (req) {
                    case 1:
                        Uri uri = data.getData();
                        if (uri == null)
                            data.getExtras();
                        // Without a uri the user is asked to reselect and onAudioSelected is not
                        // called.
                        if (uri == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToastText(MusicSelectActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
                                }
                            });
                            return;
                        } else {
                            // Starts as the uri's raw path, which is kept as is for schemes other
                            // than content and file.
                            String audioPath = uri.getPath();
                            if ("content".equalsIgnoreCase(uri.getScheme())) {
                                Cursor cursor = null;
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (DocumentsContract.isDocumentUri(this, uri)) {
                                            String docId = DocumentsContract.getDocumentId(uri);
                                            // The document id is split at its colon and the second
                                            // part is used as the _id in the external audio table;
                                            // for example audio:42 gives 42.
                                            String[] split = docId.split(":");
                                            docId = split[1];
                                            String[] projection = {MediaStore.Audio.Media.DATA};
                                            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                                                    "_id=?", new String[]{docId}, null);
                                            int index = cursor.getColumnIndex(projection[0]);
                                            if (cursor.moveToFirst()) {
                                                audioPath = cursor.getString(index);
                                            }
                                        } else {
                                            // Other content uris are queried directly for their
                                            // data column.
                                            String[] projection = {MediaStore.Audio.Media.DATA};
                                            cursor = getContentResolver().query(uri, projection, null, null, null);
                                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                            cursor.moveToFirst();
                                            audioPath = cursor.getString(columnIndex);
                                        }
                                    } else {
                                        // Document uris only exist from KitKat on, so older
                                        // devices use the plain query in getPathFromUri.
                                        audioPath = getPathFromUri(this, uri);
                                    }
                                } catch (Exception e) {
                                    // Any failure while resolving a content uri shows a
                                    // not-supported toast and skips onAudioSelected; the finally
                                    // block still closes the cursor.
                                    e.printStackTrace();
                                    ToastUtils.showToastText(this, "Not support selected file.", Toast.LENGTH_SHORT);
                                    return;
                                } finally {
                                    if (cursor != null) {
                                        try {
                                            cursor.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                                audioPath = uri.getPath();
                            }

                            onAudioSelected(audioPath);
                        }
                        break;
                    case 2:
                        // The folder browser returns its choice under "SavePath"; a null value is
                        // ignored.
                        String file = data.getStringExtra("SavePath");
                        if (file != null) {
                            onAudioSelected(file);
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastText(this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void openFilePicker() {
        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 1 is matched by case 1 in handlePickResult.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                // Reached only when no app handles ACTION_GET_CONTENT; the folder browser opens
                // with "SelectDir" false and request code 2.
                Intent intent = new Intent(this, DirectorySelectActivity.class);
                intent.putExtra("SelectDir", false);
                startActivityForResult(intent, 2);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAudioSelected(String audioPath) {
        try {
            // Modes 85 and 86 return the path with result code 2005, both as the "AudioPath" extra
            // and as the intent data.
            if (procMode == 85 || procMode == 86) {
                Intent intent = new Intent();
                intent.putExtra("AudioPath", audioPath);
                intent.setData(Uri.parse(audioPath));
                setResult(2005, intent);
                finish();
            } else {
                final Intent intent = new Intent(this, AudioEditorActivity.class);
                // Appending an empty string turns a null path into the text "null".
                intent.putExtra("AudioPath", audioPath + "");
                // When an ad is ready the editor opens only once the ad is closed; otherwise it
                // opens at once. Either way this activity finishes.
                if (AdManager.getInstance().isAdReady()) {
                    AdManager.getInstance().showAd(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {

        }
    }
}
