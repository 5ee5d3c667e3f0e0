/*
 * Shows a video or slideshow preview with a cover image and a sticker layer above it, and keeps
 * all three in step with a SaveFlowController player. The player calls back into this view. Frame,
 * filter, rotation, scale and image events go to the GL video view, progress and audio events go
 * to an optional VideoViewListener, and UI work is posted to a Handler. applyFitState takes the
 * fit state and the source media size and works out an output size. It fits that size into a
 * square of containerSize, resizes the video and sticker views to match, shifts sticker positions
 * and passes both sizes to the player. Most public methods forward to the player or the sticker
 * controller after a null check.
 */
package org.ixvoro.videoeditor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import org.ixvoro.e.slideshow.SaveFlowController;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.lib.filter.gpu.video.GPUVideoView;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.sticker.GifStickerCanvasView;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.sys.common.callback.TaskCallback;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.core.GPUScaleType;
import org.ixvoro.sys.filter.gpu.util.GPURotation;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.stickerkit.callback.StickerData;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;

public class VideoImageShowView extends RelativeLayout implements SaveFlowController.PlayControlCallback, SaveFlowController.VideoPlayerCallback {

    private GPUVideoView videoView;
    private ImageView coverView;
    private GifStickerCanvasView stickerView;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * this view; callbacks use it to run view work there.
     */
    private Handler handler = new Handler();

    SaveFlowController player = null;

    StickerManager stickerController = null;
    /**
     * The last output size worked out by applyFitState; getOutputParam copies these into the
     * export parameters.
     */
    int outputWidth = 720, outputHeight = 720;
    /**
     * Fit state 1 sizes the output from a single video input, 2 crops to the centre, 3 and 4 fit
     * inside, and 5 keeps a 1280x720 output; other values use the 720x720 default with no scale
     * type set.
     */
    private int fitState = 3;
    private float[] cropRect = new float[]{0, 0, 1.0f, 1.0f};
    private int blurSize = 16;
    private int bgColor = 0xff000000;
    private boolean fillEnabled = true;
    private Context context;
    StickerCollection stickerManager;
    /**
     * Side of the square area the preview must fit in; the longer side of the video view is set to
     * this many pixels.
     */
    private int containerSize;

