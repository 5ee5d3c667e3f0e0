/*
 * Base screen for choosing one video: it lists device videos in a single-choice VideoGridFragment
 * and offers camera capture and gallery pick buttons. onCreate goes fullscreen and calls
 * initViews, which starts the media observer, binds the views and loads the video folders on a
 * background thread, and then runs the template setup steps. Grid taps go through
 * onVideoItemSelected to three overridable hooks, while camera and gallery results return through
 * onActivityResult, request code 2 for capture and 1 for pick, to the abstract methods a subclass
 * supplies. The media observer is stopped in both onStop and onDestroy.
 */
package org.ixvoro.videoeffect.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.sysvideoselector.VideoGridFragment;
import org.ixvoro.sys.video.service.VideoFolderList;
import org.ixvoro.sys.video.service.VideoLoadConfig;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.sys.video.service.VideoMediaObserver;
import org.ixvoro.sys.video.view.VideoFolderAdapter;
import org.ixvoro.videoeffect.R;

public abstract class VideoSelctBaseActivity extends FragmentActivityTemplate_two implements VideoGridFragment.VideoSelectionListener {

    ListView listView;
    TextView titleView;
    public ImageView captureButton;
    public ImageView pickButton;
    VideoFolderAdapter videoAdapter;
    GridView gridView;

