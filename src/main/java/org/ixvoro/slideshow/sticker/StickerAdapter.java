/*
 * Feeds sticker rows to an Android list: each row pairs a range seek bar, which maps a sticker's
 * start and end fractions onto the video duration, with a preview image chosen by the sticker's
 * type. Items come from the StickerCollection and column value given to setDataSource, and
 * setVideoDuration must be called before rows are built or every range comes out as (0, 0).
 * Preview bitmaps sit in one path-keyed cache shared by all rows, while asynchronous loads check
 * the image's tag so a reused row is not given another item's picture. Seek bar drags and taps on
 * the click layout reach the StickerActionListener by row index; release detaches every inflated
 * row and recycles the bitmaps.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.slideshow.view.MyImageView;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;

public class StickerAdapter  extends BaseAdapter implements ISticker
{
    /**
     * Receives row events: onItemClick gets the index decoded from the click layout's tag,
     * onRangeChanged gets the seek bar's values and commit flag as the seek bar reports them.
     */
    public interface StickerActionListener {
        void onItemClick(int index);
        void onRangeChanged(int index, float left, float right, boolean commit);
    }

    private int lastPosition = -1;

    private View cachedView = null;
    /**
     * Every root view this adapter has inflated; release walks it to detach bitmaps from the seek
     * bars and previews before they are recycled.
     */
    private List<View> views = new ArrayList<View>();
    /**
     * Preview bitmaps shared by all rows, keyed by the image location or icon file name for type 1
     * items and by "text:<textId>" for type 2; GIF rows are loaded by Glide and never stored here.
     * release recycles every value.
     */
    private Map<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();

    /**
     * Holds the path of the last type 1 row bound; it is not reset between calls, and type 2 and
     * GIF rows leave it unchanged.
     */
    String currentPath = null;
    /**
     * Set by setDataSource; while null the adapter reports zero rows and getView returns null.
     */
    StickerCollection stickerProvider;
    private Context context;
    private StickerActionListener listener;
    /**
     * Video length in milliseconds; each row's range is the item's start and end fractions
     * multiplied by this value.
     */
    private int videoDuration = 0;
    /**
     * Passed unchanged as the second argument to sizeByType and getByType, so both the row count
     * and the items depend on it.
     */
    private int columnCount = 1;
    /**
     * Read at bind time: true shows each row's click layout, false sets it to GONE so it takes no
     * space and gets no taps.
     */
    private boolean showOverlay = false;
    /**
     * Decoded from resources in getView, and decoded again there if it has been recycled; this and
     * errorBitmap are handed to every row's seek bar and recycled in release.
     */
    private Bitmap placeholderBitmap;
    private Bitmap errorBitmap;

    public StickerAdapter(Context context) {
        this.context = context;
    }

    /**
     * With context set to null, later getView calls return null at once. Views are detached from
     * their bitmaps before the recycling below, so no row still holds a bitmap once it is
     * recycled; Android throws if a recycled bitmap is drawn.
     */
    public void release() {
        listener = null;
        context = null;

        if (views != null) {
            int count = views.size();
            for (int i=0; i < count; ++i) {
                View view = views.get(i);
                DoubleSeekBar2 seekBar = (DoubleSeekBar2)view.findViewById(R.id.sticker_item_core);
                if (seekBar != null) {
                    seekBar.clearBitmaps();
                }
                ImageView previewImgView = (ImageView)view.findViewById(R.id.sticker_item_image);
                if (previewImgView != null) {
                    previewImgView.setImageBitmap(null);
                }
            }
        }

        {
            // Recycled only if not already recycled, then set to null so the null-or-recycled test
            // in getView decodes it anew.
            if(placeholderBitmap != null) {
                if(!placeholderBitmap.isRecycled()) {
                    placeholderBitmap.recycle();
                }

                placeholderBitmap = null;
            }

            if(errorBitmap != null) {
                if(!errorBitmap.isRecycled()){
                    errorBitmap.recycle();
                }

                errorBitmap = null;
            }

            // Recycles every cached preview, including ones that arrived through
            // StickerResource.loadBitmap callbacks, then empties the map so no recycled bitmap is
            // served from it.
            if(null != bitmapCache){
                for (Bitmap bitmap : bitmapCache.values()) {
                    if (null != bitmap && !bitmap.isRecycled())
                        bitmap.recycle();
                }

                bitmapCache.clear();
            }
        }
    }

    public void setListener(StickerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The row count comes from the collection for the current column value; with no data
        // source there are no rows.
        if (stickerProvider != null) {
            return stickerProvider.sizeByType(columnCount);
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (stickerProvider != null) {
            return stickerProvider.getByType(position, columnCount);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override public View getView(final int position, View convertView, final ViewGroup parent) {
        // Returns null when the adapter has been released or has no data source.
        if (context == null || stickerProvider == null) return null;

        View rootView = convertView;
        if (rootView == null) {
            // attachToRoot is false: the parent supplies layout params, but the list itself adds
            // the view.
            rootView = LayoutInflater.from(context)
                .inflate(R.layout.sticker_item_view_sub, parent, false);
            views.add(rootView);
        }

        // get current sticker item
        final StickerItem stickerRes = (StickerItem)getItem(position);
        // The two seek bar bitmaps are decoded lazily here because release recycles them; a
        // recycled one is decoded again on the next binding.
        if (null == placeholderBitmap || placeholderBitmap.isRecycled()) {
            placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_pip_gallery_no_selected);
        }
        if (null == errorBitmap || errorBitmap.isRecycled()) {
            errorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_pip_gallery_has_selected);
        }
        DoubleSeekBar2 seekBar = (DoubleSeekBar2)rootView.findViewById(R.id.sticker_item_core);
        if (seekBar != null) {
            // The row index lives on the seek bar so the drag callback reports the position of the
            // row currently bound, even after the view is reused.
            seekBar.setIndexId(position);
            // The listener from the view's previous binding is removed while duration and range
            // are applied, and the new one is attached only after them.
            seekBar.setOnValueChangedListener(null);
            seekBar.setVideoDuration(videoDuration);
            // With no item at this position, the range keeps whatever the reused view last showed.
            if (stickerRes != null) {
                // Fractions are scaled to the duration: startRatio 0.25 with an 8000 ms video
                // gives 2000.
                seekBar.setRange((int)(stickerRes.startRatio * videoDuration), (int)(stickerRes.endRatio * videoDuration));
            }
            seekBar.setShowLabels(true);
            seekBar.setBitmaps(placeholderBitmap, errorBitmap);
            seekBar.setOnValueChangedListener(new DoubleSeekBar2.OnValueChangedListener() {
                @Override
                public void onValueChanged(DoubleSeekBar2 seekbar, float left, float right, boolean commit) {
                    if (null != listener) {
                        int index = seekbar.getIndexId();
                        listener.onRangeChanged(index, left, right, commit);
                    }
                }
            });
            seekBar.invalidate();
        }

        final MyImageView image = (MyImageView)rootView.findViewById(R.id.sticker_item_image);

        // The image is cleared first so a reused view does not show the previous item while a load
        // is pending, and the item is stored as a tag under the image's id; load callbacks compare
        // that tag by identity and set their bitmap only if the view still shows this item.
        if (image != null && stickerRes != null){
            image.setImageBitmap(null);
            image.setTag(R.id.sticker_item_image, stickerRes);
            if (stickerRes.type == 1) {
                final StickerResource sticker = stickerRes.resource;
                // currentPath is an adapter field, not a local. The load callbacks use a copy
                // taken when they start.
                currentPath = sticker.getImageLocation();

                // Falls back to the icon file name when no image location is set; if both are null
                // the row keeps a blank image.
                if(currentPath == null){
                    currentPath = sticker.getIconFileName();
                }

                if(null != currentPath && null != bitmapCache){
                    final String loadPath = currentPath;
                    boolean isUseCache = false;
                    // A cache entry that is null or recycled is removed and the row left blank,
                    // then loading continues below as if nothing was cached.
                    if(bitmapCache.containsKey(currentPath)) {

                        Bitmap bitmap = bitmapCache.get(currentPath);
                        if(null ==bitmap || bitmap.isRecycled()){
                            bitmapCache.remove(currentPath);
                            image.setImageBitmap(null);
                        }else{
                            isUseCache = true;
                            image.setImageBitmap(bitmap);
                        }
                    }

                    if(!isUseCache){
                        Log.i("Test", "path111:" + currentPath);
                        // ONLINE resources load only through the asynchronous callback; the result
                        // is cached under loadPath even if the row has moved on to another item.
                        if(sticker.getImageSource() == DownloadSourceUtil.DownloadSource.ONLINE){
                            Log.i("Test", "path:" + currentPath);
                            sticker.loadBitmap(context, new StickerResource.LoadCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    if (bitmap != null && !bitmap.isRecycled()){
                                        if (image.getTag(R.id.sticker_item_image) == stickerRes) {
                                            image.setImageBitmap(bitmap);
                                        }
                                        bitmapCache.put(loadPath,bitmap);
                                    }
                                }
                                @Override
                                public void onFailed() {
                                    Log.i("Test", "onImageLoadFaile: ");
                                }
                            });
                        }else {
                            // Other sources try three ways in turn: the bitmap the resource
                            // already holds, a decode of the icon file from assets, and finally
                            // the asynchronous load.
                            Bitmap stickerBitmap = sticker.getImageBitmap();
                            if (stickerBitmap == null) {
                                // The asset decode uses the icon file name even when currentPath
                                // came from the image location, and its result is cached under
                                // currentPath.
                                stickerBitmap = BitmapLoader2.loadAssetBitmap(context.getResources(), sticker.getIconFileName(), 2);
                                if(stickerBitmap == null) {

                                    sticker.loadBitmap(context, new StickerResource.LoadCallback() {
                                        @Override
                                        public void onLoaded(Bitmap bitmap) {
                                            if (bitmap != null && !bitmap.isRecycled()){
                                                if (image.getTag(R.id.sticker_item_image) == stickerRes) {
                                                    image.setImageBitmap(bitmap);
                                                }
                                                bitmapCache.put(loadPath,bitmap);
                                            }
                                        }
                                        @Override
                                        public void onFailed() {

                                        }
                                    });

                                }else{
                                    image.setImageBitmap(stickerBitmap);
                                    bitmapCache.put(currentPath,stickerBitmap);
                                }
                            } else {
                                // A held bitmap that is already recycled is neither shown nor
                                // cached, and no other load is tried.
                                if(!stickerBitmap.isRecycled()){
                                    image.setImageBitmap(stickerBitmap);
                                    bitmapCache.put(currentPath,stickerBitmap);
                                }
                            }
                        }
                    }
                }
            }
            else if (stickerRes.type == 2) {
                //convert text to bitmap
                final String textStickerPath = String.format("text:%d", stickerRes.textId);

                // Text stickers are cached under "text:" plus textId, so textId 7 uses key
                // "text:7"; items that share a textId share one cached bitmap.
                if(null != bitmapCache){
                    Log.i("Test", "getView: stickerRes isNeedRsCropIcon：" + stickerRes.needsCropIcon + "  i:"+position);
                    //删除原缓存内容
                    if(stickerRes.needsCropIcon){
                        if(bitmapCache.containsKey(textStickerPath)){
                            Bitmap bitmap = bitmapCache.remove(textStickerPath);
                            if(bitmap != null && !bitmap.isRecycled()){
                                bitmap.recycle();
                            }
                        }
                        stickerRes.needsCropIcon = false;
                    }

                    boolean isUseCache = false;
                    if(bitmapCache.containsKey(textStickerPath)) {

                        Bitmap bitmap = bitmapCache.get(textStickerPath);
                        if(null ==bitmap || bitmap.isRecycled()){
                            bitmapCache.remove(textStickerPath);
                        }else{
                            Log.i("Test", "getView: text bitmap use cache");
                            isUseCache = true;
                            image.setImageBitmap(bitmap);
                        }
                    }
                    if(!isUseCache){

                        // With no textStyle nothing is rendered and the image stays blank.
                        if(null != stickerRes.textStyle) {

                            // Renders at a fixed 80 by 80; a null or recycled result is only
                            // logged and not cached, so the next binding tries again.
                            Bitmap bitmap = stickerRes.textStyle.renderBitmap(80, 80);
                            if (null == bitmap || bitmap.isRecycled()) {
                                Log.i("Test", "getView: text get bitmap is null");
                            } else {
                                image.setImageBitmap(bitmap);
                                bitmapCache.put(textStickerPath, bitmap);
                                Log.i("Test", "getView: text bitmap get bitmap success!");
                            }
                        }
                    }
                    image.invalidate();
                }
            }
            else{
                //Gif
                if(stickerRes.textStyle instanceof GifSticker) {
                    GifSticker gifSticker = (GifSticker)stickerRes.textStyle;
                    String gifPath = null;
                    if(gifSticker.getSourceType() == 1){
                        gifPath = "file://" + gifSticker.getSource();
                    }else{
                        gifPath = "file:///android_asset/" + gifSticker.getSource();
                    }
                    // asBitmap makes Glide decode a single still frame rather than an animation,
                    // and thumbnail(.27f) shows a copy at 27 percent of the target size until the
                    // full one is ready; Glide owns these bitmaps, so they stay out of
                    // bitmapCache.
                    com.bumptech.glide.Glide.with(context)
                        .asBitmap()
                        .load(gifPath)
                        .thumbnail(.27f)
                        .into(image);

                }
            }
        }

        FrameLayout frameLayout = (FrameLayout)rootView.findViewById(R.id.sticker_frame_click_layout);
        if (null != frameLayout) {
            // The row index is kept as a string offset by 1000, e.g. position 3 becomes "1003",
            // and the click handler parses it and subtracts 1000 to get 3 back.
            frameLayout.setTag("" + (position + 1000));

            if (showOverlay) {
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                frameLayout.setVisibility(View.GONE);
            }

            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clicks after release, or before setListener, are dropped.
                    if (null != listener) {
                        String index = (String) v.getTag();
                        if (null != index) {
                            int clickedIndex = Integer.parseInt(index) - 1000;
                            listener.onItemClick(clickedIndex);
                        }
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * The list shows the new collection only after notifyDataSetChanged is called.
     */
    public void setDataSource(StickerCollection collection, int columns) {
        stickerProvider = collection;
        columnCount = columns;
    }

    /**
     * Applied to each row on its next getView.
     */
    public void setVideoDuration(int millis) {
        videoDuration = millis;
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}
}
