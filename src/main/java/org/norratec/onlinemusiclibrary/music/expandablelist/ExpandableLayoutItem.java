package org.norratec.onlinemusiclibrary.music.expandablelist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.norratec.onlinemusiclibrary.R;

/**
 * A list row in two parts: a header that is always shown and a content part that opens below
 * it. The two parts are inflated in the constructor from the layouts named by the attributes
 * el_headerLayout and el_contentLayout (el_duration: opening time in ms), so a subclass can look
 * up their views right after super(). The row is tagged with this class's name so that a list
 * can find it inside its row view.
 */
public class ExpandableLayoutItem extends LinearLayout {

    public interface OnExpandableLayoutItemListener {
        /** The user opened or closed the row (expand / collapse). */
        void onItemToggled(ExpandableLayoutItem expandableLayoutItem);
    }

    /** The list position the row is bound to; set by the adapter. */
    public int position;

    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    private int duration = 200;
    private boolean expanded = false;
    private ValueAnimator animator;
    private OnExpandableLayoutItemListener itemListener;

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setTag(ExpandableLayoutItem.class.getName());

        headerLayout = new FrameLayout(context);
        contentLayout = new FrameLayout(context);
        addView(headerLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setVisibility(GONE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayoutItem);
        int headerId = a.getResourceId(R.styleable.ExpandableLayoutItem_el_headerLayout, 0);
        int contentId = a.getResourceId(R.styleable.ExpandableLayoutItem_el_contentLayout, 0);
        duration = a.getInt(R.styleable.ExpandableLayoutItem_el_duration, duration);
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        if (headerId != 0)
            inflater.inflate(headerId, headerLayout, true);
        if (contentId != 0)
            inflater.inflate(contentId, contentLayout, true);
    }

    public void setOnExpandableLayoutItemListener(OnExpandableLayoutItemListener listener) {
        this.itemListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens the content at once, without animation or listener call (used when binding). */
    public void showNow() {
        cancelAnimation();
        expanded = true;
        contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayout.setVisibility(VISIBLE);
        contentLayout.requestLayout();
    }

    /** Closes the content at once, without animation or listener call (used when binding). */
    public void hideNow() {
        cancelAnimation();
        expanded = false;
        contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayout.setVisibility(GONE);
        contentLayout.requestLayout();
    }

    /** The user opens the row: the content slides open and the listener is told. */
    public void expand() {
        open();
        notifyToggled();
    }

    /** The user closes the row: the content slides shut and the listener is told. */
    public void collapse() {
        close();
        notifyToggled();
    }

    /** Slides the content open. */
    public void show() {
        open();
    }

    /** Slides the content shut. */
    public void hide() {
        close();
    }

    private void notifyToggled() {
        if (itemListener != null)
            itemListener.onItemToggled(this);
    }

    private void open() {
        if (expanded)
            return;
        expanded = true;
        cancelAnimation();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        contentLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int target = contentLayout.getMeasuredHeight();
        contentLayout.getLayoutParams().height = 0;
        contentLayout.setVisibility(VISIBLE);
        animateHeight(0, target, true);
    }

    private void close() {
        if (!expanded)
            return;
        expanded = false;
        cancelAnimation();
        animateHeight(contentLayout.getHeight(), 0, false);
    }

    private void animateHeight(int from, int to, final boolean opening) {
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                contentLayout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                contentLayout.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled)
                    return;
                contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentLayout.setVisibility(opening ? VISIBLE : GONE);
                contentLayout.requestLayout();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
