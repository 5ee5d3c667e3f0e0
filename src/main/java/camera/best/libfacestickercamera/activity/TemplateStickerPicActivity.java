/*
 * Shows the activity_template_pic layout and does nothing else; it has no state and no input
 * handling of its own.
 */
package camera.best.libfacestickercamera.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import camera.best.libfacestickercamera.R;

public class TemplateStickerPicActivity extends AppCompatActivity{
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_template_pic);
  }
}
