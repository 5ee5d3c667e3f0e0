package org.ixvoro.sys.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import beauty.musicvideo.videoeditor.videoshow.R;

/**
 * Base of the app's full-screen activities: no title bar, the status bar hidden, an optional
 * immersive window mode and one loading dialog at a time.
 */
public class FragmentActivityTemplate_two extends AppCompatActivity {

    /** Window mode with the status and navigation bars shown (the default). */
    public static final int WINDOW_MODE_NORMAL = 0;
    /** Window mode where the status and navigation bars stay hidden until swiped in. */
    public static final int WINDOW_MODE_IMMERSIVE = 1;

    static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Fragment tag of the loading dialog. */
    static final String PROCESS_DIALOG_TAG = "process";

    /** The loading dialog on screen, or null. */
    protected LoadingDialog processDialog;

    private int processDialogType = LoadingDialog.LOADING_STYLE_PLAIN;
    private int windowMode = WINDOW_MODE_NORMAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * WINDOW_MODE_IMMERSIVE hides the status and navigation bars now and again each time the
     * window regains focus (a swipe or a dialog brings them back). WINDOW_MODE_NORMAL shows them.
     */
    public void setWindowMode(int mode) {
        windowMode = mode;
        getWindow().getDecorView().setSystemUiVisibility(
                mode == WINDOW_MODE_IMMERSIVE ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && windowMode == WINDOW_MODE_IMMERSIVE) {
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * The LoadingDialog style (LOADING_STYLE_PLAIN or LOADING_STYLE_CUSTOM) of the dialogs that
     * showProcessDialog shows from now on.
     */
    public void setProcessDialogType(int type) {
        processDialogType = type;
    }

    /**
     * Shows the "processing" loading dialog, replacing one already shown. Nothing is shown once
     * the activity state is saved, since the fragment could not be added then.
     */
    public void showProcessDialog() {
        dismissProcessDialog();
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        processDialog = LoadingDialog.newInstance(getString(R.string.dlg_processing));
        processDialog.setLoadingStyle(processDialogType);
        processDialog.show(getSupportFragmentManager(), PROCESS_DIALOG_TAG);
    }

    /** Dismisses the loading dialog, if one is shown; safe after the state is saved. */
    public void dismissProcessDialog() {
        if (processDialog == null) {
            processDialog = (LoadingDialog) getSupportFragmentManager()
                    .findFragmentByTag(PROCESS_DIALOG_TAG);
        }
        if (processDialog != null) {
            processDialog.dismissAllowingStateLoss();
            processDialog = null;
        }
    }

    /** Hook run by subclasses after their views are bound in onCreate; does nothing here. */
    protected void prepareTemplate() {
    }

    /** Hook run by subclasses at the end of onCreate; does nothing here. */
    protected void finishTemplateSetup() {
    }

    /** Hook run by subclasses at the start of onPause; does nothing here. */
    protected void onTemplatePause() {
    }
}
