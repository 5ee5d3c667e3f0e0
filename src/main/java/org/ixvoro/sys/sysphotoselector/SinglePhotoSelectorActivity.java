package org.ixvoro.sys.sysphotoselector;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import beauty.musicvideo.videoeditor.videoshow.R;
import common.app.storage.AppStorage;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * Lets the user pick one photo: tap one in the grid of the device's photos, pick one in the
 * system gallery (request 1) or take one with the camera (request 2, written to
 * "<AppStorage root>/.tmpb/capture.jpg"). Subclasses read the results of requests 1 and 2 in
 * onActivityResult and get the photo through the on* hooks.
 */
public abstract class SinglePhotoSelectorActivity extends FragmentActivityTemplate_two {

    private static final int GRID_COLUMNS = 4;

    private View cameraButton;
    private PhotoAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_photo_selector);

        findViewById(R.id.back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        cameraButton = findViewById(R.id.photo_sel_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        findViewById(R.id.photo_sel_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        photoAdapter = new PhotoAdapter();
        GridView gridView = findViewById(R.id.photo_sel_grid);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoConfirmed(photoAdapter.getItem(position));
            }
        });
        loadPhotos();
    }

    /** Shows or hides the camera button; it is hidden until this is called with true. */
    public void setShowCamera(boolean show) {
        cameraButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Starts the camera app; the photo is written to the capture file, result request 2. */
    public void openCamera() {
        File dir = new File(AppStorage.getRootDir().getPath() + "/.tmpb/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "capture.jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            showErrorMessage(getString(R.string.warning_no_camera));
        }
    }

    /** Starts the system gallery to pick one image, result request 1. */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            showErrorMessage(getString(R.string.warning_no_gallery));
        }
    }

    public void showErrorMessage(String errMsg) {
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
    }

    /** The back button of the title bar; closes the screen. */
    public void onBackClicked() {
        finish();
    }

    /** A photo picked in the system gallery. */
    public abstract void onPhotoSelected(Uri uri);

    /** A photo tapped in this screen's grid. */
    public abstract void onPhotoConfirmed(Uri uri);

    /** A photo taken with the camera. */
    public abstract void onPhotoCaptured(Uri uri);

    /** A pick that gave no photo. */
    public abstract void onSelectFailed(String errMsg);

    /** Reads the device's photos, newest first, off the main thread. */
    private void loadPhotos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Uri> photos = queryPhotos();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.setPhotos(photos);
                    }
                });
            }
        }).start();
    }

    private List<Uri> queryPhotos() {
        List<Uri> photos = new ArrayList<>();
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(base, new String[]{MediaStore.Images.Media._ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                photos.add(ContentUris.withAppendedId(base, cursor.getLong(0)));
            }
        } catch (SecurityException e) {
            // Without the storage permission the grid stays empty; the gallery and camera still work.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }

    /** Square thumbnails of the photos, GRID_COLUMNS to a row. */
    private class PhotoAdapter extends BaseAdapter {
        private List<Uri> photos = new ArrayList<>();

        void setPhotos(List<Uri> photos) {
            this.photos = photos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Uri getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = ScreenUtils.getScreenWidth(SinglePhotoSelectorActivity.this) / GRID_COLUMNS;
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(SinglePhotoSelectorActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Glide.with(SinglePhotoSelectorActivity.this).load(photos.get(position))
                    .apply(new RequestOptions().centerCrop().override(size)).into(imageView);
            return imageView;
        }
    }
}
