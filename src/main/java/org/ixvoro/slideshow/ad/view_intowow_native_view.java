/*
 * Holds an ad inside a RelativeLayout: on construction it obtains an IntowowAdManager for the
 * hosting activity and keeps load-state flags, size limits and a load listener. Both constructors
 * cast the incoming context to Activity, so inflating this view with any other kind of Context
 * throws ClassCastException. Its doSomethiing and rest bodies are empty.
 */
package org.ixvoro.slideshow.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.ixvoro.slideshow.useless.IAd;

/**
 * intowow原生广告公用类
 *
 */
public class view_intowow_native_view extends RelativeLayout implements IAd
{
    private boolean autoLoad = true;
    private boolean loaded = false;
    private boolean clicked = false;
    private boolean shown = false;
    private boolean failed = false;
    private boolean enabled = true;
    private boolean ready = true;
    private boolean pending = false;
    private boolean paused = false;
    private boolean success = false;
    IntowowAdManager manager = null;

    int maxWidth = 100;
    int maxHeight = 50;
    String backKeyNativeId = "BACKKEY_NATIVE";

    IntowowLoadListener loadListener;
    public interface IntowowLoadListener{
    }
    public boolean getIsSuccess() {
        return success;
    }
    public void setIntowowLoadListener(IntowowLoadListener loadListener){
        this.loadListener = loadListener;
    }
    public view_intowow_native_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initManager((Activity) context);

    }

    public view_intowow_native_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        initManager((Activity) context);
    }

    /**
     * Called from both constructors, so manager is set before any other method on this view can
     * run.
     */
    private void initManager(Activity activity)
    {
        manager = IntowowAdManager.getInstance(activity);
    }

    private RelativeLayout layout = null;

    @SuppressLint("InlinedApi")
    @Override
    public void doSomethiing() {
    }

    @Override
    public void rest() {

    }
}
