/*
 * Exports a slideshow to a video file on a worker thread. prepareAndStartDealVideo sets the global
 * output size, builds a PlayControl with the sources, theme, effects, images and gifs, computes
 * the expected frame count and starts a thread running dealVideo. dealVideo creates a
 * VideoRecorder with the chosen audio and a VideoRenderer that feeds it, then lets PlayControl
 * play; PlayControl's callbacks push each bitmap and filter into the renderer. Progress goes to
 * the DealVideoListener, with frames filling the first share and audio transcoding the rest.
 * release() and the worker share the player, recorder, renderer and stop flag.
 */
package org.ixvoro.slideshow.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import org.ixvoro.lib.filter.gpu.video.VideoRenderer;
import org.ixvoro.media.transcode.AudioTranscoder;
import org.ixvoro.media.transcode.VideoRecorder;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.theme.ThemeLoader;
import org.ixvoro.slideshow.useless.ISave;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.slideshow.view.PlayControl;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * java处理视频的方式
 *
 */

public class DealVideo implements ISave {
	/**
	 * Receives export progress: onProcPercent gets a fraction from 0 to 1, onProcFinish gets 0
	 * when play ends normally, and onProcStop gets -1.
	 */
	public interface DealVideoListener {
		public void onProcPercent(float percent);
		public void onProcFinish(int result);
		public void onProcStop(int reason);
	}
	private static final boolean isShowDebug = false;
	private Context mContext = null;
	private VideoConvertParam mVideoParam = null;
	private DealVideoListener mListener = null;
	public List<VideoImageRes> mSrcList = null;
	PlayControl playControl = null;
	/**
	 * Starts empty; this list backs mGroupFilter, and that same group is handed to both
	 * PlayControl and the VideoRenderer.
	 */
	List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
	FilterGroup mGroupFilter = new FilterGroup(filterList);
	VideoRenderer mRenderer = null;

	Theme curThemeRes = null;
	/**
	 * Frames the export is expected to produce, computed by getTotalFrames once the theme is
	 * known; it is the denominator of frame progress.
	 */
	int totalFrame = 0;

	VideoRecorder mRecorder;

	/**
	 * Frame rendering fills progress from 0 to videoPercent and audio transcoding fills the rest.
	 * With 0.8, frame 150 of 300 reports 0.4, and audio at half done reports 0.9.
	 */
	float videoPercent = 0.8f;// 视频所占比例
	float audioPercent = 0.2f;// 音频所占的比例
	/**
	 * Written by release() on the caller's thread and read by the worker, hence volatile; once it
	 * is true, dealVideo returns -2.
	 */
	volatile boolean isStopSave = false;
	/**
	 * Last whole percent sent from audio progress, so repeated codec callbacks within the same
	 * percent are not forwarded.
	 */
	int backProc = 0;
	Thread dealThread = null;

	public DealVideo(Context context, VideoConvertParam param) {
		mContext = context;
		mVideoParam = param;
	}

