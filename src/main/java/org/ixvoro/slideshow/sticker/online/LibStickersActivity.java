/*
 * Full-screen activity that lists sticker categories from StickerManager in a two-column staggered
 * grid. When the manager has none, it shows a progress bar and fetches the sticker config through
 * StickerOnlineFetcher. It then stores the JSON and the fetch time in preferences, has
 * StickerManager reload and tries again. Tapping a category opens OnlineDownloadView with that
 * category's description. In mode 1 this is a result request under code 272, and its group_name
 * result is passed back to this activity's caller. Back returns RESULT_OK with an empty Intent,
 * and the retry button opens LibMaterialSetting.
 */
package org.ixvoro.slideshow.sticker.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;

public class LibStickersActivity extends Activity implements OnClickListener,
        IStickerOnline {

    private Context context = null;

    private View backButton, retryButton;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private StickerListAdapter adapter = null;
    private List<StickerCategory> stickers;

    private int mode = 1;

    /**
     * Stores the current time as epoch milliseconds in decimal text, through PreferenceHelper
     * under "rec_apps_onsticker" and "last_time_dy".
     */
    private static void saveLastUpdateTime(Context context) {
        PreferenceHelper.setPreference(context, "rec_apps_onsticker",
                "last_time_dy", String.valueOf(new Date().getTime()));
    }

    private int screenWidth = 0;

    /**
     * Must run before loadStickers, which uses progressBar and recyclerView. The progress bar
     * starts hidden and is shown only while a fetch runs.
     */
    void bindViews() {
        backButton = findViewById(R.id.material_setting_back);
        backButton.setOnClickListener(this);

        retryButton = findViewById(R.id.setting_change_filter_sdcard);
        retryButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.package_chooser_featured_button);
    }

    /**
     * The listener may be null; both callbacks check for it before use.
     */
    public void loadStickerConfig(final StickerLoadListener listener) {
        StickerOnlineFetcher.FetchCallback callback =
                new StickerOnlineFetcher.FetchCallback() {
                    @Override
                    public void onSuccess(String jsonResponse) {
                        // On success, the time and the raw JSON are saved before StickerManager
                        // reloads, and the listener is told only after that reload returns.
                        saveLastUpdateTime(LibStickersActivity.this);
                        PreferenceHelper.setPreference(LibStickersActivity.this,
                                "config",
                                "stickerconfig",
                                jsonResponse);
                        StickerManager.getInstance(LibStickersActivity.this)
                                .loadAllStickers();
                        if (listener != null) {
                            listener.onLoadSucceeded();
                        }
                    }

                    @Override
                    public void onError(IOException e) {
                        // A failure saves nothing and triggers no reload; only the listener hears
                        // of it.
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                    }
                };
        StickerOnlineFetcher.create(this).fetchGroupStickers(callback);

    }

    /**
     * Lets loadStickers react to the end of a fetch, whether it succeeded or failed.
     */
    public interface StickerLoadListener {

        void onLoadFailed();

        void onLoadSucceeded();
    }

    void loadStickers() {
        Intent intent = getIntent();
        // mode is read again from the intent on every call, and is 1 when absent. It decides what
        // a tap on a category does.
        mode = intent.getIntExtra("mode", 1);
        this.stickers = StickerManager.getInstance(this).getAllStickers();
        // An empty list starts a fetch, and success calls this method again to build the grid when
        // the reloaded list is non-empty. The grid is only set up once the list is non-empty.
        if (stickers.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
            loadStickerConfig(new StickerLoadListener() {
                @Override
                public void onLoadSucceeded() {
                    progressBar.setVisibility(View.GONE);
                    if (StickerManager.getInstance(LibStickersActivity.this)
                            .getAllStickers().size() > 0) {
                        loadStickers();
                    }
                }

                @Override
                public void onLoadFailed() {
                    ToastUtils.showToastText(LibStickersActivity.this,
                            "Please check your network", Toast.LENGTH_LONG);
                }
            });
        } else {
            recyclerView
                    .setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            adapter = new StickerListAdapter(LibStickersActivity.this, stickers);
            recyclerView.setAdapter(adapter);
            // 5 dp is converted to pixels and used as the base spacing.
            recyclerView.addItemDecoration(new GridSpacingDecoration(ScreenUtils.dip2px(this, 5.0F)));
            adapter.setOnStickerClickListener(new StickerListAdapter.OnStickerClickListener() {
                @Override
                public void onClick(int index) {
                    // index is the tapped position in stickers, the same list the adapter was
                    // built from.
                    StickerCategory sticker = stickers.get(index);

                    // Mode 1 waits for a result under code 272 with download_into 2. Mode 2 opens
                    // the screen without a result and with download_into 3. Any other mode does
                    // nothing.
                    if (mode == 1) {
                        Intent intent = new Intent(LibStickersActivity.this,
                                OnlineDownloadView.class);
                        intent.putExtra("resUniqid", sticker.getDescription());
                        intent.putExtra("download_into", 2);
                        startActivityForResult(intent,
                                272);
                    } else if (mode == 2) {
                        Intent intent = new Intent(LibStickersActivity.this,
                                OnlineDownloadView.class);
                        intent.putExtra("resUniqid", sticker.getDescription());
                        intent.putExtra("download_into", 3);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK results for code 272, the mode 1 download request, act here: group_name is
        // forwarded to this activity's caller and the activity closes. Every other code and result
        // goes straight on to the superclass.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 272:
                    String groupname = intent.getStringExtra("group_name");
                    Intent data = new Intent();
                    data.putExtra("group_name", groupname);
                    setResult(RESULT_OK, data);
                    finish();
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK with an empty Intent, so the caller sees no group_name.
        // The result is set before finish so that it is delivered.
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.material_setting_back:
                onBackPressed();
                break;
            case R.id.setting_change_filter_sdcard:
                // Starts LibMaterialSetting without an "index" extra, so it opens on tab 0.
                Intent intent = new Intent(this, org.ixvoro.slideshow.sticker.json.LibMaterialSetting.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stickers_lib);
        context = this;


        screenWidth = ScreenUtils.getScreenWidth(this);

        bindViews();
        // bindViews must come first, because loadStickers needs the bound views.
        loadStickers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter stays null until the grid is built, so there is nothing to refresh before the
        // first successful load. After that, every return to the foreground redraws the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}

    /**
     * Item offsets for the sticker grid, chosen by whether an item's adapter position is odd or
     * even.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Position 0 and RecyclerView.NO_POSITION (-1) get no offsets. From position 1 on,
            // offsets alternate by parity.
            int positionss = parent.getChildAdapterPosition(view);
            if (positionss >= 1) {
                // Example with spacing 10: even positions get left 5, right 20 and bottom 10,
                // while odd positions get left 20, right 5 and bottom 10. Integer division rounds
                // odd halves down, so spacing 5 gives a half of 2.
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing * 2;
                    outRect.bottom = spacing;
                } else {
                    outRect.left = spacing * 2;
                    outRect.right = spacing / 2;
                    outRect.bottom = spacing;
                }
            }
        }
    }

}
