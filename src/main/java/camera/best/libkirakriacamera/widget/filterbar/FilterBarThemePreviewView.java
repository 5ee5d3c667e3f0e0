package camera.best.libkirakriacamera.widget.filterbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.ixvoro.instafilter.resource.InstaFilter;

/**
 * The filter strip of the photo screens, with a close button above the list. As a preview bar
 * the list takes the lower part of the bar's height and the close button the top.
 */
public class FilterBarThemePreviewView extends FilterBar2 {

    public interface ThemeItemClickListener {
        void onCloseClick();

        void onItemClick(View view, int position, InstaFilter filter);
    }

    private final TextView closeButton;
    private ThemeItemClickListener listener;

    public FilterBarThemePreviewView(Context context, int barHeight) {
        super(context, barHeight * 2 / 3);
        closeButton = new TextView(context);
        closeButton.setText("\u00d7");
        closeButton.setTextSize(20f);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });
        addView(closeButton, new LayoutParams(barHeight / 3, barHeight / 3, Gravity.TOP | Gravity.RIGHT));
    }

    /** As a preview bar the close button shows; otherwise the list is all there is. */
    public void setIsPreviewbar(boolean previewBar) {
        closeButton.setVisibility(previewBar ? VISIBLE : GONE);
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        closeButton.setTextColor(color);
    }

    public void setOnFilterBarTheme2ViewItemClickListener(ThemeItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFilterClick(View view, int position, InstaFilter filter) {
        if (listener != null) {
            listener.onItemClick(view, position, filter);
        }
    }
}
