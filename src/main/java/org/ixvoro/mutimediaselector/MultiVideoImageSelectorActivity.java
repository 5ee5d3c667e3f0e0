/*
 * Abstract base screen for picking videos and images. loadMedia queries one media type, 0 for
 * video and 1 for image, and shows the resulting buckets in a folder list. Tapping a folder swaps
 * the list for a four-column grid of its items, and tapping an item passes it to selectMedia,
 * which adds it to the selected strip or first opens the trim view when cutting is on. Back
 * returns from the grid to the folder list before it finishes the screen. selectMediaType,
 * setMaxSelectCount and addItems use views found in initViews, so they work only after onCreate.
 */
package org.ixvoro.mutimediaselector;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.mutimediaselector.cut.VI_VideoCutView;
import org.ixvoro.mutimediaselector.pick.BucketListAdapter;
import org.ixvoro.mutimediaselector.pick.GalleryAdapter;
import org.ixvoro.mutimediaselector.pick.VI_ResSelectedView;
import org.ixvoro.mutimediaselector.pick.VI_TopBar;
import org.ixvoro.mutimediaselector.pick.d.MediaCache;
import org.ixvoro.mutimediaselector.pick.e.BucketSource;
import org.ixvoro.mutimediaselector.pick.e.LegacyMediaLoader;
import org.ixvoro.mutimediaselector.pick.e.MediaLoadCallback;
import org.ixvoro.mutimediaselector.pick.e.MediaLoader;
import org.ixvoro.mutimediaselector.pick.e.MediaQuery;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * 多媒体选择界面
 */
