/*
 * A base screen for picking videos. It loads videos grouped by folder in the background, lists the
 * folders, and on a folder tap replaces that list with a pinned-header grid of the folder's
 * videos. In cut mode, tapping a video opens the cut view for it, and confirming the cut adds the
 * returned item to the selected-videos strip. With cut mode off, a tap adds the item directly.
 * Back steps from the grid to the folder list before closing, and lifecycle events are forwarded
 * to the cut view and a shared player manager.
 */
package org.ixvoro.mutiplevideoselector;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.aurona.mutiplevideoselector.R;
import org.ixvoro.mutiplevideoselector.cut.MV_VideoCutView;
import org.norratec.photoselectorforvideo.library.PinnedHeaderListView;
import org.ixvoro.mutiplevideoselector.pick.FolderListAdapter;
import org.ixvoro.mutiplevideoselector.pick.ImageGridAdapter;
import org.ixvoro.mutiplevideoselector.pick.MV_MultiImageListView;
import org.ixvoro.mutiplevideoselector.pick.MV_TopBar;
import org.ixvoro.mutiplevideoselector.pick.SelectionCallback;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.player.core.VideoPlayerManager;
import org.ixvoro.sys.video.service.VideoFolderList;
import org.ixvoro.sys.video.service.VideoLoadCallback;
import org.ixvoro.sys.video.service.VideoLoadConfig;
import org.ixvoro.sys.video.service.VideoLoaderManager;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.sys.video.service.VideoQueryTask;

