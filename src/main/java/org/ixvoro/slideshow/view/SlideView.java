/*
 * Hosts a GPU-rendered slideshow preview with a sticker canvas layered on it, and forwards
 * playback, audio and image-resource calls to a PlayControl built in initView. PlayControl reports
 * back through a listener: frames and filters go to the GPUImageView, time and progress go on to
 * the SlideViewListener, and time also decides which stickers are visible. Sticker canvas
 * callbacks arrive through the StickerData methods, which track the current sticker and pass
 * events on to registered StickerData listeners and a StickerChangeListener. Bitmaps added through
 * addStickerBitmap or addBitmap are kept in a list so that deleting their sticker can recycle
 * them.
 */
package org.ixvoro.slideshow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.GifStickerCanvasView;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.IView;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.filter.gpu.GPUImageView;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.common.callback.TaskCallback;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.sys.stickerkit.callback.StickerData;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;

public class SlideView extends FrameLayout implements StickerData, IView {

    private GPUImageView gpuView;
    private StickerCanvasView stickerCanvasView;
    /**
     * The sticker last picked, focused or added; onDeleteCurrent acts on it, and clearing the
     * selection resets it to null.
     */
    private Sticker curSticker;
    /**
     * Holds each sticker's time window as ratios of the total duration; while it is null,
     * updateStickers returns at once and setSelectedSticker skips the time offset.
     */
    StickerCollection stickerManager;
    /**
     * Extra StickerData observers that receive the canvas callbacks this view gets; the list is
     * created in initView, which both constructors call.
     */
    private List<StickerData> stickerListeners;
    public StickerChangeListener stickerChangeListener;

    SlideViewListener slideViewListener = null;
    private Context context = null;
    /**
     * Bound to the looper of the thread that constructs the view; player callbacks post GPU and
     * sticker work through it so that work runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The same FilterGroup instance is handed to PlayControl when the player is created.
     */
    private FilterGroup filterList = new FilterGroup(new ArrayList<GPUImageFilter>());
    PlayControl player = null;

    /**
     * Bitmaps this view owns: onDeleteCurrent recycles one when its sticker is deleted, and
     * removeRecycledBitmaps prunes entries that are already recycled.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Both constructors finish in initView, so the canvas, GPU view and player exist once
     * construction returns.
     */
    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * onStickerShow follows any sticker change and onStickerHide follows a touch release;
     * selection and removal carry the sticker id, and removal reports -1 when no sticker was
     * current.
     */
    public interface StickerChangeListener {
        void onStickerShow();

        void onStickerHide();

        void onStickerSelected(int index);

        void onStickerRemoved(int index);
    }

