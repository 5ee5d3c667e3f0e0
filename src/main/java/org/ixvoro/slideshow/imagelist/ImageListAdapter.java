/*
 * Feeds a grid of slideshow images followed by one trailing "add" cell, so the grid always has one
 * cell more than the list. Selection is kept three ways: in selectedItems, in selectedPosition (-1
 * when nothing is selected) and in selectedView, the highlighted cell. toggleSelection updates all
 * three in single- or multi-select mode, and selectPosition, setItems and clearSelection change
 * only the list and the index. Every inflated cell is remembered so a single-select tap can clear
 * old highlights. Delete-button taps go through SelectClickListener, which drops the item from the
 * selection and passes the position to the callback.
 */
package org.ixvoro.slideshow.imagelist;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.edit.IEditWidget;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.slideshow.view.MyImageView;
import org.ixvoro.sys.util.ScreenUtils;

public class ImageListAdapter extends BaseAdapter implements IEditWidget {
    /**
     * May be null, in which case getCount is 1 and only the add cell is shown.
     */
    private List<VideoImageRes> videos = null;
    private List<VideoImageRes> selectedItems = new ArrayList<VideoImageRes>();
    private Context context;
    /**
     * Every cell inflated by getView, kept so single-select can hide the highlight on all of them;
     * clearViews empties it.
     */
    private List<View> itemViews = new ArrayList<View>();
    private SelectClickListener clickListener = new SelectClickListener();
    private Bitmap addBitmap = null;
    private View selectedView = null;
    private int selectedPosition = 0;
    private boolean multiSelect = false;
    private OnItemClickCallback itemClickCallback;

    public ImageListAdapter(Context context) {
        this.context = context;
    }

