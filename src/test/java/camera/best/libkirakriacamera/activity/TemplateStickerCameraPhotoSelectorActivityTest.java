/*
 * Builds a fake media store with two images in a Camera folder and opens a selector subclass whose
 * editor is a local activity. The test then waits for the grid to fill and taps the first cell.
 * The editor must start with that photo's ratio and the selector must finish. The photo reaches
 * the editor through the static ImageState.resultBitmap, which tearDown clears so it does not
 * carry into another test.
 */
package camera.best.libkirakriacamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import beauty.musicvideo.videoeditor.videoshow.R;
import camera.best.libkirakriacamera.image.ImageState;
import mediastore.MediaFolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TemplateStickerCameraPhotoSelectorActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The editor a subclass names (CameraPhotoSelectorActivity names the pic/video screen). */
    public static class Editor extends Activity {
    }

    /**
     * getEditActivityClass decides which activity a tap starts, and Editor is returned so the
     * intent can be matched by name.
     */
    public static class StickerPhotoSelector extends TemplateStickerCameraPhotoSelectorActivity {
        @Override
        public Class getEditActivityClass() {
            return Editor.class;
        }
    }

    @After
    public void tearDown() {
        ImageState.resultBitmap = null;
    }

    @Test
    public void tappingAPhotoOpensTheEditorWithItsBitmapAndRatio() throws Exception {
        File camera = new File(temp.getRoot(), "Camera");
        // The two timestamps are 86,400,000 ms apart (one day), which makes new.png the more
        // recent image.
        MediaFolder.image(camera, "old.png", 100, 400, 1_600_000_000_000L);
        MediaFolder.image(camera, "new.png", 300, 200, 1_600_086_400_000L);
        MediaFolder.register(temp.getRoot());
        StickerPhotoSelector activity = Robolectric.buildActivity(StickerPhotoSelector.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_sel_camera).getVisibility());

        GridView grid = activity.findViewById(R.id.photo_sel_grid);
        long end = System.currentTimeMillis() + 5_000;
        // The grid fills asynchronously. Each round sleeps briefly and runs 5 ms of main-looper
        // time, until both cells exist or five seconds pass.
        while (grid.getChildCount() < 2) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        }

        // newest first: new.png
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor.class.getName(), next.getComponent().getClassName());
        // The ratio is height over width: 200/300 for the 300x200 new.png.
        assertEquals(200f / 300f, next.getFloatExtra("pic_ratio", 0), 1e-6);
        assertTrue(next.getBooleanExtra("isFromAblum", false));
        // The tapped photo is handed over at its full 300x200 through ImageState.
        assertEquals(300, ImageState.resultBitmap.getWidth());
        assertEquals(200, ImageState.resultBitmap.getHeight());
        // The selector finishes itself once the editor is started.
        assertTrue(activity.isFinishing());
    }
}
