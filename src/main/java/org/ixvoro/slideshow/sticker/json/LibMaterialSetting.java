/*
 * Full-screen activity that shows a ViewPager with a single StickerOnlineFragment2 page, plus two
 * tab buttons whose indicator views mark the selected tab. onCreate reads the starting tab from
 * the "index" extra, binds the views and then builds the pager. That order matters because
 * setupViewPager and selectTab use the views that bindViews looks up. Tab clicks and pager swipes
 * both go through selectTab, with currentIndex as the shared current tab. The header back button
 * and the hardware back key both close the activity.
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
import org.ixvoro.slideshow.sticker.online.StickerOnlineFragment2;
import org.ixvoro.slideshow.useless.sticker.IStickerJson;

public class LibMaterialSetting extends FragmentActivity implements OnClickListener
        , IStickerJson {

    private Context activityContext = null;

    private View backButton, firstTabButton, secondTabButton;
    private View firstIndicator, secondIndicator;
    private ViewPager viewPager = null;
    /**
     * Current tab. It starts from the "index" extra and is clamped against the page count, so with
     * one page any value of 1 or more becomes 0.
     */
    private int currentIndex = 0;
    /**
     * Pages shown by the pager. The adapter is given this same list, so its size is the page count
     * used in the clamps here.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private StickerOnlineFragment2 stickerFragment = null;

    private MaterialSettingPagerAdapter pagerAdapter = null;

    /**
     * Must run after bindViews, because it uses viewPager and, through selectTab, both indicators.
     * Only one fragment is added, so an intent index of 1 fails the check below and the pager
     * opens on page 0.
     */
    void setupViewPager() {
        stickerFragment = new StickerOnlineFragment2();

        fragments.add(stickerFragment);

        pagerAdapter = new MaterialSettingPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        if (currentIndex >= fragments.size()) {
            currentIndex = 0;
        }

        selectTab(currentIndex);
        viewPager.setCurrentItem(currentIndex);
        // Swipes keep currentIndex and the indicators in step with the visible page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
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
            // Indexes other than 0 and 1, such as a negative extra, only light the first indicator
            // and leave the pager where it is.
            default:
                firstIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Looks up the header views and makes this activity the click handler for back and both tabs.
     * The ids must exist in activity_materialsetting; otherwise findViewById returns null and the
     * setOnClickListener calls throw.
     */
    void bindViews() {
        backButton = findViewById(R.id.material_setting_back);
        backButton.setOnClickListener(this);

        firstTabButton = findViewById(R.id.favorited_sticker_tab);
        firstTabButton.setOnClickListener(this);
        secondTabButton = findViewById(R.id.material_setting_download_material);
        secondTabButton.setOnClickListener(this);

        firstIndicator = findViewById(R.id.favorited_sticker_indicator);
        secondIndicator = findViewById(R.id.material_setting_download_material_indicator);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    public void onBackPressed() {
        // super performs the default back handling, and finish then closes this activity.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.material_setting_back:
                onBackPressed();
                break;
            // The first tab always maps to page 0.
            case R.id.favorited_sticker_tab:
                currentIndex = 0;
                selectTab(currentIndex);
                break;
            // The second tab asks for page 1, but with one page the clamp below turns it back to
            // 0, so the first indicator stays lit.
            case R.id.material_setting_download_material:
                currentIndex = 1;
                if (currentIndex >= fragments.size()) {
                    currentIndex = 0;
                }
                selectTab(currentIndex);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_materialsetting);
        activityContext = this;

        Intent intent = getIntent();
        // Starting tab from the caller, or 0 when the extra is absent. LibMaterialsActivity passes
        // its own current tab here.
        currentIndex = intent.getIntExtra("index", 0);

        bindViews();
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the runtime for a garbage collection after teardown; the call is only a hint.
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first, non-repeated back key is handled and consumed here. Held-down repeats fall
        // through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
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
