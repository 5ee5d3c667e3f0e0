/*
 * Lets the user trim a video: it plays the file in a VideoView, shows five square thumbnails taken
 * at evenly spaced times, and keeps a cut range in milliseconds that follows a two-handle seek
 * bar. setVideoPath reads the file's metadata and sizes the range to the video's length. It then
 * starts playback, a ThumbnailLoader on a background thread, and a ProgressTicker that halts
 * playback at the range end. Seeks from the seek bar and from touches on the thumbnail strip run
 * on the handler, and requests that arrive while a seek is in flight are queued and collapsed to
 * the newest one. The thumbnail list and the view bitmaps are shared with the loader thread under
 * the lock of the first thumbnail view; clear or release recycles them, and confirm writes the
 * range into the media item before reporting it through CutListener.
 */
package org.ixvoro.mutimediaselector.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * Both constructors inflate the layout, so every child view exists before any public method runs.
 */
public class VI_VideoCutView extends RelativeLayout {

    /**
     * Bounds of the current range in ms, written only by setRange; until a video loads they hold
     * the placeholder 0..100.
     */
    private int rangeStart, rangeEnd;

    /**
     * Length in ms that turns seek-bar percentages into times; confirm also passes it as the uncut
     * length.
     */
    private int duration;

    public interface CutListener {

        /**
         * start and cur both receive the left handle's time and end receives the right handle's
         * time, all in ms.
         */
        public void onRangeChanged(int start, int cur, int end);

        public void onPrepared();

        /**
         * The item arrives with its cut range already written by the confirm button.
         */
        public void onConfirm(final VideoMediaItem ml);

        public void onCancel();
    }

    private CutListener cutListener;

    /**
     * Start of the selection in ms; replay after the end or after completion seeks here.
     */
    private int cutStart = 0;

    /**
     * End of the selection in ms, where the ticker stops playback; the -1 is overwritten by
     * setRange in both constructors.
     */
    private int cutEnd = -1;

    private VideoView videoView = null;

    private TextView leftTimer, centerTimer, rightTimer;

    /**
     * Handle images for the seek bar; they are decoded again whenever missing or recycled, and
     * release recycles them.
     */
    private Bitmap leftBitmap, rightBitmap;

    private ImageView playButton = null;

    private Context context;

    VI_VideoCutSeekBar seekBar;

    /**
     * Slots filled in order from frames; thumbView1 also serves as the lock that guards frames and
     * the thumbnail bitmaps.
     */
    ImageView thumbView1, thumbView2, thumbView3, thumbView4, thumbView5;

    /**
     * Created on the thread that builds the view, so all posted work runs on that thread's looper.
     */
    Handler handler = new Handler();

    View seekMarker = null;

    /**
     * Width in px of the strip that maps linearly onto the whole video length, fixed at 300dp in
     * initViews.
     */
    int pixelWidth = 0;

    boolean dragging = false;

    /**
     * Set by release; it ends the loader loop and stops its posted view refreshes.
     */
    boolean released = false;

    /**
     * Seek targets that arrived while a seek was running; only the last one is used once that seek
     * completes.
     */
    List<Integer> pendingSeeks = new ArrayList<>();

    /**
     * True from the moment requestSeek issues a seek until the player reports the seek as
     * complete.
     */
    boolean seeking = false;

    /**
     * Last position sent to the player, used by requestSeek to skip a repeat of the same target.
     */
    int seekPosition = 0;

    /**
     * volatile because the loader thread reads it to stop early after clear sets it to null.
     */
    volatile String videoPath = null;

    VideoInfo videoInfo = null;

    VideoMediaItem mediaItem = null;

    /**
     * Cropped thumbnails in time order; a new list is created for each video, clear sets it to
     * null, and both changes happen only under the thumbView1 lock.
     */
    List<Bitmap> frames;

    /**
     * Runs on its own thread: it extracts frames at 0, 1/5, 2/5, 3/5 and 4/5 of the duration,
     * crops each to a centred square, scales it to 60dp and posts a refresh of the thumbnail
     * views.
     */
    class ThumbnailLoader implements Runnable {

