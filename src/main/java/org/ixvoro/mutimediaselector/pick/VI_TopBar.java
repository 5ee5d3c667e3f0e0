/*
 * Top bar with a back button, a right icon, a title and two tabs, video and image, that passes
 * taps to a TopBarListener. Tapping a tab colors it with the theme assistant color and the other
 * tab with the normal bar text color, then notifies the listener. Back and right-icon taps go
 * through the shared onClick.
 */
package org.ixvoro.mutimediaselector.pick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.aurona.mutimediaselector.R;

public class VI_TopBar extends LinearLayout implements View.OnClickListener {
    private ImageView rightIcon;
    private TopBarListener listener;
    private TextView titleView;

    public interface TopBarListener {
        void onVideoTabClick();

        void onImageTabClick();

        void onRightIconClick();

        void onBackPressed();
    }

    public VI_TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VI_TopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.muti_res_view_top_bar, this);
        findViewById(R.id.img_top_back).setOnClickListener(this);

        rightIcon = (ImageView) findViewById(R.id.img_top_right);
        rightIcon.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_top_title);

        findViewById(R.id.tv_top_video).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight swap happens even when no listener is set.
                if (v != null && v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.theme_assistant_color));
                    ((TextView) findViewById(R.id.tv_top_image)).setTextColor(getResources().getColor(R.color.album_bar_text_color));
                }

                if (listener != null) {
                    listener.onVideoTabClick();
                }
            }
        });

        findViewById(R.id.tv_top_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.theme_assistant_color));
                    ((TextView) findViewById(R.id.tv_top_video)).setTextColor(getResources().getColor(R.color.album_bar_text_color));
                }

                if (listener != null) {
                    listener.onImageTabClick();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Without a listener, back and right-icon taps do nothing.
        if (listener == null)
            return;

        if (v.getId() == R.id.img_top_back) {
            listener.onBackPressed();
        } else if (v.getId() == R.id.img_top_right) {
            listener.onRightIconClick();
        }
    }

    /**
     * Each tap reads whichever listener is current, so this can be set at any time.
     */
    public void setOnTopItemClickListener(TopBarListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a drawable resource id.
     */
    public void setTopRightIcon(int imgId) {
        rightIcon.setImageResource(imgId);
    }

    public void setTopTitle(String title) {
        titleView.setText(title);
    }

    public void setTopTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

}