public abstract class MultiVideoImageSelectorActivity extends FragmentActivityTemplate_two
        implements VI_TopBar.TopBarListener, VI_ResSelectedView.SelectionListener {


    private VI_TopBar topBar;
    private VI_ResSelectedView selectedView;
    private ListView folderList;
    private RecyclerView imageGrid;
    private BucketListAdapter folderAdapter;
    private VI_VideoCutView videoCutView;
    public static int defaultMaxCount = 4;
    private boolean cutEnabled = false;

    @Override
    public void onRightIconClick() {
    }

    /**
     * 0 loads videos and 1 loads images, both hiding the two tab labels so the type cannot be
     * switched; 2 loads videos and leaves the tabs as they are; any other value does nothing.
     */
    public void selectMediaType(int mediaType){
        if(mediaType==0){
            loadMedia(0);
            findViewById(R.id.tv_top_video).setVisibility(View.GONE);
            findViewById(R.id.tv_top_image).setVisibility(View.GONE);
        }else if(mediaType==1){
            loadMedia(1);
            findViewById(R.id.tv_top_video).setVisibility(View.GONE);
            findViewById(R.id.tv_top_image).setVisibility(View.GONE);
        }else if(mediaType==2){
            loadMedia(0);
        }
    }

    /**
     * A tab switch reloads from scratch; loadMedia also drops the media cache when the type
     * differs from the last one.
     */
    @Override
    public void onVideoTabClick() {
        loadMedia(0);
    }

    @Override
    public void onImageTabClick() {
        loadMedia(1);
    }

    @Override
    public void onEmptyConfirm() {
        ToastUtils.show(MultiVideoImageSelectorActivity.this,"Please select at least one video or image!", Toast.LENGTH_SHORT);
    }

    @Override
    public void onLimitReached(int limitCount) {
        // limitCount fills the warning string's format placeholder; if the string has none, the
        // number is left out.
        String hint = getResources().getString(R.string.muti_video_warning_out_of_max);
        hint = String.format(hint, limitCount);
        ToastUtils.show(this,hint,Toast.LENGTH_SHORT);
    }

    /**
     * 添加已经选择的 videos
     * @param mediaItemResList  选择的文件列表
     */
    protected void addItems(List<VideoMediaItem> mediaItemResList) {
        // Requires onCreate to have run, since selectedView is set in initViews; items are added
        // in list order.
        for (VideoMediaItem item : mediaItemResList) {
            selectedView.addItem(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Grid mode is taken as the grid being VISIBLE; the grid's adapter is detached and the
        // folder list shown again, otherwise the screen finishes.
        if(imageGrid.getVisibility()==View.VISIBLE){
            imageGrid.setAdapter(null);
            imageGrid.setVisibility(View.GONE);
            folderList.setVisibility(View.VISIBLE);
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        隐藏状态栏
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature and full-screen flags are set before setContentView, because
        // requestWindowFeature must be called before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_multi_res_selector);
        setWindowMode(WINDOW_MODE_IMMERSIVE);
        // initViews must follow setContentView, because it looks up views in that layout.
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Empties the selected strip, detaches and clears the folder adapter, releases the shared
        // media cache and frees the trim view.
        super.onDestroy();

        if (selectedView != null) {
            selectedView.clearItems();
        }
        if (folderAdapter != null) {
            folderList.setAdapter(null);
            folderAdapter.clearListView();
        }
        MediaCache cache = MediaCache.getInstance();
        if (cache != null) {
            cache.release();
        }
        if (videoCutView != null) {
            videoCutView.release();
        }
    }

    @Override
    protected void onPause() {
        // Trim preview playback follows the lifecycle: paused here and resumed in onResume
        // whenever the trim view exists, even while it is hidden.
        super.onPause();
        if (videoCutView != null) {
            videoCutView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoCutView != null) {
            videoCutView.play();
        }
    }

    /**
     * 处理初始化
     */
    private void initViews() {
        topBar = findViewById(R.id.top_bar);
        topBar.setOnTopItemClickListener(this);

        topBar.setTopTitleGravity(Gravity.START|Gravity.CENTER_VERTICAL);

        selectedView = findViewById(R.id.lv_sel_image);
        selectedView.setOnChooseClickListener(this);

        folderList = findViewById(R.id.lv_folder);
        imageGrid = findViewById(R.id.plv_image);
        /*
        加载文件夹项目
         */
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
                // Each tap builds a new GalleryAdapter from the bucket's grouped items, then
                // titles the top bar with the bucket name and shows the grid in place of the
                // folder list.
                List<List<MediaItemRes>> mediaList = folderAdapter.getItem(itemIndex);
                if(imageGrid==null){
                    return;
                }
                //TOGGLE LIST TO GRID
                GalleryAdapter adapter = new GalleryAdapter(getApplicationContext(), mediaList);
                GridLayoutManager manager = new GridLayoutManager(MultiVideoImageSelectorActivity.this, 4);
                // View type 0 takes one of the four columns; any other type spans the whole row of
                // four.
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int viewType = adapter.getItemViewType(position);
                        if (viewType == 0) {
                            return 1;
                        }
                        return 4;
                    }
                });
                imageGrid.setLayoutManager(manager);
                imageGrid.setAdapter(adapter);
                adapter.setItemClickListener(new GalleryAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        MediaItemRes item = adapter.getItemAt(position);
                        if (item != null) {
                            // The grid passes no view, so selectMedia gets null for it.
                            selectMedia(item, null);
                        }
                    }
                });
                String bucketName = folderAdapter.getBucketName(itemIndex);
                topBar.setTopTitle(bucketName);
                folderList.setVisibility(View.INVISIBLE);
                imageGrid.setVisibility(View.VISIBLE);
            }
        });

        videoCutView = findViewById(R.id.videoCutView);
        // onCancel and onConfirm hide the trim view through runOnUiThread, so the visibility
        // change runs on the main thread whichever thread calls back; onConfirm adds the trimmed
        // item to the strip first.
        videoCutView.setOnCutClickListener(new VI_VideoCutView.CutListener() {

            @Override
            public void onPrepared() {

            }

            @Override
            public void onCancel() {
                runOnUiThread(() -> {
                    if (videoCutView != null) {
                        videoCutView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onConfirm(VideoMediaItem item) {
                if (selectedView != null && item != null) {
                    selectedView.addItem(item);
                }
                runOnUiThread(() -> {
                    if (videoCutView != null) {
                        videoCutView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onRangeChanged(int currentSelect, int currentStartTime, int currentEndTime) {
            }
        });
    }

    //展示加载好的文件夹列表
    private void showFolders(BucketSource source) {
        // A null source is taken as nothing found; the message follows the last requested
        // mediaType, with 0 meaning video.
        if (source == null || folderList == null) {
            if(mediaType==0){
                ToastUtils.show(MultiVideoImageSelectorActivity.this,"No Video in Sd!", Toast.LENGTH_SHORT);
            }else{
                ToastUtils.show(MultiVideoImageSelectorActivity.this,"No Image in Sd!", Toast.LENGTH_SHORT);
            }
            return;
        }
        folderList.setVisibility(View.VISIBLE);
        imageGrid.setVisibility(View.INVISIBLE);
        // The previous adapter is cleared before a new one is built, so each load gets its own
        // adapter tied to folderList.
        if (folderAdapter != null) {
            folderAdapter.clearListView();
        }
        folderAdapter = new BucketListAdapter(MultiVideoImageSelectorActivity.this);
        folderAdapter.setListView(folderList);
        folderAdapter.setSource(source);
        folderList.setAdapter(folderAdapter);
    }

    //加载媒体资源列表
    int mediaType = -1;
    /**
     * mediaType starts at -1, so the first load always counts as a type change. Changing the type
     * releases the MediaCache singleton before querying, so entries cached for the old type are
     * not reused; reloading the same type keeps the cache. The progress dialog stays up until the
     * loader's callback has shown the folders.
     */
    private void loadMedia(int type) {
        if (mediaType != type) {
            MediaCache cache = MediaCache.getInstance();
            if (cache != null) {
                cache.release();
            }
            mediaType = type;
        }
        showProcessDialog();
        MediaQuery query = new MediaQuery(type);
        // API level 10 and below use LegacyMediaLoader; newer levels use the MediaLoader
        // singleton, which is initialised with the query, loaded, and released in its callback
        // once the folders are shown.
        if (Build.VERSION.SDK_INT <= 10) {
            LegacyMediaLoader legacyMediaLoader = new LegacyMediaLoader(this, query);
            legacyMediaLoader.setCallback(new MediaLoadCallback() {
                @Override
                public void onLoaded(BucketSource source) {
                    showFolders(source);
                    dismissProcessDialog();
                }
            });
            legacyMediaLoader.load();
        } else {
            MediaLoader.init(this, query);
            MediaLoader loader = MediaLoader.getInstance();
            loader.setCallback(new MediaLoadCallback() {
                @Override
                public void onLoaded(BucketSource source) {
                    showFolders(source);
                    MediaLoader.release();
                    dismissProcessDialog();
                }
            });
            loader.load();
        }
    }

    /*
    媒体的选择处理
     */
    public void selectMedia(MediaItemRes item, View view) {
        // With cutting on, a video opens in the trim view and reaches the strip only through
        // onConfirm. Otherwise a copy of the video gets a full range from 0 to its duration and is
        // added at once; one shorter than 2000 ms is still added after a warning. Any other item
        // is added unchanged.
        if (item == null || selectedView == null) {
            return;
        }
        if(cutEnabled && item instanceof VideoMediaItem) {
            if (videoCutView != null) {
                videoCutView.setVideoPath(((VideoMediaItem) item).copy());
                videoCutView.setVisibility(View.VISIBLE);
            }
        }else if(item instanceof VideoMediaItem) {
            VideoMediaItem videoMediaItem = ((VideoMediaItem) item).copy();
            if(videoMediaItem.getDuration()<2000L){
                ToastUtils.show(MultiVideoImageSelectorActivity.this, "video is too short and may fail to save!",Toast.LENGTH_SHORT);
            }
            videoMediaItem.setCutRange(false,0L,videoMediaItem.getDuration());
            selectedView.addItem(videoMediaItem);
        }else{
            selectedView.addItem(item);
        }
    }

    /**
     * Works only after onCreate, as selectedView is null before initViews.
     */
    protected void setMaxSelectCount(int maxSelectCount) {
        selectedView.setMaxCount(maxSelectCount);
    }
}