	/**
	 * 一定要在开启线程之前准备好才可以开启,所以在这里启动设置好参数
	 */
	public int prepareAndStartDealVideo() {
		// Returns -1 without starting anything when the context, the parameters or the source list
		// is missing. Otherwise it sets up PlayControl and returns 0 as soon as the worker thread
		// is started, before any frame is made.
		if (mContext == null || mVideoParam == null) {
			return -1;
		}
		mSrcList = mVideoParam.mSrcLists;
		if (mSrcList == null || mSrcList.size() == 0) {
			return -1;
		}
		// Cleared so that an earlier release() does not make this run report as stopped.
		isStopSave = false;
		// This runs in the service's own process: the size chosen for the export is set here,
		// before PlayControl, the renderer and the recorder read it.
		VideoParam.VIDEO_WIDTH = mVideoParam.outputWidth;
		VideoParam.VIDEO_HEIGHT = mVideoParam.outputHeight;

		playControl = new PlayControl(mContext, mGroupFilter);
		playControl.setAutoPlay(true);
		playControl.setSrcList(mSrcList);
		// PlayControl drives output through these callbacks. Bitmaps, filters and render requests
		// are dropped while mRenderer is still null, which it is until dealVideo creates it on the
		// worker thread.
		playControl.setListener(new PlayControl.PlayControlListener() {

			@Override
			public void setGpuBitmapWithoutRender(Bitmap bm) {
				if (bm != null && !bm.isRecycled()) {

				} else {

				}
				if (mRenderer != null) {
					mRenderer.setBitmap(bm, false);
				}

			}

			@Override
			public void showProcessDialog() {
			}

			@Override
			public void hideProcessDialog() {
			}

			@Override
			public void showSticker(float curMsec) {
			}

			@Override
			public void onAudioRefreshView(int currentTime, int nDegree, int nBaseDegree, int nAnalyseLineNum, String key, float fCurrentTime, float fDuration) {
			}

			@Override
			public void curProcessedFrameIndex(int index) {
				// The index is clamped to 0..totalFrame before scaling, so frame progress never
				// exceeds the video share.
				if (index < 0) {
					index = 0;
				}
				if (index > totalFrame) {
					index = totalFrame;
				}
				float percent = index * 1.0f / (totalFrame * 1.0f);
				if (mListener != null) {
					mListener.onProcPercent(percent * videoPercent);
				}
			}

			@Override
			public void onTimeUpdate(int currentTime) {
			}

			@Override
			public void onPlayFinish() {
			}

			@Override
			public void setFilterWithoutRecycle(GPUImageFilter filter) {
				if (mRenderer != null) {
					mRenderer.setFilter(filter);
				}

			}

			@Override
			public void requestRender() {
				if (mRenderer != null) {
					mRenderer.requestRender();
				}
			}

			@Override
			public void onCurPlayUpdate(int cur) {
			}
		});

		// The theme must be set before getTotalFrames, which adds the theme's intro, transition,
		// title and end durations; a negative index means no theme.
		int theme = mVideoParam.themeIndex;
		if (theme >= 0) {
			curThemeRes = getThemeRes(theme);
			playControl.setTheme(curThemeRes);
		}
		totalFrame = getTotalFrames();

		if (mVideoParam.specialEffectLists != null && mVideoParam.specialEffectLists.size() > 0) {
			SpecialEffectManager effectManager = new SpecialEffectManager();

			effectManager.setEffects(mVideoParam.specialEffectLists);

			playControl.setEffectManager(effectManager);
		}

		if (mVideoParam != null) {
			if (mVideoParam.imags != null && mVideoParam.imags.size() > 0) {
				playControl.setImages(mVideoParam.imags);
			}
			if (mVideoParam.gifs != null && mVideoParam.gifs.size() > 0) {
				playControl.setGifs(mVideoParam.gifs);
			}
		}
		// 开启线程
		dealThread = new Thread(new Runnable() {
			public void run() {
				long start = System.currentTimeMillis();
				int result = dealVideo();
				long end = System.currentTimeMillis();
				if (result == 0) {
					if (mListener != null) {
						mListener.onProcFinish(result);
					}

				} else if (result == -1) {
					if (mListener != null) {
						mListener.onProcStop(result);
					}
				}
			}
		});
		dealThread.start();

		return 0;
	}

	public void setDealVideoListener(DealVideoListener listener) {
		mListener = listener;
	}

	/**
	 * Sums each image's extra, main and transition durations plus the theme's segments in
	 * milliseconds, and drops the last image's transition because nothing follows it. It then
	 * converts to frames, multiplying before the integer division. For example, two 3000 ms images
	 * with 500 ms transitions give 6500 ms, which at 30 fps is 195 frames.
	 */
	private int getTotalFrames() {
		int totalFrames = 0;
		if (null == mSrcList || mSrcList.size() == 0) {
			return totalFrames;
		}
		int titles = 0;
		if (curThemeRes != null) {
			titles = curThemeRes.introMs + curThemeRes.transitionMs + curThemeRes.titleMs + curThemeRes.endMs;
		}
		totalFrames = titles;
		for (VideoImageRes image : mSrcList) {
			totalFrames += image.getExtraDuration() + image.getDuration() + image.getTransitionDuration();
		}

		totalFrames -= mSrcList.get(mSrcList.size() - 1).getTransitionDuration();
		totalFrames = totalFrames * VideoParam.FPS / 1000;

		return totalFrames;
	}

	private Theme getThemeRes(int resThemesId) {
		ThemeLoader mThemeLoader = new ThemeLoader(mContext);
		return mThemeLoader.loadTheme(resThemesId);
	}

