/*
 * Builds a video trimming range selector from a two-thumb seek bar and three time labels. Seek bar
 * positions are treated as percentages of totalLength, which is in milliseconds. Each change from
 * the bar goes through updateRange, which rewrites the start, end and duration labels and reports
 * both the positions and their times to the registered RangeChangeListener. The thumb bitmaps are
 * decoded here and handed to the bar, and release takes them off the bar before recycling them.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.aurona.mediautils.R;
import org.ixvoro.mediautils.useless.IWidget;

/**
 * 进行视频剪切选择时的区域选择View
 */
public class RangeSelectorView extends RelativeLayout implements IWidget {
    /**
     * 范围选择seekbar
     */
    DoubleSeekBar2 seekBar;
    private Bitmap thumbLeft;
    private Bitmap thumbRight;
    /**
     * Last positions passed to updateRange; the previous currentEnd lets it tell which thumb
     * moved.
     */
    private int currentStart;
    private int currentEnd;

    /**
     * 显示剪切区域开始时间
     */
    private TextView startTimeView;
    /**
     * 显示剪切区域结束时间
     */
    private TextView endTimeView;
    /**
     * 剪切文件的时间长度展示
     */
    private TextView durationView;

    /**
     * 由于时间文字覆盖在选择时间文字上，因此需要根据条件判断在滑动选
     * 择时间结束时显示或不显示
     */
    private boolean timeViewVisible = true;
    private Context mContext;
    private int startValue;
    private int endValue;

    /**
     * 媒体文件长度，单位为毫秒
     */
    private int totalLength;

    /**
     * 响应事件变化时回调
     */
    private RangeChangeListener cutListener;

    /**
     * Only startValue and endValue seed the bar; minValue and maxValue feed the first duration
     * label, which updateRange overwrites at once. All fields are set before initViews, because it
     * reads them.
     */
    public RangeSelectorView(Context context, int minValue, int startValue, int maxValue, int endValue, int totalLength, int stepSize) {
        super(context);
        mContext = context;
        this.minValue = minValue;
        this.startValue = startValue;
        this.maxValue = maxValue;
        this.endValue = endValue;
        this.totalLength = totalLength;
        this.stepSize = stepSize;
        currentStart = startValue;
        currentEnd = endValue;
        initViews(context);
    }

    private int minValue;
    private int maxValue;
    private int stepSize;

