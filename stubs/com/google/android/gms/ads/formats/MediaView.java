// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats), which the registry does not
// serve: an empty view that layouts can declare.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
