/*
 * Builds a bar of nine edit-tool buttons from layout_edit_bar and turns taps on them into EditType
 * values for one MainEditBarListener. A single shared ToolbarClickListener maps each button id to
 * its enum constant. At construction every button is sized from the screen width, and their
 * container is widened to hold all nine.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.sys.util.ScreenUtils;

public class MainEditBar extends FrameLayout implements IEditView {
    /**
     * Null until setMainEditBarListener is called; taps made before then are dropped.
     */
    private MainEditBarListener listener;

    /**
     * Shared by all nine buttons. The view id alone selects the EditType, and an id outside the
     * switch is ignored.
     */
    class ToolbarClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener == null)
                return;

            if (view != null) {
                switch (view.getId()) {
                    case R.id.bt_edit:
                        listener.onEditTypeSelected(EditType.Edit);
                        break;
                    case R.id.text:
                        listener.onEditTypeSelected(EditType.Text);
                        break;
                    case R.id.bt_filter:
                        listener.onEditTypeSelected(EditType.Filter);
                        break;
                    case R.id.bt_sticker:
                        listener.onEditTypeSelected(EditType.Sticker);
                        break;
                    case R.id.bt_movie_effect:
                        listener.onEditTypeSelected(EditType.MovieSticker);
                        break;
                    case R.id.bt_muti_music:
                        listener.onEditTypeSelected(EditType.MutiMusic);
                        break;
                    case R.id.bt_record_sound:
                        listener.onEditTypeSelected(EditType.RecordAudio);
                        break;
                    case R.id.bt_trans:
                        listener.onEditTypeSelected(EditType.Trans);
                        break;
                    case R.id.bt_special_effect:
                        listener.onEditTypeSelected(EditType.SpecialEffect);
                        break;
                }
            }
        }
    }

    /**
     * Created by a field initializer, so it already exists when a constructor runs init and
     * attaches it.
     */
    private ToolbarClickListener clickListener = new ToolbarClickListener();

    public MainEditBar(Context context) {
        super(context);
        init(context);
    }

    public void reset() {

    }

    public MainEditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainEditBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void cantWork() {

    }

    @Override
    public void didntWork() {

    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.layout_edit_bar, this, true);
        // Each id registered here needs a matching case in ToolbarClickListener, or its taps are
        // silently ignored.
        findViewById(R.id.bt_edit).setOnClickListener(clickListener);
        findViewById(R.id.text).setOnClickListener(clickListener);
        findViewById(R.id.bt_filter).setOnClickListener(clickListener);
        findViewById(R.id.bt_sticker).setOnClickListener(clickListener);
        findViewById(R.id.bt_movie_effect).setOnClickListener(clickListener);
        findViewById(R.id.bt_muti_music).setOnClickListener(clickListener);
        findViewById(R.id.bt_record_sound).setOnClickListener(clickListener);
        findViewById(R.id.bt_trans).setOnClickListener(clickListener);
        findViewById(R.id.bt_special_effect).setOnClickListener(clickListener);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        // Each button gets the screen width divided by 4.5, so about four and a half fit across
        // the screen; a 1080 px wide screen gives (int)(1080 / 4.5) = 240 px.
        int iconWidth = (int) (1.0f * screenWidth / 4.5f);


        // The widths are written straight into the inflated LayoutParams before the view is first
        // laid out, so they apply without a requestLayout call.
        findViewById(R.id.bt_edit).getLayoutParams().width = iconWidth;
        findViewById(R.id.text).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_filter).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_sticker).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_special_effect).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_movie_effect).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_muti_music).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_record_sound).getLayoutParams().width = iconWidth;
        findViewById(R.id.bt_trans).getLayoutParams().width = iconWidth;

        // The container spans exactly nine icon widths, 9 * 240 = 2160 px on that 1080 px screen,
        // so adding or removing a button means changing this factor too.
        findViewById(R.id.FrameLayout1).getLayoutParams().width = iconWidth * 9;
    }

    /**
     * One constant per toolbar button, passed to onEditTypeSelected.
     */
    public enum EditType {
        Edit,
        Text,
        Filter,
        Sticker,
        MovieSticker,
        MutiMusic,
        RecordAudio,
        Trans,
        SpecialEffect
    }

    public interface MainEditBarListener {
        void onEditTypeSelected(EditType type);
    }

    public void setMainEditBarListener(MainEditBarListener l) {
        this.listener = l;
    }
}
