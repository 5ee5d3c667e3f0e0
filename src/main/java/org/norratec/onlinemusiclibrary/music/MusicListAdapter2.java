/*
 * A list adapter that binds a MusicPlaylist to expandable rows, each with a cut view, a title, a
 * duration, an add button and a download indicator. It tracks one playing row through
 * playingPosition, a cached playingView and a playing flag. Only that row can be expanded, shows
 * the stop state and carries the shared play-animation overlay; every other row is collapsed and
 * loses the overlay. Every inflated row is kept in rowViews and tagged with its position string,
 * so setPlayingPosition and the click listeners can map views back to positions. After release
 * clears the context, getView returns null.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.R;
import org.norratec.onlinemusiclibrary.music.expandablelist.ExpandableLayoutItem;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;
import org.norratec.onlinemusiclibrary.music.data.MusicPlaylist;

public class MusicListAdapter2 extends BaseAdapter {

    /**
     * Source of rows. While it is null, getCount is 0, getItem returns null and getView returns
     * null.
     */
    private MusicPlaylist musicPlaylist;

    // 当前正在播放哪个item
    private int playingPosition = -1;

    // 正在播放的那个item的视图
    private View playingView = null;

    // 当前播放状态(true=播放中，false=暂停)
    private boolean playing = false;

    /**
     * Read only when the playing row is bound: true expands it with showNow, false collapses it
     * with hideNow. A change takes effect on the next bind, e.g. after notifyDataSetChanged.
     */
    private boolean showNow = false;

    // 播放时候跳动的动图
    private MusicPlayAnimationView playAnimationView;

    /**
     * One decoded thumb image shared by every row's cut view. It is decoded lazily in getView and
     * recycled in release.
     */
    private Bitmap thumbBitmap = null;

    private Context context;

    private AdapterListener listener;

    /**
     * Every row view inflated so far. Recycled rows are not added again, so each distinct view
     * appears once, and its tag is rewritten whenever it is rebound.
     */
    private List<View> rowViews = new ArrayList<View>();

    /***
     * 设置是否立即展开正在播放的条目
     */
    public void setShowNow(boolean showNow) {
        this.showNow = showNow;
    }

    /**
     * Extends the cut-view callbacks, so one object receives both the row actions and the range
     * events relayed by CutViewListenerForwarder.
     */
    public interface AdapterListener extends MusicCutView.CutViewListener{

        void onAddClick(int position);
        void onDownloadClick(int position);

        void onItemToggle(int position);
    }

    public MusicListAdapter2(Context context) {
        this.context = context;
    }

    protected boolean hasPlaylist(){return musicPlaylist != null;}

    /**
     * Clears the listener and context first, so later getView calls return null and forwarded
     * events are dropped. It then releases each row's cut view and recycles the shared bitmap.
     */
    public void release() {
        listener = null;
        context = null;

        if(rowViews != null){
            int N = rowViews.size();
            for(int i=0; i<N; i++){
                View rowView = rowViews.get(i);
                MusicCutView cutView = (MusicCutView)rowView.findViewById(R.id.music_cut_view);
                if(cutView!= null){
                    cutView.release();
                }
            }
        }

        if (null != thumbBitmap) {
            if(!thumbBitmap.isRecycled()) {
                thumbBitmap.recycle();
            }
            thumbBitmap = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public int getCount() {
        if(musicPlaylist != null){
            return musicPlaylist.size();
        }

        return 0;
    }

    public Object getItem(int position) {
        if(musicPlaylist != null){
            return musicPlaylist.get(position);
        }

        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Before setPlaylist or after release there is nothing to bind.
        if (context == null || !hasPlaylist()) {
            return null;
        }
        // A row is inflated only when no view is offered for reuse, and it is registered in
        // rowViews so setPlayingPosition and release can reach it.
        if (view ==  null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_expandable_list_row_online, parent, false);
            rowViews.add(view);
        }
        // The position is stored as a string tag; setPlayingPosition and AddButtonClickListener
        // parse it back with Integer.valueOf.
        view.setTag("" + position);
        MusicItem musicItem = (MusicItem)getItem(position);

        // Decoded again if it was recycled, e.g. by release.
        if(thumbBitmap == null || thumbBitmap.isRecycled() ){
            thumbBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.music_double_seekbar_thumb);
        }

        ExpandableLayoutItem item = (ExpandableLayoutItem) view.findViewById(R.id.row);
        if(item != null){
            item.position = position;
            // A new listener is attached on every bind. It reads the position set on the item just
            // above, so reused rows report their current position.
            item.setOnExpandableLayoutItemListener(new ExpandableLayoutItem.OnExpandableLayoutItemListener() {
                @Override
                public void onItemToggled(ExpandableLayoutItem expandableLayoutItem) {
                    if( listener != null ){
                        listener.onItemToggle(expandableLayoutItem.position);
                    }
                }
            });

            MusicCutView cutView = (MusicCutView) item.findViewById(R.id.music_cut_view);
            if(cutView != null) {
                cutView.setOnMusicCutViewListener(new CutViewListenerForwarder());

                cutView.setCutViewBitmap(thumbBitmap);

                if(musicItem != null) {
                    cutView.setMusicDuration(musicItem.getDuration());
                }

                // Only the playing row is refreshed and gets setPlayBtnState(false); every other
                // row gets true, so a reused row never keeps the playing row's button state.
                if(playingPosition != position){
                    cutView.setPlayBtnState(true);
                }else{
                    //当前播放条目，设置停止图标
                    cutView.refresh();
                    cutView.setPlayBtnState(false);
                }
            }
            if(playingPosition == position){
                if(showNow){
                    Log.i("Test", "adapter item.showNow()");
                    item.showNow();
                }else {
                    Log.i("Test", "adapter item.hideNow()");
                    item.hideNow();
                }

                // Caches this row so setPlaying and stopPlaying can update it without a rebind.
                playingView = view;

                // 在头像上显示播放动画
                if(playAnimationView != null) {
                    ViewGroup headGifLayout = (ViewGroup)view.findViewById(R.id.head_gif_layout);
                    if( headGifLayout != null ){
                        // The shared animation view is added only if it is not already a child
                        // here. While playing, the duration label is hidden so the animation takes
                        // its place; when paused, the duration shows and the animation is hidden.
                        if(headGifLayout.indexOfChild(playAnimationView) < 0) {
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;  // 居左对齐
                            lp.leftMargin = ScreenUtils.dip2px(context, 5);
                            lp.topMargin = ScreenUtils.dip2px(context, 3);

                            headGifLayout.addView(playAnimationView, lp);
                        }

                        TextView durationView = (TextView)headGifLayout.findViewById(R.id.music_duration);
                        if( durationView != null ){
                            if(playing) {
                                durationView.setVisibility(View.INVISIBLE);
                            }else {
                                durationView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if(playing) {
                        playAnimationView.setVisibility(View.VISIBLE);
                    }else {
                        playAnimationView.setVisibility(View.INVISIBLE);
                    }
                }
            }else{

                // 从头像上移除播放动画
                if(playAnimationView != null) {
                    // A non-playing row that still holds the shared animation gives it up, so a
                    // reused row never shows the overlay for a track that isn't playing. Its
                    // duration label is shown again.
                    ViewGroup headGifLayout = (ViewGroup)view.findViewById(R.id.head_gif_layout);

                    if( headGifLayout != null ){
                        if(headGifLayout.indexOfChild(playAnimationView) >= 0) {
                            headGifLayout.removeView(playAnimationView);
                        }

                        TextView durationView = (TextView)headGifLayout.findViewById(R.id.music_duration);
                        if( durationView != null ){
                            durationView.setVisibility(View.VISIBLE);
                        }
                    }
                }


                // 未播放的项
                item.hideNow();
            }

            TextView durateText = (TextView)item.findViewById(R.id.music_duration);
            if(durateText != null && musicItem != null) {
                String durateStr = musicItem.getDurationText();
                durateText.setText(durateStr);
            }else{
                durateText.setText("");
                Log.i("Tag", "getView durateText is null");
            }
            TextView titleText = (TextView) item.findViewById(R.id.music_name);
            if(titleText != null && musicItem != null){
                titleText.setText(musicItem.getTitle());
            }else{
                titleText.setText("");
                Log.i("Tag", "getView titleText is null");
            }


            // The container and the button both carry the position tag and an
            // AddButtonClickListener, so a tap on either one reports the same position.
            FrameLayout addBtnContainer = (FrameLayout) item.findViewById(R.id.add_btn_container);
            addBtnContainer.setTag("" + position);
            addBtnContainer.setOnClickListener(new AddButtonClickListener());

            Button addbtn = (Button) view.findViewById(R.id.add_btn);
            addbtn.setTag("" + position);
            addbtn.setOnClickListener(new AddButtonClickListener());

            View downBtnFrameLayout = item.findViewById(R.id.down_btn_container);
            // Items in the ASSERT state hide the download button and the progress ring and leave
            // the add container invisible.
            if(musicItem != null && musicItem.getState() == MusicItem.DownloadState.ASSERT){
                //从asset中加载
                RoundProgressBar downingBar = (RoundProgressBar) item.findViewById(R.id.downing_bar);
                downBtnFrameLayout.setVisibility(View.GONE);
                downingBar.setVisibility(View.GONE);
                addBtnContainer.setVisibility(View.INVISIBLE);

            }else{
                //从sqlite中读取 根据下载状态，显示模块
                RoundProgressBar downingBar = (RoundProgressBar) item.findViewById(R.id.downing_bar);

                // Other items are shown by download status. With 0, the download button and ring
                // are hidden and the add container is invisible. With 2, the ring shows the item's
                // progress. With 1, the download button is shown and its click reports this row's
                // position. Both 2 and 1 remove the add container with GONE.
                if(musicItem.getDownloadStatus() == 0 ){
                    downBtnFrameLayout.setVisibility(View.GONE);
                    downingBar.setVisibility(View.GONE);
                    addBtnContainer.setVisibility(View.INVISIBLE);
                }else if(musicItem.getDownloadStatus() == 2 ){
                    downBtnFrameLayout.setVisibility(View.GONE);
                    downingBar.setVisibility(View.VISIBLE);
                    downingBar.setProgress(musicItem.getProgress());
                    addBtnContainer.setVisibility(View.GONE);

                }else if(musicItem.getDownloadStatus() == 1 ){
                    downBtnFrameLayout.setVisibility(View.VISIBLE);
                    downingBar.setVisibility(View.GONE);
                    downBtnFrameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("MusicSQLite", "onClick: down button is called ");
                            if( listener != null ){
                                listener.onDownloadClick(position);
                            }
                        }
                    });
                    addBtnContainer.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Refreshes the cut view of the last known playing row; playingPosition and the playing flag
     * are left as they are.
     */
    public void stopPlaying(){

        if(playingView != null) {
            MusicCutView cutView = (MusicCutView) playingView.findViewById(R.id.music_cut_view);
            if(cutView != null) {
                cutView.refresh();
            }
        }
    }

    /**
     * 设置正在播放那个item的item
     */
    public void setPlayingPosition(int position){
        // Points playingView at the row tagged with the new position. rowViews is scanned only
        // when the cached view is not already that row. If no registered view carries the tag,
        // playingView keeps its old value until getView binds that position and caches it.
        this.playingPosition = position;

        //playingView是目标position则不需要查找
        boolean findView = playingView != null && Integer.valueOf((String)playingView.getTag()) == position ? false : true;

        if(findView) {
            int N = rowViews.size();

            for (int i = 0; i < N; i++) {
                View rowView = rowViews.get(i);
                int row = Integer.valueOf((String) rowView.getTag());
                if (row == position) {
                    playingView = rowView;
                    return;
                }
            }
        }
    }

    /**
     * Updates the item's volume and asks the list to rebind. Nothing happens when there is no
     * playlist or the item is null.
     */
    public void setItemVolume(int position, int volume){
        if(musicPlaylist != null){
            MusicItem item = musicPlaylist.get(position);
            if( item != null ){
                item.setVolume(volume);
                MusicListAdapter2.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * 设置item进度
     */
    public void setItemProgress(int position, int progress){
        // notifyDataSetChanged rebinds the rows, so a row with download status 2 shows the new
        // value on its progress ring.
        if(musicPlaylist != null){
            MusicItem itemData = musicPlaylist.get(position);
            itemData.setProgress(progress);

            //更新列表中该条目的视图
            MusicListAdapter2.this.notifyDataSetChanged();
        }
    }

    public void setPlayAnimationView(MusicPlayAnimationView view){
        this.playAnimationView = view;
    }

    public void setPlaylist(MusicPlaylist playlist) {
        this.musicPlaylist = playlist;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * 设置播放状态(true=播放中，false=暂停)
     */
    public void setPlaying(boolean playing) {
        // The flag is read on the next bind for the animation and the duration label; only the
        // cached playing row's cut-view button is updated at once.
        this.playing = playing;

        if(playingView != null) {
            MusicCutView cutView = (MusicCutView)playingView.findViewById(R.id.music_cut_view);
            if(cutView != null){
                cutView.setPlayBtnState(playing);
            }
        }
    }

    /**
     * Parses the tag set in getView back into a position, e.g. tag "3" reports position 3.
     */
    public class AddButtonClickListener implements View.OnClickListener{
        public void onClick(View v) {
            if( listener != null ){
                int position = Integer.valueOf((String)v.getTag());
                listener.onAddClick(position);
            }
        }
    }

    /**
     * Each cut view gets its own forwarder, but every forwarder reads the adapter's current
     * listener when an event arrives, so events before setListener or after release are dropped.
     */
    public class CutViewListenerForwarder implements MusicCutView.CutViewListener{

        @Override
        public void onCutRangeChanged(int start, int end, boolean isPlayBtnClick) {
            if(listener != null){
                listener.onCutRangeChanged(start, end, isPlayBtnClick);
            }
        }

        @Override
        public void onCutViewEvent() {
            if(listener != null){
                listener.onCutViewEvent();
            }
        }
    }
}
