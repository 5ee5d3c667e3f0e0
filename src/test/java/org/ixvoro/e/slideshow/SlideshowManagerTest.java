/*
 * Checks SlideshowManager timing for clips that start at 0 and end at their length: the second
 * clip's start and end on the shared timeline, and the total duration of a clip without a trim
 * end.
 */
package org.ixvoro.e.slideshow;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideshowManagerTest {

    private static InputRes clip(long lengthMs) {
        InputRes res = new InputRes();
        res.type = 0;
        res.startTime = 0;
        res.endTime = lengthMs;
        res.refreshLength();
        return res;
    }

    @Test
    public void aClipWithoutTransitionEndsAfterItsWholeLength() {
        List<InputRes> list = new ArrayList<>();
        list.add(clip(2000));
        list.add(clip(3000));
        SlideshowManager manager = new SlideshowManager(list);

        // The second clip is expected to start at 2010, 10 ms after the first clip's 2000, and to
        // end at 5000.
        assertEquals(2010, manager.getStartTimeOf(list.get(1)));
        assertEquals(5000, manager.getEndTimeOf(list.get(1)));
    }

    @Test
    public void aClipWithoutTrimEndCountsItsWholeLength() {
        // An end time of -1 stands for no trim end; with a source offset of 3000, the total is
        // expected to be 3000.
        InputRes untrimmed = clip(-1);
        untrimmed.sourceOffset = 3000;
        List<InputRes> list = new ArrayList<>();
        list.add(untrimmed);

        assertEquals(3000, new SlideshowManager(list).calcDuration());
    }
}