public abstract class MultiVideoSelectorActivity extends FragmentActivityTemplate_two implements
        MV_TopBar.TopBarItemListener,
        SelectionCallback,
        MV_MultiImageListView.ImageChooseListener {


    private MV_MultiImageListView selectedList;
    private MV_TopBar topBar;
    private ListView folderList;
    private PinnedHeaderListView imageList;
    private FolderListAdapter folderAdapter;
    private MV_VideoCutView videoCutView;

    /**
     * When true, tapping a video opens the cut view instead of adding the video to the selection
     * directly.
     */
    private boolean cutMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_multi_video_selector);
        setWindowMode(WINDOW_MODE_IMMERSIVE);
        initViews();
        // Runs after initViews because the load callback binds its result to folderList.
        loadVideoFolders();
    }

    private void initViews() {
        topBar = (MV_TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopItemClickListener(this);
        topBar.setTopTitleGravity(Gravity.START | Gravity.CENTER);
        selectedList = (MV_MultiImageListView) findViewById(R.id.lv_sel_image);
        selectedList.setOnChooseClickListener(this);
        folderList = (ListView) findViewById(R.id.lv_folder);
        imageList = (PinnedHeaderListView) findViewById(R.id.plv_image);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // show videos of the selected folder
                List<List<VideoMediaItem>> selectedFolderList = folderAdapter.getItem(i);
                // Each folder tap builds a fresh adapter from that folder's list of video lists,
                // so the grid never keeps the previous folder's rows.
                ImageGridAdapter adapter = new ImageGridAdapter(MultiVideoSelectorActivity.this,
                        selectedFolderList);
                adapter.setCallback(MultiVideoSelectorActivity.this);
                imageList.setAdapter(adapter);

                String folderName = folderAdapter.getFolderName(i);
                topBar.setTopTitle(folderName);
                // The folder list becomes INVISIBLE here, while back hides the grid with GONE.
                // Back then shows the folder list again.
                folderList.setVisibility(View.INVISIBLE);
                imageList.setVisibility(View.VISIBLE);
            }
        });

        videoCutView = (MV_VideoCutView) findViewById(R.id.videoCutView);
        videoCutView.setOnCutClickListener(new MV_VideoCutView.OnCutListener() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onCancel() {
                // Posts the hide to the UI thread, so it works whichever thread the cut view calls
                // from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoCutView != null) {
                            videoCutView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onConfirm(VideoMediaItem videoModel) {
                // Adds the item only when both the strip and the returned item are non-null. A
                // null result still closes the cut view below.
                if (null != selectedList) {
                    if (null != videoModel) {
                        selectedList.addItem(videoModel);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoCutView != null) {
                            videoCutView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onRangeChanged(int progress, int startStep, int cutTime, int endStep, int cutNumber) {

            }
        });

    }


    private void bindFolders(VideoFolderList imageFolders) {
        // A null result shows a toast and leaves folderList without an adapter.
        if (imageFolders != null) {
            folderAdapter = new FolderListAdapter(MultiVideoSelectorActivity.this);
            folderAdapter.setListView(folderList);
            folderAdapter.setData(imageFolders);
            folderList.setAdapter(folderAdapter);
        } else {
            ToastUtils.showToast(MultiVideoSelectorActivity.this, "No Video in Sd!", Toast.LENGTH_SHORT);
        }
    }


    private void loadVideoFolders() {
        // The dialog is dismissed only inside the load callbacks below, so it stays up until a
        // result arrives.
        showProcessDialog();
        // API 10 and lower use VideoQueryTask. Newer versions use the VideoLoaderManager
        // singleton, where init must come before getInstance.
        if (Build.VERSION.SDK_INT <= 10) {
            VideoLoadConfig queryHelper = new VideoLoadConfig();
            VideoQueryTask loader = new VideoQueryTask(MultiVideoSelectorActivity.this, queryHelper);
            loader.setCallback(new VideoLoadCallback() {
                @Override
                public void onLoaded(VideoFolderList imageFoldersMap) {
                    bindFolders(imageFoldersMap);
                    dismissProcessDialog();
                }
            });
            loader.start();
        } else {
            VideoLoadConfig queryHelper = new VideoLoadConfig();
            VideoLoaderManager.init(MultiVideoSelectorActivity.this, queryHelper);
            VideoLoaderManager photoLoaderManage = VideoLoaderManager.getInstance();
            photoLoaderManage.setCallback(new VideoLoadCallback() {
                @Override
                public void onLoaded(VideoFolderList imageFolders) {
                    bindFolders(imageFolders);
                    // Shuts the manager down once its result is bound, so each load on newer APIs
                    // goes through init again.
                    VideoLoaderManager.shutdown();
                    dismissProcessDialog();
                }
            });
            photoLoaderManage.start();
        }
    }

    @Override
    public void onImageClick(VideoMediaItem item, View v) {
        // Null taps are ignored. A tap also does nothing while selectedList is null, even in cut
        // mode.
        if (null == item) {
            return;
        }
        if (item != null && null != selectedList) {
            if (cutMode) {
                if (videoCutView != null) {
                    // The item is handed to the cut view first. It reaches the selection only
                    // later, through onConfirm.
                    videoCutView.setVideoPath(item);
                    videoCutView.setVisibility(View.VISIBLE);
                }
            } else {
                selectedList.addItem(item);
            }
        }
    }

    @Override
    public boolean onItemLongClick(VideoMediaItem image, View v) {
        return false;
    }

    @Override
    public void onSelectionCleared() {


    }

    @Override
    public void onNoSelection() {
        // Shown when the user confirms with nothing selected.
        ToastUtils.showToast(MultiVideoSelectorActivity.this, "Please select at least one video!", Toast.LENGTH_SHORT);
    }

    @Override
    public void onMaxSelected(int max) {
        // Inserts the limit into the resource string. For example, max 5 fills the string's format
        // slot with 5.
        ToastUtils.showToast(MultiVideoSelectorActivity.this, String.format(
                getResources().getString(R.string.muti_video_warning_out_of_max), max), Toast.LENGTH_SHORT);
    }

    @Override
    public void onBackPressed() {
        // If the grid is showing, its adapter is dropped, the grid is hidden and the folder list
        // shown again. Otherwise the activity finishes.
        if (imageList.getVisibility() == View.VISIBLE) {
            imageList.setAdapter(null);
            imageList.setVisibility(View.GONE);
            folderList.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only runs when folders loaded non-null and an adapter was created. The list is detached
        // before the adapter is cleared.
        if (null != folderAdapter) {
            folderList.setAdapter(null);
            folderAdapter.clear();
        }

        // The player manager is a shared singleton that may be absent, so it is null-checked
        // before release.
        VideoPlayerManager glVideoPlayview = VideoPlayerManager.getInstance();
        if (null != glVideoPlayview) {
            glVideoPlayview.release();
        }

        if (videoCutView != null) {
            videoCutView.release();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops cut-view playback while the activity is paused. onResume starts it again.
        if (videoCutView != null) {
            videoCutView.pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoCutView != null) {
            videoCutView.resumePlayback();
        }
    }
}
