/*
 * Lets the user pick several videos from folders on the device. Loaded folders fill a ListView;
 * tapping a folder hides the list and shows a VideoGridFragment with that folder's videos. Each
 * video the grid reports as selected goes into the VideoChooseBarView, and the count label is
 * rebuilt from the selected-count format, the bar's item count and maxCount. The OK button passes
 * confirmation to the bar, while the back button either returns from the grid to the list or
 * finishes. Folders load through VideoQueryTask on API level 10 and below and through
 * VideoLoaderManager above it; VideoMediaObserver observation follows the activity lifecycle.
 */
package org.ixvoro.sys.sysvideoselector;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.video.service.VideoFolderList;
import org.ixvoro.sys.video.service.VideoLoadCallback;
import org.ixvoro.sys.video.service.VideoLoadConfig;
import org.ixvoro.sys.video.service.VideoLoaderManager;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.sys.video.service.VideoMediaObserver;
import org.ixvoro.sys.video.service.VideoQueryTask;
import org.ixvoro.sys.video.view.VideoChooseBarView;
import org.ixvoro.sys.video.view.VideoFolderAdapter;

public class MultiVideoSelectorActivity extends FragmentActivityTemplate_two
		implements VideoGridFragment.VideoSelectionListener, VideoChooseBarView.VideoChooseListener {

	ListView listView;
	VideoFolderAdapter folderAdapter;
	VideoChooseBarView chooseBarView;
	VideoGridFragment gridFragment;
	ImageView backButton;
	TextView titleView;
	/**
	 * Format string read from R$string.video_photo_selected and filled with the selected count and
	 * maxCount.
	 */
	String selectedFormat;
	Button okButton;
	TextView countView;

	/**
	 * Passed as the second argument of every count-label format call.
	 */
	int maxCount = 9;
	int minCount = 1;

	/**
	 * Builds a new adapter for each loaded result and attaches it to the list; a null result only
	 * shows a toast and leaves the current adapter in place.
	 */
	private void showFolders(VideoFolderList roots) {
		if (roots != null) {
			Log.v("lb", String.valueOf(roots.getFolderLists().size()));
			folderAdapter = new VideoFolderAdapter(this);
			if (listView != null)
				folderAdapter.setListView(listView);
			folderAdapter.setFolderList(roots);
			listView.setAdapter(folderAdapter);
		} else
			Toast.makeText(MultiVideoSelectorActivity.this, "No picture!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Both chosen-result callbacks are empty, so the activity takes no action of its own when they
	 * fire.
	 */
	@Override
	public void onUrisChosen(List<Uri> uris) {

	}

	@Override
	public void onItemsChosen(List<Uri> uris, List<VideoMediaItem> videos) {
	}

	@Override
	public void onVideoItemSelected(VideoMediaItem item) {
		// The item is added before the count is read so the label includes it; a bar holding two
		// items becomes three and the format receives (3, 9).
		chooseBarView.addItem(item);
		String str = String.format(selectedFormat, chooseBarView.getItemCount(), maxCount);
		countView.setText(str);
	}

	/**
	 * Called by the choose bar when its contents change, and recomputes the label the same way a
	 * selection does.
	 */
	@Override
	public void onCountChanged() {
		String str = String.format(selectedFormat, chooseBarView.getItemCount(), maxCount);
		countView.setText(str);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title removal has to be requested before setContentView, because the platform rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R$layout.b_video_activity_ps_multi_selector);

		VideoMediaObserver.startObserving();

		listView = (ListView) findViewById(R$id.video_sel_listView1);
		okButton = (Button) findViewById(R$id.video_sel_btOK);

		selectedFormat = getResources().getString(R$string.video_photo_selected);
		countView = (TextView) findViewById(R$id.video_sel_tx_middle);
		// The label starts at zero selected out of maxCount before any folder has loaded.
		String str = String.format(selectedFormat, 0, maxCount);
		countView.setText(str);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// chooseBarView is assigned further down in onCreate; this listener reads the
				// field only when clicked, so it is set by then.
				chooseBarView.confirm();
			}
		});

		// API level 10 and below use a one-off query task; newer levels use the loader manager
		// singleton.
		if (Build.VERSION.SDK_INT <= 10) {
			VideoLoadConfig config = new VideoLoadConfig();
			VideoQueryTask task = new VideoQueryTask(getContext(), config);
			task.setCallback(new VideoLoadCallback() {

				@Override
				public void onLoaded(VideoFolderList roots) {
					showFolders(roots);
					dismissProcessDialog();
				}
			});
			task.start();
		} else {
			VideoLoadConfig config = new VideoLoadConfig();
			// The singleton is initialised with this activity and config before getInstance is
			// read.
			VideoLoaderManager.init(this, config);
			VideoLoaderManager manager = VideoLoaderManager.getInstance();
			manager.setCallback(new VideoLoadCallback() {

				@Override
				public void onLoaded(VideoFolderList roots) {
					showFolders(roots);
					// The manager is shut down inside its own callback, after the folders have
					// been passed to the list.
					VideoLoaderManager.shutdown();
					dismissProcessDialog();
				}
			});
			manager.start();

			// The progress dialog is shown after the load starts and is dismissed from the load
			// callback.
			showProcessDialog();

			setupDefaults();
			finishTemplateSetup();
		}

		titleView = (TextView) findViewById(R$id.video_sel_tx_title);
		backButton = (ImageView) findViewById(R$id.video_sel_btBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A visible folder list means the user is at the top level, so back leaves the
				// activity.
				if (listView.getVisibility() == View.VISIBLE) {
					finish();
				} else if (!gridFragment.isHidden()) {
					// go back from the video grid to the folder list
					titleView.setText(getResources().getString(R$string.video_lib_album));
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					// The grid is released and re-bound to this activity before being hidden, in
					// the same way as the reuse path in the folder click handler.
					gridFragment.release();
					gridFragment.setActivityCallback(MultiVideoSelectorActivity.this);
					fragmentTransaction.hide(gridFragment);
					fragmentTransaction.commit();

					listView.setVisibility(View.VISIBLE);
				}
			}
		});
		chooseBarView = (VideoChooseBarView) findViewById(R$id.video_sel_ChooseBarView1);
		chooseBarView.setOnChooseClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item at a position is that folder's video list, and it is passed
				// unchanged to the grid.
				List videos = (List) folderAdapter.getItem(position);
				if (gridFragment == null) {
					gridFragment = new VideoGridFragment();
					gridFragment.setActivityCallback(MultiVideoSelectorActivity.this);
					gridFragment.setSelectionListener(MultiVideoSelectorActivity.this);
					gridFragment.setVideoList(videos, false);
					// First folder tap: create the fragment, wire both callbacks and add it to the
					// container; commitAllowingStateLoss avoids an exception if the activity state
					// was already saved.
					getSupportFragmentManager().beginTransaction().add(R$id.video_sel_container, gridFragment).commitAllowingStateLoss();
				} else {
					// reuse the existing grid fragment for the newly chosen folder
					gridFragment.release();
					gridFragment.setActivityCallback(MultiVideoSelectorActivity.this);
					// The second argument is true only when an existing fragment is refilled and
					// false when it is first created.
					gridFragment.setVideoList(videos, true);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.show(gridFragment);
					fragmentTransaction.commit();
				}
				String folderName = folderAdapter.getFolderName(position);
				titleView.setText(folderName);

				// Hiding the list makes the back button take the grid branch instead of finishing.
				listView.setVisibility(View.INVISIBLE);
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu.
		return true;
	}

	@Override
	protected void onDestroy() {

		// Observation stops, then each component is released and nulled before super.onDestroy;
		// the null checks cover an adapter that never loaded and a grid that was never opened.
		VideoMediaObserver.stopObserving();
		if (folderAdapter != null)
			folderAdapter.release();
		folderAdapter = null;
		if (gridFragment != null)
			gridFragment.release();
		gridFragment = null;

		if (chooseBarView != null)
			chooseBarView.release();
		chooseBarView = null;

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Observation resumes on every start and pauses in onStop.
		VideoMediaObserver.startObserving();
		super.onStart();
	}

	@Override
	protected void onStop() {
		VideoMediaObserver.stopObserving();
		super.onStop();
	}

	/**
	 * Returns the activity itself; VideoQueryTask receives it as its context.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Empty hook, called on the loader-manager path just before finishTemplateSetup.
	 */
	public void setupDefaults() {
	}

}
