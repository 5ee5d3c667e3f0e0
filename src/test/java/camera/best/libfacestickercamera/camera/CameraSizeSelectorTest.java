package camera.best.libfacestickercamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The record camera's size choices: the preview nearest the screen's shape within the width
 * limit, the widest picture within it, and the recording size for the preview height.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSizeSelectorTest {

    private static List<Camera.Size> sizes(int... widthHeight) {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < widthHeight.length; i += 2) {
            list.add(camera.new Size(widthHeight[i], widthHeight[i + 1]));
        }
        return list;
    }

    @Test
    public void thePreviewTakesTheScreensShapeWithinTheWidthLimit() {
        CameraSizeSelector selector = CameraSizeSelector.getInstance();
        List<Camera.Size> list = sizes(3840, 2160, 1920, 1080, 1280, 720, 1440, 1080, 640, 480);
        // a 1080 x 1920 screen is 16:9: the widest such size up to 2000
        Camera.Size preview = selector.getPreviewSize(list, 2000, 0, 1080, 1920);
        assertEquals(1920, preview.width);
        assertEquals(1080, preview.height);
        // a 3:4 area takes a 4:3 size
        preview = selector.getPreviewSize(list, 2000, 0, 1080, 1440);
        assertEquals(1440, preview.width);
        // nothing narrow enough: the narrowest
        preview = selector.getPreviewSize(list, 600, 0, 1080, 1920);
        assertEquals(640, preview.width);
        assertNull(selector.getPreviewSize(Collections.<Camera.Size>emptyList(), 2000, 0, 1080, 1920));
    }

    @Test
    public void picturesAreTheWidestWithinTheLimitAndRecordingsFitThePreviewHeight() {
        CameraSizeSelector selector = CameraSizeSelector.getInstance();
        List<Camera.Size> list = sizes(4000, 3000, 1920, 1080, 1280, 720, 640, 480);
        assertEquals(1920, selector.getPictureSize(list, 2000).width);
        assertEquals(640, selector.getPictureSize(list, 600).width);
        // the narrowest at least as wide as asked, else the widest
        assertEquals(1280, selector.getVideoSize(list, 1000).width);
        assertEquals(4000, selector.getVideoSize(list, 5000).width);
    }
}