	/**
	 * The stop flag is set first so that a running dealVideo returns -2 however play ends. While
	 * the worker runs, this only stops play: the worker then releases the player, recorder,
	 * renderer and filters itself, so the two threads never release the same one.
	 */
	public void release() {
		isStopSave = true;
		if (dealThread != null && dealThread.isAlive()) {
			PlayControl control = playControl;
			if (control != null) {
				control.release();
			}
			return;
		}
		// No worker is alive here, so this thread releases the player, recorder, renderer and
		// filters itself, nulling each one so a second call skips it. Exceptions during cleanup
		// are only printed.
		if (playControl != null) {
			playControl.release();
			playControl = null;
		}

		try {
			if (mRecorder != null) {
				if (!isStopSave) {
					//完成后录制结束,确保线程不再使用输出
					mRenderer.setSurface(null);
					mRecorder.stop();
				}
				mRecorder.release();
				mRecorder = null;
			}

			if (mRenderer != null) {
				mRenderer.destroy();
				mRenderer = null;
			}

			if (mGroupFilter != null) {
				mGroupFilter.destroy();
				mGroupFilter.recycle();
				mGroupFilter = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs at most the first eight frames of the current call stack under the SlideShow tag.
	 */
	private void printCallStackInfo() {
		Throwable ex = new Throwable();
		StackTraceElement[] stackElements = ex.getStackTrace();
		if (stackElements.length >= 1) {
			for (int i = 0; i < stackElements.length; i++) {
				if (i >= 8) {
					break;
				}
				Log.e("SlideShow", "File:" + stackElements[i].getFileName() + ", Line: " + stackElements[i].getLineNumber() + ", MethodName:"
						+ stackElements[i].getMethodName());
			}
		}
	}

	/**
	 * Runs on the worker thread and blocks until play() returns. It returns -1 if PlayControl was
	 * never prepared or an exception is thrown, -2 whenever the stop flag is set, and otherwise
	 * play()'s result.
	 */
	public int dealVideo() {
		if (playControl == null) {
			return -1;
		}
		GPUImageNativeLibrary.initGpuNativeLibrary(mContext);
		int errorCode = -1;
		// Recomputed from videoPercent so that the two shares add up to 1.
		audioPercent = 1 - videoPercent;
		try {
			mRecorder = new VideoRecorder(mVideoParam.outputFileName);

			mRecorder.setAudio(mVideoParam.audioPath, mVideoParam.audioStartMs, mVideoParam.audioEndMs, mVideoParam.audioPlayAtMs, mVideoParam.audioTotalMSecs, false, mVideoParam.audioCycle == 1);

			// Captured before the readiness check below, so audio progress keeps starting at this
			// share even if videoPercent is later raised to 1.
			final float finalVideoPercent = videoPercent;
			mRecorder.setListener(new AudioTranscoder.ProgressListener() {

				@Override
				public void onCodecProcessChanged(float percentage) {
					float curpercent = finalVideoPercent + percentage * audioPercent;
					int iTemp = (int) ((curpercent) * 100);
					if (iTemp != backProc) {
						backProc = iTemp;
						if (mListener != null) {
							mListener.onProcPercent(curpercent);
						}
					}

				}

				@Override
				public void onCodecFinish() {
				}
			});
			mRecorder.start();
			// The renderer draws the group filter's output into the recorder at the export size
			// set in prepareAndStartDealVideo, for both the input and the output dimensions.
			mRenderer = new VideoRenderer(mRecorder, mGroupFilter, VideoParam.VIDEO_WIDTH, VideoParam.VIDEO_HEIGHT, VideoParam.VIDEO_WIDTH, VideoParam.VIDEO_HEIGHT);
			mRenderer.setInitialized(true);
			// When the recorder is not ready, frame progress is scaled over the whole range from 0
			// to 1.
			if (!mRecorder.isReady()) {
				videoPercent = 1;
			}
			int result = playControl.play();// 主要步骤

			if (playControl != null) {
				playControl.release();
				playControl = null;
			}
			// After play, the player is released first, then the renderer, then the recorder. The
			// recorder is stopped only when the export was not cancelled; a cancelled export is
			// just released.
			mRenderer.destroy();
			if (mRecorder != null) {
				if (!isStopSave) {
					//完成后录制结束,确保线程不再使用输出
					mRenderer.setSurface(null);
					mRecorder.stop();
				}
				mRecorder.release();
				mRecorder = null;
			}

			if (mGroupFilter != null) {
				mGroupFilter.destroy();
				mGroupFilter.recycle();
				mGroupFilter = null;
			}
			mRenderer = null;
			// Reports completion at 1 before returning, whatever play() returned.
			if (mListener != null) {
				mListener.onProcPercent(1);
			}
			errorCode = result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Releases whatever the success path did not reach, so an exception part-way through
			// still frees the player, renderer and recorder.
			try {
				if (playControl != null) {
					playControl.release();
					playControl = null;
				}

				if (mRenderer != null) {
					mRenderer.destroy();
					mRenderer = null;
				}

				if (mRenderer != null) {
					mRenderer.setSurface(null);
				}

				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
			} catch (Throwable e) {
				// 忽略清理时的异常
			}
			// A stop request overrides any result, including a normal play result.
			if (isStopSave) {
				errorCode = -2;
			}
			if (playControl != null) {
				mGroupFilter = null;
				playControl.release();
				playControl = null;
			}

			if (mGroupFilter != null) {
				mGroupFilter.destroy();
				mGroupFilter = null;
			}
			mRecorder = null;
		}

		return isStopSave ? -2 : errorCode;
	}

	@SuppressWarnings("unused")
	private void _____________________save_________________________() {
	}

	@Override
	public void isa() {
	}

	@Override
	public void isb() {
	}

	@Override
	public void isc() {
	}
}