    /**
     * Created when the first video list arrives and reused on later loads; released in onDestroy.
     */
    VideoGridFragment selectorFragment = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key; other keys go to the base handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Code 2 is sent by openCamera; the result is read from the fixed temp file that
        // openCamera asked the camera to write to.
        if (requestCode == 2) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/.tmpb/video_tmp.mp4";
            Uri videoFileUri = Uri.fromFile(new File(path));
            if (videoFileUri != null) {
                handleCapturedVideo(videoFileUri);
            } else if (data.getExtras() != null) {
                Uri uri = IntentUtils.getUriFromIntent(data);
                handleCapturedVideo(uri);
            } else {
                showErrorMessage(getResources().getString(R.string.video_pic_not_exist));
            }
        }

        if (requestCode == 1) {
            // Code 1 is sent by the gallery button. The URI comes from getData, with IntentUtils
            // reading the extras when getData is null; no URI at all leads to showPickError.
            final Uri videoUri = data.getData();
            if (videoUri == null && data.getExtras() != null) {
                Uri uri = IntentUtils.getUriFromIntent(data);
                if (uri == null) {
                    showPickError(getResources().getString(R.string.video_take_pic_fail));
                } else {
                    handlePickedVideo(uri);
                }
            } else {
                if (videoUri == null) {
                    showPickError(getResources().getString(R.string.video_take_pic_fail));
                } else {
                    handlePickedVideo(videoUri);
                }
            }
        }
    }

    public abstract void showErrorMessage(String message);

    public abstract void handleCapturedVideo(Uri videoFileUri);

    public abstract void showPickError(String exception);

    public abstract void handlePickedVideo(Uri videoFileUri);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must precede setContentView, or Android throws when the feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_selector);

        // Views and the background load start first; the template steps follow, with onPostInit as
        // a subclass hook between them.
        initViews();
        prepareTemplate();
        onPostInit();
        finishTemplateSetup();
    }

    public void onPostInit() {

    }

    @Override
    protected void onDestroy() {

        // The observer is stopped before the fragment and the adapter are released.
        VideoMediaObserver.stopObserving();

        if (selectorFragment != null) {
            selectorFragment.release();
            selectorFragment = null;
        }

        if (listView != null) {
            listView.removeAllViewsInLayout();
        }
        listView = null;

        if (videoAdapter != null) {
            videoAdapter.release();
        }
        videoAdapter = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        onTemplatePause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        VideoMediaObserver.stopObserving();
        super.onStop();
    }

    @Override
    public void onVideoItemSelected(VideoMediaItem videoMediaItem) {

        // The grid item's file path becomes a file URI, and the item's own URI is passed as the
        // cover URI; the hooks run in this order and do nothing unless overridden.
        final Uri videoUri = Uri.fromFile(new File(videoMediaItem.getPath()));
        onVideoSelectedHook(videoUri);
        onVideoReadyHook(videoUri, videoMediaItem.getUri());
        onItemSelectedHook(videoMediaItem);
    }

    public void onVideoSelectedHook(Uri videoUri) {

    }

    public void onVideoReadyHook(Uri videoUri, Uri coverUri) {

    }

    public void onItemSelectedHook(VideoMediaItem videoMediaItem) {
    }

    public void openCamera() {
        // Without mounted external storage the button does nothing and no message is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/.tmpb/");
            if (!file.exists()) {
                file.mkdirs();
            }

            File videoFile = new File(file, "video_tmp.mp4");

            // Removes a previous capture so the file found at this path afterwards comes from this
            // capture; a failed delete is ignored.
            if (videoFile.exists()) {
                try {
                    videoFile.delete();
                } catch (Exception e) {
                }
            }

            Uri videoFileUri = Uri.fromFile(videoFile);
            try {
                Intent it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                it.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
                // Request code 2 routes the result to the capture branch; a launch failure, such
                // as no app handling video capture, reaches showErrorMessage.
                startActivityForResult(it, 2);
            } catch (Exception e) {
                showErrorMessage(e.toString());
            }
        }
    }

    private void onVideoListLoaded(final VideoFolderList list) {

        // A null list leaves the grid as it is; otherwise the folder lists are flattened into one
        // list in folder order.
        if (list != null) {
            List<List<VideoMediaItem>> videoLists = list.getFolderLists();
            final List<VideoMediaItem> videoMediaItems = new ArrayList<VideoMediaItem>();
            for (int i = 0; i < videoLists.size(); i++) {
                videoMediaItems.addAll(videoLists.get(i));
            }


            // First load: create the fragment, wire its callbacks and add it to the container.
            // commitAllowingStateLoss is used because the load finishes asynchronously and may
            // land after the activity saved its state, where a plain commit throws.
            if (selectorFragment == null) {
                selectorFragment = new VideoGridFragment();
                selectorFragment.setSingleChoice(true);
                selectorFragment.setSelectionListener(this);
                selectorFragment.setActivityCallback(this);
                selectorFragment.setVideoList(videoMediaItems, false);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.video_sel_container, selectorFragment);
                transaction.commitAllowingStateLoss();
            } else {
                // Later loads clear the previous selection, replace the list and show the fragment
                // again.
                if (selectorFragment != null) {
                    selectorFragment.clearSelection();
                    selectorFragment.setSelectionListener(this);
                    selectorFragment.setVideoList(videoMediaItems, true);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.show(selectorFragment);
                    transaction.commit();
                }
            }
        }
    }

    private void initViews() {
        // Observing starts here, once per onCreate.
        VideoMediaObserver.startObserving();

        if (listView != null) {
            listView.removeAllViewsInLayout();
        }
        listView = null;
        gridView = (GridView) findViewById(R.id.video_sel_gridView);
        listView = (ListView) findViewById(R.id.video_sel_listView1);
        titleView = (TextView) findViewById(R.id.video_sel_tx_title);

        captureButton = (ImageView) findViewById(R.id.video_sel_single_selector_camera);
        captureButton.setOnClickListener(new CaptureClickListener());
        pickButton = (ImageView) findViewById(R.id.video_sel_single_selector_gallery);
        pickButton.setOnClickListener(new PickClickListener());

        VideoLoader loader = new VideoLoader();
        loader.setCallback(new VideoLoadCallback() {
            @Override
            public void onLoaded(final VideoFolderList list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onVideoListLoaded(list);
                    }
                });
            }
        });
        // Folders load on a plain background thread; onVideoListLoaded, which adds the fragment and
        // updates its list, runs on the main thread.
        new Thread(loader).start();
    }

    protected interface VideoLoadCallback {
        public void onLoaded(VideoFolderList list);
    }

    class VideoLoader implements Runnable {

        public VideoLoadCallback callback;

        public void setCallback(VideoLoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {

            VideoLoadConfig loadConfig = new VideoLoadConfig();
            // Runs on the loader thread; the callback is invoked even when the list is null, which
            // onVideoListLoaded ignores.
            VideoFolderList list = loadConfig.loadFolders(VideoSelctBaseActivity.this);
            if (callback != null) {
                callback.onLoaded(list);
            }
        }
    }

    private class CaptureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openCamera();
        }
    }

    private class PickClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                // Request code 1 routes the result to the pick branch; launch failures go to
                // showPickError.
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                showPickError(e.toString());
            }
        }
    }
}
