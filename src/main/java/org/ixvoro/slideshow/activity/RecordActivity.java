/*
 * Adapts the library's recording screen to this app. Its navigation hooks point at PreviewActivity
 * for the gallery, ShareActivity for results and sharing, and MusicSelectActivity as home. It
 * turns on immersive mode, tints the close icon white when the filter bar opens, and logs the
 * chosen music file's name to Flurry. The class is abstract, so a subclass is what gets launched.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import camera.best.libfacestickercamera.activity.TemplateStickerCameraPhotoSelectorActivity;
import camera.best.libfacestickercamera.activity.TemplateStickerRecordActivity;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IActivity;

public abstract class RecordActivity extends TemplateStickerRecordActivity implements IActivity {

    @Override
    protected void onMusicSelected(String FilePath, int start, int end) {
        // The parent handles the selection first; only a non-empty path is logged, sending the
        // file name under event and key RecordMusic.
        super.onMusicSelected(FilePath, start, end);
        if (!TextUtils.isEmpty(FilePath)) {
            File file = new File(FilePath);
            Map<String, String> map = new HashMap<>();
            map.put("RecordMusic", file.getName());
            FlurryAgent.logEvent("RecordMusic", map);
        }
    }

    @Override
    protected Class<? extends Activity> getHomeClass() {
        return MusicSelectActivity.class;
    }

    @Override
    public Class getResultClass() {
        return ShareActivity.class;
    }

    @Override
    public Class getPreviewClass() {
        return TemplateStickerCameraPhotoSelectorActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive mode is set after super.onCreate.
        setWindowMode(WINDOW_MODE_IMMERSIVE);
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
    protected void exitRecording() {
        super.exitRecording();
    }

    @Override
    public void showFilterBar() {
        super.showFilterBar();
        ImageView close = (ImageView) findViewById(R.id.close);
        // The close view may be absent from the layout, so it is tinted only when found.
        if (close != null) {
            close.setColorFilter(Color.WHITE);
        }
    }

    @Override
    public Class getGalleryClass() {
        return PreviewActivity.class;
    }

    @Override
    public Class getShareClass() {
        return ShareActivity.class;
    }

    @Override
    public Class getEditClass() {
        return null;
    }
}
