/*
 * Lets the user browse local audio in tabbed pages or search it by title, preview a tapped track
 * on a loop, and return its path, title and trimmed range. onCreate wires the tabs, the pager, the
 * list adapter, the search box and a cursor loader whose results fill the list. Item taps call
 * back into onMusicItemClick, which records the track and starts AudioController. The range
 * sliders rescale start and end from percentages. onAddClick stores the path in the HistoryMusic
 * table and finishes with the result. The second tab and the store button launch the online
 * library for request 2, whose OK result is passed straight back.
 */
package com.weldelix.musiclibrary.ui;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.content.SearchCursorLoader;
import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.resource.MusicTabAdapter;
import com.weldelix.musiclibrary.resource.OnlineMusicLoader;
import com.weldelix.musiclibrary.utils.AudioController;
import com.weldelix.musiclibrary.utils.DatabaseFactory;
import com.weldelix.musiclibrary.utils.DatabaseManager;
import com.weldelix.musiclibrary.utils.DownloadUris;
import com.weldelix.musiclibrary.utils.KeyboardUtils;
import com.weldelix.musiclibrary.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.music.MusicPlayAnimationView;

/**
 * Lets the user pick a local music track from tabbed pages or by searching, and returns the chosen track.
 */
public class MusicLibraryActivity extends BaseLibraryActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, MusicListAdapter.OnMusicItemListener {

    /**
     * Shows search results; visible only while the search box holds text.
     */
    protected MusicExpandableListView listView;
    private MusicTabAdapter tabAdapter;
    private ObjectAnimator tabAnimator;
    private MusicPlayAnimationView playAnimationView;
    private MusicListAdapter adapter;
    private String musicTitle;
    private String filePath;
    private EditText searchView;
    private MusicListAdapter.DownloadCallback adapterListener;
    /**
     * The same id is used by initLoader and restartLoader, so each new search replaces the one
     * loader instead of adding another.
     */
    private int loaderId = -1;
    /**
     * playingPosition is -1 when no row is playing; onItemToggle resets it to that and onPause
     * checks it.
     */
    private int startTime = 0, endTime = 0, duration = 0, playingPosition = -1;
    private AudioController musicPlayer;

