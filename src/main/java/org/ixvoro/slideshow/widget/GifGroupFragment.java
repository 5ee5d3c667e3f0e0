package org.ixvoro.slideshow.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import com.weldelix.musiclibrary.content.SqliteCursorLoader;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;

/**
 * One page of the maker's GIF store: the valid GIFs of one group of Gif_ResourceInfo. GIFs not yet
 * downloaded download on a tap; a downloaded one is picked as in the other GIF lists.
 */
public class GifGroupFragment extends CursorGridFragment {
    private static final String ARG_GROUP = "group";

    private GiphyAdapter adapter;

    public static GifGroupFragment newInstance(String group) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP, group);
        GifGroupFragment fragment = new GifGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected GiphyAdapter createAdapter() {
        if (adapter == null) {
            adapter = new GiphyAdapter();
        }
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SqliteCursorLoader(getContext(), GifSQLiteDBHelper.GIF_ONLINE_TABLE, null,
                "(_group=? AND valid=1)", new String[]{getArguments().getString(ARG_GROUP)}, null, null,
                GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, GifSQLiteDBHelper.getInstance(getContext()));
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // The store itself has no buttons to the other stores.
        root.findViewById(R.id.gif_store_buttons).setVisibility(View.GONE);
        super.onViewCreated(root, savedInstanceState);
    }
}
