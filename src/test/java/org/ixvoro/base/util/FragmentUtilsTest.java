/*
 * Checks runOnUiThread: a call on the main thread runs its task at once, while a call from another
 * thread posts the task to the main looper, where it runs only once the looper is idled.
 */
package org.ixvoro.base.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    @Test
    public void runsAtOnceOnTheMainThreadAndPostsFromOthers() throws Exception {
        List<String> ran = new ArrayList<>();

        FragmentUtils.runOnUiThread(() -> ran.add("main"));
        assertEquals(1, ran.size());

        Thread worker = new Thread(() -> FragmentUtils.runOnUiThread(() -> ran.add("worker")));
        worker.start();
        // join makes sure the worker has finished its call before the count is checked.
        worker.join();
        assertEquals(1, ran.size());   // posted, not run on the worker

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("worker", ran.get(1));
    }
}
