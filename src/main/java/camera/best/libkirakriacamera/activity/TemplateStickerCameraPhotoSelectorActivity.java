/*
 * Lets the user pick a gallery photo or take a camera picture, decodes it into a scaled bitmap and
 * opens the edit activity that a subclass supplies. Results arrive through onActivityResult and
 * the selector callbacks, and each successful path ends in openEditorWithUri. That method hands
 * the bitmap over through the static ImageState.resultBitmap rather than inside the Intent. The
 * back button instead opens the home activity class with a shared flag set.
 */
package camera.best.libkirakriacamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.image.ImageLoader;
import camera.best.libkirakriacamera.image.ImageState;
import org.ixvoro.image.ToastUtils;

import common.app.storage.AppStorage;

import java.io.File;

import camera.best.libkirakriacamera.image.BitmapCache;
import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.sysphotoselector.SinglePhotoSelectorActivity;

/**
 * Subclasses must override getHomeActivityClass and getEditActivityClass to return the activity classes to open.
 * */

public class TemplateStickerCameraPhotoSelectorActivity extends SinglePhotoSelectorActivity {

    /**
     * Read from the launching Intent's extras in onCreate, and null when the extra is absent.
     */
    private String whichActivityName;// which activity
    private String shareActivityName;

    public Class getHomeActivityClass() {
        return null;
    }

    public Class getEditActivityClass() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCamera(true);

        Intent intent = getIntent();
        shareActivityName = intent.getStringExtra("ShareActivity");
        whichActivityName = intent.getStringExtra("whichActivity");

        findViewById(R.id.back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the home screen with shared set to true, then finishes so that pressing
                // back does not return to the selector.
                Intent intentSandbox = new Intent(TemplateStickerCameraPhotoSelectorActivity.this, getHomeActivityClass());
                intentSandbox.putExtra("shared", true);
                startActivity(intentSandbox);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored and the selector
        // stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 is a gallery pick. The URI comes from getData, with IntentUtils.getUriFromIntent
                // as a fallback only when extras exist.
                case 1: {
                    Uri uri = data == null ? null : data.getData();
                    if (uri == null && data != null && data.getExtras() != null) {
                        uri = IntentUtils.getUriFromIntent(data);
                    }
                    if (uri == null) {
                        onSelectFailed(getResources().getString(R.string.take_pic_fail));
                    } else {
                        onPhotoSelected(uri);
                    }
                }
                break;
                case 2: {
                    // The camera path first looks for the capture file in the hidden .tmpb folder
                    // under the app storage root and uses it when present. Only when the file is
                    // missing does it fall back to a URI taken from the result's extras. With no
                    // extras it shows an error toast.
                    File file = new File(AppStorage.getRootDir().getPath() + "/.tmpb/capture.jpg");
                    Uri uri = file.exists() ? Uri.fromFile(file) : null;
                    if (uri != null) {
                        onPhotoCaptured(uri);
                    } else {
                        Bundle extras = data == null ? null : data.getExtras();
                        if (extras != null) {
                            uri = IntentUtils.getUriFromIntent(data);
                            onPhotoCaptured(uri);
                        } else {
                            showErrorMessage(getResources().getString(R.string.pic_not_exist));
                        }
                    }
                }
                break;
                default:
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showErrorMessage(String errMsg) {
        ToastUtils.showToastText(TemplateStickerCameraPhotoSelectorActivity.this,
                errMsg, 1);
    }

    @Override
    public void onPhotoCaptured(Uri uri) {
        openEditorWithUri(uri);
    }

    @Override
    public void onSelectFailed(String errMsg) {

    }

    @Override
    public void onPhotoSelected(Uri pictureUri) {
        openEditorWithUri(pictureUri);
    }

    @Override
    public void onPhotoConfirmed(Uri pictureUri) {
        openEditorWithUri(pictureUri);
    }

    @Override
    public void onBackClicked() {
        super.onBackClicked();
    }

    /**
     * Synchronized so that overlapping callbacks on this instance cannot run two loads at once.
     * The bitmap cache is released before decoding to free memory for the new image. finish runs
     * even when loading returns null or a recycled bitmap, so a failed decode closes the selector
     * without opening the editor.
     */
    private synchronized void openEditorWithUri(Uri pictureUri) {

        BitmapCache.getInstance().release();
        Bitmap bitmap = ImageLoader.loadScaledBitmap(this, pictureUri);
        if (bitmap != null && !bitmap.isRecycled()) {
            ImageState.resultBitmap = bitmap;
            Intent intent = new Intent(this, getEditActivityClass());
            // Height over width as a float, computed with 1.0f to avoid integer division: a bitmap
            // 1080 wide and 1440 high gives 1.333.
            float pic_ratio = bitmap.getHeight() / (1.0f * bitmap.getWidth());
            intent.putExtra("pic_ratio", pic_ratio);
            intent.putExtra("isFromAblum", true);
            startActivity(intent);
        }
        finish();
    }

}