    /**
     * Lazily creates the helper through createDbHelper, which subclasses may override. The helper
     * is kept in a static field, so all instances share it. Synchronization keeps two threads from
     * both creating one.
     */
    private synchronized SQLiteOpenHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = createDbHelper();
        }
        return dbHelper;
    }

    private void startTabBounce(View view) {
        if (view == null) {
            return;
        }

        // Bounce keyframes of shrinking height, 10, 8, 5 and 3 upward, each returning to 0. With
        // 1000 per cycle and 8 repeats the animation plays 9 times unless onTabUnselected cancels
        // it.
        tabAnimator = ObjectAnimator.ofFloat(view, "translationY",
                0,
                -10f,
                0,
                -8f,
                0,
                -5f,
                0,
                -3f,
                0);
        tabAnimator.setDuration(1000);
        tabAnimator.setRepeatCount(8);
        tabAnimator.start();
    }
    /**
     * Returns null here, so the list adapter and tab adapter get a null callback unless a subclass
     * overrides this.
     */
    public MusicListAdapter.DownloadCallback createSelectionListener() {
        return null;
    }

    protected SQLiteOpenHelper createDbHelper() {
        return DatabaseFactory.create(getApplicationContext());
    }

    static private volatile SQLiteOpenHelper dbHelper;
    /**
     * Projection passed to the search loader: id, title, album, artist, file path, duration and
     * the is-music flag.
     */
    static final String[] musicColumns = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.IS_MUSIC};

    /**
     * The position is not used. The result carries the fields set by the last onMusicItemClick, so
     * filePath and musicTitle are null if no row was tapped. The launching intent is reused so its
     * own extras travel back too.
     */
    @Override
    public void onAddClick(int position) {
        saveHistory();
        Intent result = getIntent();
        if (result == null) {
            result = new Intent();
        }
        result.putExtra("filePath", filePath);
        result.putExtra("musicTitle", musicTitle);
        result.putExtra("startTime", startTime);
        result.putExtra("endTime", endTime);
        returnResult(result);
    }

    /**
     * Request code 2 is the one onActivityResult forwards back to the caller.
     */
    protected void openOnlineLibrary() {
        Intent openMusicOnline = new Intent();
        openMusicOnline.setAction("norratec.intent.action.ONLINE_MUSIC_LIBRARY");
        openMusicOnline.setPackage(getPackageName());
        startActivityForResult(openMusicOnline, 2);
    }
    /**
     * The result is set before finish so the caller receives it.
     */
    protected void returnResult(Intent result) {
        setResult(RESULT_OK, result);
        Logger.debug("TAG", "setResult: " + result.getStringExtra("filePath") + ", start: " + result.getIntExtra("startTime", 0) + ", end: " + result.getIntExtra("endTime", 0));
        finish();
    }

    /**
     * onCreate calls this before super.onCreate, so adapterListener is set before the list adapter
     * receives it.
     */
    protected void initTheme() {
        adapterListener = createSelectionListener();
        OnlineMusicLoader.loadOnlineMusic(this);
    }

    /**
     * Writes one row whose DATA column is the chosen path into HistoryMusic with replace. It uses
     * the shared DatabaseManager, initialised with the same helper each time. Release happens only
     * on the open-database branch.
     */
    protected void saveHistory() {
        DatabaseManager.initializeInstance(getDbHelper());
        SQLiteDatabase db = DatabaseManager.getInstance().acquireDatabase();
        if (db.isOpen()) {
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.AudioColumns.DATA, filePath);
            db.replace("HistoryMusic", null, cv);
            DatabaseManager.getInstance().release();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps the list to the new cursor and hides the loading indicator shown elsewhere.
        adapter.changeCursor(data);
        dismissLoading();
    }
    protected void attachDatabase(MusicListAdapter adapter) {
        adapter.setDatabaseHelper(getDbHelper());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads one the loader is discarding.
        adapter.changeCursor(null);
    }

    /**
     * Slider values are percentages of the track. With duration 200000, left 25 and right 80 give
     * start 50000 and end 160000. The multiplication comes before the division, so integer
     * truncation happens only once. Non-user changes pause the preview instead.
     */
    @Override
    public void onCutRangeChanged(int leftProgress, int rightProgress, boolean fromUser) {
        if (fromUser) {
            startTime = leftProgress * duration / 100;
            endTime = rightProgress * duration / 100;
            musicPlayer.setRange(startTime, endTime);
        } else {
            musicPlayer.pause();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // an OK result for request 1 is deliberately ignored
        if (requestCode == 1 && resultCode == RESULT_OK) {
            return;
        }
        // An OK result from the online library (request 2) becomes this activity's result
        // unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            returnResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // btn_store opens the online library; every other view id goes to the base class.
        if (viewId == R.id.btn_store) {
            openOnlineLibrary();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initTheme must run before super.onCreate so the listener exists when adapters are built.
        initTheme();
        super.onCreate(savedInstanceState);
        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        setTabMode(0);
        TabLayout tabs = findViewById(R.id.tab);
        // Each tab gets a custom view from tabAdapter. Only tab index 1 gets its own click
        // listener, which opens the online library.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            View customTab = tabAdapter.createTabView(i, tabs);

            if (i == 1) { // the second tab opens the online library
                customTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnlineLibrary();
                    }
                });
            }
            tab.setCustomView(customTab);
        }


        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                TextView tv = customView.findViewById(R.id.tab_text);
                // Selected tabs use the assistant colour and unselected ones the negative colour.
                // Tab 1 also tints its image and toggles clickability.
                tv.setTextColor(getResources().getColor(R.color.theme_assistant_color));
                if (tab.getPosition() == 1) {
                    // While tab 1 is unselected its custom view is unclickable, so a tap reaches
                    // the tab and selects it. Once selected it is clickable again, so the next tap
                    // runs the listener that opens the online library.
                    customView.setClickable(true);
                    ImageView img = customView.findViewById(R.id.tab_img);
                    img.setColorFilter(getResources().getColor(R.color.theme_assistant_color));
                    startTabBounce(img);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                TextView tv = customView.findViewById(R.id.tab_text);
                tv.setTextColor(getResources().getColor(R.color.theme_negative_color));
                if (tab.getPosition() == 1) {
                    customView.setClickable(false);
                    ImageView img = customView.findViewById(R.id.tab_img);
                    img.setColorFilter(getResources().getColor(R.color.theme_negative_color));
                    // tabAnimator stays null until tab 1 has been selected once, hence the check
                    // before cancelling.
                    if (tabAnimator != null) {
                        tabAnimator.cancel();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        ViewPager pager = findViewById(R.id.viewpager);
        // The pager starts on page 1.
        pager.setCurrentItem(1);

        findViewById(R.id.fl_button).setVisibility(View.VISIBLE);

        /*
         *  Set up music player
         */
        musicPlayer = new AudioController();
        listView = findViewById(R.id.list_view);
        adapter = new MusicListAdapter(this);
        adapter.setDownloadCallback(adapterListener);
        playAnimationView = new MusicPlayAnimationView(this);

        // Returning false hides the keyboard without consuming the touch, so scrolling and item
        // clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(MusicLibraryActivity.this);
                return false;
            }
        });
        // The adapter gets the same shared helper the loader and history writes use.
        attachDatabase(adapter);
        adapter.setOnMusicItemListener(this);
        listView.setAdapter(adapter);

        searchView = findViewById(R.id.search_view);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String searchStr = editable.toString();
                if (!TextUtils.isEmpty(searchStr)) {
                    if (listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }

                    Bundle args = new Bundle();
                    args.putString("search_str", searchStr);
                    getSupportLoaderManager().restartLoader(loaderId, args, MusicLibraryActivity.this);
                } else {
                    if (listView.getVisibility() != View.GONE) {
                        listView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default action handling continue after the
                // keyboard is hidden.
                KeyboardUtils.hideKeyboard(MusicLibraryActivity.this);
                return false;
            }
        });
        findViewById(R.id.btn_store).setOnClickListener(this);

        // The first load passes null args, so onCreateLoader adds no title filter.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        /* Hide the current music layer if no music title was passed in. */
        String currentTitle = null;
        try {
            Intent callIntent = getIntent();
            if (callIntent != null) {
                currentTitle = callIntent.getStringExtra("musicTitle");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing title hides the current-track row. An empty title shows the select-none label
        // without the clear icon. Any other title is shown after the current-title prefix, with
        // the icon.
        if (currentTitle == null) {
            findViewById(R.id.layout_current).setVisibility(View.GONE);
        } else {
            TextView txtTitle = findViewById(R.id.btn_select_none);
            View img = findViewById(R.id.img_clear);
            if (!TextUtils.isEmpty(currentTitle)) {
                txtTitle.setText(getResources().getString(R.string.current_title) + currentTitle);
                img.setVisibility(View.VISIBLE);
            } else {
                txtTitle.setText(getResources().getString(R.string.current_title) + getResources().getString(R.string.select_none));
                img.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int loadId, Bundle args) {
        List<String> conditions = new ArrayList<>();
        String selection = "((" + MediaStore.Audio.AudioColumns.IS_MUSIC + " = ?)"
                + " AND (" + MediaStore.Audio.AudioColumns.DURATION + " > ?)";
        conditions.add("1");
        conditions.add("5000");
        if (args != null) {
            selection += " AND (" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?)";
            conditions.add("%" + args.getString("search_str") + "%");
        }

        selection = selection + ")";

        String[] values = conditions.toArray(new String[conditions.size()]);

        return new SearchCursorLoader(this,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "DownloadMusic",
                musicColumns,
                selection,
                values,
                null,
                "title",
                DownloadUris.DOWNLOAD_URI,
                getDbHelper());
    }

    @Override
    public void onDownloadClick(int position) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the preview player once the base class has torn down.
        musicPlayer.release();
    }

    @Override
    public void onCutViewEvent() {
    }


    @Override
    public void onPause() {
        super.onPause();
        // If a row was tapped and not toggled off, this simulates a click on that position with no
        // view when the activity leaves the foreground.
        if (listView != null && playingPosition != -1) {
            listView.performItemClick(null, playingPosition, 0);
        }
    }


    @Override
    protected CharSequence getToolbarTitle() {
        // Sets the activity title from the resource and returns the resulting title.
        setTitle(R.string.music_title);
        return getTitle();
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        // The adapter is kept for building tab views in onCreate and for reaching the current page
        // fragment on item taps.
        tabAdapter = new MusicTabAdapter(this, getSupportFragmentManager());
        tabAdapter.setDownloadCallback(adapterListener);
        return tabAdapter;
    }


    @Override
    public void onItemToggle(int position) {
        // Clears the playing position, detaches the play animation from whatever row holds it, and
        // stops the player if it is running.
        playingPosition = -1;
        ViewGroup parent = (ViewGroup) playAnimationView.getParent();
        if (parent != null) {
            parent.removeView(playAnimationView);
        }
        if (musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // searchView is null until onCreate reaches the search setup. Clearing the text triggers
        // the watcher, which hides the result list.
        if (searchView != null) {
            searchView.setText("");
            KeyboardUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onMusicItemClick(int position, final String title, String filepath, int timeDuration, ViewGroup parent) {

        // Asks the visible page fragment, if any, to play its selected item before this activity
        // records the pick.
        if (tabAdapter != null) {
            if (tabAdapter.getCurrentFragment() != null) {
                tabAdapter.getCurrentFragment().playSelectedItem();
            }
        }
        playingPosition = position;
        musicTitle = title;
        filePath = filepath;
        // A new pick resets the start to 0 and the end and duration to the full track length, so the
        // range covers the whole track until the sliders move it.
        startTime = 0;
        endTime = timeDuration;
        duration = timeDuration;
        // The animation view is added to the tapped row's parent only if it is not already there.
        // It is first removed from any earlier row, because a view can have only one parent. The
        // -1 sizes are MATCH_PARENT, and the margins convert 5 and 3 dp to pixels.
        if (parent != null && parent.indexOfChild(playAnimationView) < 0) {
            FrameLayout.LayoutParams smallPlayerLayoutParams = new FrameLayout.LayoutParams(-1, -1);
            smallPlayerLayoutParams.gravity = 19;
            smallPlayerLayoutParams.leftMargin = ScreenUtils.dip2px(MusicLibraryActivity.this, 5.0f);
            smallPlayerLayoutParams.topMargin = ScreenUtils.dip2px(MusicLibraryActivity.this, 3.0f);

            ViewGroup viewGroup = (ViewGroup) playAnimationView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(playAnimationView);
            }
            parent.addView(playAnimationView, smallPlayerLayoutParams);
        }
        // Loads the whole track from 0 to its duration and starts looped playback.
        musicPlayer.load(this, filepath, false, 0, timeDuration);
        musicPlayer.seekAndScheduleLoop();
    }

}
