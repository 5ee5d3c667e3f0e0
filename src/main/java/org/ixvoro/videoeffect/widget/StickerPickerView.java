/*
 * Lists stickers in a ListView through a StickerAdapter and forwards range edits on the stickers
 * to a ControlListener. The constructor inflates the layout and installs the adapter before any
 * data exists. setStickerSource later supplies the collection and category and shows a tappable
 * empty hint when that category has no items. Tapping the hint reports onAddClick.
 */
package org.ixvoro.videoeffect.widget;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.ixvoro.slideshow.sticker.StickerAdapter;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.videoeffect.useless.IWidget;

public class StickerPickerView extends LinearLayout implements IWidget {
    ListView listView;
    ControlListener controlListener;
    StickerAdapter stickerAdapter;
    StickerCollection stickerSource;
    /**
     * Category passed to the adapter and to sizeByType; it stays 1 until setStickerSource replaces
     * it.
     */
    private int selectedCategory = 1;
    View emptyHint = null;
    private Context context;

    public StickerPickerView(Context context) {
        super(context);
        this.context = context;
        setupViews(context);
    }
    /**
     * The adapter's range callbacks are passed through unchanged, and item clicks are ignored. At
     * construction stickerSource is still null, so the data source is first set by
     * setStickerSource.
     */
    private void setupAdapter(){
        stickerAdapter = new StickerAdapter(context);
        stickerAdapter.setListener(new StickerAdapter.StickerActionListener() {
            @Override
            public void onRangeChanged(int index, float minProgress, float maxProgress, boolean byUser) {
                if (controlListener != null)
                    controlListener.onStickerAdjusted(index, minProgress, maxProgress,byUser);
            }

            @Override
            public void onItemClick(int index) {

            }
        });

        if(stickerSource != null)
            stickerAdapter.setDataSource(stickerSource,selectedCategory);

        listView.setAdapter(stickerAdapter);
    }

    private void setupViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sticker_wdiet_layout, this, true);

        listView = findViewById(R.id.sticker_listview);

        emptyHint = findViewById(R.id.empty_hint_view);
        // The hint reports onAddClick when tapped, which lets the empty state start adding a
        // sticker.
        emptyHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controlListener != null)
                    controlListener.onAddClick();
            }
        });
        setupAdapter();
    }
    public void release(){
        if(stickerAdapter != null){
            stickerAdapter.release();
        }
    }
    /**
     * The adapter is set on the list again after its data changes. The empty hint is shown when
     * the source is null or has no items of this type, and hidden otherwise.
     */
    public void setStickerSource(StickerCollection source,int type){
        this.selectedCategory = type;
        this.stickerSource = source;
        if(stickerAdapter != null) {
            stickerAdapter.setDataSource(source,selectedCategory);
            if(listView != null)
                listView.setAdapter(stickerAdapter);
        }
        if(emptyHint != null){
            if(stickerSource != null && stickerSource.sizeByType(type)>0 )
                emptyHint.setVisibility(GONE);
            else
                emptyHint.setVisibility(VISIBLE);
        }
    }
    public void setControlListener(ControlListener listener){
        controlListener = listener;
    }

    /**
     * Forwarded to the adapter, which exists from construction on, so the call has effect at any
     * time.
     */
    public void setVideoDuration(int videoDuration){
        if(stickerAdapter != null){
            stickerAdapter.setVideoDuration(videoDuration);
        }
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }

    public interface ControlListener {
        void onAddClick();
        void onStickerAdjusted(int index, float minProgress, float maxProgress, boolean byUser);
    }
}
