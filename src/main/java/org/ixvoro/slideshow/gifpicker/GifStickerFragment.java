/*
 * Shows downloadable GIF stickers grouped by category and hands the chosen one back. A loader
 * reads valid, grouped rows of the entry table, and onLoadFinished refills categories, the list
 * given to the adapter in onCreate, then refreshes the adapter. A click goes to returnSticker, and
 * so does a finished or cancelled download outside the home flow. returnSticker then either opens
 * the video selector, when opened from home, or records history and finishes the host with
 * RESULT_OK. A completed download waits in pendingSticker until the progress dialog closes.
 */
package org.ixvoro.slideshow.gifpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.weldelix.musiclibrary.content.SqliteCursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.activity.GifLibraryActivity;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.database.HistoryCursorLoader;
import org.ixvoro.slideshow.download.DownloadProgressDialog;
import org.ixvoro.slideshow.stickerpicker.GifDownloadAdapter;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.useless.ISlideShowGifFragment;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;

public class GifStickerFragment extends Fragment implements GifDownloadAdapter.StickerListener, ISlideShowGifFragment {

    private DownloadProgressDialog downloadDialog;
    private GifDownloadAdapter adapter;

    private DownloadedSticker pendingSticker;

    private Activity attachedActivity;
    /**
     * Entries in categoryNames and categories are added and cleared together, one name per
     * category; the names list serves the membership test.
     */
    private List<String> categoryNames = new ArrayList<>();
    private List<GifDownloadAdapter.DataItem> categories = new ArrayList<>();

    /**
     * Set from the is_fromhome argument in onCreateView; it decides whether a pick opens the
     * selector or is returned to the host.
     */
    private boolean fromHome = false;
    LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only rows with a non-null _group and valid=1 are loaded, ordered by group_sort, so
            // rows the online merge marked invalid stay hidden.
            return new SqliteCursorLoader(
                    getHostActivity(),
                    GifSQLiteDBHelper.GIF_ONLINE_TABLE,
                    PROJECTION_COLUMNS,
                    "(_group IS NOT NULL AND valid=1)",
                    null,
                    null,
                    "group_sort",
                    GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI,
                    GifSQLiteDBHelper.getInstance(getHostActivity().getApplicationContext()));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null, closed or empty cursor skips the rebuild and leaves the current categories
            // on screen.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Both lists start over, so a reload rebuilds the categories instead of adding
                // them again. The branches below look groups up in categories by name.
                categoryNames.clear();
                categories.clear();
                do {
                    String group = cursor.getString(cursor.getColumnIndex("_group"));
                    if (!TextUtils.isEmpty(group)) {
                        // Groups match by exact name. Example: rows with groups A, A, B give
                        // category A with two stickers and B with one, in first-seen order, which
                        // is group_sort order.
                        if (categoryNames.contains(group)) {
                            int pos = 0;
                            // Every name in categoryNames was added together with a category of
                            // the same name, so this search finds it.
                            while (pos < categories.size()
                                    && !categories.get(pos).getGroupName().equals(group))
                                pos++;
                            if (pos < categories.size()) {
                                GifDownloadAdapter.DataItem category = categories.get(pos);
                                List<DownloadedSticker> items = category.getStickers();
                                if (items == null)
                                    category.setStickers(items = new ArrayList());
                                items.add(DownloadedSticker.fromCursor(cursor));
                            }

                        } else {
                            GifDownloadAdapter.DataItem category = new GifDownloadAdapter.DataItem();
                            category.setGroupName(group);

                            categories.add(category);
                            categoryNames.add(group);

                            List<DownloadedSticker> items = category.getStickers();
                            if (items == null)
                                category.setStickers(items = new ArrayList());
                            items.add(DownloadedSticker.fromCursor(cursor));
                        }
                    }
                } while (cursor.moveToNext());
                // The loader owns the cursor: it closes it when it delivers the next one or is
                // reset, and delivers it again to the fragment made after a rotation.

