/*
 * Shows two tabbed pages: finished videos found as mp4 files in a video directory, and saved
 * drafts rebuilt from stored parcels whose file names are kept as a JSON list in a preference.
 * Both lists are built on background threads and handed to the UI thread, which fills the shared
 * lists behind two RecyclerView adapters and rebuilds the matching pager page, switching it from
 * the empty placeholder to a list. Tapping a draft reopens it in one of two editor activities
 * chosen by its type. Works can be played or shared once the media scanner has given them a
 * content Uri. Deleting, after a confirm dialog, either rewrites the stored draft name list or
 * removes the video file.
 */
package org.ixvoro.slideshow.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldelix.musiclibrary.ui.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.utils.ConfirmDialog;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.VideoFileUtils;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeffect.activity.VideoEffectActivity;
import org.dobest.sysutillib.cache.IconCache;

/**
 * Holds the two lists and adapters that the inner pager and list adapters share, so those inner
 * classes read and change activity state directly.
 */
public class MineAndDraftActivity extends BaseActivity {

    private ViewPager viewPager;

    /**
     * One adapter instance per list for the activity's lifetime; each time a page is rebuilt, the
     * new RecyclerView is given this same adapter.
     */
    private DraftsAdapter draftsAdapter = new DraftsAdapter();
    private MyWorksAdapter myWorksAdapter = new MyWorksAdapter();

