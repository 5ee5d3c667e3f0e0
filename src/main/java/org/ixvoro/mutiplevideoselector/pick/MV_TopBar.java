/*
 * A bar that inflates its own layout into itself, forwards only the back icon's clicks to a
 * TopBarItemListener, and lets the host set the title text and its gravity.
 */
package org.ixvoro.mutiplevideoselector.pick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.aurona.mutiplevideoselector.R;

/**
 * Title bar with a back icon and a title. The back click goes to TopBarItemListener.
 */
public class MV_TopBar extends LinearLayout implements View.OnClickListener {
    private TopBarItemListener listener;
    private TextView titleView;

    public MV_TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MV_TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both constructors end here, so the layout and the back listener are set however the bar
        // is built.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_top_bar, this);
        findViewById(R.id.img_top_back).setOnClickListener(this);
        titleView = findViewById(R.id.tv_top_title);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before a listener is set are dropped.
        if (listener != null && view.getId() == R.id.img_top_back) {
            listener.onBackPressed();
        }
    }

    public void setOnTopItemClickListener(TopBarItemListener listener) {
        this.listener = listener;
    }

    public void setTopTitle(String title) {
        // titleView exists from construction, so this can be called right after the bar is made.
        titleView.setText(title);
    }

    /**
     * Gravity applies to the title text inside its view.
     */
    public void setTopTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    /**
     * Receives the back icon's clicks.
     */
    public interface TopBarItemListener {
        void onBackPressed();
    }
}