        /**
         * Captures the list that exists when the loader is built; setVideoPath creates the list
         * first, so a loader left over from an earlier video sees a different list and stops.
         */
        private final List<Bitmap> target = frames;

        @Override
        public void run() {
            if (videoPath == null || videoInfo == null)
                return;

            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {

                long es = System.currentTimeMillis();
                retr.setDataSource(videoPath);
                long ee = System.currentTimeMillis();


                // Spacing in ms; a 20000 ms video gives t = 4000, so frames come from 0, 4000,
                // 8000, 12000 and 16000 ms. A video of 500 ms or less gives t of at most 100 and
                // gets no thumbnails.
                int t = (int) (videoInfo.getDuration() * 1f / 5.0f);
                if (t > 100) {
                    int size = ScreenUtils.dip2px(context, 60);
                    for (int ti = 0; ti < 5 && !released; ti++) {
                        // getFrameAtTime takes microseconds, so the ms value is multiplied by 1000
                        // in long arithmetic; with ti 4 and t 4000 this is 16000000.
                        long ets = ti * t * 1000L;
                        // CLOSEST_SYNC returns the nearest sync frame, which can lie a little away
                        // from the requested time.
                        Bitmap bmp = retr.getFrameAtTime(ets, MediaMetadataRetriever
                                .OPTION_CLOSEST_SYNC);
                        // A missing frame is skipped and nothing is added, so later frames move
                        // down into the earlier slots.
                        if (bmp == null || bmp.isRecycled())
                            continue;

                        // Extraction is slow, so the view may have been cleared or released
                        // meanwhile; the frame is dropped, and the loop ends at its next check of
                        // released.
                        if (videoPath == null || released) {
                            bmp.recycle();
                            continue;
                        }
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        // Square bitmap of size px on each side; ARGB_4444 stores two bytes per
                        // pixel.
                        Bitmap newThumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
                        Canvas c = new Canvas(newThumb);
                        // Crop to the largest centred square: 1920x1080 gives cw 1080, left 420
                        // and top 0, and that square is then scaled down to size x size.
                        int cw = w > h ? h : w;
                        int left = (w - cw) / 2;
                        int top = (h - cw) / 2;
                        c.drawBitmap(bmp, new Rect(left, top, left + cw, top + cw), new Rect(0, 0,
                                size, size), null);

                        // The full-size frame is not needed once it has been drawn into the
                        // thumbnail.
                        bmp.recycle();
                        // Checked and added under the same lock as clear(), which may set frames to
                        // null, and setVideoPath, which may replace it for a newer video.
                        synchronized (thumbView1) {
                            List<Bitmap> list = frames;
                            // A null or different list means clear or a newer setVideoPath has
                            // run; the thumbnail is recycled and the loop ends, because later
                            // frames would be discarded as well.
                            if (list == null || list != target) {
                                newThumb.recycle();
                                break;
                            }
                            list.add(newThumb);
                        }
                        // The refresh runs on the handler's thread and redraws every slot that has
                        // a frame, so each post shows all the frames added so far.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbView1 != null && !released) {
                                    synchronized (thumbView1) {
                                        // clear nulls videoPath under this same lock, so a refresh
                                        // posted before clear cannot put recycled bitmaps back
                                        // into the views.
                                        if (videoPath == null)
                                            return;
                                        if (thumbView1 != null) {
                                            if (frames != null && frames.size() >= 1) {
                                                Bitmap oldBmp = frames.get(0);
                                                if (oldBmp != null && !oldBmp.isRecycled()) {
                                                    thumbView1.setImageBitmap(oldBmp);
                                                }
                                            }
                                        }
                                        if (thumbView2 != null) {
                                            if (frames != null && frames.size() >= 2) {
                                                Bitmap oldBmp = frames.get(1);
                                                if (oldBmp != null && !oldBmp.isRecycled()) {
                                                    thumbView2.setImageBitmap(oldBmp);
                                                }
                                            }
                                        }
                                        if (thumbView3 != null) {
                                            if (frames != null && frames.size() >= 3) {
                                                Bitmap oldBmp = frames.get(2);
                                                if (oldBmp != null && !oldBmp.isRecycled()) {
                                                    thumbView3.setImageBitmap(oldBmp);
                                                }
                                            }
                                        }
                                        if (thumbView4 != null) {
                                            if (frames != null && frames.size() >= 4) {
                                                Bitmap oldBmp = frames.get(3);
                                                if (oldBmp != null && !oldBmp.isRecycled()) {
                                                    thumbView4.setImageBitmap(oldBmp);
                                                }
                                            }
                                        }
                                        if (thumbView5 != null) {
                                            if (frames != null && frames.size() >= 5) {
                                                Bitmap oldBmp = frames.get(4);
                                                if (oldBmp != null && !oldBmp.isRecycled()) {
                                                    thumbView5.setImageBitmap(oldBmp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // An exception from setDataSource or extraction ends loading with whatever
                // thumbnails were already added.
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every exit, including the early break and the early return inside
                    // try, so the retriever is always released.
                    retr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Guards the cut end during playback; it is posted 300 ms after each start and posts itself
     * again while the video keeps playing.
     */
    class ProgressTicker implements Runnable {

        @Override
        public void run() {
            if (videoPath == null || videoInfo == null)
                return;

            try {
                if (videoView != null) {
                    //获得和小范围处理视频定时器
                    int cp = videoView.getCurrentPosition();
                    // At or past the end, playback stops and the player parks on cutEnd, so the
                    // next tap on the container sees the end and rewinds to cutStart.
                    if (cp >= cutEnd) {
                        videoView.pause();
                        playButton.setVisibility(View.VISIBLE);
                        videoView.seekTo(cutEnd);
                    } else {
                        updateThumbMarker();
                        int d = cutEnd - cp;
                        // Less than 200 ms remains, which is under the 300 ms tick, so a one-off
                        // pause is set for the exact remainder; at cp 9850 and cutEnd 10000 it
                        // fires after 150 ms.
                        if (d < 200) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        videoView.pause();
                                        videoView.seekTo(cutEnd);
                                    } catch (Exception e) {
                                    }
                                }
                            }, (cutEnd - cp));
                        }
                        // The chain stops once playback is paused; play, a container tap or
                        // setVideoPath starts it again.
                        if (videoView.isPlaying()) {
                            startProgressTimer();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setRange runs before initViews because initViews formats the centre timer from rangeStart
     * and rangeEnd.
     */
    public VI_VideoCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange(0, 100, 100);
        initViews(context);
    }

    public VI_VideoCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRange(0, 100, 100);
        initViews(context);
    }

    /**
     * Does nothing until a video's info has loaded.
     */
    public void pause() {
        if (videoInfo == null || videoPath == null)
            return;

        try {
            playButton.setVisibility(View.VISIBLE);
            videoView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnCutClickListener(CutListener listener) {
        this.cutListener = listener;
    }

    /**
     * A null item only nulls videoPath and leaves the player, the thumbnails, mediaItem and the
     * range as they were. Otherwise the metadata must load first, because cutEnd, the seek bar and
     * the item's fields all come from videoInfo.
     */
    public void setVideoPath(VideoMediaItem ml) {
        if (ml == null)
            videoPath = null;
        else {
            this.mediaItem = ml;
            videoPath = ml.getPath();
        }

        if (videoPath != null && videoView != null) {
            try {
                // Reset first so that a failed metadata read leaves videoInfo null and the
                // remaining setup is skipped.
                videoInfo = null;
                setRange(0, 100, 100);
                loadVideoInfo(videoPath);
                if (videoInfo != null) {
                    cutStart = 0;
                    cutEnd = videoInfo.getDuration();
                    if (seekBar != null) {
                        // The listener is detached while the bar's range and bitmaps are reset and
                        // attached afterwards, so any callback raised during the reset finds no
                        // listener.
                        seekBar.setOnSeekChangeListener(null);
                        seekBar.setRange(0, videoInfo.getDuration());
                        seekBar.setVideoDuration(videoInfo.getDuration());
                        if (leftBitmap == null || leftBitmap.isRecycled())
                            leftBitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.video_cut_left);
                        if (rightBitmap == null || rightBitmap.isRecycled())
                            rightBitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.video_cut_right);
                        // Decoded again here because release recycles these bitmaps and sets them
                        // to null.
                        seekBar.setThumbBitmaps(leftBitmap, rightBitmap);
                        seekBar.setOnSeekChangeListener(new VI_VideoCutSeekBar.OnSeekChangeListener() {
                            @Override
                            public void onSeekChanged(VI_VideoCutSeekBar seekBar, float leftPercent,
                                                      float rightPercent, boolean end) {
                                // When the drag ends, the handle timers are hidden, while the
                                // centre timer keeps showing the selected length.
                                onRangeChanged(leftPercent, rightPercent, end);
                                if (end) {
                                    leftTimer.setVisibility(View.INVISIBLE);
                                    rightTimer.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                        seekBar.invalidate();
                    }

                    // The item is brought in line with the file's metadata; rotation is copied
                    // every time, even when unchanged.
                    if ((int) videoInfo.getWidth() != ml.getWidth()) {
                        ml.setWidth((int) videoInfo.getWidth());
                    }
                    if ((int) videoInfo.getHeight() != ml.getHeight()) {
                        ml.setHeight((int) videoInfo.getHeight());
                    }
                    if (videoInfo.getDuration() != ml.getDuration()) {
                        ml.setDuration(videoInfo.getDuration());
                    }
                    ml.setRotation((int) videoInfo.getRotation());

                    // stopPlayback drops the previous video's player before the new path is set
                    // and started.
                    videoView.stopPlayback();
                    videoView.setVideoPath(videoPath);
                    videoView.start();
                    playButton.setVisibility(View.INVISIBLE);

                    // The old thumbnails are recycled through the views; the frames loop below
                    // skips them because they are the same, already recycled bitmaps.
                    recycleThumb(thumbView1);
                    recycleThumb(thumbView2);
                    recycleThumb(thumbView3);
                    recycleThumb(thumbView4);
                    recycleThumb(thumbView5);

                    synchronized (thumbView1) {
                        if (frames != null) {
                            while (frames.size() > 0) {
                                Bitmap bmp = frames.remove(0);
                                if (bmp != null && !bmp.isRecycled()) {
                                    bmp.recycle();
                                }
                            }
                            frames = null;
                        }
                        // The new list is created before the loader is built so that the loader
                        // captures it as its target.
                        frames = new ArrayList<>();
                    }

                    // A fresh thread per video; an older loader still running stops when it sees
                    // this new list.
                    new Thread(new ThumbnailLoader()).start();

                    startProgressTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until a video's info has loaded; it restarts the ticker along with playback.
     */
    public void play() {
        if (videoInfo == null || videoPath == null)
            return;

        try {
            playButton.setVisibility(View.INVISIBLE);
            videoView.start();
            startProgressTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final teardown: released stays true from here on, so any later setVideoPath on this view
     * loads no thumbnails.
     */
    public void release() {
        released = true;
        resetState();

        if (seekBar != null) {
            seekBar.clearBitmaps();
        }

        if (leftBitmap != null) {
            if (!leftBitmap.isRecycled())
                leftBitmap.recycle();
            leftBitmap = null;
        }
        if (rightBitmap != null) {
            if (!rightBitmap.isRecycled())
                rightBitmap.recycle();
            rightBitmap = null;
        }

        recycleThumb(thumbView1);
        recycleThumb(thumbView2);
        recycleThumb(thumbView3);
        recycleThumb(thumbView4);
        recycleThumb(thumbView5);


        clear();
    }

    /**
     * Detaches and recycles the bitmap shown in a slot; setImageBitmap installs a BitmapDrawable,
     * which the cast expects. The same bitmaps are held in frames, so the frames loops later find
     * them recycled and skip them.
     */
    private void recycleThumb(ImageView iv) {
        if (iv != null) {
            BitmapDrawable dr = (BitmapDrawable) iv.getDrawable();
            if (dr != null) {
                iv.setBackgroundResource(0);
                dr.setCallback(null);
                Bitmap bitmap = dr.getBitmap();
                // The image is removed before recycling so the view never draws a recycled bitmap.
                iv.setImageBitmap(null);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Returns the view to its empty state; run by cancel, confirm and release. Nulling videoPath
     * inside the lock both stops pending thumbnail refreshes and makes the loader drop its next
     * frame.
     */
    public void clear() {
        mediaItem = null;
        synchronized (thumbView1) {
            videoPath = null;
            recycleThumb(thumbView1);
            recycleThumb(thumbView2);
            recycleThumb(thumbView3);
            recycleThumb(thumbView4);
            recycleThumb(thumbView5);
            if (frames != null) {
                while (frames.size() > 0) {
                    Bitmap bmp = frames.remove(0);
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
                frames = null;
            }
        }


        setRange(0, 100, 100);
        // stopPlayback runs only when a video's info is loaded.
        if (videoInfo != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar != null) {
            seekBar.setOnSeekChangeListener(null);
            seekBar.setRange(0, 100);
            seekBar.setVideoDuration(100);
        }
        // Cleared last; a null videoInfo makes play, pause, touches and the ticker do nothing.
        videoInfo = null;
    }

    /**
     * Also resets the cut to cover the whole range, discarding any earlier selection.
     */
    private void setRange(int start, int end, int duration) {
        this.rangeStart = start;
        this.rangeEnd = end;
        this.duration = duration;

        this.cutStart = start;
        this.cutEnd = end;
    }

    /**
     * Each call posts one new ticker 300 ms ahead, and the ticker keeps the chain going itself
     * while playback continues.
     */
    private void startProgressTimer() {
        //定义与小范围处理视频相关的定时器
        handler.postDelayed(new ProgressTicker(), 300);
    }

    private void initCutState(int cutType) {
        resetState();
    }

    private void resetState() {
    }

    /**
     * Moves the position marker in proportion to playback: at pixelWidth 900, position 5000 and
     * duration 20000, the left margin is 225.
     */
    private void updateThumbMarker() {
        if (videoView == null || videoInfo == null)
            return;

        int cp = videoView.getCurrentPosition();
        long videoDuration = videoInfo.getDuration();
        int margin = (int) (cp * pixelWidth * 1f / videoDuration);

        if (seekMarker != null) {
            FrameLayout.LayoutParams prms = (FrameLayout.LayoutParams) seekMarker.getLayoutParams();
            prms.leftMargin = margin;
            seekMarker.setLayoutParams(prms);
        }
    }

    /**
     * On success the range and all three timers are sized to the video; on an exception videoInfo
     * keeps the value it had before the call.
     */
    private void loadVideoInfo(String path) {
        try {
            VideoInfo info = VideoInfo.fromPath(path);
            videoInfo = info;
            if (info != null) {
                int total = info.getDuration();
                setRange(0, total, total);
                leftTimer.setText(formatTime(rangeStart, false));
                rightTimer.setText(formatTime(rangeEnd, false));
                // The centre timer shows the full length with the total prefix, because the cut
                // starts out covering the whole video.
                centerTimer.setText(formatTime(rangeEnd, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats ms as mm:ss.t, prefixed by the video_total string when total is set. Zero or
     * negative gives "00:00" with no tenths digit, and minutes of 100 or more keep all their
     * digits.
     */
    public String formatTime(int msec, boolean total) {
        String prefix = context.getResources().getString(R.string.video_total);
        if (msec <= 0)
            return total ? prefix + "00:00" : "00:00";

        String min, sec, tsec;
        int sto, mo, stis;
        // For 83456 ms: sto 83, mo 1, stis 456, so sec "23", tsec "4", min "01", giving "01:23.4".
        sto = (int) Math.floor(msec / 1000f);
        mo = (int) Math.floor(sto / 60f);
        stis = msec - sto * 1000;
        sec = String.valueOf(sto - mo * 60);
        tsec = String.valueOf((int) Math.floor(stis * 1f / 100));
        min = String.valueOf(mo);
        min = min.length() >= 2 ? (min + "") : ("0" + min);

        sec = sec.length() >= 2 ? sec + "" : "0" + sec;
        // stis is below 1000, so tsec is a single digit from 0 to 9 and shows tenths of a second.
        tsec = "." + (tsec.length() >= 2 ? "0" : tsec);

        return total ? prefix + (min + ":" + sec + tsec) : (min + ":" + sec + tsec);
    }

    /**
     * released is reset here, which happens only at construction.
     */
    private void initViews(Context context) {
        this.context = context;
        this.released = false;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's views become children of this view, so findViewById
        // on this view finds them.
        View _this = inflater.inflate(R.layout.muti_res_video_cut_view, this, true);

        seekBar = (VI_VideoCutSeekBar) _this.findViewById(R.id.seekbar);
        seekBar.setVideoDuration(100);
        seekBar.setRange(0, 100);
        if (leftBitmap == null || leftBitmap.isRecycled())
            leftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_left);
        if (rightBitmap == null || rightBitmap.isRecycled())
            rightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_right);
        seekBar.setThumbBitmaps(leftBitmap, rightBitmap);

        seekMarker = findViewById(R.id.seek_splite);
        leftTimer = (TextView) findViewById(R.id.leftTimerDesc);
        rightTimer = (TextView) findViewById(R.id.rightTimerDesc);
        centerTimer = (TextView) findViewById(R.id.centerTimerDesc);
        // The placeholder range gives 100 ms, shown as the prefix followed by "00:00.1".
        centerTimer.setText(formatTime(rangeEnd - rangeStart, true));

        // Cancel notifies the listener before clear, so the listener can still read this view's
        // state.
        findViewById(R.id.cut_bar_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cutListener != null) {
                    cutListener.onCancel();
                }
                clear();
            }
        });
        findViewById(R.id.cut_bar_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cutListener != null) {
                    if (videoInfo != null) {
                        if (mediaItem != null) {
                            // A selection that covers the whole video is recorded as not cut, with
                            // the full duration; any narrower selection records cutStart and
                            // cutEnd.
                            if (cutStart == 0 && cutEnd == videoInfo.getDuration()) {
                                mediaItem.setCutRange(false, 0, duration);
                            } else {
                                mediaItem.setCutRange(true, cutStart, cutEnd);
                            }
                        }
                        // onConfirm is reached only when a listener is set and a video is loaded;
                        // clear runs either way.
                        cutListener.onConfirm(mediaItem);
                    }
                }
                clear();
            }
        });

        initCutState(3);

        videoView = (VideoView) _this.findViewById(R.id.video_view);
        // Completion is handled on the handler: the player shows the play button, rewinds to
        // cutStart and resets the marker.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                //视频播放完成后，回到视频顶部
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView == null || videoPath == null)
                            return;

                        try {
                            playButton.setVisibility(View.VISIBLE);
                            if (seekMarker != null) {
                                FrameLayout.LayoutParams prms = (FrameLayout.LayoutParams) seekMarker.getLayoutParams();
                                prms.leftMargin = 0;
                                seekMarker.setLayoutParams(prms);
                            }
                            videoView.pause();
                            videoView.seekTo(cutStart);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The listener is reported first, then the seek-complete handling is installed.
                if (mp == null)
                    return;
                if (cutListener != null)
                    cutListener.onPrepared();

                // The seek-complete listener is installed each time the player is prepared, after
                // onPrepared is reported.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // The flag is cleared at once so that a queued target can start a new seek
                        // through requestSeek.
                        seeking = false;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the newest queued target matters; the earlier ones are
                                    // dropped, so a fast drag issues one further seek per
                                    // completed seek.
                                    if (pendingSeeks != null && pendingSeeks.size() > 0) {
                                        int position = pendingSeeks.get(pendingSeeks.size() - 1);
                                        pendingSeeks.clear();
                                        requestSeek(position);
                                        updateThumbMarker();
                                    } else {
                                        updateThumbMarker();
                                    }
                                }
                            });
                        }

                    }
                });
            }
        });

        playButton = (ImageView) findViewById(R.id.video_play_btn);
        playButton.setVisibility(View.INVISIBLE);

        // A tap toggles playback; the work is posted to the handler.
        findViewById(R.id.video_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (videoView == null || videoPath == null)
                                return;

                            if (videoView.isPlaying()) {
                                videoView.pause();
                                playButton.setVisibility(View.VISIBLE);
                            } else {
                                //到最尾了
                                int cp = videoView.getCurrentPosition();
                                // At the end, or within 100 ms of it, playback restarts from
                                // cutStart instead of stopping again right away at the ticker's
                                // first check.
                                if (cp >= cutEnd || (cutEnd - cp) < 100) {
                                    videoView.seekTo(cutStart);
                                }
                                videoView.start();
                                startProgressTimer();
                                playButton.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thumbView1 = (ImageView) findViewById(R.id.imgView1);
        thumbView2 = (ImageView) findViewById(R.id.imgView2);
        thumbView3 = (ImageView) findViewById(R.id.imgView3);
        thumbView4 = (ImageView) findViewById(R.id.imgView4);
        thumbView5 = (ImageView) findViewById(R.id.imgView5);
        // Fixed at 300dp, which the touch mapping and the marker both use as the strip width.
        pixelWidth = ScreenUtils.dip2px(context, 300);
        findViewById(R.id.cut_container).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Events are still consumed while no video is loaded, so no other view receives
                // the gesture.
                if (videoPath == null || videoInfo == null)
                    return true;

                float x = ev.getX();
                if (x < 0)
                    x = 0f;
                if (x > pixelWidth)
                    x = pixelWidth;
                // x is clamped to 0..pixelWidth and scaled to the duration: pixelWidth 900, x 450
                // and duration 60000 give 30000 ms.
                int position = (int) (x * videoInfo.getDuration() * 1.0 / pixelWidth);
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        requestSeek(position);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        requestSeek(position);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Playback pauses when the finger goes down, so the following seeks show
                        // still frames.
                        dragging = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView == null || videoPath == null)
                                    return;

                                try {
                                    pauseIfPlaying();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                }
                // Returning true for every action keeps the move and up events of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Turns handle percentages into ms using duration, updates the timers and the listener, seeks
     * the player to the handle that moved, and finally stores the new cut.
     */
    private void onRangeChanged(float leftPercent, float rightPercent, boolean end) {
        leftTimer.setVisibility(View.VISIBLE);
        leftTimer.setText(formatTime((int) (duration * leftPercent), false));
        rightTimer.setVisibility(View.VISIBLE);
        rightTimer.setText(formatTime((int) (duration * rightPercent), false));
        centerTimer.setText(formatTime((int) ((rightPercent - leftPercent) * duration), true));

        if (cutListener != null) {
            cutListener.onRangeChanged((int) (duration * leftPercent), (int)
                    (duration * leftPercent), (int) (duration * rightPercent));
        }

        if (videoView != null && videoPath != null) {
            //视频跳转
            final int target = (!end && (int) (duration * leftPercent) == cutStart) ?
                    (int) (duration * rightPercent) : (int) (duration * leftPercent);
            // When the drag is ongoing and the left time still equals cutStart, the right handle
            // moved and the seek goes to its time; otherwise to the left one. With duration 10000,
            // cutStart 2000, left 0.2 and right 0.7, the seek goes to 7000.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pauseIfPlaying();

                        // Recorded so that requestSeek skips a later request for the same point.
                        seekPosition = target;
                        videoView.seekTo(target);
                        // The marker is moved 50 ms later, giving the player time to report the
                        // new position.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateThumbMarker();
                            }
                        }, 50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Updated last because the seek-target choice above compares against the previous
        // cutStart.
        cutStart = (int) (duration * leftPercent);
        cutEnd = (int) (duration * rightPercent);
    }

    /**
     * Shows the play button only when it actually pauses something; exceptions from the player are
     * logged and ignored.
     */
    private void pauseIfPlaying() {
        try {
            if (videoView != null && videoPath != null && videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends at most one seek at a time: while one runs, targets are queued for the seek-complete
     * handler, and otherwise a repeat of the last position is skipped.
     */
    private void requestSeek(final int position) {
        if (seeking) {
            pendingSeeks.add(new Integer(position));
        } else {
            if (seekPosition == position)
                return;
            seekPosition = position;
            seeking = true;
            if (videoView != null && videoPath != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoView.seekTo(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