    /**
     * Backing data for the two adapters, changed only on the UI thread; the background loaders
     * build separate lists and post them here.
     */
    private List<DraftEntity> drafts = new ArrayList<>();
    private List<WorkItem> myWorks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the app name string in the static SlideShowStore.rootDir before the layout is set
        // and the loaders start.
        SlideShowStore.rootDir = this.getString(R.string.app_name);
        setContentView(R.layout.activity_mine_draft);
        findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is MyWorks and 1 is Drafts, the same order used by getPageTitle and
                // fillPage.
                if (position == 0) {
                    FlurryEventUtils.logEvent(MineAndDraftActivity.this, "myworks", "myworks", "myworks_show");
                } else {
                    FlurryEventUtils.logEvent(MineAndDraftActivity.this, "drafts", "drafts", "drafts_show");
                }
            }
        });
        viewPager.setAdapter(new MineAndDraftPagerAdapter());
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab labels come from the pager adapter's getPageTitle, so the tabs read MyWorks and
        // Drafts.
        tabLayout.setupWithViewPager(viewPager);

        // The first page is already showing when the adapter is set, so its show event is logged
        // here directly rather than from onPageSelected.
        FlurryEventUtils.logEvent(this, "myworks", "myworks", "myworks_show");
        FlurryEventUtils.logEvent(this, "myvideo_home_click", "myvideo_home_click", "myvideo_home_click");
        // Both loaders run asynchronously, so the pages are first built from empty lists and show
        // the placeholder until refreshDrafts or refreshMyWorks rebuilds them with data.
        loadAll();
    }

    /**
     * Two fixed pages, each a FrameLayout wrapper that stays in the pager while refreshPage swaps
     * its contents.
     */
    class MineAndDraftPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "MyWorks";
            } else {
                return "Drafts";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The wrapper frame, not the list, is the pager child, which lets refreshPage replace
            // a placeholder with a RecyclerView without recreating the page.
            FrameLayout frameLayout = new FrameLayout(MineAndDraftActivity.this);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fillPage(position, frameLayout);
            container.addView(frameLayout);
            return frameLayout;
        }

        // Page 0 lists my works, page 1 lists drafts; an empty list shows a placeholder instead
        private void fillPage(int position, FrameLayout frameLayout) {
            // A RecyclerView is built unless this page's own list is empty; a null list also gets
            // one. Example: position 1 with drafts empty makes the second clause false, so the
            // placeholder is added instead.
            if (!(position == 0 && myWorks != null && myWorks.size() == 0)
                    && !(position == 1 && drafts != null && drafts.size() == 0)) {
                RecyclerView recyclerView = new RecyclerView(frameLayout.getContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutManager(new LinearLayoutManager(frameLayout.getContext(), LinearLayoutManager.VERTICAL, false));
                frameLayout.addView(recyclerView, lp);

                if (position == 0) {
                    recyclerView.setAdapter(myWorksAdapter);
                } else {
                    recyclerView.setAdapter(draftsAdapter);
                }
            } else {
                View view = createPlaceholderView();
                frameLayout.addView(view);
            }
        }

        public void refreshPage(int position) {
            // Looks the page up by its child index in the pager; an index that is not yet a child,
            // such as before instantiateItem ran for it, returns without change.
            if (viewPager != null && position >= 0 && position < viewPager.getChildCount()) {
                FrameLayout frameLayout = null;
                View view = viewPager.getChildAt(position);
                if (view instanceof FrameLayout) {
                    frameLayout = (FrameLayout) view;
                }
                if (frameLayout == null) {
                    return;
                }
                // Clearing first keeps the old RecyclerView or placeholder from staying underneath
                // the new content.
                frameLayout.removeAllViews();
                fillPage(position, frameLayout);
            }
        }
    }

    class DraftsAdapter extends RecyclerView.Adapter<DraftsAdapter.DraftViewHolder> {

        @Override
        public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DraftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft, parent, false));
        }

        @Override
        public void onBindViewHolder(DraftViewHolder holder, int position) {
            // Drafts can shrink while a bind is pending, so out-of-range positions bind nothing.
            if (position < 0 || position >= drafts.size()) {
                return;
            }
            DraftEntity draftEntity = drafts.get(position);
            holder.container.setBackgroundResource(R.mipmap.completed_bg);
            // Milliseconds become mm:ss by integer division. Example: 125000 ms is 125 s, giving
            // "02:05"; at 100 minutes or more the minutes field widens to three digits.
            holder.durationView.setText(String.format("%02d:%02d",
                    draftEntity.param.durationMSecs / 1000 / 60,
                    (draftEntity.param.durationMSecs / 1000) % 60));
            if (!TextUtils.isEmpty(draftEntity.name)) {
                // The timestamp is the second underscore-separated part of the draft name.
                // Example: "a_12345_b" gives "12345". A name with no underscore leaves the date
                // view unchanged.
                String[] names = draftEntity.name.split("_");
                if (names != null && names.length >= 2) {
                    String timeStr = names[1];
                    holder.dateView.setText(formatDate(timeStr, "MM/dd/yyyy HH:mm:ss"));
                }
            }
            // The placeholder image shows in the thumbnail until Glide finishes loading the cached
            // icon path.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.mipmap.work_default_bg);
            Glide.with(holder.itemView.getContext())
                    .load(draftEntity.iconPath)
                    .apply(requestOptions)
                    .into(holder.thumbnailView);
        }

        /**
         * Notifies the adapter and then, if drafts exist, rebuilds page 1 so a placeholder made
         * while the list was empty becomes a RecyclerView. Any exception, including a failed cast
         * of the pager adapter, is only printed.
         */
        public void refreshDrafts() {
            notifyDataSetChanged();
            try {
                if (drafts != null && drafts.size() > 0) {
                    MineAndDraftPagerAdapter pagerAdapter = (MineAndDraftPagerAdapter) viewPager.getAdapter();
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshPage(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return drafts.size();
        }

        /**
         * Listeners are set once per holder and read the adapter position when clicked, so they
         * act on the right item after rows are removed or shifted.
         */
        class DraftViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnailView;
            private View container;
            private View deleteButton;
            private TextView dateView;
            private TextView durationView;

            public DraftViewHolder(View itemView) {
                super(itemView);
                thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumbnail);
                container = itemView.findViewById(R.id.container);
                deleteButton = itemView.findViewById(R.id.delete);
                dateView = (TextView) itemView.findViewById(R.id.tv_date);
                durationView = (TextView) itemView.findViewById(R.id.tv_duration);
                thumbnailView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FlurryEventUtils.logEvent(MineAndDraftActivity.this, "drafts", "drafts", "drafts_edit");
                        // getAdapterPosition returns -1 while an update is pending; the bounds
                        // check covers that as well as a stale index.
                        int position = getAdapterPosition();
                        if (position < 0 || position >= drafts.size()) {
                            return;
                        }
                        DraftEntity draftEntity = drafts.get(position);
                        Intent intent = new Intent(MineAndDraftActivity.this,
                                draftEntity.type == 0 ? VideoEditorActivity.class : VideoEffectActivity.class);
                        intent.putExtra("draft", draftEntity.param);
                        startActivity(intent);
                    }
                });
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= drafts.size()) {
                            return;
                        }
                        deleteItem(true, pos);
                    }
                });
            }
        }
    }

    /**
     * Captures the position when the dialog opens and checks it again in onConfirm, because the
     * list may have changed while the dialog was showing.
     */
    private void deleteItem(final boolean isDraft, final int position) {
        ConfirmDialog d = new ConfirmDialog(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (isDraft) {
                    FlurryEventUtils.logEvent(MineAndDraftActivity.this, "drafts", "drafts", "drafts_delete");
                    if (position < 0 || position >= drafts.size()) {
                        return;
                    }
                    // Removes the draft from memory and animates the row out first, then saves the
                    // names of the drafts that remain, skipping any with an empty name.
                    drafts.remove(position);
                    draftsAdapter.notifyItemRemoved(position);
                    ArrayList<String> names = new ArrayList<>();
                    for (DraftEntity draftEntity : drafts) {
                        if (!TextUtils.isEmpty(draftEntity.name)) {
                            names.add(draftEntity.name);
                        }
                    }
                    DraftStorage.saveDraftList(names, MineAndDraftActivity.this);
                    // Removing the last draft rebuilds page 1 to show the placeholder;
                    // refreshDrafts never does this because it only rebuilds when the list is not
                    // empty.
                    if (drafts == null || drafts.size() == 0) {
                        MineAndDraftPagerAdapter pagerAdapter = (MineAndDraftPagerAdapter) viewPager.getAdapter();
                        if (pagerAdapter != null) {
                            pagerAdapter.refreshPage(1);
                        }
                    }
                } else {
                    FlurryEventUtils.logEvent(MineAndDraftActivity.this, "myworks", "myworks", "myworks_delete");
                    if (position < 0 || position >= myWorks.size()) {
                        return;
                    }
                    // The row is removed before the file is deleted. The boolean returned by
                    // File.delete is ignored, so a file that was not deleted is listed again by
                    // the next loadMyWorks.
                    WorkItem item = myWorks.remove(position);
                    myWorksAdapter.notifyItemRemoved(position);
                    try {
                        File file = new File(item.path);
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // As with drafts, an emptied list switches page 0 back to the placeholder.
                    if (myWorks == null || myWorks.size() == 0) {
                        MineAndDraftPagerAdapter pagerAdapter = (MineAndDraftPagerAdapter) viewPager.getAdapter();
                        if (pagerAdapter != null) {
                            pagerAdapter.refreshPage(0);
                        }
                    }
                }
            }
        }, this);
        d.show();
    }

    /**
     * Empty-state image of 157 by 134 dp, centred horizontally and placed 120 dp below the top of
     * the page, with sizes converted through dip2px.
     */
    private View createPlaceholderView() {
        View iv;
        iv = new View(this);
        iv.setBackgroundResource(R.mipmap.empty_bg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtils.dip2px(this, 157.0f), ScreenUtils.dip2px(this, 134.0f));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = ScreenUtils.dip2px(this, 120.0f);
        iv.setLayoutParams(lp);
        return iv;
    }

    /**
     * Uses the same item layout as drafts but sets the work background and share icon at bind
     * time, so the look of the two lists differs only by these resources.
     */
    class MyWorksAdapter extends RecyclerView.Adapter<MyWorksAdapter.MyWorksViewHolder> {

        @Override
        public MyWorksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyWorksViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft, parent, false));
        }

        @Override
        public void onBindViewHolder(MyWorksViewHolder holder, int position) {
            if (position < 0 || position >= myWorks.size()) {
                return;
            }
            WorkItem item = myWorks.get(position);
            holder.container.setBackgroundResource(R.mipmap.work_item_bg);
            holder.shareButton.setImageResource(R.mipmap.btn_share);
            // Same mm:ss conversion as drafts, applied to the duration stored in the WorkItem.
            holder.durationView.setText(String.format("%02d:%02d",
                    item.getDuration() / 1000 / 60,
                    (item.getDuration() / 1000) % 60));
            // The time value is passed to formatDate as a decimal string of milliseconds.
            holder.dateView.setText(formatDate(String.valueOf(item.getTime()), "MM/dd/yyyy HH:mm:ss"));
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.mipmap.work_default_bg);
            Glide.with(holder.itemView.getContext())
                    .load(item.thumbnail)
                    .apply(requestOptions)
                    .into(holder.thumbnailView);
        }

        /**
         * Page 0 counterpart of refreshDrafts: notifies the adapter, then rebuilds the page only
         * when at least one work is loaded.
         */
        public void refreshMyWorks() {
            notifyDataSetChanged();
            try {
                if (myWorks != null && myWorks.size() > 0) {
                    MineAndDraftPagerAdapter pagerAdapter = (MineAndDraftPagerAdapter) viewPager.getAdapter();
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshPage(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return myWorks.size();
        }

        /**
         * Holds the row views; each listener re-reads and bounds-checks the adapter position
         * before acting on myWorks.
         */
        class MyWorksViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnailView;
            private View container;
            private ImageView shareButton;
            private View deleteButton;
            private TextView dateView;
            private TextView durationView;

            public MyWorksViewHolder(View itemView) {
                super(itemView);
                thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumbnail);
                container = itemView.findViewById(R.id.container);
                shareButton = (ImageView) itemView.findViewById(R.id.share);
                deleteButton = itemView.findViewById(R.id.delete);
                dateView = (TextView) itemView.findViewById(R.id.tv_date);
                durationView = (TextView) itemView.findViewById(R.id.tv_duration);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= myWorks.size()) {
                            return;
                        }
                        deleteItem(false, pos);
                    }
                });
                thumbnailView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= myWorks.size()) {
                            return;
                        }
                        // Playback goes through a media scan first, so the video is opened by
                        // content Uri rather than by file path.
                        scanAndPlay(myWorks.get(pos).path);
                    }
                });
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= myWorks.size()) {
                            return;
                        }
                        scanAndShare(myWorks.get(pos).path);
                    }
                });
            }
        }
    }

    /**
     * Starts two independent threads with no ordering between their results; either page can fill
     * first.
     */
    private void loadAll() {
        loadDrafts();
        loadMyWorks();
    }

    /**
     * Rebuilds a draft from its stored parcel and replaces the parcelled name with the file name.
     * iconPath is not part of the parcel, so it is recomputed here. Returns null if reading the
     * parcel throws; if a later step throws, the entity is returned without an icon.
     */
    private DraftEntity buildDraftEntity(String filename) {
        DraftEntity entity = null;
        try {
            entity = DraftEntity.CREATOR.createFromParcel(DraftStorage.readDraft(this, filename));
            entity.name = filename;

            // The cache key is the draft name plus "_icon"; when a cached icon exists, the input
            // scan below is skipped entirely because of the !hasIconCache guard.
            boolean hasIconCache = IconCache.exists(this, entity.name + "_icon");
            if (hasIconCache) {
                entity.iconPath = IconCache.getDir(this) + File.separator + entity.name + "_icon";
            }

            // The first type 0 input wins; otherwise the last type 1 input is the thumbnail source
            boolean isActivityV = false;
            String p = "";
            // Example: inputs with types [1:a, 1:b, 0:c] give p = c and isActivityV = true; inputs
            // [1:a, 1:b] give p = b and isActivityV = false. With no inputs, p stays empty and no
            // icon is made.
            if (entity.param != null && entity.param.mInputResAar != null && !hasIconCache) {
                for (InputRes inputRes : entity.param.mInputResAar) {
                    if (inputRes.type == 0) {
                        p = inputRes.sourcePath;
                        isActivityV = true;
                        break;
                    }

                    if (inputRes.type == 1) {
                        p = inputRes.getImagePath();
                    }
                }
            }

            if (!TextUtils.isEmpty(p)) {
                // Decodes the source at a 70 dp target size, and passes isActivityV so the loader
                // knows the source came from a type 0 input. The icon path is set only after a
                // usable bitmap has been saved to the cache.
                Bitmap bitmap = DraftStorage.loadBitmap(p, ScreenUtils.dip2px(this, 70.0f), isActivityV);
                if (bitmap != null && !bitmap.isRecycled()) {
                    IconCache.save(this, entity.name + "_icon", bitmap);
                    entity.iconPath = IconCache.getDir(this) + File.separator + entity.name + "_icon";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Reads the JSON array of draft file names from the "draft_file" preference, builds each
     * entity off the UI thread and drops the nulls. An empty preference posts nothing, so drafts
     * keep their current contents.
     */
    private void loadDrafts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileNames = PreferenceHelper.getPreference(MineAndDraftActivity.this
                            , "draft_file", "draft_file");
                    if (!TextUtils.isEmpty(fileNames)) {
                        // The TypeToken keeps the generic element type, so Gson builds a list of
                        // strings rather than raw objects.
                        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>() {}.getType();
                        Gson gson = new Gson();
                        List<String> names = gson.fromJson(fileNames, type);
                        final List<DraftEntity> loaded = new ArrayList<>();
                        for (String name : names) {
                            DraftEntity entity = buildDraftEntity(name);
                            if (entity != null) {
                                loaded.add(entity);
                            }
                        }
                        // Sorted newest first according to DraftEntity.compareTo.
                        Collections.sort(loaded);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list instance the adapter holds is cleared and refilled
                                // rather than replaced, and this happens on the UI thread, where
                                // the adapter reads it.
                                drafts.clear();
                                drafts.addAll(loaded);
                                draftsAdapter.refreshDrafts();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Scans the video directory on a background thread for mp4 files, turns each into a WorkItem,
     * sorts them newest first and hands them to the UI thread.
     */
    private void loadMyWorks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String directory = VideoFileUtils.getVideoDirectory();
                    File dirFile = new File(directory);
                    if (dirFile.exists() && dirFile.isDirectory()) {
                        File[] files = dirFile.listFiles();
                        if (files != null && files.length > 0) {
                            // clear becomes false once any mp4 file is seen, and replace is its
                            // inverse. Example: a directory holding only .jpg files leaves replace
                            // false, so myWorks is kept but still refreshed. One mp4 whose
                            // getVideoInfo returns null sets replace true and empties the list.
                            boolean clear = true;
                            final List<WorkItem> loaded = new ArrayList<>();
                            for (File file : files) {
                                String ext = VideoFileUtils.getFileExtension(file);
                                // The extension test ignores case, so "MP4" files are accepted
                                // too.
                                if (!TextUtils.isEmpty(ext) && "mp4".equalsIgnoreCase(ext)) {
                                    if (clear) {
                                        clear = false;
                                    }
                                    WorkItem item = VideoFileUtils.getVideoInfo(file, MineAndDraftActivity.this);
                                    if (item != null) {
                                        loaded.add(item);
                                    }
                                }
                            }
                            Collections.sort(loaded);
                            final boolean replace = !clear;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (replace) {
                                        myWorks.clear();
                                        myWorks.addAll(loaded);
                                    }
                                    myWorksAdapter.refreshMyWorks();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Does nothing if the file is gone. Otherwise it asks the media scanner to index the path and
     * plays the content Uri delivered to the callback; a null Uri means no playback.
     */
    private void scanAndPlay(String videoPath) {
        try {
            File file = new File(videoPath);
            if (!file.exists()) {
                return;
            }
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                playUri(uri);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan-then-act sequence as scanAndPlay, except the Uri goes to the share intent.
     */
    private void scanAndShare(String videoPath) {
        FlurryEventUtils.logEvent(this, "myworks", "myworks", "myworks_share");
        try {
            File file = new File(videoPath);
            if (!file.exists()) {
                return;
            }
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                shareUri(uri);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playUri(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the scanned Uri as EXTRA_STREAM with an mp4 type; setPackage(null) leaves the
     * receiving app unrestricted, and the app name goes in as EXTRA_TEXT.
     */
    private void shareUri(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(null);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
        startActivity(intent);
    }

    /**
     * Parses timeStamp as milliseconds since the epoch and formats it with the default locale and
     * time zone. A non-numeric value such as "abc", or an invalid pattern, returns "".
     */
    public static String formatDate(String timeStamp, String formatStr) {
        String date = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            long time = Long.parseLong(timeStamp);

            date = sdf.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * A saved draft. type selects the editor that reopens it, and time sets its sort order. name
     * and iconPath are filled in by buildDraftEntity, and iconPath is never written to the parcel.
     */
    public static class DraftEntity implements Parcelable, Comparable<DraftEntity> {
        private VideoConvertParam param;
        private int type = 0;
        public long time;
        private String name;
        private String iconPath;

        public DraftEntity(VideoConvertParam param, int type, String name, long time) {
            this.param = param;
            this.type = type;
            this.name = name;
            this.time = time;
        }

        @Override
        public int compareTo(DraftEntity o) {
            if (o != null) {
                if (o.time > this.time) {
                    return 1;
                } else if (o.time < this.time) {
                    return -1;
                }
                return 0;
            }
            return 0;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Leading int is the parcel format version
            dest.writeInt(1);
            // The write order must match the read order in the Parcel constructor: param, type,
            // name, time.
            dest.writeParcelable(this.param, flags);
            dest.writeInt(this.type);
            dest.writeString(this.name);
            dest.writeLong(this.time);
        }

        protected DraftEntity(Parcel in) {
            int version = in.readInt();
            // A version below 1 reads nothing further, leaving param and name null, type 0 and
            // time 0.
            if (version >= 1) {
                this.param = in.readParcelable(VideoConvertParam.class.getClassLoader());
                this.type = in.readInt();
                this.name = in.readString();
                this.time = in.readLong();
            }
        }

        public static final Creator<DraftEntity> CREATOR = new Creator<DraftEntity>() {
            @Override
            public DraftEntity createFromParcel(Parcel source) {
                return new DraftEntity(source);
            }

            @Override
            public DraftEntity[] newArray(int size) {
                return new DraftEntity[size];
            }
        };
    }

    /**
     * One finished video file. It is filled through its setters, and the activity reads path,
     * thumbnail, duration and time when binding, playing, sharing or deleting it.
     */
    public static class WorkItem implements Comparable<WorkItem> {
        private String name;
        private String thumbnail;
        private String path;
        private long duration;
        private long time;

        @Override
        public int compareTo(WorkItem o) {
            if (o != null) {
                if (o.time > this.time) {
                    return 1;
                } else if (o.time < this.time) {
                    return -1;
                }
                return 0;
            }
            return 0;
        }

        public long getTime() {
            return time;
        }

        public long getDuration() {
            return duration;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
