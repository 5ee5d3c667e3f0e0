/*
 * Shows the online sticker categories in a two-column staggered grid below a banner row.
 * onCreateView reads the mode and initial index from the arguments, finds the views and calls
 * setupList. setupList uses the categories the StickerManager already has. With none, it fetches
 * the config online, stores it with a timestamp, reloads the manager, and then runs itself again.
 * Tapping a category opens OnlineDownloadView with the category description. Mode 1 starts it from
 * the activity for a result, and mode 2 starts it plainly, each with its own download_into value.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.image.ToastUtils;

public class StickerOnlineFragment extends Fragment implements View.OnClickListener, IStickerOnline {

    private Context context = null;
    private View backButton = null;
    private View clickableView = null;

    private RecyclerView recyclerView = null;
    private ProgressBar progressBar = null;

    private List<StickerCategory> stickers = null;
    private StickerListAdapter adapter = null;

    /**
     * Defaults to 1. Clicks do something only in mode 1 or 2.
     */
    private int mode = 1;
    private int initIndex = 0;
    private int screenWidth = 0;

    private static void saveLastUpdateTime(Context context) {
        // Stores the current time as epoch milliseconds, written as a decimal string.
        PreferenceHelper.setPreference(context, "rec_apps_onsticker", "last_time_dy", String.valueOf(new Date().getTime()));
    }

    public void loadStickerConfig(final LibStickersActivity.StickerLoadListener listener) {
        StickerOnlineFetcher onlineFetcher = StickerOnlineFetcher.create(context);
        onlineFetcher.fetchGroupStickers(new StickerOnlineFetcher.FetchCallback() {
            @Override
            public void onSuccess(String response) {
                saveLastUpdateTime(context);
                PreferenceHelper.setPreference(context, "config", "stickerconfig", response);

                // The manager must reload from the stored config before the listener runs, so
                // setupList then sees the fetched categories.
                StickerManager.getInstance(context).loadAllStickers();
                listener.onLoadSucceeded();
            }

            @Override
            public void onError(IOException e) {
                listener.onLoadFailed();
            }
        });
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing = 0;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // getChildAdapterPosition gives -1 for a view with no adapter position, and that falls
            // through without offsets, as the banner at 0 does.
            int position = parent.getChildAdapterPosition(view);
            if (position >= 1) {
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    // The offsets depend on position parity. With 5dp at density 3, spacing is 15
                    // px. Odd positions such as 1 (items[0]) get left 30 and right 7, and even
                    // positions get left 7 and right 30. Every cell gets a bottom of 15.
                    outRect.left = spacing / 2;
                    outRect.right = spacing * 2;

                    outRect.bottom = spacing;
                } else {
                    outRect.left = spacing * 2;
                    outRect.right = spacing / 2;

                    outRect.bottom = spacing;
                }
            }
        }
    }

    void setupList() {
        // This same list is handed to the adapter and used to resolve click indexes, so both agree
        // on what each index means.
        stickers = StickerManager.getInstance(context).getAllStickers();
        // With no stickers cached, the config is fetched and setupList runs again once it yields stickers. On
        // failure only a toast is shown and the progress bar stays visible.
        if (stickers.size() <= 0) {

            progressBar.setVisibility(View.VISIBLE);
            loadStickerConfig(new LibStickersActivity.StickerLoadListener() {
                @Override
                public void onLoadFailed() {
                    ToastUtils.showToastText(context, "Please check your network", 1);
                }

                @Override
                public void onLoadSucceeded() {
                    progressBar.setVisibility(View.GONE);
                    if (StickerManager.getInstance(context).getAllStickers().size() > 0) {
                        setupList();
                    }
                }
            });
            return;
        }

        // A staggered grid is needed because StickerListAdapter casts the banner's layout params
        // to the staggered type.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        adapter = new StickerListAdapter(context, stickers);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(ScreenUtils.dip2px(context, 5.0f)));
        adapter.setOnStickerClickListener(new StickerListAdapter.OnStickerClickListener() {
            @Override
            public void onClick(int index) {
                // The index comes from the adapter and already points into stickers.
                StickerCategory category = stickers.get(index);
                if (mode == 1) {
                    Intent intent = new Intent(context, OnlineDownloadView.class);
                    intent.putExtra("resUniqid", category.getDescription());
                    intent.putExtra("download_into", 2);
                    intent.putExtra("init_page",initIndex);
                    // The result returns to the hosting activity under request code 272, not to
                    // this fragment.
                    getActivity().startActivityForResult(intent, 272);

                }
                else if(mode == 2) {
                    Intent intent = new Intent(context, OnlineDownloadView.class);
                    intent.putExtra("resUniqid", category.getDescription());
                    intent.putExtra("download_into", 3);
                    intent.putExtra("init_page",initIndex);
                    startActivity( intent );
                }
            }
        });
    }
    void initViews(View view) {
        backButton = view.findViewById(R.id.online_sticker_back);
        backButton.setOnClickListener(this);

        clickableView = view.findViewById(R.id.online_sticker_clickable);
        clickableView.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.online_sticker_progress);
        // Stays hidden unless setupList finds no cached stickers.
        progressBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.online_sticker_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_online, container, false);

        Bundle bundle = getArguments();
        // The fragment needs an arguments bundle. Mode defaults to 1 and init_index to 0.
        mode = bundle.getInt("mode", 1);
        initIndex = bundle.getInt("init_index");
        context = getContext();
        screenWidth = ScreenUtils.getScreenWidth(context);

        initViews(view);
        setupList();

        return view;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Rebinding every row recomputes the price labels and lock overlays, which read state
            // and coin purchases only at bind time.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }
}
