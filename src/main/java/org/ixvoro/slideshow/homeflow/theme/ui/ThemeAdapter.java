/*
 * Feeds a RecyclerView with theme cards, each showing a thumbnail, a name and a price-style button
 * whose look depends on whether ThemeFileCache reports the theme as downloaded. The list arrives
 * through setThemes, and the constructor creates the adapter's own ThemeFileCache. Taps go from
 * the view holder to a ThemeSelectListener, either as a selection of a downloaded theme or as a
 * download request. When a requested load finishes, its callback rebinds only that row, so the
 * button flips to match the new download state.
 */
package org.ixvoro.slideshow.homeflow.theme.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.gif.view.MaterialItemImageView;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeLoader;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowThemeUi;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IHomeFlowThemeUi {
    /**
     * Held by reference, not copied; it stays null until setThemes runs, and getItemCount counts
     * that as zero rows.
     */
    private List<Theme> themes;

    private Context context;
    /**
     * Package-private and shared with the holder's click handler, which passes it to the listener
     * with each download request.
     */
    ThemeFileCache themeHelper;

    /**
     * May be null; each call site checks it first, so taps do nothing until a listener is set.
     */
    private ThemeSelectListener selectListener;


    public ThemeAdapter(Context context, ThemeSelectListener selectListener) {
        this.context = context;
        this.selectListener = selectListener;
        this.themeHelper = new ThemeFileCache(context);
    }

    public void setSelectListener(ThemeSelectListener selectListener) {
        this.selectListener = selectListener;
    }


    /**
     * Replaces the whole list and rebinds every row, since no per-item difference is worked out.
     */
    public void setThemes(List<Theme> themes) {
        this.themes = themes;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.themes == null ? 0 : this.themes.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Only reached once setThemes has supplied a list, because getItemCount reports zero rows
        // while themes is null.
        Theme theme = themes.get(position);
        ThemeViewHolder holder = (ThemeViewHolder) viewHolder;
        //加载主题缩略图
        holder.thumbImage.loadImageAsyncWithPlaceholder(theme.image, true, R.drawable.shape_placeholder);
        // Downloaded themes get the green "Apply" look and the others the red "Free" look; one of
        // the two is applied on every bind because holders are recycled between rows.
        if (this.themeHelper.isThemeDownloaded(theme)) {
            this.applyButtonStyle(holder.priceText);
        } else {
            this.freeButtonStyle(holder.priceText);
        }
        holder.nameText.setText(theme.name);
    }

    private void applyButtonStyle(TextView btn) {
        // Horizontal padding is read first because setBackgroundResource can replace it with the
        // drawable's padding; it is then restored with zero top and bottom padding.
        int padL = btn.getPaddingLeft();
        int padR = btn.getPaddingRight();
        btn.setTextColor(context.getResources().getColor(R.color.m_bt_green_text));
        btn.setBackgroundResource(R.drawable.slide_bottom_btn_two);
        btn.setText("Apply");
        btn.setPadding(padL, 0, padR, 0);
    }

    /**
     * Same steps as applyButtonStyle, with the red text colour, the other background and the label
     * "Free".
     */
    private void freeButtonStyle(TextView btn) {
        int padL = btn.getPaddingLeft();
        int padR = btn.getPaddingRight();
        btn.setTextColor(context.getResources().getColor(R.color.tv_download_red));
        btn.setBackgroundResource(R.drawable.slide_bottom_btn_one);
        btn.setText("Free");
        btn.setPadding(padL, 0, padR, 0);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the view itself, while the parent still
        // supplies the layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_theme, parent, false);
        return new ThemeViewHolder(itemView);
    }

    @Override
    public void onUiEventA() {

    }

    @Override
    public void onUiEventB() {

    }

    @Override
    public void onUiEventC() {

    }

    @Override
    public void onUiEventD() {

    }

    @Override
    public void onUiEventE() {

    }

    @Override
    public void onUiEventF() {

    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        private MaterialItemImageView thumbImage;
        private TextView priceText;
        private TextView nameText;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.imageview_material_thumb);
            priceText = itemView.findViewById(R.id.textview_theme_price);
            nameText = itemView.findViewById(R.id.textview_theme_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives -1 (NO_POSITION) when the holder has no current
                    // position, for example while it is being removed, and the click is then
                    // dropped.
                    final int position = getAdapterPosition();
                    if (position == -1)
                        return;
                    final Theme theme = ThemeAdapter.this.themes.get(position);

                    // A null cache counts as downloaded, so the theme is selected directly.
                    if (themeHelper == null || themeHelper.isThemeDownloaded(theme)) {
                        if (selectListener != null) {
                            selectListener.onThemeSelected(theme);
                        }
                    } else {
                        if (selectListener != null) {
                            selectListener.onDownloadRequested(theme, themeHelper, new ThemeLoader.LoadCallback() {
                                @Override
                                public void onFinished(boolean success) {
                                    // Rebinds only the tapped row, whatever the outcome, so
                                    // onBindViewHolder checks the download state again; it uses
                                    // the position captured at tap time.
                                    ThemeAdapter.this.notifyItemChanged(position);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Implemented by the hosting screen: onThemeSelected handles ready themes, and
     * onDownloadRequested gets the cache plus a callback that rebinds the row when it is called.
     */
    public interface ThemeSelectListener {
        void onThemeSelected(Theme theme);

        void onDownloadRequested(Theme theme, ThemeFileCache themeHelper, ThemeLoader.LoadCallback cb);
    }
}
