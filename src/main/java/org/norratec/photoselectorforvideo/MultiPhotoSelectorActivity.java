/*
 * Abstract activity for picking images. onCreate loads media buckets in the background, and a
 * folder list shows them once the callback arrives. Tapping a folder opens that folder's images in
 * a pinned-header list; tapping an image adds it to a MultiImageListView selection strip. When a
 * folder is open, Back returns to the folder list; otherwise it finishes the activity. The chosen
 * items survive recreation under the "CHOSE_EXTRA" bundle key. Feedback from the strip (empty
 * confirmation, max count reached) is shown through ToastCompat.
 */
package org.norratec.photoselectorforvideo;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.base.BaseConfig;
import org.ixvoro.sys.base.ImageMediaItem;
import camera.best.libkirakriacamera.image.BitmapCache;
import org.norratec.photoselectorforvideo.library.PinnedHeaderListView;
import org.norratec.photoselectorforvideo.pick.BucketAdapter;
import org.norratec.photoselectorforvideo.pick.ItemClickListener;
import org.norratec.photoselectorforvideo.pick.MultiImageListView;
import org.norratec.photoselectorforvideo.pick.TopBar;
import org.norratec.photoselectorforvideo.pick.DateSectionAdapter;
import org.norratec.photoselectorforvideo.pick.loader.BucketDataSource;
import org.norratec.photoselectorforvideo.pick.loader.FolderLoadCallback;
import org.norratec.photoselectorforvideo.pick.loader.LegacyMediaLoader;
import org.norratec.photoselectorforvideo.pick.loader.MediaLoader;
import org.norratec.photoselectorforvideo.pick.loader.MediaSourceProvider;

