/*
 * Shrinks the activity's root content view to the visible window area while the soft keyboard
 * covers part of the screen, and restores full height once it goes away. attach builds an instance
 * whose constructor registers a global layout listener on the first child of the content frame.
 * Each layout pass calls adjustContentHeight, which compares the current visible height with the
 * last one seen and resizes only when it changed.
 */
package org.ixvoro.instatextview.textview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardLayoutResizer implements KeyboardResizeListener {

    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int lastHeight;

    private KeyboardLayoutResizer(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * No reference is kept; the instance stays reachable through the listener registered on the
     * view tree.
     */
    public static void attach(Activity activity) {
        new KeyboardLayoutResizer(activity);
    }

    private int visibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // Height in pixels of the window area left visible, which shrinks while the keyboard is
        // shown.
        return rect.bottom - rect.top;
    }

    private void adjustContentHeight() {
        int visibleHeight = visibleHeight();
        // lastHeight starts at 0, so the first layout pass always resizes; skipping unchanged
        // heights matters because requestLayout triggers another global layout pass.
        if (visibleHeight != lastHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - visibleHeight;
            // More than a quarter of the root height hidden counts as keyboard shown: with a 2000
            // px root and 1200 px visible, the difference 800 exceeds 500, so the height becomes
            // 1200; with 1900 visible, the difference 100 keeps the full 2000.
            if (heightDifference > (screenHeight / 4)) {
                // keyboard probably just became visible
                contentLayoutParams.height = screenHeight - heightDifference;
            } else {
                // keyboard probably just became hidden
                contentLayoutParams.height = screenHeight;
            }
            contentView.requestLayout();
            lastHeight = visibleHeight;
        }
    }
}
