// Stand-in for XRefreshView's footer (com.andview.refreshview), which the registry does not serve: a text
// row shown as the adapter's last item; it shows the load-more state and loads more when clicked.
package com.andview.refreshview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class XRefreshViewFooter extends TextView {

    public XRefreshViewFooter(Context context) {
        super(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText("Load more");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                XRefreshView refreshView = findRefreshView();
                if (refreshView != null) {
                    refreshView.startLoadMore();
                }
            }
        });
    }

    private XRefreshView findRefreshView() {
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof XRefreshView) {
                return (XRefreshView) p;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        XRefreshView refreshView = findRefreshView();
        if (refreshView != null) {
            refreshView.attachFooter(this);
        }
    }

    void showState(boolean enabled, boolean loading, boolean complete) {
        setVisibility(enabled ? VISIBLE : GONE);
        setText(complete ? "No more data" : loading ? "Loading..." : "Load more");
    }
}
