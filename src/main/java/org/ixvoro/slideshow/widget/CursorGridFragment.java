/*
 * Shows rows from a cursor loader as a four-column staggered grid of DownloadedSticker items and
 * pages them into the adapter 25 at a time through XRefreshView's pull-up "load more".
 * onViewCreated sets up the views and starts loader 0. onLoadFinished keeps the cursor in a field
 * and fills or refreshes the first page. The load-more listener later reads further rows from that
 * same cursor. The code calls createAdapter() many times and relies on getting the same adapter
 * back each time. Tapping an item whose download state is 0 records it in history and returns its
 * path and type to the calling activity.
 */
package org.ixvoro.slideshow.widget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.weldelix.musiclibrary.ui.BaseActivity;
import com.weldelix.musiclibrary.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.HistoryCursorLoader;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.useless.ISlideShowWidget;
import org.ixvoro.videoeffect.widget.EffectItemListener;
import org.ixvoro.videoeffect.widget.RecyclerTouchListener;

public abstract class CursorGridFragment<T extends ItemListAdapter<DownloadedSticker, ItemListAdapter.ItemViewHolder>> extends Fragment implements EffectItemListener, androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, ISlideShowWidget {

    /**
     * Logs one Flurry event whose only parameter uses the event name as its key.
     */
    private void reportEvent(String event, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(event, value);
        com.flurry.android.FlurryAgent.logEvent(event, params);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // The reference is only dropped, not closed. Load-more returns early while the field is
        // null.
        cursor = null;
    }

    @Override
    public void onSingleTap(RecyclerView.ViewHolder vh, int position) {
        // getItem returns null for positions outside the list, such as the footer, so those taps
        // end here.
        DownloadedSticker sticker = createAdapter().getItem(position);
        if (sticker == null) {
            return;
        }
        // Only items with download state 0 are returned. Taps on any other item are ignored.
        if (sticker.getDownloadState() == 0) {
            HistoryCursorLoader.updateHistory(getContext(), sticker.getFilePath());
            // The activity's own launch intent is reused as the result, so its existing extras go
            // back together with the path and type.
            Intent result = getActivity().getIntent();
            result.putExtra("filePath", sticker.getFilePath());
            result.putExtra("fileType", sticker.getFileType());
            // finish() does not stop this method, so the analytics event below is still logged.
            finishWithResult(result);
            reportEvent("GIF", sticker.getName());
        }
    }

    @Override
    public void onTouchUp(RecyclerView.ViewHolder vh) {

    }

    @Override
    public void onLongPress(RecyclerView.ViewHolder vh, int position) {
    }


    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, final Cursor data) {
        // A replaced cursor is closed only when the new one is a different object. Closing a
        // redelivered cursor would break the list that still reads from it.
        if (cursor != null && cursor != data) {
            cursor.close();
        }
        cursor = data;

        // A null result leaves the current list untouched.
        if (cursor == null) {
            return;
        }

        Logger.debug("Loader", "onLoadFinished: " + cursor.getCount());


        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            // The refresh covers at least a page and at most the rows available. With 60 items
            // shown and 100 rows, min(max(25,60),100) = 60, so the items already loaded are
            // refreshed in place. With 10 shown and 8 rows, the count is min(25,8) = 8.
            int count = Math.min(Math.max(25, createAdapter().getAdapterItemCount()), cursor.getCount());
            // Adapter changes are posted to the main thread in order: the adds and sets first,
            // then the trim, then the load-complete flag.
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < count; i++) {
                // The row is read now, while the cursor sits on row i. The runnable captures the
                // built object, so moving the cursor later does not affect it.
                final DownloadedSticker info = DownloadedSticker.fromCursor(cursor);

                final int position = i;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An existing slot is replaced, and a slot past the end is appended at
                        // this position.
                        if (createAdapter().getAdapterItemCount() <= position) {
                            createAdapter().addItem(info, position);
                        } else {
                            createAdapter().setItem(position, info);
                        }
                    }
                });
                cursor.moveToNext();
            }
            // Entries past the new cursor's end are gone from the data, so they leave the list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs after every queued add and set. With 40 items shown and count 30,
                    // the last 10 are removed from the end.
                    while (createAdapter().getAdapterItemCount() > count) {
                        createAdapter().removeItem(createAdapter().getAdapterItemCount() - 1);
                    }
                }
            });
            // Fewer than 25 rows means no further page exists, so the footer is marked complete.
            if (count < 25) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshView != null) {
                            refreshView.setLoadComplete(true);
                        }
                    }
                });
            }
        }

        ((BaseActivity) getActivity()).dismissLoading();
    }

    /**
     * Subclasses call this to return a selection. It sets RESULT_OK with the given intent and
     * finishes the host activity.
     */
    protected void finishWithResult(Intent intent) {
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Holds the latest loader cursor and is the row source for load-more. It is null before the
     * first load and after a reset or destroy.
     */
    private Cursor cursor;
    private RecyclerView recyclerView;
    protected XRefreshView refreshView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not applied against
        // the container.
        View root = inflater.inflate(R.layout.fragment_filter_grid, null);
        recyclerView = root.findViewById(R.id.recyclerView);
        refreshView = root.findViewById(R.id.refreshView);
        return root;
    }

    /**
     * Drops the cursor, which its loader closes (after a rotation the loader delivers it again to
     * the new fragment), and detaches the adapter from the list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Only pull-up paging is enabled. Pull-down refresh is off.
        refreshView.setPullLoadEnable(true);
        refreshView.setPullRefreshEnable(false);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.item_spacing)));
        // This must be the same instance that the loader and load-more callbacks later update
        // through createAdapter().
        recyclerView.setAdapter(createAdapter());
        // This fragment is passed as the EffectItemListener, so onSingleTap, onLongPress and
        // onTouchUp here receive the grid's gestures.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), this));
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        createAdapter().setCustomLoadMoreView(new XRefreshViewFooter(getContext()));
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onLoadMore(boolean isSilence) {
                // The page load is posted to the current thread's looper rather than run inside
                // the refresh callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (cursor == null) {
                            return;
                        }
                        int total = cursor.getCount();
                        // The next page starts after the items already shown. With 50 shown and 60
                        // rows, the cursor moves to row 50 and min(10,25) = 10 items are appended.
                        int start = createAdapter().getAdapterItemCount();
                        // moveToPosition fails once start reaches the row count, so the else
                        // branch marks loading complete.
                        if (cursor.moveToPosition(start) && total > start) {
                            int count = Math.min(total - start, 25);
                            for (int i = 0; i < count; i++) {
                                DownloadedSticker info = DownloadedSticker.fromCursor(cursor);
                                createAdapter().addItem(info, createAdapter().getAdapterItemCount());
                                cursor.moveToNext();
                            }
                            refreshView.stopLoadMore();
                        } else {
                            refreshView.setLoadComplete(true);
                        }
                    }
                });
            }
        });

        ((BaseActivity) getActivity()).showLoading();
        // Loader id 0 gets the fragment arguments, and the subclass's onCreateLoader builds the
        // loader from them. Results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    /**
     * Called repeatedly throughout this class, so it must return the same adapter instance on
     * every call.
     */
    protected abstract T createAdapter();
}
