/*
 * Shows sticker categories in a RecyclerView, where each row is a ViewPager of sticker grids built
 * by StickerGridPagerAdapter. Clicking a sticker that is not downloaded records it as the
 * selection and starts the download service with its url, target directory and file name. It also
 * files the sticker and its view by url in downloadingStickers and downloadingViews. While the
 * adapter is attached to a RecyclerView, DownloadReceiver writes completed downloads to the
 * Gif_ResourceInfo table, then one second later clears broadcastHandled and notifies the attached
 * PageHolders. The first of these holders updates the sticker's state, file path and progress view
 * and calls the StickerListener, and destroy releases the pager adapters of all created holders
 * and unregisters the receiver.
 */
package org.ixvoro.slideshow.stickerpicker;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.musiclibrary.utils.FileNames;
import com.weldelix.musiclibrary.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.gif.view.PageIndicatorView;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.slideshow.utils.StorageUtils;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.useless.ISlideShowGifAdapter;

/**
 * Each row shows one category as a paged sticker grid. The last clicked sticker is kept in
 * selectedSticker and selectedView, and each download broadcast is applied to the sticker whose url it carries.
 */
public class GifDownloadAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter implements ISlideShowGifAdapter {
    /**
     * Set to null by destroy; the register and unregister calls check it before use, but the click
     * path does not.
     */
    private Context context;
    private List<DataItem> items = new ArrayList<>();
    /**
     * Four columns with eight stickers per page give two rows per page, the ratio
     * adjustPagerHeight uses to size the pager.
     */
    private int columns = 4;
    private int pageSize = 8;
    /**
     * Every PageHolder created by onCreateViewHolder, kept so destroy can release their pager
     * adapters; destroy sets it to null.
     */
    private List<PageHolder> holders = new ArrayList<>();
    /**
     * Created once so the same instance is registered in onAttachedToRecyclerView and unregistered
     * later.
     */
    private final DownloadReceiver receiver;
    private StickerListener listener;
    /**
     * Shared by every pager adapter that bindPage creates, so clicks from all rows write the same
     * selectedSticker and selectedView.
     */
    private StickerGridPagerAdapter.OnItemClickListener itemClickListener = new StickerGridPagerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, DownloadedSticker sticker) {
            if (sticker == null) {
                return;
            }
            // A new click replaces the selected sticker. Broadcasts still reach the sticker whose
            // download they report.
            selectedSticker = sticker;
            selectedView = view;
            // 2: not downloaded yet, 0: already downloaded
            if (selectedSticker.getDownloadState() == 2) {
                // onStickerReady runs after startDownload returns, whether or not startDownload
                // reached the service call.
                startDownload();

                if (listener != null) {
                    listener.onStickerReady();
                }
            } else if (selectedSticker.getDownloadState() == 0) {
                if (listener != null) {
                    listener.onStickerClick(selectedSticker);
                }
            }
        }
    };

    public GifDownloadAdapter(Context context) {
        this.context = context;
        receiver = new DownloadReceiver();
    }

    /**
     * Observes the receiver's Observable while attached: onViewAttachedToWindow adds it and
     * onViewDetachedFromWindow removes it.
     */
    class PageHolder extends RecyclerView.ViewHolder implements Observer {
        private ViewPager pager;
        private PageIndicatorView indicator;
        private TextView titleView;

        public PageHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.slide_show_vp_grid_pager);
            // The pager height is fixed once per holder from the screen width, before any stickers
            // are bound to it.
            adjustPagerHeight(pager);
            indicator = itemView.findViewById(R.id.slide_show_viewpagerindicator);
            titleView = itemView.findViewById(R.id.slide_show_gif_category_title);

            // Keeps the indicator's highlighted page in step with the pager; the scroll callbacks
            // are left empty.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    indicator.setSelectedPage(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        @Override
        public void update(Observable o, Object arg) {
            // Each broadcast is handled by the first attached holder only. The url extra selects
            // the downloading sticker and is also the fallback file name.
            if (broadcastHandled) return;
            // Set before any return, so the remaining holders in the same notify pass skip this
            // intent even when it is ignored here.
            broadcastHandled = true;
            Intent intent = (Intent) arg;
            String srcUrl = intent.getStringExtra("url");
            int progress = intent.getIntExtra("progress", 0);
            // Null when no download for this url was started through startDownload, or when that
            // download already finished or failed.
            DownloadedSticker sticker = downloadingStickers.get(srcUrl);

            // -1 reports a failed download
            if (progress == -1) {
                if (listener != null) listener.onDownloadFailed();

                // Putting the sticker back to state 2 lets a later click start its download again.
                if (sticker != null) sticker.setDownloadState(2);
                downloadingStickers.remove(srcUrl);
                downloadingViews.remove(srcUrl);
                return;
            }

            // Progress is reported before the state extra is read, even when no sticker matches
            // the url.
            if (listener != null) listener.onProgress(progress);

            boolean isCompleted = intent.getBooleanExtra("state", false);

            // An unknown url still produced the progress callback above but changes no sticker.
            if (sticker == null) return;

            if (!isCompleted) {
                // State 1 makes clicks ignore the sticker until a completed broadcast arrives.
                sticker.setDownloadState(1);
                return;
            }

            String filePath = intent.getStringExtra("fileDir");
            if (TextUtils.isEmpty(filePath)) {
                // Without a directory, the sticker stays in both maps with its state unchanged.
                return;
            }

            String fileName = intent.getStringExtra("fileName");
            if (TextUtils.isEmpty(fileName)) {
                fileName = FileNames.fileNameFor(srcUrl);
            }
            // With fileDir "/d" and fileName "a.gif", the sticker's path becomes "/d/a.gif".
            File resourceFile = new File(filePath, fileName);

            sticker.setFilePath(resourceFile.getAbsolutePath());
            sticker.setDownloadState(0);
            downloadingStickers.remove(srcUrl);
            // The view stored at click time, removed together with the sticker so a repeated
            // completion for the same url finds neither.
            View stickerView = downloadingViews.remove(srcUrl);

            if (stickerView != null) {
                View progressView = stickerView.findViewById(R.id.slide_show_gif_download_progress_bar);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }

            // Both callbacks fire on completion, onDownloadStarted first.
            if (listener != null) {
                listener.onDownloadStarted();
                listener.onDownloadComplete(sticker);
            }
        }
    }

    /**
     * Frees the bitmaps held by the holder's current grid pager adapter; a null holder or other
     * adapter types are left alone.
     */
    private void releasePageAdapter(PageHolder holder) {
        if (holder == null) {
            return;
        }
        PagerAdapter adapter = holder.pager.getAdapter();
        if (adapter != null && adapter instanceof StickerGridPagerAdapter) {
            ((StickerGridPagerAdapter) adapter).releaseViews();
        }
    }

    /**
     * Only list payloads are bound; any other payload leaves the holder showing its previous
     * pager, indicator and title.
     */
    private void bindPage(PageHolder holder, int position) {
        Object o = items.get(position).payload;

        if (o instanceof ArrayList) {
            // A recycled holder may still hold another row's adapter, so its bitmaps are released
            // before the new adapter replaces it.
            releasePageAdapter(holder);

            StickerGridPagerAdapter adapter = new StickerGridPagerAdapter(context, pageSize, columns);
            adapter.setClickListener(itemClickListener);

            List<DownloadedSticker> stickers = (List<DownloadedSticker>) o;
            adapter.setStickers(stickers);

            holder.pager.setAdapter(adapter);
            holder.pager.requestLayout();

            // Ceiling division, matching StickerGridPagerAdapter's page count: 17 stickers with pageSize 8
            // gives 3 pages, 16 gives 2, and 0 gives 0.
            if (stickers.size() % pageSize != 0) {
                holder.indicator.setPageCount(stickers.size() / pageSize + 1);
            } else {
                holder.indicator.setPageCount(stickers.size() / pageSize);
            }

            holder.titleView.setText(items.get(position).getTitle());
        }
    }

    /**
     * If the converted gaps come to 297 px and the padding to 72 px on a 1080 px wide screen,
     * itemWidth is (1080 - 72 - 297) / 4 = 177, and the height is 2 * 177 plus the converted 16.
     */
    private void adjustPagerHeight(ViewPager pager) {
        if (pager == null) {
            return;
        }

        // The 17 and 24 match the horizontal cell spacing and the side padding that
        // StickerGridPagerAdapter sets on each grid.
        int xGap = ScreenUtils.dip2px(context, (columns - 1) * 17 + 24 + 24);
        int horizontalPadding = ScreenUtils.dip2px(context, 24);
        int itemWidth = (ScreenUtils.getScreenWidth(context) - horizontalPadding - xGap) / columns;

        ViewGroup.LayoutParams params  = pager.getLayoutParams();
        // When the pager has no layout params, MATCH_PARENT params are made so the height can
        // still be applied.
        if(params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        int yGap = ScreenUtils.dip2px(context, 16);
        // Integer division: pageSize 8 over columns 4 gives two rows of square cells plus one
        // vertical gap.
        params.height =  (pageSize / columns) * itemWidth + yGap;

        pager.setLayoutParams(params);
    }


    /**
     * Holds one RecyclerView row: type picks the view type, title the heading above the pager, and
     * payload the row's content. The group-name and sticker accessors read and write the same
     * title and payload fields.
     */
    public static class DataItem {
        /**
         * No method here assigns type, so it stays 0, which getAdapterItemViewType maps to the
         * paged row.
         */
        private int type;
        private String title;
        private Object payload;

        public Object getPayload() {
            return payload;
        }

        public String getTitle() {
            return title;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * The group name is the title shown above the group's pages.
         */
        public String getGroupName() {
            return title;
        }

        public void setGroupName(String groupName) {
            this.title = groupName;
        }

        /**
         * The group's stickers are the payload that bindPage pages.
         */
        @SuppressWarnings("unchecked")
        public List<DownloadedSticker> getStickers() {
            // Unchecked cast: a payload set through setPayload that is not a List throws
            // ClassCastException here.
            return (List<DownloadedSticker>) payload;
        }

        public void setStickers(List<DownloadedSticker> stickers) {
            this.payload = stickers;
        }
    }

    /**
     * Shows the items again after the list that setItems handed over has changed.
     */
    public void refreshData() {
        notifyDataSetChanged();
    }

    /**
     * Must be the last call on the adapter, since afterwards holders and context are null and
     * onCreateViewHolder and startDownload dereference them.
     */
    public void destroy() {
        for (int i = 0; i < holders.size(); ++i) {
            releasePageAdapter(holders.get(i));
        }

        holders.clear();
        holders = null;

        if (context != null) {
            // Unregisters through the application context, the same one used when registering in
            // onAttachedToRecyclerView.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
        }
        context = null;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return null;
    }

    @Override
    public int getAdapterItemCount() {
        return items.size();
    }

    @Override
    public int getAdapterItemViewType(int i) {
        // onCreateViewHolder maps 0 to a PageHolder and everything else to an EmptyHolder.
        if (items.get(i).type == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, boolean b) {
        if(viewHolder instanceof PageHolder) {
            bindPage((PageHolder) viewHolder, i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i, boolean b) {
        // View type 0 inflates a paged row and records its holder for destroy; any other type gets
        // an EmptyHolder.
        if (i == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.stickerpicker_download_item_choose, viewGroup, false);
            PageHolder holder = new PageHolder(v);

            holders.add(holder);

            return holder;
        } else {
            return new EmptyHolder(null);
        }
    }

    class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A null list keeps the current items; a non-null list is kept as given, not copied, so later
     * edits to it show after refreshData.
     */
    public void setItems(List<DataItem> items) {
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * Calls made from update run on the main looper, because the receiver forwards broadcasts
     * through a main-looper Handler.
     */
    public interface StickerListener {
        void onStickerReady();

        void onDownloadStarted();

        void onDownloadFailed();

        void onProgress(int progress);

        void onDownloadComplete(DownloadedSticker sticker);

        void onStickerClick(DownloadedSticker sticker);
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a package-restricted service intent carrying url, target directory and file name, plus
     * an offset when a file already exists. It then files the sticker and its view under the url
     * so update can find them.
     */
    private void startDownload() {
        if (selectedSticker == null) {
            return;
        }

        selectedSticker.setDownloadState(1);

        Intent intent = new Intent("norratec.intent.action.DOWNLOAD");
        intent.setPackage(context.getPackageName());
        intent.putExtra("url", selectedSticker.getUrl());

        // A null directory ends the call with onDownloadFailed; the sticker keeps the state 1 set
        // just above.
        String filePath = StorageUtils.getPackageDir(context, "GIPHY");
        if (filePath == null) {
            ToastUtils.showToastText(context,"SDCard is unavailable", Toast.LENGTH_SHORT);
            if (listener != null) listener.onDownloadFailed();
            return;
        }

        intent.putExtra("fileDir", filePath);
        intent.putExtra("fileName", selectedSticker.getName());
        File file = new File(filePath, selectedSticker.getName());
        // resume a partial download
        if (file.exists()) {
            // The offset is the current byte length of the file under the sticker's name in the
            // target directory.
            intent.putExtra("offset", file.length());
        }

        // update looks both maps up by the url extra of each broadcast; a second download of the
        // same url replaces the earlier entries.
        downloadingStickers.put(selectedSticker.getUrl(), selectedSticker);
        downloadingViews.put(selectedSticker.getUrl(), selectedView);

        Context appContext = context.getApplicationContext();
        appContext.startService(intent);
    }

    private View selectedView;
    private DownloadedSticker selectedSticker;
    /**
     * Keyed by url, so two stickers with the same url share one entry and only the one stored last
     * is updated.
     */
    private final Map<String, DownloadedSticker> downloadingStickers = new HashMap<>();
    private final Map<String, View> downloadingViews = new HashMap<>();
    /**
     * Shared by all PageHolders: the receiver clears it just before each notify and the first
     * holder to run sets it.
     */
    private boolean broadcastHandled;

    /**
     * Runs for each progress broadcast: it stores completed downloads in the database, then hands
     * the intent to observing holders one second later on the main thread.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        private class ChangeNotifyingObservable extends Observable {

            /**
             * java.util.Observable only notifies after setChanged, so calling it here makes every
             * notifyObservers reach the observers.
             */
            @Override
            public void notifyObservers(Object data) {
                setChanged();
                super.notifyObservers(data);
            }
        }

        private final Observable observable = new ChangeNotifyingObservable();

        public void addObserver(Observer observer) {
            observable.addObserver(observer);
        }

        public void removeObserver(Observer observer) {
            observable.deleteObserver(observer);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.debug("Receiver", "receive update broadcast.");
            if (intent == null) {
                return;
            }

            final String fileUrl = intent.getStringExtra("url");
            // Broadcasts without a url are dropped before any database work or notify.
            if (fileUrl == null) {
                return;
            }

            boolean isCompleted = intent.getBooleanExtra("state", false);
            if (isCompleted) {
                String dirPath = intent.getStringExtra("fileDir");
                if (TextUtils.isEmpty(dirPath)) {
                    return;
                }

                String fileName = intent.getStringExtra("fileName");
                if (TextUtils.isEmpty(fileName)) {
                    fileName = FileNames.fileNameFor(fileUrl);
                }
                File file = new File(dirPath, fileName);

                GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(context));
                SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
                if (database.isOpen()) {
                    String sql = "SELECT * FROM Gif_ResourceInfo WHERE title = ?";
                    // The escaped file name is both the lookup argument and the stored title, so
                    // the lookup and the stored row use the same form.
                    String[] columns = new String[] { GifSQLiteDBHelper.sqliteEscape(fileName) };
                    Cursor cursor = database.rawQuery(sql, columns);

                    try {
                        ContentValues values = new ContentValues();
                        values.put("title", GifSQLiteDBHelper.sqliteEscape(fileName));
                        values.put("_data", GifSQLiteDBHelper.sqliteEscape(file.getAbsolutePath()));
                        values.put("download_state", 0);
                        // An existing row with this title is updated in place; otherwise a row is
                        // inserted, so repeated completions of one file add no new rows.
                        if (cursor != null && cursor.getCount() > 0) {
                            database.update("Gif_ResourceInfo", values, "(title=?)", new String[]{GifSQLiteDBHelper.sqliteEscape(fileName)});
                        } else {
                            database.insert("Gif_ResourceInfo", null, values);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        GifDatabaseManager.getInstance().closeDatabase();
                    }

                }
            }

            // Failed and in-progress broadcasts skip the database but are still forwarded; posting
            // to the main looper lets holders touch views, and the UI lags each broadcast by one
            // second.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared right before notifying so that the first attached holder handles
                    // this intent.
                    broadcastHandled = false;
                    observable.notifyObservers(intent);
                }
            }, 1000L);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Only broadcasts with this action reach the receiver. It is registered here and removed
        // in onDetachedFromRecyclerView and in destroy.
        IntentFilter filter = new IntentFilter("norratec.intent.action.UPDATE_PROGRESS");
        if (context != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (context != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Only PageHolder implements Observer, so EmptyHolders are never subscribed; with no row
     * attached, broadcasts reach no holder and the sticker maps stay unchanged.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        Logger.debug("Observer", "register: " + holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
        if (Observer.class.isAssignableFrom(holder.getClass())) {
            receiver.addObserver((Observer) holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        Logger.debug("Observer", "unRegister: " + holder.getAdapterPosition());
        super.onViewDetachedFromWindow(holder);
        if (Observer.class.isAssignableFrom(holder.getClass())) {
            receiver.removeObserver((Observer) holder);
        }
    }

    @Override
    public void issgaa() {}

    @Override
    public void issgab() {}

    @Override
    public void issgac() {}

}
