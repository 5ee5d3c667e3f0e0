/*
 * Only inflates the activity_template_pic layout; it adds no behavior or state of its own.
 */
package camera.best.libkirakriacamera.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import camera.best.libkirakriacamera.R;

public class TemplateStickerPicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_pic);

    }
}