    /**
     * The player is released before the GL view is detached and released. Nulling videoView makes
     * every callback below skip drawing until recreateVideoView builds a new one.
     */
    public void releaseVideoView() {

        if (player != null)
            player.release();
        if (videoView != null) {
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent != null && parent.indexOfChild(videoView) >= 0)
                parent.removeView(videoView);
            videoView.release();
            videoView = null;
        }
    }

    /**
     * Builds a fresh GPUVideoView inside flVideoOutput and sizes it the way applyFitState does,
     * but only into local variables. The outputWidth/outputHeight fields and the player's sizes
     * are left as they were. When fitState is 1 it reads media info from player, so player must be
     * set.
     */
    public void recreateVideoView() {
        FrameLayout flOutput = (FrameLayout) findViewById(R.id.flVideoOutput);
        if (flOutput != null) {
            if (videoView != null) {
                ViewGroup parent = (ViewGroup) videoView.getParent();
                if (parent != null && parent.indexOfChild(videoView) >= 0) {
                    parent.removeView(videoView);
                }
            }
            videoView = new GPUVideoView(context);
            // Drawing without clearing is used while the view is being placed; auto clean is
            // switched back on at the end of this method.
            videoView.setCleanBeforeDraw(false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            // A newly created view has no layout params yet, so MATCH_PARENT is used and the
            // listener first hears -1 x -1 before the real size is set below.
            if (lp == null)
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            if (flOutput.indexOfChild(videoView) < 0) {
                flOutput.addView(videoView, lp);
            } else {
                videoView.setLayoutParams(lp);
            }

            if (null != listener) {
                listener.onLayoutSizeChanged(lp.width, lp.height);
            }

            // The new video view is added last and would cover the others, so the cover and then
            // the sticker layer are raised above it, keeping stickers on top.
            if (coverView != null && flOutput.indexOfChild(coverView) >= 0)
                flOutput.bringChildToFront(coverView);

            if (null != stickerView && flOutput.indexOfChild(stickerView) >= 0)
                flOutput.bringChildToFront(stickerView);
            // These locals hide the fields of the same name. Fit state 5 gives 1280x720, and every
            // other state starts from 720x720.
            int outputWidth = 720, outputHeight = 720;
            if (fitState == 5) {
                outputWidth = 1280;
            }
            if (fitState == 1) {
                videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
                VideoInfo tmpInfo = player.getMediaInfo();
                if (tmpInfo != null) {
                    SlideshowManager inputOperator = player.getInputOperator();
                    if (inputOperator != null && inputOperator.getResCount() == 1) {

                        InputRes curInput = inputOperator.getResAt(0);
                        if (curInput != null && curInput.type == 0) {
                            outputWidth = (int) tmpInfo.getWidth();
                            outputHeight = (int) tmpInfo.getHeight();
                            // Swaps width and height when the stream rotation plus the input's
                            // rotation is an odd multiple of 90. For example 90+0 gives 1 (swap),
                            // 180 gives 2%2=0 (no swap) and 270 gives 3 (swap).
                            if ((((int) tmpInfo.getRotation()) + curInput.rotation) / 90 % 2 > 0) {
                                outputWidth = (int) tmpInfo.getHeight();
                                outputHeight = (int) tmpInfo.getWidth();
                            }
                            // Caps the longer side at 1280 and keeps the aspect ratio: 1920x1080
                            // becomes 1280x(1080*1280/1920)=1280x720, and 1080x1920 becomes
                            // 720x1280.
                            if (outputWidth > 1280 || outputHeight > 1280) {
                                if (outputWidth >= outputHeight) {
                                    outputHeight = (int) (outputHeight * 1280 * 1.0f / outputWidth);
                                    outputWidth = 1280;
                                } else {
                                    outputWidth = (int) (outputWidth * 1280 * 1.0f / outputHeight);
                                    outputHeight = 1280;
                                }
                            }
                        }
                    }
                }
            } else if (fitState < 3) {
                videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_CROP);
            } else {
                videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
            }

            int vW, vH;
            // A square or portrait ratio fills the container height, otherwise the width. With
            // containerSize 1000, 720x1280 (ratio 0.5625) gives 562x1000 and 1280x720 gives
            // 1000x562.
            float ratio = outputWidth * 1.0f / outputHeight * 1.0f;
            if (ratio <= 1) {
                vH = containerSize;
                vW = (int) (ratio * vH);
            } else {
                vW = containerSize;
                vH = (int) (vW / ratio);
            }
            lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            int oldW = lp.width;
            int oldH = lp.height;
            // Params are set and the listener told only when the size really changes, so repeat
            // calls with the same state cause no new layout pass.
            if (oldW != vW || oldH != vH) {
                lp.width = vW;
                lp.height = vH;
                videoView.setLayoutParams(lp);
                if (null != listener) {
                    listener.onLayoutSizeChanged(lp.width, lp.height);
                }
            }
            if (videoView != null)
                videoView.setAutoCleanBeforeDraw(true);
        }
    }

    public void refreshPlayer() {
        if (player != null)
            player.refresh();
    }

    public void refreshStickers() {
        if (stickerController != null)
            stickerController.refresh();
    }

    /**
     * queueEvent runs the update on the GL thread. videoView is checked again inside because
     * releaseVideoView may null it before the event runs.
     */
    @Override
    public void onFrameAvailable() {

        if (videoView != null) {
            GLSurfaceView glSurfaceView = videoView;
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    if (videoView != null) {
                        videoView.updateFrame();
                    }
                }
            });
        }
    }

    /**
     * The player's surface texture is bound again only when the GL context was reset, since the
     * old binding no longer holds after that.
     */
    @Override
    public void onSurfaceReady(boolean gl_reset) {
        if (gl_reset && videoView != null) {
            if (player != null) {
                videoView.setUpSurfaceTexture(player);
            }
        }
    }


    @Override
    public void onEnableAutoClean() {
        if (videoView != null)
            videoView.setAutoCleanBeforeDraw(true);
    }

    @Override
    public void onFirstFrameSize(int fistFrameWidth, int fistFrameHeight) {
        if (videoView != null)
            videoView.setFirstFrameSize(fistFrameWidth, fistFrameHeight);
    }


    /**
     * The old filter is neither recycled nor drawn here; a later onRequestRender shows the new
     * one.
     */
    @Override
    public void onFilterChanged(GPUImageFilter filter) {
        if (videoView != null) {
            videoView.setFilterNotRecycleNotRender(filter);
        }
    }

    @Override
    public void onRequestRender() {
        if (videoView != null)
            videoView.requestRender();
    }


    /**
     * Brings the angle into 0..359 first: -90 becomes 270 and 450 becomes 90. Any angle that is
     * not 90, 180 or 270 after this draws with NORMAL rotation.
     */
    @Override
    public void onRotateChanged(int rotateDegree, boolean flipHorizontal, boolean flipVertical) {

        if (videoView != null) {
            while (rotateDegree < 0) {
                rotateDegree += 360;
            }
            rotateDegree = rotateDegree % 360;
            switch (rotateDegree) {
                case 90:
                    videoView.setRotate(GPURotation.ROTATION_90);
                    break;
                case 180:
                    videoView.setRotate(GPURotation.ROTATION_180);
                    break;
                case 270:
                    videoView.setRotate(GPURotation.ROTATION_270);
                    break;
                default:
                    videoView.setRotate(GPURotation.NORMAL);
                    break;
            }

            videoView.setFlipHorizontally(flipHorizontal);
            videoView.setFlipVertically(flipVertical);
        }
    }

    /**
     * Uses the same threshold as fitState: values below 3 crop to the centre, 3 and above fit
     * inside.
     */
    @Override
    public void onScaleTypeChanged(int playScaleType) {
        if (videoView != null) {
            if (playScaleType < 3) {
                videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_CROP);
            } else {
                videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
            }
        }
    }

    @Override
    public void onPlayIndexChanged(int index) {
        if (null != listener) {
            listener.onPlayProgress(index);
        }

    }

    /**
     * The toast is posted through the handler so it is shown on the handler's thread rather than
     * the thread that called back.
     */
    @Override
    public void onShowMessage(String message) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToastText(context, message, Toast.LENGTH_SHORT);
                }
            });
        }
    }


    @Override
    public void onClearFrame() {
        if (videoView != null)
            videoView.clearFrame();
    }

    /**
     * A usable bitmap resets rotation and both flips and turns the background on, so a still image
     * is drawn upright. A null or recycled bitmap is still passed to setImageWithOutRender, but
     * without those resets.
     */
    @Override
    public void onImageChanged(Bitmap bitmap) {
        if (videoView != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                videoView.setRotate(GPURotation.NORMAL);
                videoView.setFlipHorizontally(false);
                videoView.setFlipVertically(false);
                videoView.setShowBackground(true);
            }
            videoView.setImageWithOutRender(bitmap);
        }
    }

    @Override
    public void onAudioRefresh(int maxDu, int firstDu, int r, int pcm_r, String info, float start_percent, float current_percent) {
        if (null != listener) {
            listener.onAudioRefreshView(maxDu, firstDu, r, pcm_r, info, start_percent, current_percent);
        }
    }

    /**
     * Render time drives sticker fading through syncStickers, while onPlayTimeChanged drives the
     * sticker layer's clock.
     */
    @Override
    public void onRenderTime(final int time) {
        syncStickers(time);
    }

    /**
     * Callbacks to the hosting screen. onLayoutSizeChanged gets the video view's params in pixels,
     * or -1 values right after recreateVideoView adds a view.
     */
    public interface VideoViewListener {
        void onAudioRefreshView(int maxDu, int firstDu, int r, int pcm_r, String info, float start_percent, float current_percent);

        void onCoverVisibilityChanged(boolean visible);

        void onPlayProgress(int index);

        void onLayoutSizeChanged(int w, int h);

        void onTimeChanged(int duringTime);
    }

    private VideoViewListener listener;

    public void setOnVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * A true flag makes the cover INVISIBLE, and the listener receives the cover's new visibility
     * (!showCover). The view change is posted but the listener is called at once, so the listener
     * can run before the cover actually changes.
     */
    @Override
    public void onCoverStateChanged(boolean showCover) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (coverView != null) {
                    if (showCover) {
                        coverView.setVisibility(View.INVISIBLE);
                    } else {
                        coverView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        if (null != listener) {
            listener.onCoverVisibilityChanged(!showCover);
        }
    }

    @Override
    public void onShowBackgroundChanged(boolean showBackground) {
        if (videoView != null)
            videoView.setShowBackground(showBackground);
    }

    @Override
    public void onBackgroundColorChanged(int color) {
        if (videoView != null)
            videoView.setBackgroundColor(color);
    }

    /**
     * Muting only stops time reports to the listener; the sticker layer still gets every time.
     * start, addInputRes and updateInputRes clear the mute.
     */
    @Override
    public void onPlayTimeChanged(final int time) {
        if (null != listener && !listenerMuted) {
            listener.onTimeChanged(time);
        }
        syncStickerTime(time);
    }

    boolean listenerMuted = false;
    public void setListenerMuted(boolean muted) {
        listenerMuted = muted;
    }

    /**
     * stickerView is a view, so its time is set through the handler rather than on the player's
     * calling thread.
     */
    private void syncStickerTime(final int time) {


        handler.post(new Runnable() {
            @Override
            public void run() {
                stickerView.setTime(time);
            }
        });
    }

    /**
     * Nothing is posted when the sticker collection is empty. Controller and player are checked
     * again inside the runnable because it runs later.
     */
    private void syncStickers(final int time) {
        if (stickerManager != null && stickerManager.size() > 0) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stickerController != null && player != null)
                        stickerController.updateStickerFade(time, player.getTotalTimeMs());
                }
            });
        }
    }

    public void addAudioTrack(String audioTr, int lPro, int rPro) {
        if (player != null)
            player.addAudioTrack(audioTr, lPro, rPro);
    }

    public float getVideoVolume() {
        return player != null ? player.getVideoVolume() : 1.0f;
    }

    public float getAudioVolume() {
        return player != null ? player.getAudioVolume() : 1.0f;
    }

    public void setAudioVolume(float volume) {
        if (player != null)
            player.setAudioVolume(volume);
    }

    public void setCycleAudio(boolean isCycle) {
        if (player != null)
            player.setCycleAudio(isCycle);
    }

    /**
     * Does nothing when both colour and fill mode are unchanged, and never touches blurSize.
     * setBgColor calls this with fill turned off.
     */
    public void applyBgColor(int color, boolean fillModel) {
        if (color != bgColor || fillModel != fillEnabled) {
            bgColor = color;
            fillEnabled = fillModel;
            if (videoView != null)
                videoView.setBackgroundColor(bgColor);
            if (player != null)
                player.applyBackground(fillEnabled, blurSize, bgColor);
        }
    }

    /**
     * Unlike applyBgColor this always applies, and also stores the blur size, even when nothing
     * changed.
     */
    public void applyBackground(boolean useFill, int blurSize, int bgColor) {
        this.fillEnabled = useFill;
        this.blurSize = blurSize;
        this.bgColor = bgColor;
        if (videoView != null)
            videoView.setBackgroundColor(bgColor);
        if (player != null)
            player.applyBackground(useFill, blurSize, bgColor);
    }

    /**
     * Goes through applyFitState so the player gets the new blur along with a full relayout, which
     * also pauses playback.
     */
    public void applyBlur(int blurSize, boolean fillModel) {
        this.blurSize = blurSize;
        this.fillEnabled = fillModel;
        applyFitState(fitState);
    }

    public void setBgColor(int color) {
        applyBgColor(color, false);
    }

    public void setBlurSize(int blurSize) {
        applyBlur(blurSize, true);
    }

    /**
     * One value serves as both width and height of the container, and every change causes a full
     * relayout.
     */
    public void setContainerWidthAndHeight(int size) {
        containerSize = size;
        applyFitState(fitState);
    }

    /**
     * Synchronized so two layout passes do not mix their field updates. The player is paused
     * before sizes change. The order at the end is view size, output size, fit state, blur, then
     * updateLayout, so the player lays out with all new values set.
     */
    private synchronized void applyFitState(int fitState) {
        this.fitState = fitState;
        if (player == null) {
            return;
        }
        player.pause();
        player.setBgColor(bgColor);
        // 1280x720 survives only for fit state 5; every other branch copies fitWidth/fitHeight,
        // which stay 720x720 unless a sized fit state 1 changed them.
        int outputWidth = 1280, outputHeight = 720;
        int fitWidth = 720, fitHeight = 720;

        if (fitState == 1) {
            videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
            boolean sized = false;
            VideoInfo tmpInfo = player.getMediaInfo();
            if (tmpInfo != null) {
                SlideshowManager inputOperator = player.getInputOperator();
                if (inputOperator != null && inputOperator.getResCount() == 1) {

                    InputRes curInput = inputOperator.getResAt(0);
                    if (curInput != null && curInput.type == 0) {
                        fitWidth = (int) tmpInfo.getWidth();
                        fitHeight = (int) tmpInfo.getHeight();
                        if ((((int) tmpInfo.getRotation()) + curInput.rotation) / 90 % 2 > 0) {
                            fitWidth = (int) tmpInfo.getHeight();
                            fitHeight = (int) tmpInfo.getWidth();
                        }
                        if (fitWidth > 1280 || fitHeight > 1280) {
                            if (fitWidth >= fitHeight) {
                                fitHeight = (int) (fitHeight * 1280 * 1.0f / fitWidth);
                                fitWidth = 1280;
                            } else {
                                fitWidth = (int) (fitWidth * 1280 * 1.0f / fitHeight);
                                fitHeight = 1280;
                            }
                        }
                        sized = true;
                    }
                }
            }
            if (!sized) {
                // the source size is only used for a single video input; otherwise fall back to state 3
                this.fitState = 3;
                fitState = 3;
            }
        }

        // A sized fit state 1 matches none of 2, 3, 4 or 5 and reaches the last branch, keeping
        // the CENTER_INSIDE set above and the source-derived size. A 1920x1080 clip gives a
        // 1280x720 output.
        if (fitState == 2) {
            //1:1
            videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_CROP);
            outputWidth = fitWidth;
            outputHeight = fitHeight;
        } else if (fitState == 3 || fitState == 4) {
            videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
            outputWidth = fitWidth;
            outputHeight = fitHeight;
        } else if (fitState == 5) {
            //16:9
            videoView.setScaleTypeWithoutRender(GPUScaleType.ScaleMode.CENTER_INSIDE);
        } else {
            outputWidth = fitWidth;
            outputHeight = fitHeight;
        }

        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;

        int vW, vH;
        float ratio = outputWidth * 1.0f / outputHeight * 1.0f;
        if (ratio <= 1) {
            vH = containerSize;
            vW = (int) (ratio * vH);
        } else {
            vW = containerSize;
            vH = (int) (vW / ratio);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        int oldW = lp.width;
        int oldH = lp.height;
        if (oldW != vW || oldH != vH) {
            lp.width = vW;
            lp.height = vH;
            videoView.setLayoutParams(lp);
            if (null != listener) {
                listener.onLayoutSizeChanged(lp.width, lp.height);
            }
        }

        // The sticker layer takes the same size and centre gravity as the video. Each sticker's
        // translation is scaled to the new size: with oldW 1000, vW 562 and x 500 the new x is
        // 281, applied as a shift of -219. Sticker scale is not changed.
        lp = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        oldW = lp.width;
        oldH = lp.height;
        if (oldW != vW || oldH != vH) {
            lp.width = vW;
            lp.height = vH;
            lp.gravity = Gravity.CENTER;
            stickerView.setLayoutParams(lp);
            List<Sticker> stickerItems = stickerView.getStickers();
            if (stickerItems != null && stickerItems.size() > 0) {
                for (Sticker sticker : stickerItems) {
                    Matrix matrix = sticker.getMatrix();
                    float[] mats = new float[16];
                    matrix.getValues(mats);
                    float sx = mats[Matrix.MTRANS_X];
                    float sy = mats[Matrix.MTRANS_Y];
                    matrix = new Matrix();
                    matrix.postTranslate(sx / oldW * vW - sx, sy / oldH * vH - sy);
                    sticker.applyMatrix(matrix);
                }
            }
        }
        player.setViewSize(vW, vH);
        player.setOutputSize(outputWidth, outputHeight);
        player.setFitState(this.fitState);
        player.setBlurSize(blurSize, fillEnabled);
        if (videoView != null)
            videoView.setAutoCleanBeforeDraw(true);

        player.updateLayout();
    }


    public boolean isPlaying() {

        return player != null ? player.isPlaying() : false;
    }

    public void setRange(int startMs, int endMs) {
        if (player != null)
            player.setRange(startMs, endMs);
    }

    /**
     * Does nothing without a video view or when the state is unchanged. A state 1 that fell back
     * to 3 is stored as 3, so asking for 1 again runs the layout again.
     */
    public void setFitState(int fitState) {
        if (videoView != null && this.fitState != fitState) {
            applyFitState(fitState);

        }
    }

    public int getFitState() {
        return fitState;
    }

    public void setSpeed(float speed) {
        if (player != null)
            player.setSpeed(speed);
    }

    public int getStartTime() {
        return 0;
    }

    public int getEndTime() {
        return 0;
    }

    public int getTotalTimeMs() {
        return player != null ? player.getTotalTimeMs() : 0;
    }

    public int getCurPlayMs() {
        return player != null ? player.getCurPlayMs() : 0;
    }

    public int getVideoCutDuration() {
        return 0;
    }

    public int getDuringTime() {
        return 0;
    }

    public void seekTo(int millSec) {
        if (player != null)
            player.seekTo(millSec);
    }

    public void setLoopPlayback(boolean loop) {
        if (player != null)
            player.setLoopPlayback(loop);
    }

    public void enableLoopPlayback() {
        setLoopPlayback(true);
    }

    public void enableAutoClean() {
        if (videoView != null)
            videoView.setAutoCleanBeforeDraw(true);
    }

    public void addInput(SlideshowManager operator) {
        if (player != null)
            player.addInput(operator);
    }

    public void setInputOperator(SlideshowManager operator) {
        if (player != null)
            player.setInputOperator(operator);
    }

    public void setInputRes(InputRes inputRes) {
        if (player != null)
            player.setInputRes(inputRes);
    }

    /** Takes the manager's edited list over, keeping the time. */
    public void updateInputOperator(SlideshowManager operator) {
        if (player != null)
            player.updateInputOperator(operator);
    }

    /** Shows the start of a clip. */
    public void seekToRes(InputRes res) {
        // Seeks to where the clip starts in the current input list; a clip not in that list leaves
        // the position unchanged.
        if (player != null && player.getInputOperator() != null) {
            int index = player.getInputOperator().indexOf(res);
            if (index >= 0)
                player.seekTo(player.getStartTimeOf(index));
        }
    }

    /** Shows the frame at a fraction (0..1) of the whole length. */
    public void seekToFraction(float fraction) {
        // The fraction is not clamped. For example 0.5 of a 60000 ms total seeks to 30000 ms.
        if (player != null)
            player.seekTo((int) (fraction * player.getTotalTimeMs()));
    }

    /** Plays again from the start. */
    public void restartPlay() {
        // Stop comes before start so playback begins again from the start, as the comment above
        // says, rather than resuming.
        if (player != null) {
            player.stop();
            player.start();
        }
    }

    /** Draws the current frame again with the special effects set. */
    public void refreshEffect() {
        if (player != null)
            player.refresh();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    public void start() {
        listenerMuted = false;
        if (player != null)
            player.start();
    }

    public void stop() {
        if (player != null)
            player.stop();
    }


    public void addInputRes(InputRes inputRes) {
        listenerMuted = false;
        if (player != null)
            player.addInputRes(inputRes);
    }

    public void updateInputRes(InputRes inputRes) {
        listenerMuted = false;
        if (player != null)
            player.updateInputRes(inputRes);
    }

    /**
     * The GL view gets a plain GPUImageFilter and redraws at once, and the player's filter state
     * is cleared separately.
     */
    public void clearFilter() {
        if (videoView != null) {
            videoView.setFilter(new GPUImageFilter());
            videoView.requestRender();
        }
        if (player != null)
            player.clearFilter();
    }

    public void reset() {

        if (player != null)
            player.reset();
    }

    /**
     * Defaults to the whole, uncut length, e.g. a 15000 ms total gives endMiSec and durationMSecs
     * of 15000. The size is the one from the last applyFitState, and the player may then overwrite
     * any of these fields.
     */
    public VideoConvertParam getOutputParam() {
        VideoConvertParam result = new VideoConvertParam();
        result.cuted = false;
        result.startMiSec = 0;
        result.endMiSec = getTotalTimeMs();
        result.durationMSecs = result.endMiSec;
        result.outputWidth = outputWidth;
        result.outputHeight = outputHeight;

        if (player != null)
            player.fillOutputParam(result);
        return result;
    }

    public void stopPlayback() {
        if (player != null) {
            player.stopPlayback();
        }
    }

    public int getStickerCount() {
        if (stickerController != null)
            return stickerController.getStickersCount();
        return 0;
    }

    public void deselectSticker() {
        if (stickerController != null)
            stickerController.removeRecycledBitmaps();
    }

    public void selectSticker(int stickerId) {
        if (stickerController != null)
            stickerController.setCurSelected(stickerId);
    }

    /**
     * The sticker is sized against the sticker container's current size; -1 means there is no
     * sticker controller.
     */
    public int addStickerFromBitmap(final Bitmap sticker) {
        int w = getStickerContainerViewWidth();
        int h = getStickerContainerViewHeight();
        if (stickerController != null) {
            return stickerController.addBitmapSticker(sticker, w, h);
        }
        return -1;
    }

    public int addStickerWithTransform(final Bitmap sticker, float[] values,
                                       float[] scales, float[] translates) {
        int stickerContainerViewWidth = this.getStickerContainerViewWidth();
        int stickerContainerViewHeight = this.getStickerContainerViewHeight();
        if (stickerController != null) {
            return stickerController.addBitmapStickerWithMatrix(sticker,
                    stickerContainerViewWidth, stickerContainerViewHeight, values,
                    scales, translates);
        }
        return -1;
    }

    public void updateStickerBitmap(final Bitmap bitmap) {
        if (stickerController != null)
            stickerController.addBitmap(bitmap);
    }

    /**
     * Falls back from the sticker view's height to the video view's height to containerSize.
     * Negative values such as MATCH_PARENT (-1) count as unset, and -1 comes back when neither
     * view exists.
     */
    public int getStickerContainerViewHeight() {
        int h = -1;
        if (stickerView != null)
            h = stickerView.getLayoutParams().height;

        if (h < 0 && videoView != null) {
            h = videoView.getLayoutParams().height;
            if (h < 0) {
                h = containerSize;
            }

        }

        return h;
    }

    public StickerCanvasView getSfcView_faces() {
        return stickerView;
    }

    public StickerManager getStickerController() {
        return stickerController;
    }

    /**
     * Falls back the same way as the height getter: sticker view, video view, then containerSize.
     */
    public int getStickerContainerViewWidth() {
        int w = -1;
        if (stickerView != null)
            w = stickerView.getLayoutParams().width;
        if (w < 0 && videoView != null) {
            w = videoView.getLayoutParams().width;
            if (w < 0) {
                w = containerSize;
            }
        }
        return w;
    }

    public int getCurPlayIndex() {
        return player != null ? player.getCurPlayIndex() : 0;
    }

    public int getBlurSize() {
        return blurSize;
    }

    public int getBgColor() {
        return bgColor;
    }

    public boolean isFillEnabled() {
        return fillEnabled;
    }

    public void setStickerData(StickerData data) {
        if (stickerController != null) {
            stickerController.addListener(data);
        }
    }

    /**
     * The collection is kept even when there is no controller, because syncStickers checks its
     * size on every render time.
     */
    public void setStickerManager(final StickerCollection stickerSet) {
        stickerManager = stickerSet;
        if (stickerController != null) {
            stickerController.setStickerSet(stickerSet);
        }
    }

    public void setOnStickerChangedListener(StickerManager.StickerListener listener) {
        if (stickerController != null)
            stickerController.setListener(listener);
    }

    public void setSpecialEffectShowManager(SpecialEffectManager manager) {
        if (player != null)
            player.setSpecialEffectShowManager(manager);
    }

    public void setCurSelSticker(Sticker sticker) {
        if (stickerController != null)
            stickerController.setCurSticker(sticker);
    }

    public VideoImageShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();

    }

    public VideoImageShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();

    }

    private void initStickerController() {
        stickerView = (GifStickerCanvasView) findViewById(R.id.sfcview_add_face);
        stickerController = new StickerManager(stickerView);
    }


    /**
     * The layout is inflated straight into this view, so the ids below are looked up among its
     * children. Both player callbacks are registered before player.init so any callback during
     * init reaches this view. The sticker controller is built last, once the sticker canvas
     * exists.
     */
    private void initViews() {

        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.subtitle_video_show_page, this, true);


        videoView = (GPUVideoView) findViewById(R.id.vvFilterShow);
        videoView.setCleanBeforeDraw(false);
        player = new SaveFlowController(getContext());
        player.setPlayControlCallback(this);
        player.setVideoPlayerCallback(this);
        player.init();

        coverView = (ImageView) findViewById(R.id.ivCover);
        initStickerController();

    }

    /**
     * Returns null when there is no sticker controller; otherwise the sticker is loaded against
     * the container size from the getters above.
     */
    public Sticker createSticker(int type, String resPath) {
        Sticker result = null;
        int sW = getStickerContainerViewWidth();
        int sH = getStickerContainerViewHeight();
        if (stickerController != null) {
            result = stickerController.loadSticker(getContext(), type,
                    resPath, sW, sH);
        }
        return result;
    }

    /**
     * Same as createSticker but passes the saved matrix values, scales and translations on to the
     * controller.
     */
    public Sticker createStickerWithTransform(int type, String resPath,
                                                  float[] values, float[] scales, float[] translates) {
        Sticker result = null;
        int sW = getStickerContainerViewWidth();
        int sH = getStickerContainerViewHeight();
        if (stickerController != null) {
            result = stickerController.loadStickerWithMatrix(getContext(), type,
                    resPath, sW, sH, values, scales, translates);
        }
        return result;
    }

    /**
     * Delegates to the sticker canvas with the given size and flag, and returns null when there is
     * no sticker view.
     */
    public List<StickerInfo> createStickersFromFile(Context context,
                                                    String zippedFile, String dstDir, int w, int h, int flag,
                                                    TaskCallback reporter) {
        if (stickerView != null)
            return stickerView.createStickersFromFile(context, zippedFile, dstDir, w, h, flag,
                    reporter);
        return null;
    }

}
