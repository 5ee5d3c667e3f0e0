/*
 * Title bar with a back button, a right-hand icon and a title, inflated from view_top_bar into
 * this LinearLayout. Both buttons route to onClick, which sends back to onBackPressed and the
 * right icon to onRightClick, and ignores clicks until a listener is set.
 */
package org.norratec.photoselectorforvideo.pick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.norratec.photoselectorforvideo.R;

public class TopBar extends LinearLayout implements View.OnClickListener {
    private OnTopBarClickListener listener;
    private ImageView rightIcon;
    private TextView titleView;

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation happens in the constructor, so the setters can be used as soon as the view is
     * built, including when it is created from XML.
     */
    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_top_bar, this);
        findViewById(R.id.img_top_back).setOnClickListener(this);
        rightIcon = findViewById(R.id.img_top_right);
        rightIcon.setOnClickListener(this);
        titleView = findViewById(R.id.tv_top_title);
    }

    @Override
    public void onClick(View view) {
        if (this.listener == null) {
            return;
        }

        if (view.getId() == R.id.img_top_back) {
            this.listener.onBackPressed();
        } else if (view.getId() == R.id.img_top_right) {
            this.listener.onRightClick();
        }
    }

    public void setOnTopItemClickListener(OnTopBarClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a drawable resource id and replaces the right icon's image; the click handling stays
     * the same.
     */
    public void setTopRightIcon(int resource) {
        rightIcon.setImageResource(resource);
    }

    public void setTopTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTopTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }


    /**
     * The bar has no back behaviour of its own; without an implementation, both buttons do
     * nothing.
     */
    public interface OnTopBarClickListener {
        void onBackPressed();

        void onRightClick();
    }
}