public abstract class MultiPhotoSelectorActivity extends FragmentActivityTemplate_two
		implements TopBar.OnTopBarClickListener, ItemClickListener, MultiImageListView.OnChooseClickListener {
	public static int imageColumns = 4;
	public static int folderColumns = 4;
	private PinnedHeaderListView pinnedImageListView;
	private ListView folderListView;
	private TopBar topBar;
	
	private MultiImageListView selectedImageList;
	
	/**
	 * Stays null until showFolders receives a non-null data source; onDestroy checks for this
	 * before recycling bitmaps.
	 */
	private BucketAdapter folderAdapter;


	/**
	 * Must run after setContentView, since every view here is looked up by id; onCreate calls it
	 * before loadImages so the views exist when the load callback arrives.
	 */
	private void initViews() {
		topBar = (TopBar) findViewById(R.id.top_bar);

		topBar.setOnTopItemClickListener(this);
		topBar.setTopTitleGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		selectedImageList = (MultiImageListView) findViewById(R.id.lv_sel_image);
		selectedImageList.setOnChooseClickListener(this);

		folderListView = (ListView) findViewById(R.id.lv_folder);
		pinnedImageListView = (PinnedHeaderListView) findViewById(R.id.plv_image);

		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The folder's items come as a list of lists and are passed whole to a new
				// DateSectionAdapter, so each tap replaces the previous image adapter rather than
				// reusing it.
				List<List<ImageMediaItem>> itemListInFolder = folderAdapter.getItem(position);

				DateSectionAdapter adapter = new DateSectionAdapter(MultiPhotoSelectorActivity.this, itemListInFolder);
				adapter.setItemClickListener(MultiPhotoSelectorActivity.this);

				pinnedImageListView.setAdapter(adapter);
				String title = folderAdapter.getBucketTitle(position);
				topBar.setTopTitle(title);
				// The folder list is hidden with INVISIBLE here, while onBackPressed hides the
				// image list with GONE.
				folderListView.setVisibility(View.INVISIBLE);
				pinnedImageListView.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * A null data source means the load produced nothing; a toast is shown instead and
	 * folderAdapter keeps its earlier value.
	 */
	private void showFolders(BucketDataSource dataSource) {
		if (dataSource != null) {
			folderAdapter = new BucketAdapter(MultiPhotoSelectorActivity.this);
			folderAdapter.setListView(folderListView);

			folderAdapter.setDataSource(dataSource);
			folderListView.setAdapter(folderAdapter);
		} else {
			ToastCompat.showToast(MultiPhotoSelectorActivity.this, "No picture!", Toast.LENGTH_SHORT);
		}
	}

	private void loadImages() {
		showProcessDialog();
		// API 10 and below use LegacyMediaLoader per call; newer versions use the MediaLoader
		// singleton.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			MediaSourceProvider sourceProvider = new MediaSourceProvider();
			LegacyMediaLoader mediaLoader = new LegacyMediaLoader(MultiPhotoSelectorActivity.this, sourceProvider);
			mediaLoader.load(new FolderLoadCallback() {

				@Override
				public void onLoaded(BucketDataSource dataSource) {
					showFolders(dataSource);
					dismissProcessDialog();
				}

			});

			mediaLoader.execute();
		} else {
			MediaSourceProvider sourceProvider = new MediaSourceProvider();
			// init must come before getInstance; the release call in the callback pairs with it,
			// so every load starts from a fresh init.
			MediaLoader.init(MultiPhotoSelectorActivity.this, sourceProvider);
			MediaLoader mediaLoader = MediaLoader.getInstance();
			mediaLoader.load(new FolderLoadCallback() {

				@Override
				public void onLoaded(final BucketDataSource dataSource) {
					showFolders(dataSource);
					MediaLoader.release();
					dismissProcessDialog();
				}

			});

			mediaLoader.execute();
		}

	}

	@Override
	public void onItemClick(ImageMediaItem item, View expandView) {
		// Each tap is appended to the selection strip; any limit is enforced there and reported
		// back through onMaxCountReached.
		selectedImageList.addItem(item);
	}

	@Override
	public boolean onItemLongClick(ImageMediaItem item, View expandView) {
		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	public void onConfirmEmpty() {
		ToastCompat.showToastRes(this, R.string.warning_no_image, Toast.LENGTH_SHORT);
	}

	@Override
	public void onMaxCountReached(int maxCount) {
		// warning_out_of_max is a format string that takes maxCount as its argument, so a limit of
		// 9 is put into the message as 9.
		ToastCompat.showToast(this,String.format(getResources().getString(R.string.warning_out_of_max), maxCount),
				Toast.LENGTH_SHORT);
	}

	@Override
	public void onRightClick() {

	}

	/**
	 * Items are re-added in list order through the same addItem path as taps.
	 */
	protected void restoreChosenItems(List<ImageMediaItem> chosenItems) {
		for (ImageMediaItem item : chosenItems) {
			selectedImageList.addItem(item);
		}
	}

	@Override
	public void onBackPressed() {
		// A visible image list means a folder is open, so Back closes it and detaches its adapter
		// instead of finishing.
		if (pinnedImageListView.getVisibility() == View.VISIBLE) {
			pinnedImageListView.setAdapter(null);
			pinnedImageListView.setVisibility(View.GONE);
			folderListView.setVisibility(View.VISIBLE);
		} else
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_multi_photo_selector);
		setWindowMode(WINDOW_MODE_IMMERSIVE);
		BaseConfig.init();
		initViews();

		loadImages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is detached before its bitmaps are recycled, so the list does not draw
		// recycled bitmaps.
		if (folderAdapter != null) {
			folderListView.setAdapter(null);
			folderAdapter.recycleBitmaps();
		}
		// The shared bitmap cache is released even when no folders were ever shown.
		BitmapCache.getInstance().release();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onCreate, so selectedImageList already exists when the saved items
			// are re-added.
			ArrayList<ImageMediaItem> chosenItems = savedInstanceState
					.getParcelableArrayList("CHOSE_EXTRA");
			if(chosenItems != null)
				restoreChosenItems(chosenItems);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		List<ImageMediaItem> chosenItems = selectedImageList.getChoseList();
		if(chosenItems != null)
			outState.putParcelableArrayList("CHOSE_EXTRA", (ArrayList<? extends Parcelable>) chosenItems);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Valid only after onCreate, since selectedImageList is assigned in initViews.
	 */
	protected void setMaxCount(int maxCount) {
		selectedImageList.setMaxCount(maxCount);
	}
}
