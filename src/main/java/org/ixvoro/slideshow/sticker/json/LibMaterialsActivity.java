/*
 * Full-screen activity with a ViewPager holding one StickerOnlineFragment page, two tab buttons
 * with indicator views, a back button and a settings button. onCreate reads "mode" and "index"
 * from the intent, keeps the index as initialIndex, binds the views and then builds the pager,
 * passing mode and initialIndex to the fragment as arguments. Tab clicks and pager swipes both go
 * through selectTab and keep currentIndex up to date. The settings button opens LibMaterialSetting
 * on that tab. An OK result for request 272 forwards group_name to this activity's own caller and
 * closes it.
 */
package org.ixvoro.slideshow.sticker.json;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.online.StickerOnlineFragment;
import org.ixvoro.slideshow.useless.sticker.IStickerJson;

public class LibMaterialsActivity extends FragmentActivity implements OnClickListener,
        IStickerJson {

    /**
     * Passed to the fragment under "mode". It is 1 when the intent has no such extra.
     */
    private int mode = 1;
    private Context activityContext = null;
    private View backButton, firstTabButton, secondTabButton;
    private View firstIndicator, secondIndicator;
    private View settingsButton;
    private ViewPager viewPager;
    private int currentIndex = 0;
    /**
     * The index the activity was opened with. Unlike currentIndex, it is never clamped or changed
     * by tab clicks, and the fragment receives it as "init_index".
     */
    private int initialIndex = 0;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private StickerOnlineFragment materialFragment = null;

    /**
     * Needs viewPager from bindViews. The fragment's arguments are set before the fragment is
     * handed to the adapter.
     */
    void setupViewPager() {

        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putInt("init_index", initialIndex);

        materialFragment = new StickerOnlineFragment();
        materialFragment.setArguments(bundle);

        fragments.add(materialFragment);
        MaterialsPagerAdapter pagerAdapter = new MaterialsPagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(pagerAdapter);

        // With one page, a currentIndex of 1 or more falls back to 0 before the pager moves. The
        // indicators are not refreshed here and keep what bindViews set.
        if (currentIndex >= fragments.size()) {
            currentIndex = 0;
        }

        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe to a new page updates the shared index and the indicators.
                currentIndex = position;
                selectTab(currentIndex);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Shows the indicator of the given tab and moves the pager to it.
     */
    void selectTab(int index) {
        // Both indicators are hidden first, so exactly one is visible once the switch has run.
        firstIndicator.setVisibility(View.GONE);
        secondIndicator.setVisibility(View.GONE);
        switch (index) {
            case 0:
                firstIndicator.setVisibility(View.VISIBLE);
                if (viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
                break;
            case 1:
                secondIndicator.setVisibility(View.VISIBLE);
                if (viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
                break;
            // Other indexes only light the first indicator and do not move the pager.
            default:
                firstIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds the header and tab views and makes this activity their click handler. selectTab runs
     * before viewPager is looked up, so on that first call the null checks skip the pager and only
     * the indicator for the intent index is set.
     */
    void bindViews() {
        backButton = findViewById(R.id.material_back);
        backButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.material_settings);
        settingsButton.setOnClickListener(this);

        firstTabButton = findViewById(R.id.favorited_sticker_tab);
        firstTabButton.setOnClickListener(this);
        secondTabButton = findViewById(R.id.material_setting_download_material);
        secondTabButton.setOnClickListener(this);
        firstIndicator = findViewById(R.id.favorited_sticker_indicator);
        secondIndicator = findViewById(R.id.material_setting_download_material_indicator);

        selectTab(currentIndex);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK with request code 272 acts. LibStickersActivity uses that same code when
        // it opens OnlineDownloadView for a result. The chosen group_name is copied into a new
        // Intent and returned to this activity's caller before it finishes.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 272:
                    String groupname = intent.getStringExtra("group_name");
                    Intent data = new Intent();
                    data.putExtra("group_name", groupname);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty Intent, so the caller sees success without a
        // group_name extra. setResult comes before finish so that the result is delivered.
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.material_back:
                onBackPressed();
                break;
            // Opens LibMaterialSetting on the tab shown here. That activity clamps the index to
            // its own page count.
            case R.id.material_settings:
                Intent intent = new Intent(this, LibMaterialSetting.class);
                intent.putExtra("index", currentIndex);
                startActivity(intent);
                break;
            case R.id.favorited_sticker_tab:
                currentIndex = 0;
                selectTab(currentIndex);
                break;
            // The second tab selects index 1 directly, with no clamp applied here.
            case R.id.material_setting_download_material:
                currentIndex = 1;
                selectTab(currentIndex);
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
        activityContext = this;
        setContentView(R.layout.activity_materials);
        Intent intent = getIntent();
        // Both extras have defaults: mode 1 and tab 0.
        mode = intent.getIntExtra("mode", 1);
        currentIndex = intent.getIntExtra("index", 0);
        // Saved before any clamping, so the fragment gets the caller's value unchanged.
        initialIndex = currentIndex;
        bindViews();

        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first, non-repeated back key calls onBackPressed. Every key event, including that one,
        // still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isja() {}

    @Override
    public void isjb() {}

    @Override
    public void isjc() {}

}
