/*
 * Shows the theme library as a two-column grid, loads the theme list through ThemeManager, and
 * turns a picked theme into either the launch of a named activity or a result for the caller.
 * onCreate sets up a fullscreen window, builds the adapter and its listener in initThemes, and
 * wires the grid and buttons in initViews. It then reads the launch extras and creates the
 * DownloadProgressDialog, which the listener reads only when a theme is tapped. Download requests
 * go to ThemeLoader.loadTheme with that dialog, and onResume rebinds every card so each download
 * state is checked again.
 */
package org.ixvoro.slideshow.homeflow.theme.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.musiclibrary.ui.BaseActivity;

import java.util.List;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.download.DownloadProgressDialog;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeLoader;
import org.ixvoro.slideshow.homeflow.themes.ThemeManager;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowThemeUi;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;

public class ThemeMaterialLib extends BaseActivity implements IHomeFlowThemeUi {
    private ThemeAdapter themeAdapter;
    RecyclerView recyclerView;
    /**
     * Passed as the first argument to ThemeLoader.loadTheme on every download request; created at
     * the end of onCreate.
     */
    DownloadProgressDialog themeHelper;

    /**
     * Filled from the launching intent's extras in onCreate. When fromHome is true, a chosen theme
     * starts the activity named by pkgName and className.
     */
    private String pkgName;
    private String className;
    private boolean fromHome = false;
    private FrameLayout container;

    /**
     * State for onTitleTapped: the count of quick taps so far and the time of the last counted tap
     * in milliseconds.
     */
    private int tapCount = 0;
    private long lastTapTime = System.currentTimeMillis();

    private void initThemes() {
        showLoading();
        // Built with no listener; setSelectListener below installs one before the grid can deliver
        // any tap.
        this.themeAdapter = new ThemeAdapter(this, null);
        ThemeManager.getInstance().refreshThemes(this, new ThemeManager.ThemeCallback() {
            @Override
            public void onThemesLoaded(final List<Theme> themes) {
                // Posted to the main looper so the adapter changes on the UI thread, whatever
                // thread delivers the list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        themeAdapter.setThemes(themes);
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onLoadFailed() {
                dismissLoading();
            }
        });

        this.themeAdapter.setSelectListener(new ThemeAdapter.ThemeSelectListener() {

            @Override
            public void onThemeSelected(Theme theme) {

                if (theme != null) {
                    Intent intent = new Intent();
                    // The receiver learns the theme only by its name, under the extra "theme".
                    intent.putExtra("theme", theme.name);

                    // From home, a new activity starts with bottom_type set to the Theme tab's
                    // ordinal. If either name is empty nothing starts, but the screen still
                    // closes. Otherwise the caller gets RESULT_OK with the intent.
                    if (fromHome) {
                        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(className)) {
                            intent.setClassName(pkgName, className);
                            intent.putExtra("bottom_type", VideoEditorActivity.EditTab.Theme.ordinal());
                            ThemeMaterialLib.this.startActivity(intent);
                        }
                    } else {
                        setResult(RESULT_OK, intent);
                    }

                    finish();

                } else {
                    // A null theme closes the screen as a cancel.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }

            }

            @Override
            public void onDownloadRequested(Theme theme, ThemeFileCache themeHelper, ThemeLoader.LoadCallback cb) {
                // The first argument is this activity's DownloadProgressDialog field, not the
                // listener's cache parameter of the same name; the adapter's callback is passed on
                // unchanged.
                ThemeLoader.loadTheme(ThemeMaterialLib.this.themeHelper, theme, themeHelper, ThemeMaterialLib.this, cb, getPreviewView());

            }
        });
    }

    /**
     * Returns null here; a subclass can override it to give ThemeLoader a preview view.
     */
    protected View getPreviewView() {
        return null;
    }

    private void initViews() {
        this.recyclerView = (RecyclerView) findViewById(org.ixvoro.slideshow.R.id.recyclerview_thumbs);
        // Two columns. The adapter already exists because onCreate runs initThemes before
        // initViews.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setAdapter(this.themeAdapter);

        this.findViewById(R.id.imageview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED to the caller.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        this.findViewById(R.id.imageview_theme_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThemeMaterialLib.this, ThemeSettingActivity.class);
                ThemeMaterialLib.this.startActivity(intent);
            }
        });

        findViewById(R.id.textview_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleTapped();
            }
        });
    }


    // Ten title taps, each less than 200 ms after the previous one, call ThemeManager.init and toast isUsingAltServer
    private void onTitleTapped() {
        long now = System.currentTimeMillis();
        // Example: taps at 0, 150 and 400 ms. The second tap raises tapCount to 1; the third comes
        // 250 ms late, so it resets the count to 0 and restarts the timing from itself.
        if (now - lastTapTime < 200) {
            tapCount++;
            lastTapTime = now;
        } else {
            tapCount = 0;
            lastTapTime = System.currentTimeMillis();
        }

        // The count is reset, so the next trigger needs another run of quick taps; the toast shows
        // the boolean as text.
        if (tapCount == 10) {
            tapCount = 0;
            ThemeManager.getInstance().init(this);
            ToastUtils.showToastText(this, ThemeManager.getInstance().isUsingAltServer() + "", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_themelib);
        initThemes();
        initViews();

        fromHome = getIntent().getBooleanExtra("is_from_home", false);
        pkgName = getIntent().getStringExtra("pkg_name");
        className = getIntent().getStringExtra("class_name");

        container = (FrameLayout) findViewById(R.id.container);

        themeHelper = new DownloadProgressDialog(this, "theme");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding every card on return lets each one check its download state again, for example
        // after themes were deleted in ThemeSettingActivity.
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUiEventA() {

    }

    @Override
    public void onUiEventB() {

    }

    @Override
    public void onUiEventC() {

    }

    @Override
    public void onUiEventD() {

    }

    @Override
    public void onUiEventE() {

    }

    @Override
    public void onUiEventF() {

    }
}
