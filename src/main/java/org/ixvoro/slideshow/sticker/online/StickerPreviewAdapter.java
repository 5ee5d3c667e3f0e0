/*
 * Fills a grid of preview cells for one sticker group, one cell per sticker, sized from the screen
 * width. Each cell's image URL is the group's thumbnail prefix plus the 1-based position and
 * ".png", loaded by Glide with a placeholder.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.DownloadSourceUtil;

public class StickerPreviewAdapter extends BaseAdapter implements IStickerOnline {

    private Context context = null;
    /**
     * May be null, in which case the grid shows no cells.
     */
    StickerCategory group = null;

    public StickerPreviewAdapter(Context context, StickerCategory group) {
        this.context = context;
        this.group = group;
    }

    @Override
    public int getCount() {
        if (group != null) {
            return group.getSize();
        }
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreviewViewHolder holder = null;
        if (convertView == null) {
            // Inflating against parent gives the view layout params, which the sizing below edits
            // directly.
            convertView = LayoutInflater.from(context).inflate(R.layout.sticker_preview, parent, false);
            holder = new PreviewViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.sticker_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            // 按屏幕宽度设置条目尺寸和图片边距
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Cells are square at a quarter of the screen width, with image margins of one
            // twenty-fourth of it. On a 1080-pixel screen, a cell is 270 pixels with 45-pixel
            // margins.
            int height = screenWidth / 4;
            convertView.getLayoutParams().height = height;
            convertView.getLayoutParams().width = height;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
            int margin = screenWidth / 24;
            layoutParams.setMargins(margin, margin, margin, margin);
            convertView.setTag(holder);
        } else {
            holder = (PreviewViewHolder) convertView.getTag();
            // Clears a recycled cell's image so the previous sticker is not shown while the new
            // one loads.
            holder.image.setImageBitmap(null);
        }
        if (group != null) {
            int size = group.getSize();
            String thumbUrl = group.getThumbUrl();
            if (position < size) {
                // Position 0 with prefix P loads P followed by "1.png".
                String url = thumbUrl + String.valueOf(position + 1) + ".png";
                RequestBuilder<Bitmap> thumbRequest = Glide.with(context).asBitmap();
                RequestOptions options = new RequestOptions();
                options.dontAnimate();
                options.placeholder(R.drawable.placeholder);
                thumbRequest.load(url).apply(options).into(holder.image);
            }
        }
        return convertView;
    }

    @Override
    public DownloadSourceUtil getItem(int position) {
        // Returns the group's item at the same position as the cell.
        return group.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}

    class PreviewViewHolder {
        ImageView image;
        TextView title;
    }
}