    private void initViews(Context context) {
        mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as parent and attached, so the layout's views become children of this
        // RelativeLayout.
        View rootView = layoutInflater.inflate(R.layout.item_range_selector, this, true);

        seekBar = rootView.findViewById(R.id.cut_seek_bar);
        seekBar.setRange(startValue, endValue);

        // Thumbs are decoded only when absent or recycled, so live bitmaps are reused.
        if (thumbLeft == null || thumbLeft.isRecycled()) {
            thumbLeft = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_range_left);
        }
        if (thumbRight == null || thumbRight.isRecycled()) {
            thumbRight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_range_right);
        }
        seekBar.setThumbs(thumbLeft, thumbRight);
        // Every move goes to updateRange, which makes the labels visible; when the drag stops and
        // timeViewVisible is true, the start and end labels are hidden again and only the duration
        // stays.
        seekBar.setOnSeekBarChangeListener((DoubleSeekBar2.RangeListener) (bar, minValue, maxValue, stop) -> {
            updateRange(minValue, maxValue);
            if (stop && timeViewVisible) {
                //slide seekbar hide time view
                startTimeView.setVisibility(INVISIBLE);
                endTimeView.setVisibility(INVISIBLE);
            }
        });

        // These lookups must come before the updateRange call below, which writes to all three
        // labels.
        startTimeView = rootView.findViewById(R.id.start_time_view);
        endTimeView = rootView.findViewById(R.id.end_time_view);
        durationView = rootView.findViewById(R.id.duration_time_view);
        durationView.setText(formatTime(maxValue - minValue, true));
        updateRange(startValue, endValue);
    }

    /**
     * Takes percentages, not times. currentSelect keeps the previous end: if the end did not
     * change, the start thumb is taken as the one that moved and currentTime is the start time,
     * otherwise it is the end time. Example with totalLength 60000, start 25 and end 75: the
     * labels show 00:15.0 and 00:45.0, the duration is 30000 ms, and with a previous end of 75 the
     * listener gets 15000, 15000, 45000, 25, 75.
     */
    private void updateRange(int minValue, int maxValue) {
        int currentSelect = currentEnd;

        currentStart = minValue;
        startTimeView.setVisibility(VISIBLE);
        startTimeView.setText(formatTime((int) (totalLength * (currentStart / 100f)), false));
        currentEnd = maxValue;
        endTimeView.setVisibility(VISIBLE);
        endTimeView.setText(formatTime((int) (totalLength * (currentEnd / 100f)), false));
        durationView.setText(formatTime((int) (totalLength * ((currentEnd - currentStart) / 100f)), true));
        if (cutListener != null) {
            int currentTime = currentSelect == currentEnd ? (int) (totalLength * (minValue / 100f)) : (int) (totalLength * (maxValue / 100f));
            cutListener.onRangeChanged(
                    currentTime,
                    (int) (totalLength * (currentStart / 100f)),
                    (int) (totalLength * (currentEnd / 100f)),
                    currentStart,
                    currentEnd
            );
        }
    }

    /**
     * Thumbs are cleared from the bar before being recycled, so the bar does not keep recycled
     * bitmaps.
     */
    public void release() {
        if (seekBar != null) {
            seekBar.clearThumbs();
        }
        if (thumbLeft != null) {
            if (!thumbLeft.isRecycled()) {
                thumbLeft.recycle();
            }
            thumbLeft = null;
        }
        if (thumbRight != null) {
            if (!thumbRight.isRecycled()) {
                thumbRight.recycle();
            }
            thumbRight = null;
        }
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }

    /**
     * 根据毫秒时间长度格式化长度为:mm:ss.S
     * <pre>
     *     formatTime(1000 * 10, false) => 00:10.0
     *     formatTime(66600, false) =>  01:06.6
     * </pre>
     *
     * @param millis 毫秒数
     * @param prefix 是否添加时间前缀
     * @return mm:ss.S格式的字符串
     */
    public String formatTime(int millis, boolean prefix) {
        // Zero or negative input gives 00:00 with no tenths digit. Otherwise the value is floored
        // into whole seconds, minutes, leftover seconds and tenths: 125450 gives 125 s, 2 min, 5 s
        // and 4 tenths, so 02:05.4. Minutes are not capped, so 100 minutes or more print three
        // digits.
        String prefixStr = mContext.getResources().getString(R.string.select_duration);
        if (millis <= 0) {
            return prefix ? prefixStr + "00:00" : "00:00";
        }
        int totalSeconds = (int) Math.floor((float) millis / 1000f);
        int minutes = (int) Math.floor((float) totalSeconds / 60f);
        int seconds = totalSeconds - minutes * 60;
        int smallMillis = (int) Math.floor((millis - totalSeconds * 1000) * 1f / 100f);
        String formatMins = minutes >= 10 ? "" + minutes : "0" + minutes;
        String formatSeconds = seconds >= 10 ? "" + seconds : "0" + seconds;
        String formatSmallMills = "" + (smallMillis >= 10 ? 0 : smallMillis);
        String prefixed = "." + formatSmallMills;
        return prefix ? prefixStr + formatMins + ":" + formatSeconds + prefixed :
                formatMins + ":" + formatSeconds + prefixed;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the callbacks.
     */
    public void setOnCutClickListener(RangeChangeListener listener) {
        cutListener = listener;
    }

    /**
     * Stores the inverse of hide. Passing false hides the start and end labels now and after each
     * drag stops; passing true shows them now and leaves them visible after drags.
     */
    public void setTimeViewVisible(boolean hide) {
        timeViewVisible = !hide;
        if (timeViewVisible) {
            startTimeView.setVisibility(INVISIBLE);
            endTimeView.setVisibility(INVISIBLE);
        } else {
            startTimeView.setVisibility(VISIBLE);
            endTimeView.setVisibility(VISIBLE);
        }
    }

    public interface RangeChangeListener {
        /**
         * 区域选择进行条件变化时的回调
         *
         * @param currentSelect         光标选中时的时间，单位为毫秒
         * @param currentStartTime      起始位置对应的时间值
         * @param currentEndTime        结束位置对应的时间值
         * @param currentStartPercent   起始位置百分比
         * @param currentEndPercent     结束位置百分比
         */
        void onRangeChanged(int currentSelect, int currentStartTime, int currentEndTime, int currentStartPercent, int currentEndPercent);
    }
}