    /**
     * Posts the playback time to the canvas through the handler, so the GIF clock is set on the
     * handler's thread; the canvas must be a GifStickerCanvasView for the cast.
     */
    private void setStickerTime(final int time) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((GifStickerCanvasView) stickerCanvasView).setTime(time);
            }
        });
    }


    /**
     * Shows each sticker whose window from startRatio to endRatio, scaled by the player's
     * duration, contains timeMs and hides the rest, then redraws once. Both bounds are inclusive.
     * Example: with a duration of 10000 ms, startRatio 0.2 and endRatio 0.5 give a window of 2000
     * to 5000 ms, so timeMs 3000 shows the sticker and 6000 hides it.
     */
    private void updateStickers(final float timeMs) {
        if (stickerManager == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int count = stickerManager.size();
                if (count <= 0 || stickerManager == null || stickerCanvasView == null) {
                    return;
                }

                // Only stickers whose time range contains the current time are shown
                for (int i = 0; i < count; i++) {
                    final StickerItem item = stickerManager.get(i);
                    // With no player the duration is 0, so every window collapses to [0, 0] and
                    // only timeMs 0 shows stickers.
                    float duration = player != null ? player.getDuration() : 0;
                    if (timeMs >= item.startRatio * duration && timeMs <= item.endRatio * duration) {
                        stickerCanvasView.showSticker(item.textId);
                    } else {
                        stickerCanvasView.hideSticker(item.textId);
                    }
                }
                stickerCanvasView.invalidate();
            }
        });
    }

    /**
     * Uses the application context for the inflater and the player, inflates slide_view into this
     * frame, makes this view the canvas's sticker callback and creates the player with the shared
     * filter group.
     */
    private void initView(Context context) {
        this.context = context.getApplicationContext();
        Log.i("SlideShow", "SlideView initView");
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slide_view, this, true);

        // The layout must supply a GifStickerCanvasView here; resetView and then initView prepare
        // it before this view registers as its callback.
        stickerCanvasView = (GifStickerCanvasView) findViewById(R.id.sfcview_face);
        stickerCanvasView.resetView();
        stickerCanvasView.initView();
        stickerCanvasView.setStickerCallBack(this);
        stickerListeners = new ArrayList<>();

        gpuView = (GPUImageView) findViewById(R.id.gpu_layout);
        gpuView.setCleanBeforeDraw(false);


        player = new PlayControl(this.context, filterList);

        player.setPlayControlListener(new PlayControl.PlayControlListener() {
            @Override
            public void showProcessDialog() {
                if (slideViewListener != null) {
                    slideViewListener.showProcessDialog();
                }
            }

            @Override
            public void hideProcessDialog() {
                if (slideViewListener != null) {
                    slideViewListener.hideProcessDialog();
                }
            }

            @Override
            public void onPlayFinish() {
                if (slideViewListener != null) {
                    slideViewListener.onPlayFinish();
                }
            }

            @Override
            public void curProcessedFrameIndex(int index) {
            }

            @Override
            public void setFilterWithoutRecycle(final GPUImageFilter filter) {
                // Posted so the filter is applied on the handler's thread; the null check runs
                // when the post executes, not when it is queued.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuView != null) {
                            gpuView.setFilter(filter);
                        }
                    }
                });

            }

            @Override
            public void setGpuBitmapWithoutRender(Bitmap bitmap) {

                // Unlike the other GPU calls this one runs directly on the caller's thread and
                // only sets the image; drawing waits for a later requestRender.
                gpuView.setImageWithOutRender(bitmap);
            }

            @Override
            public void requestRender() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuView != null) {
                            gpuView.requestRender();
                        }
                    }
                });
            }

            @Override
            public void onTimeUpdate(int time) {
                if (slideViewListener != null) {
                    slideViewListener.onTimeUpdate(time);
                }
                // The same time also drives the GIF stickers' animation clock.
                setStickerTime(time);
            }

            @Override
            public void onCurPlayUpdate(int index) {
                if (slideViewListener != null) {
                    slideViewListener.onCurPlayUpdate(index);
                }
            }

            @Override
            public void showSticker(float time) {
                // Visibility by time window is handled here, apart from the GIF clock set in
                // onTimeUpdate.
                updateStickers(time);
            }

            @Override
            public void onAudioRefreshView(int audioStartTime, int audioEndTime, int audioDuration, int total, String audioPath, float audioVolume, float speed) {
                if (slideViewListener != null) {
                    slideViewListener.onAudioRefreshView(audioStartTime, audioEndTime, audioDuration, total, audioPath, audioVolume, speed);
                }
            }
        });
    }


    /**
     * The three IView hooks do nothing in this view.
     */
    @Override
    public void iva() {

    }

    @Override
    public void ivb() {

    }

    @Override
    public void ivc() {

    }

    /**
     * Receives player state forwarded by the listener built in initView; each forwarded call is
     * skipped while no listener is set.
     */
    public interface SlideViewListener {

        void hideProcessDialog();

        void onCurPlayUpdate(int index);

        void onTimeUpdate(int time);

        void showProcessDialog();

        void onPlayFinish();

        void onAudioRefreshView(int audioStartTime, int audioEndTime, int audioDuration, int total, String audioPath, float audioVolume, float speed);
    }

    /**
     * The playback methods that follow pass straight through to the player and do nothing when it
     * is null.
     */
    public void pausePlayback() {
        if (player != null) {
            player.pause();
        }
    }

    public void addImageRes(VideoImageRes videoImageRes) {
        if (player != null) {
            player.addImageRes(videoImageRes);
        }
    }

    public void replaceImageRes(VideoImageRes videoImageRes) {
        if (player != null) {
            player.replaceImageRes(videoImageRes);
        }
    }

    /**
     * Empties the GPU image without rendering, then asks the player to clear its own state.
     */
    public void clearPreview() {
        if (gpuView != null) {
            gpuView.setImageWithOutRender(null);
        }
        if (player != null) {
            player.clear();
        }
    }

    public void startPlayback() {

        if (player != null) {
            player.start();
        }
    }


    public void setImageRes(VideoImageRes videoImageRes) {


        if (player != null) {
            player.setImageRes(videoImageRes);
        }
    }

    /**
     * The stickers are sized to the view's current width and height, so a call made before layout
     * passes 0 for both; returns null when there is no canvas.
     */
    public List<StickerInfo> loadStickers(Context context, String fileName, String backgroundName, int i, TaskCallback stickerLoadCallback) {
        if (stickerCanvasView != null) {
            return stickerCanvasView.createStickersFromFile(context, fileName, backgroundName, getWidth(), getHeight(), i, stickerLoadCallback);
        }
        return null;
    }


    /**
     * Sets the GIF sticker clock directly on the calling thread before the player seeks.
     */
    public void seekTo(int time) {

        ((GifStickerCanvasView)stickerCanvasView).setTime(time);
        if (player != null) {
            player.seekTo(time);
        }
    }

    /**
     * Passes the code and the callback to the player unchanged.
     */
    public void processFrame(int code, PlayControl.ProcessCallback handler_new) {

        if (player != null) {

            player.processFrame(code, handler_new);
        }
    }


    public void setVideoImage(VideoImageRes videoImageRes) {
        if (player != null) {
            player.setVideoImage(videoImageRes);
        }
    }


    public void addAudio(String path, int startTime, int duringTime) {
        if (player != null) {
            player.addAudio(path, startTime, duringTime);
        }
    }


    /**
     * Only drops the canvas selection and redraws; the stickers stay on the canvas.
     */
    public void clearStickers() {

        if (stickerCanvasView != null) {
            stickerCanvasView.unselectSticker();
            stickerCanvasView.invalidate();
        }
    }

    //--------------------------------------------Sticker Listener--------------------------------------------------------

    @Override
    public void onStickerChanged() {
        // Each extra listener hears the change first, then the change listener gets it as
        // onStickerShow.
        if (stickerListeners != null) {
            for (StickerData listener : stickerListeners) {

                listener.onStickerChanged();

            }
        }
        if (stickerChangeListener != null) {
            stickerChangeListener.onStickerShow();
        }
    }

    @Override
    public void onStickerPicked(Sticker sticker) {
        // Picking only records the sticker; no listener is told.
        curSticker = sticker;
    }

    @Override
    public void onSelectionCleared() {
        // The current sticker is forgotten before the listeners hear that the selection was
        // cleared.
        curSticker = null;
        if (stickerListeners != null) {
            for (StickerData listener : stickerListeners) {
                listener.onSelectionCleared();
            }
        }
    }

    @Override
    public void onTouchReleased() {
        if (stickerChangeListener != null) {
            stickerChangeListener.onStickerHide();
        }
    }

    @Override
    public void onDeleteCurrent() {
        // The id stays -1 when there is no current sticker, and the change listener still receives
        // that -1; the extra listeners are told even when nothing was removed.
        int index = -1;
        if (curSticker != null && stickerCanvasView != null) {
            index = curSticker.id;
            stickerCanvasView.removeCurSticker();
            // Bitmaps added through this view are owned here and recycled on removal
            Bitmap b = curSticker.getBitmap();
            // The match is by object identity, so only a Bitmap registered through
            // addStickerBitmap or addBitmap is removed from the list and recycled.
            for (int i = 0; i < bitmaps.size(); i++) {
                if (b == bitmaps.get(i)) {
                    bitmaps.remove(b);
                    b.recycle();
                    break;
                }
            }
            curSticker = null;
        }

        if (stickerChangeListener != null) {
            stickerChangeListener.onStickerRemoved(index);
        }
        if (stickerListeners != null) {
            for (StickerData listener : stickerListeners) {
                listener.onDeleteCurrent();
            }
        }
    }

    @Override
    public void onStickerFocused(Sticker item) {
        // Listeners hear about a null item too, but onStickerSelected needs a non-null item to
        // read its id.
        curSticker = item;
        if (stickerListeners != null) {
            for (StickerData listener : stickerListeners) {
                listener.onStickerFocused(item);
            }
        }

        if (stickerChangeListener != null && item != null) {
            stickerChangeListener.onStickerSelected(item.id);
        }
    }

    /**
     * The audio getters return the player's values, or 0 without a player; the path then falls
     * back to null and the volume to 1.0.
     */
    public int getAudioDuration() {
        if (player != null) {
            return player.getAudioDuration();
        }
        return 0;
    }



    public int getAudioEndTime() {
        if (player != null) {
            return player.getAudioEndTime();
        }
        return 0;
    }

    public String getAudioPath() {
        if (player != null) {
            return player.getAudioPath();
        }
        return null;
    }

    public int getAudioStartTime() {
        if (player != null) {
            return player.getAudioStartTime();
        }
        return 0;
    }

    public int getAudioTotalDuration() {
        if (player != null) {
            return player.getAudioTotalDuration();
        }
        return 0;
    }

    public float getAudioVolume() {
        if (player != null) {
            return player.getAudioVolume();
        }
        return 1.0f;
    }

    /**
     * Reads from gpuView directly with no null check.
     */
    public Bitmap getCurBitmap() {
        return gpuView.getImage();
    }

    public VideoImageRes getCurImageRes() {
        if (player != null) {
            return player.getCurImageRes();
        }
        return null;
    }

    public int getCurPlayTimeMs() {
        if (player != null) {
            return player.getCurPlayTimeMs();
        }
        return 0;
    }

    /**
     * This duration is the one updateStickers scales the sticker ratios by.
     */
    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    public Bitmap getResultSticker() {
        if (stickerCanvasView != null) {
            return stickerCanvasView.getResultBitmap();
        }
        return null;
    }

    public StickerCanvasView getSfcView_faces() {
        return stickerCanvasView;
    }

    public int getStickerCount() {
        if (stickerCanvasView != null) {
            return stickerCanvasView.getStickersCount();
        }

        return 0;
    }

    /**
     * Loads a GIF sticker scaled to half the view width and places it at ((width - width/5) / 2,
     * (height - height/5) / 2). Example: a 1000×800 view and a 250 px wide GIF give scale 1000 / 2
     * / 250 = 2.0 and an offset of (400, 320). Returns null before layout, when width or height is
     * 0, or when loading throws IOException.
     */
    public Sticker addStickerFromSource(int from, String path) {
        GifSticker r = null;
        if (getWidth() > 0 && getHeight() > 0) {
            int cw = getWidth();
            int ch = getHeight();
            float canvasWidth = cw;
            float edgeWidth = (canvasWidth / 5.0f);
            float canvasHeight = ch;
            float edgeHeight = (canvasHeight / 5.0f);

            r = new GifSticker(cw);
            try {
                // 0 loads from the assets folder, anything else from a file path
                if (from == 0) {
                    r.loadFromAssets(this.getContext().getAssets(), path);
                } else {
                    r.loadFromFile(path);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
            float scale = canvasWidth / 2 / r.getWidth();
            // This matrix stays the identity; the starting placement goes in the separate
            // translate and scale matrices.
            Matrix translate = new Matrix();
            Matrix init_Translate = new Matrix();
            Matrix init_Scale = new Matrix();
            init_Scale.postScale(scale, scale);
            init_Translate.postTranslate((canvasWidth - edgeWidth) / 2.0f, (canvasHeight - edgeHeight) / 2.0f);
            stickerCanvasView.addSticker(r, translate, init_Translate, init_Scale);
            // The canvas selection is cleared, yet curSticker still records the new sticker.
            stickerCanvasView.unselectSticker();
            curSticker = r;
            stickerCanvasView.invalidate();
            return r;
        }
        return null;
    }

    /**
     * Adds a plain bitmap sticker scaled so its width is one fifth of the view width, at the same
     * offset as addStickerFromSource. Example: a 1000 px wide view and a 400 px bitmap give scale
     * 200 / 400 = 0.5. Returns the canvas index, or -1 before layout.
     */
    public int addStickerBitmap(Bitmap bitmap) {
        if (getWidth() > 0 && getHeight() > 0) {
            int curViewWidth = getWidth();
            int curViewHeight = getHeight();
            float canvasWidth = curViewWidth;
            float edgeWidth = (canvasWidth / 5.0f);
            float canvasHeight = curViewHeight;
            float edgeHeight = (canvasHeight / 5.0f);

            Sticker item = new Sticker(curViewWidth);
            item.setBitmap(bitmap);
            float scale = edgeWidth / item.getWidth();
            Matrix translate = new Matrix();
            Matrix init_Translate = new Matrix();
            Matrix init_Scale = new Matrix();
            init_Scale.postScale(scale, scale);
            init_Translate.postTranslate((canvasWidth - edgeWidth) / 2.0f, (canvasHeight - edgeHeight) / 2.0f);
            // From here on the bitmap is owned by this view, so deleting the sticker recycles it.
            bitmaps.add(bitmap);
            int index = stickerCanvasView.addSticker(item, translate, init_Translate, init_Scale);
            stickerCanvasView.unselectSticker();
            curSticker = item;
            stickerCanvasView.invalidate();


            return index;
        }
        return -1;

    }

    /**
     * Registers a bitmap for recycling when its sticker is deleted, without adding a sticker.
     */
    public void addBitmap(Bitmap bitmap) {
        if (bitmaps != null) {
            bitmaps.add(bitmap);
        }
    }

    public void addStickerListener(StickerData stickerCallBack) {
        if (stickerListeners != null) {
            stickerListeners.add(stickerCallBack);
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Drops entries whose bitmap is already recycled and keeps nulls and live bitmaps. Example
     * with [A recycled, B, C recycled] and count 3: at i=0 A is removed, leaving [B, C]; at i=0
     * again B is kept; at i=1 C is removed; i=1 then fails the size check and i climbs to 3.
     */
    public void removeRecycledBitmaps() {
        if (bitmaps != null) {

            int count = bitmaps.size();
            // The index only advances when nothing was removed at it
            for (int i = 0; i < count; ) {

                // The list shrinks while count stays fixed, so this guard keeps reads inside the
                // list.
                if (i < bitmaps.size()) {

                    Bitmap bitmap = bitmaps.get(i);
                    if (bitmap != null && bitmap.isRecycled()) {
                        bitmaps.remove(i);
                        continue;
                    }
                }
                i++;
            }
        }
    }

    public void release() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Replaces the canvas selection with the sticker of this id and redraws; the offset step below
     * is skipped when stickerManager is null or holds no item with that id.
     */
    public void setSelectedSticker(int id, int time_offset) {
        if (stickerCanvasView != null) {

            stickerCanvasView.unselectSticker();
            stickerCanvasView.setCurSelected(id);
            stickerCanvasView.invalidate();
        }

        // 配置动图的偏移时间
        if (stickerManager != null && stickerManager.findById(id) != null) {
            Sticker item = stickerManager.findById(id).textStyle;
            if (item instanceof GifSticker) {
                ((GifSticker) item).setTimeOffset(time_offset);
            }
        }
    }


    public void setAudioStartTime(int audioStartTimeMs) {

        if (player != null) {
            player.setAudioStartTime(audioStartTimeMs);
        }
    }



    public void setAudioVolume(float audioVolume) {

        if (player != null) {
            player.setAudioVolume(audioVolume);
        }
    }


    public void setCurPlayTimeMs(int curPlayTimeMs) {
        if (player != null) {
            player.setCurPlayTimeMs(curPlayTimeMs);
        }
    }


    public void setCurSelSticker(Sticker curSticker) {
        // Sets the sticker that onDeleteCurrent will act on, without changing the canvas
        // selection.
        this.curSticker = curSticker;
    }


    public void setCycleAudio(boolean isCycleAdio) {
        if (player != null) {
            player.setCycleAudio(isCycleAdio);
        }
    }


    public void setOnStickerChangedListener(StickerChangeListener stickerListener) {

        this.stickerChangeListener = stickerListener;
    }

    public void setSfcView_faces(StickerCanvasView sfcView_faces) {
        // Only swaps the reference: the new canvas is not given this view as its callback, and the
        // inflated canvas stays in the layout.
        this.stickerCanvasView = sfcView_faces;
    }

    public void setSlideViewListener(SlideViewListener mListener) {
        this.slideViewListener = mListener;
    }

    public void setSpecialEffectShowManager(SpecialEffectManager manager) {
        if (player != null) {
            player.setSpecialEffectShowManager(manager);
        }
    }


    public void setSrcList(List<VideoImageRes> mImageResList) {
        if (player != null) {
            player.setSrcList(mImageResList);
        }
    }


    public void setStickerManager(StickerCollection stickerManager) {
        // Once this is set, playback time starts driving sticker visibility through
        // updateStickers.
        this.stickerManager = stickerManager;
    }

    public void setTheme(Theme theme) {
        if (player != null) {
            player.setTheme(theme);
        }
    }


    public void resetPlayer() {
        if (player != null) {
            player.reset();
        }
    }

    public boolean isReady() {
        if ((player != null)) {
            return player.isReady();
        }
        // With no player the view counts as ready.
        return true;
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public void skipBackward() {
        if (player != null) {
            player.skipBackward();
        }
    }

    public void skipForward() {
        if (player != null) {
            player.skipForward();
        }
    }

    public void startSlideshow() {
        if (player != null) {
            player.startSlideshow();
        }
    }


}
