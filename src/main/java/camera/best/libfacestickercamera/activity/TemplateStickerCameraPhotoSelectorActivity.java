/*
 * Sends a photo that was picked, confirmed or just taken on to the next screen, then closes this
 * selector. onCreate stores three intent extras. openTargetActivity uses them to choose the
 * destination. If the source is "editor", it goes to getTargetClass(). Otherwise it loads the
 * class named by the PreviewActivity extra through reflection and passes the share screen name
 * along. onActivityResult turns gallery and camera results into the same selection and capture
 * callbacks.
 */
package camera.best.libfacestickercamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import camera.best.libfacestickercamera.R;

import org.ixvoro.image.ToastUtils;

import java.io.File;

import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.sysphotoselector.SinglePhotoSelectorActivity;

import common.app.storage.AppStorage;

public class TemplateStickerCameraPhotoSelectorActivity extends SinglePhotoSelectorActivity {

  /**
   * Fully qualified class name used with Class.forName for the non-editor route.
   */
  private String previewActivityName = null; // Preview界面名
  /**
   * Passed on unchanged under the "ShareActivity" extra; this screen does not use it.
   */
  private String shareActivityName = null; // share界面名
  private String sourceActivity = null; // 来源界面，为"editor"时进入 getTargetClass()

  /**
   * Returns null here; because the method is public and not final, a subclass can override it to
   * supply the editor-route destination.
   */
  public Class getTargetClass() {
    return null;
  }

  private void openTargetActivity(Uri uri) {
    if (uri == null) return;
    Intent intent = null;
    try {
      if (sourceActivity != null && "editor".equals(sourceActivity)) {
        intent = new Intent(TemplateStickerCameraPhotoSelectorActivity.this, getTargetClass());
      } else {
        // If the name does not resolve, the ClassNotFoundException below is caught and intent
        // stays null.
        intent = new Intent(TemplateStickerCameraPhotoSelectorActivity.this, Class.forName(previewActivityName));
        intent.putExtra("ShareActivity", shareActivityName);
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    // A failed class lookup ends here quietly, with no navigation and no error message.
    if (intent == null) return;

    intent.putExtra("SelectPicturePath", uri);
    startActivity(intent);
    // Finishing after startActivity keeps this selector out of the back stack.
    finish();
  }

  @Override
  public void onPhotoSelected(Uri uri) {
    openTargetActivity(uri);
  }

  @Override
  public void onBackClicked() {
    super.onBackClicked();
  }

  @Override
  public void onSelectFailed(String errorMsg) {

  }

  @Override
  public void onPhotoConfirmed(Uri uri) {
    openTargetActivity(uri);
  }

  // 选择照片结果回调
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // -1 is the value of Activity.RESULT_OK, so cancelled or failed results are ignored.
    if (resultCode == -1 ){
      Uri imageUri;
      switch (requestCode) {
        case 1:
          imageUri = data.getData();
          // Some pickers leave getData() empty and return the image in the extras, so those are
          // tried next.
          if (imageUri == null && data.getExtras() != null) {
            imageUri = IntentUtils.getUriFromIntent(data);
          }
          if (imageUri == null) {
            onSelectFailed(this.getResources().getString(R.string.take_pic_fail));
          } else {
            onPhotoSelected(imageUri);
          }
          break;
        case 2:
          // The capture is read from a fixed file under the app storage root rather than from the
          // returned intent.
          File file = new File(AppStorage.getRootDir().getPath() + "/.tmpb/capture.jpg");
          imageUri =  Uri.fromFile(file);
          if (imageUri != null) {
            onPhotoCaptured(imageUri);
          } else if (data.getExtras() != null) {
            imageUri = IntentUtils.getUriFromIntent(data);
            onPhotoCaptured(imageUri);
          } else {
            showErrorMessage(this.getResources().getString(R.string.pic_not_exist));
          }
          break;
      }
    }
  }

  @Override
  public void onPhotoCaptured(Uri uri) {
    openTargetActivity(uri);
  }

  @Override
  public void showErrorMessage(String msg) {
    ToastUtils.showToastText(TemplateStickerCameraPhotoSelectorActivity.this, msg, Toast.LENGTH_LONG);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setShowCamera(true);
    Intent intent = getIntent();
    // These must be read before any photo callback runs, because openTargetActivity depends on
    // them.
    previewActivityName = intent.getStringExtra("PreviewActivity");
    shareActivityName = intent.getStringExtra("ShareActivity");
    sourceActivity = intent.getStringExtra("whichActivity");

    View backView = findViewById(R.id.back_container);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
