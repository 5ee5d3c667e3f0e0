/*
 * A bottom panel that lists every special effect in a horizontal list and reports taps to a
 * SpecialEffectListener. The plain and attribute constructors inflate the layout and call
 * initList; the NativeAd constructor builds the same list through initAdView, from a repository
 * created with the ad. In initList, locked effects that pass the download check go to
 * onEffectLocked. All other taps go to onEffectSelected and move the adapter's selection. release
 * unhooks and recycles the adapter, while the lifecycle hooks do nothing.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;

import beauty.musicvideo.videoeditor.videoshow.R;

import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRepository;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeffect.useless.IWidget;

public class VideoEffectView extends FrameLayout implements IWidget  {

    public interface SpecialEffectListener {
        void onCancel();

        void onApply();

        void onEffectSelected(int position, SpecialEffectRes effect);
        void onEffectLocked(int position, SpecialEffectRes effect, SpecialEffectAdapter adapter);

    }

    /**
     * Receives the cancel, apply, select and locked callbacks; until it is set, taps are ignored.
     */
    private SpecialEffectListener listener;
    protected SpecialEffectAdapter effectAdapter;
    private SpecialEffectRepository effectSource;
    private WBHorizontalListView listView;

    public VideoEffectView(Context context) {
        super(context);
        // Must be set before inflating, because initList and its click handler read this field
        // rather than getContext().
        this.context = context;
        inflateView(context);

    }

    /**
     * Has no initializer, so the value assigned in the constructor body is kept.
     */
    private Context context;


    /*
            Effect list view size config
     */
    private int defaultHeight = 100;
    /**
     * Starts at defaultHeight and is replaced by the screen width minus 130dp, converted by
     * ScreenUtils.dip2px, as soon as the list is built.
     */
    private int listHeight = defaultHeight;


    private void initList() {
        listHeight = ScreenUtils.getScreenWidth(context) - ScreenUtils.dip2px(context, 130);
        listView = (WBHorizontalListView) findViewById(R.id.hlvBottomBar);
        effectSource = new SpecialEffectRepository();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpecialEffectRes effect = effectSource.getRes(position);
                if (effect != null && listener != null) {
                    // A locked effect goes to onEffectLocked only when
                    // ResourceChecker.isDownloaded returns true. The selection is then left
                    // unchanged, and the listener receives the adapter as well.
                    if(effect.isLocked() && SpecialEffectRes.ResourceChecker.isDownloaded(context, effect.getName())) {
                        listener.onEffectLocked(position, effect, effectAdapter);
                    } else {
                        listener.onEffectSelected(position, effect);
                        effectAdapter.setSelectedPosition(position);
                    }
                }
            }
        });
        // The adapter gets an array of all effects, filled once here when the list is built.
        final int count = effectSource.getCount();
        SpecialEffectRes[] effects = new SpecialEffectRes[count];

        for (int j = 0; j < count; j++) {
            effects[j] = effectSource.getRes(j);
        }
        effectAdapter = new SpecialEffectAdapter(getContext(), effects);
        listView.setAdapter(effectAdapter);
    }

    private void inflateView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bottom_menu_filter, this, true);
        initList();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRelease() {
    }


    /**
     * Does the work of inflateView and initList for the NativeAd constructor. Its click handler
     * skips the locked check and treats every tapped effect as selectable.
     */
    private void initAdView(Context context, NativeAd nativeAd) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bottom_menu_filter, this, true);
        listHeight = ScreenUtils.getScreenWidth(context) - ScreenUtils.dip2px(context, 130);
        listView = (WBHorizontalListView) findViewById(R.id.hlvBottomBar);
        effectSource = new SpecialEffectRepository(nativeAd);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpecialEffectRes effect = effectSource.getRes(position);
                if (effect != null && listener != null) {
                    listener.onEffectSelected(position, effect);
                    effectAdapter.setSelectedPosition(position);
                }
            }
        });
        final int count = effectSource.getCount();
        SpecialEffectRes[] effects = new SpecialEffectRes[count];

        for (int j = 0; j < count; j++) {
            effects[j] = effectSource.getRes(j);
        }
        effectAdapter = new SpecialEffectAdapter(getContext(), effects);
        listView.setAdapter(effectAdapter);
    }

    /**
     * Recycles the adapter's holders after detaching the adapter; it must be called explicitly,
     * because onRelease is empty.
     */
    public void release() {
        // remove the effectAdapter

        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }

        if (effectAdapter != null) {
            effectAdapter.recycleHolders();
            effectAdapter = null;
        }
    }

    public void setSpecialEffectViewListener(SpecialEffectListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the list with the ad-backed repository instead of calling inflateView.
     */
    public VideoEffectView(Context context, NativeAd nativeAd) {
        super(context);
        this.context = context;
        initAdView(context, nativeAd);
    }

    public VideoEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateView(context);
    }
}