                if (adapter != null) {
                    adapter.refreshData();
                }
            } else {
                // Only when nothing was loaded and there is no network is the user told to check
                // it.
                if (!isNetworkAvailable(getHostActivity()))
                    ToastUtils.showToastText(getHostActivity(), "check network", Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * _group must stay in this list because onLoadFinished reads it by name.
     */
    private static final String[] PROJECTION_COLUMNS = new String[]{
            "title",
            "_data",
            "url",
            "icon_url",
            "download_state",
            "file_type",
            "_group",
            "image_url"
    };

    @Override
    public void onStickerClick(DownloadedSticker sticker) {
        returnSticker(sticker);
    }

    private void returnSticker(DownloadedSticker sticker) {
        // Both branches end by reporting the pick as a GIF event.
        if (fromHome) {
            Intent intent = new Intent(getActivity(), TemplateMultiVideoSelectorActivity.class);
            intent.putExtra("menu_mode", 1);
            intent.putExtra("bottom_type", VideoEditorActivity.EditTab.Gif.ordinal());
            intent.putExtra("fileType", sticker.getFileType());
            intent.putExtra("filePath", sticker.getFilePath());
            startActivity(intent);
        } else {
            // The pick is saved before the result is returned, and the notification lets an open
            // history list reload.
            HistoryCursorLoader.updateHistory(getHostActivity(), sticker.getFilePath());
            if (getHostActivity() != null) {
                // The host's own launching intent is reused as the result, with filePath and
                // fileType added.
                Intent intent = getHostActivity().getIntent();
                intent.putExtra("filePath", sticker.getFilePath());
                intent.putExtra("fileType", sticker.getFileType());
                getHostActivity().setResult(Activity.RESULT_OK, intent);
                getHostActivity().finish();
            }
        }
        reportEvent("GIF", sticker.getName());
    }

    @Override
    public void onProgress(int progress) {
        if (downloadDialog != null) {
            // Download progress fills only the first 30 units of the dialog: 50 becomes 15 and 100
            // becomes 30, and the int cast truncates 99 to 29.
            downloadDialog.updateProgress((int) (progress / 100f * 30));
        }
    }

    @Override
    public void onDownloadComplete(DownloadedSticker sticker) {
        // Not returned yet; the dialog listener delivers it when the dialog finishes or is
        // cancelled.
        pendingSticker = sticker;
    }

    @Override
    public void onStickerReady() {
        if (downloadDialog != null) {
            downloadDialog.show();
        }
    }

    @Override
    public void onDownloadStarted() {
        if (getHostActivity() instanceof GifLibraryActivity) {
            ((GifLibraryActivity) getHostActivity()).refreshCurrentPage();
        }
    }

    @Override
    public void onDownloadFailed() {
        if (downloadDialog != null) {
            downloadDialog.resetDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept as the fallback that getHostActivity uses while getActivity returns null.
            attachedActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, so a recreated view only reattaches it
        // to a new RecyclerView.
        adapter = new GifDownloadAdapter(getHostActivity());
        adapter.setListener(this);
        adapter.setItems(categories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getHostActivity());
        View rootView = layoutInflater.inflate(R.layout.layout_gifdownloadlist_fragment, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        list.setAdapter(adapter);

        initDownloadDialog();

        // initLoader with id 1 reuses an existing loader, which delivers its last cursor again
        // instead of querying anew.
        getLoaderManager().initLoader(1, getArguments(), loaderCallbacks);
        fromHome = getArguments().getBoolean("is_fromhome", false);
        return rootView;
    }

    private void initDownloadDialog() {
        downloadDialog = new DownloadProgressDialog(getHostActivity(), "gif");
        downloadDialog.setListener(new DownloadProgressDialog.DownloadListener() {
            @Override
            public void onFinished(boolean keepOpen) {
                if (!keepOpen) {
                    // When the dialog closes, the pending sticker is returned only outside the
                    // home flow, and it is cleared either way.
                    if (pendingSticker != null && !fromHome) {
                        returnSticker(pendingSticker);
                    }
                    pendingSticker = null;
                    if (fromHome) {
                        downloadDialog.showCancelButton(0);
                    }
                }
                // The dialog is reset whether or not it stays open.
                downloadDialog.resetDialog();

            }

            @Override
            public void cancel(boolean cancelled) {
                // Cancelling returns the pending sticker by the same rule as a finished download,
                // but does not reset the dialog.
                if (pendingSticker != null && !fromHome) {
                    returnSticker(pendingSticker);
                }
                pendingSticker = null;
                if (fromHome) {
                    downloadDialog.showCancelButton(0);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.destroy();
        }

        categories.clear();
        categories = null;
        attachedActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (downloadDialog != null) {
            // A new dialog is created by the next onCreateView, so the old one is dismissed along
            // with its view.
            downloadDialog.dismiss();
        }
    }

    /**
     * Returns getActivity, otherwise the Activity saved in onAttach, or null when neither is set.
     */
    private Activity getHostActivity() {
        if (getActivity() != null)
            return getActivity();
        else
            return attachedActivity != null ? attachedActivity : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean hasNetConnection = false;

        // A missing service, no active network or any exception from the service all count as no
        // network.
        if (conMan != null) {
            try {
                NetworkInfo iNetInfo = conMan.getActiveNetworkInfo();
                if (iNetInfo != null) {
                    hasNetConnection = iNetInfo.isAvailable();
                }
            } catch (Exception e) {
                hasNetConnection = false;
            }
        }
        return hasNetConnection;
    }

    /**
     * Logs one event named after category, with one parameter that maps category to name, for
     * example GIF to the sticker's name.
     */
    private void reportEvent(String category, String name) {
        Map<String, String> param = new HashMap<>();
        param.put(category, name);
        FlurryAgent.logEvent(category, param);
    }

    @Override
    public void issgfa() {}

    @Override
    public void issgfb() {}

    @Override
    public void issgfc() {}

}
