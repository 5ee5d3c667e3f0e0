/*
 * Backs the grid of chosen media: an ordered list of MediaItemRes that grows through addItem and
 * shrinks when a row's delete button is tapped. Each row shows a Glide thumbnail and, for videos,
 * the clipped or full duration. The adapter handles delete taps itself. It reads the row position
 * from the button's tag, tells the OnItemDeleteListener before removing the item, then rebinds the
 * rows that follow. Row size comes from setItemSize, which must be called before the first holder
 * is built.
 */
package org.ixvoro.mutimediaselector.pick;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.mutimediaselector.MultiVideoImageSelectorActivity;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.sys.video.view.VideoChooseScrollView;

public class SelectedAdapter extends  RecyclerView.Adapter<SelectedAdapter.SelectedViewHolder> implements View.OnClickListener {
    /**
     * This is the live list; getSelectedItems returns this same list object.
     */
    private List<MediaItemRes> selectedItems = new ArrayList<>();
    private VideoChooseScrollView.OnItemDeleteListener listener;
    private ViewGroup container;
    private Context context;
    /**
     * Width and height in pixels of each row's square frame; 0 until setItemSize runs.
     */
    private int itemSize = 0;

    public SelectedAdapter(Context context) {
        this.context = context;
    }

    public void addItem(MediaItemRes item) {
        selectedItems.add(item);
        // New items always go at the end, so only that one slot is announced.
        notifyItemInserted(selectedItems.size() - 1);
    }

    public void clearContainer() {
        this.container = null;
    }

    public List<MediaItemRes> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        MediaItemRes res = selectedItems.get(position);
        if (res != null) {
            // The delete button carries its row's position, and onClick reads it back, so the tag
            // has to be refreshed whenever rows shift.
            holder.deleteButton.setTag(position);
            // Cleared first so a recycled row shows no previous thumbnail while Glide loads or if
            // loading fails.
            holder.thumb.setImageBitmap(null);
            try {
                Context contxt = holder.itemView.getContext().getApplicationContext();
                // Decodes a square of screen width over defaultMaxCount. An empty path falls back
                // to a content-resolver thumbnail path, and any load error is printed and
                // swallowed.
                int max = ScreenUtils.getScreenWidth(contxt)
                        / MultiVideoImageSelectorActivity.defaultMaxCount;

                RequestOptions options = new RequestOptions();
                RequestOptions requestOption = options.override(max);
                String path = res.getPath();

                if (TextUtils.isEmpty(path)){
                    path = res.getThumbnailPath(contxt.getContentResolver(), res.getId());
                }
                Glide
                        .with(holder.itemView.getContext())
                        .load(path)
                        .apply(requestOption)
                        .into(holder.thumb);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (res instanceof VideoMediaItem) {

                String strTimer;
                VideoMediaItem chosen = (VideoMediaItem)res;
                long duration = chosen.getDuration();
                // A clipped video shows its clip length, and a clip end of -1 runs to the end of
                // the video. A 60000 ms video with start 10000 gives 50000, shown as 00:50; with
                // end 45000 it gives 35000, shown as 00:35.
                if(chosen.isClipped()){
                    if(chosen.getClipEnd() == -1){
                        duration = duration - chosen.getClipStart();
                    }else{
                        duration = chosen.getClipEnd() - chosen.getClipStart();
                    }
                }

                // Converts milliseconds to seconds through a float, then splits into minutes and
                // seconds. Minutes under 10 get a leading zero, so 754000 shows 12:34 and 65000
                // shows 01:05.
                int sec = (int) (((float) duration) / 1000) % 60;
                int min = (int) (((float) duration / 1000) / 60);

                if (min < 10)
                    strTimer = String.format("0%d:%02d", min, sec);
                else
                    strTimer = String.format("%d:%02d", min, sec);

                holder.durationText.setText(strTimer);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.INVISIBLE);
                holder.videoIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the frame size is forced in the holder instead of being
        // taken from the layout's params.
        View view = View.inflate(context,
                R.layout.muti_res_item_selected, null);
        return new SelectedViewHolder(view);
    }

    public void setListener(VideoChooseScrollView.OnItemDeleteListener listener) {
        this.listener = listener;
    }

    public void setItemSize(int size) {
        itemSize = size;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public int getItemCount() {
        return selectedItems.size();
    }

    class SelectedViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        View deleteButton;
        ImageView videoIcon;
        TextView durationText;

        public SelectedViewHolder(View view) {
            super(view);
            View layoutView = view.findViewById(R.id.rl_item);
            // Makes the rl_item frame an itemSize square, using whatever itemSize holds when this
            // holder is built.
            layoutView.getLayoutParams().height = itemSize;
            layoutView.getLayoutParams().width = itemSize;
            thumb = (ImageView) view.findViewById(R.id.iv_item);
            deleteButton = view.findViewById(R.id.delete);
            durationText = (TextView)view.findViewById(R.id.time_textView);
            deleteButton.setOnClickListener(SelectedAdapter.this);
            videoIcon = (ImageView)view.findViewById(R.id.video_icon_imgView);
        }
    }

    @Override
    public synchronized void onClick(View v) {
        // The listener hears about the item before it is removed, so it still sees the old count.
        // VI_ResSelectedView subtracts one for this reason.
        int position = (Integer) v.getTag();
        if (listener != null && position >= 0 && selectedItems != null
                && position < selectedItems.size()) {
            MediaItemRes item = selectedItems.get(position);
            if (item != null) {
                listener.onItemDelete(item);
            }
        }
        if (selectedItems != null) {
            if (position >= 0 && position < selectedItems.size()) {
                selectedItems.remove(position);
                notifyItemRemoved(position);
            }
            // Rows after the removed one rebind so their position tags are refreshed; deleting
            // position 1 of 5 rebinds positions 1 to 3. Removing the last row leaves position
            // equal to the new size and skips this step.
            if (position != selectedItems.size()) {
                notifyItemRangeChanged(position, selectedItems.size() - position);
            }
            // A list that has just become empty gets a full refresh.
            if(selectedItems.size() == 0){
                notifyDataSetChanged();
            }
        }
    }
}
