/*
 * Photo picker screen that plugs this app's activities into the library selector: picks are edited
 * in StarLighPicVideoActivity, and the home screen is StarLightCameraActivity. The back key
 * returns to that home screen rather than to the previous stack entry. openCamera launches the
 * system camera app to write a full-size JPEG into a fixed temporary file under the app storage
 * root.
 */
package org.ixvoro.kirakriarecord.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import common.app.storage.AppStorage;

import camera.best.libkirakriacamera.activity.TemplateStickerCameraPhotoSelectorActivity;

import java.io.File;

import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;

public class CameraPhotoSelectorActivity extends TemplateStickerCameraPhotoSelectorActivity implements IKirakriarecordActivity {

    @Override
    public Class getEditActivityClass() {
        return StarLighPicVideoActivity.class;
    }

    @Override
    public Class getHomeActivityClass() {
        return StarLightCameraActivity.class;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Starts the camera home screen and finishes itself, so back leads to the camera
            // rather than to whatever sat below in the stack.
            startActivity(new Intent(this, getHomeActivityClass()));
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void openCamera() {
        // Nothing happens when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File appDir = new File(AppStorage.getRootDir().getPath() + "/.tmpb/");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            // One fixed file name is reused for every capture; deleting the old file first means
            // the camera writes a fresh one.
            File file = new File(appDir, "capture.jpg");
            // 判断文件是否存在，如果存在则删除
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }

            try {
                Uri imageUri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(CameraPhotoSelectorActivity.this,
                            "beauty.musicvideo.videoeditor.videoshow.fileprovider",
                            file);
                } else {
                    imageUri = Uri.fromFile(file);
                }

                // 获取拍照后未压缩的原图片，并保存在uri路径中
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 2 is the value the result handling must match to recognise this
                // capture.
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                // Failures such as an unknown provider authority or no camera app are reported
                // through showErrorMessage instead of crashing.
                showErrorMessage(e.toString());
            }

        }
    }

    @Override
    public void ikaa() {
    }

    @Override
    public void ikab() {
    }

    @Override
    public void ikac() {
    }
}