    public void clearViews() {
        if (itemViews != null) {
            itemViews.clear();
        }
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public int getCount() {
        // Example: 5 images give 6 cells, and index 5 is the add cell.
        return videos != null ? videos.size() + 1 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(this.context);
            convertView = mInflater.inflate(R.layout.image_list_item, parent, false);
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            // Cells are a quarter of the screen width less 40; for example, a width of 1080 gives
            // (1080 - 40) / 4 = 260.
            int height = (ScreenUtils.getScreenWidth(context)-40)/4;
            lp.height = height;
            itemViews.add(convertView);
        }
        // The tag holds the position as a string; toggleSelection parses it with Integer.parseInt
        // to find the item, so it must stay numeric.
        convertView.setTag("" + position);
        VideoImageRes item = getItem(position);
        // The first binding of cell 0 records it as selectedView if its item is selected, which
        // matches setItems preselecting the first item.
        if (selectedView == null && item != null && position == 0) {
            if (selectedItems.contains(item))
                selectedView = convertView;
            selectedPosition = 0;
        }
        MyImageView imgView = (MyImageView) convertView.findViewById(R.id.image_select);
        imgView.setName("ImageListAdapter");
        ImageView delBtn = (ImageView) convertView.findViewById(R.id.btn_del);
        if (imgView != null && delBtn != null) {
            // Image cells need both a position before the last cell and an item; otherwise the
            // cell is drawn as the add button.
            if (position != getCount() - 1 && item != null) {
                Bitmap bm = item.getIcon();
                if (bm != null && !bm.isRecycled()) {
                    imgView.setImageBitmap(item.getIcon());
                }
                imgView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                imgView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
                delBtn.setVisibility(View.VISIBLE);
                delBtn.setTag("" + position);
                delBtn.setOnClickListener(clickListener);
            } else {
                // the last cell is the "add" button
                if (addBitmap == null || addBitmap.isRecycled()) {
                    AssetManager assets = context.getAssets();
                    InputStream inputStream = null;
                    try {
                        inputStream = assets.open("add.png");
                        addBitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (addBitmap != null && !addBitmap.isRecycled()) {
                    imgView.setImageBitmap(addBitmap);
                } else {
                    imgView.setImageBitmap(null);
                }
                // The tag stays a numeric string so a click on a recycled cell still parses, and
                // the button is hidden on this cell.
                delBtn.setTag("65535");
                delBtn.setVisibility(View.INVISIBLE);
                // The add icon is a square 20 dp smaller than the cell. For example, a 260 px cell
                // at density 3 gives 260 - 60 = 200.
                int itemW = (ScreenUtils.getScreenWidth(context)-40)/4;
                itemW = itemW - ScreenUtils.dip2px(context, 20.0F);
                imgView.getLayoutParams().width = itemW;
                imgView.getLayoutParams().height = itemW;
            }

        } else {
            Log.e("ImageListAdapter", "imgView==null || delBtn==null");
        }

        TextView textView = (TextView) convertView.findViewById(R.id.photo_time);
        if (textView != null) {
            if (item != null && position != getCount() - 1) {
                textView.setVisibility(View.VISIBLE);
                int timestamp = 0;
                // The total is treated as milliseconds and shown as mm:ss. For example, a 3000 ms
                // image with a 1000 ms transition shows 00:04, and 75000 ms shows 01:15.
                timestamp = item.getDuration() + item.getTransitionDuration();
                textView.setText(String.format("%02d:%02d", timestamp / 1000 / 60, timestamp / 1000 % 60));
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.e("ImageListAdapter", "textView==null");
        }
        View selectView = convertView.findViewById(R.id.line_select);
        if (selectView != null) {
            if (item == null || selectedItems == null) {
                selectView.setVisibility(View.GONE);
            } else {
                if (selectedItems.contains(item)) {
                    selectView.setVisibility(View.VISIBLE);
                    // A cell bound later is recorded as selectedView only while exactly one item
                    // is selected.
                    if (selectedView == null && selectedItems != null && selectedItems.size() == 1) {
                        selectedView = convertView;
                    }
                } else {
                    selectView.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e("ImageListAdapter", "selectView==null");
        }
        return convertView;
    }

    public List<VideoImageRes> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public VideoImageRes getItem(int position) {
        // Returns null for the add cell and for any position past the list.
        if (videos != null && position < videos.size())
            return videos.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void release() {

    }

    @Override
    public void clearAll() {

    }

    /**
     * Only the list changes; highlights and selectedPosition update only when the cells are bound
     * again.
     */
    public void selectAll() {
        if (selectedItems == null)
            selectedItems = new ArrayList<VideoImageRes>();
        selectedItems.clear();
        if (videos != null)
            selectedItems.addAll(videos);
    }

    public void toggleSelection(View view, int position) {
        // The item index comes from the view's tag, not from position; position is compared only
        // to skip the add cell. Tapping an already selected item deselects it and clears
        // selectedPosition and selectedView in both modes.
        if (view != null && view instanceof FrameLayout) {
            if (selectedItems != null) {
                if (position != getCount() - 1) {
                    int index = Integer.parseInt((String) view.getTag());
                    VideoImageRes item = getItem(index);
                    if (item != null) if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                        View lineView = view.findViewById(R.id.line_select);
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        selectedPosition = -1;
                        selectedView = null;
                    } else {
                        if (multiSelect) {
                            selectedItems.add(item);

                            View lineView = view.findViewById(R.id.line_select);
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            selectedPosition = index;
                            selectedView = view;
                        } else {
                            // In single-select mode every remembered cell loses its highlight
                            // first, so recycled cells showing an old selection are cleared too.
                            if (itemViews != null) {
                                for (View v : itemViews) {
                                    View tempView = v.findViewById(R.id.line_select);
                                    if (tempView.getVisibility() == View.VISIBLE) {
                                        tempView.setVisibility(View.GONE);
                                        v.invalidate();
                                    }
                                }
                            }

                            if (selectedView != null) {
                                View tempView = selectedView.findViewById(R.id.line_select);
                                if (tempView != null) {
                                    tempView.setVisibility(View.GONE);
                                }
                                selectedView.invalidate();
                            }

                            selectedView = view;
                            selectedPosition = index;

                            View lineView = view.findViewById(R.id.line_select);
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            selectedItems.clear();
                            selectedItems.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the index is already current, out of range, or when no list is set. For
     * example, selecting 2 while 2 is selected returns false. No cell highlight changes here.
     */
    public boolean selectPosition(int newPosition) {
        if (videos != null) {
            if (selectedPosition == newPosition) {
                return false;
            }
            if (selectedItems == null)
                selectedItems = new ArrayList<VideoImageRes>();
            if (newPosition >= 0 && newPosition < videos.size()) {
                selectedItems.clear();
                selectedPosition = newPosition;
                selectedItems.add(videos.get(newPosition));
                return true;
            }
        }
        return false;
    }

    class SelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v != null && videos != null) {
                // The delete tag gives the position; the item leaves only the selection, not the
                // list. The callback runs for any parsed position whenever a list is set.
                int pos = Integer.parseInt((String) v.getTag());
                if (pos >= 0 && pos < videos.size()) {
                    if (selectedItems != null) {
                        VideoImageRes media = videos.get(pos);
                        if (selectedItems.contains(media)) {
                            selectedItems.remove(media);
                        }
                    }
                }
                if (itemClickCallback != null) {
                    itemClickCallback.onItemClick(pos);
                }
            }
        }
    }

    public void setItemClickCallback(OnItemClickCallback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    public interface OnItemClickCallback {
        void onItemClick(int pos);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * The list is stored as given and its first item is preselected, and selectedPosition with it
     * (-1 when there is none). selectedView is left unchanged.
     */
    public void setItems(List<VideoImageRes> videos) {
        this.videos = videos;
        selectedItems.clear();
        if (this.videos != null && this.videos.size() > 0) {
            selectedItems.add(this.videos.get(0));
        }
        selectedPosition = selectedItems.isEmpty() ? -1 : 0;
    }

    /**
     * selectedView and the cell highlights are left as they are until the cells are bound again.
     */
    public void clearSelection() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<VideoImageRes>();
        }
        selectedItems.clear();
        selectedPosition = -1;
    }
}
