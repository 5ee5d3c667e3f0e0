/*
 * Hands a VideoConvertParam to a native exporter and reports the outcome. startDeal runs the
 * native dealVideo on the caller's thread. DealThread runs it as a Runnable and turns the return
 * code into a message for mHanler, which calls the matching OnVideoProcessListener method.
 * dealPercent forwards a clamped whole percent to the same listener.
 */
package org.ixvoro.slideshow.save;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.ixvoro.slideshow.useless.ISave;

public class SaveVideo implements ISave {
	public interface OnVideoProcessListener {
		/**
		 * 返回处理的百分比
		 *
		 * @param percent
		 */
		public void onProcess(int percent);

		/**
		 * 处理结束
		 */
		public void onProcessFinished();

		/**
		 * 处理中间停止
		 */
		public void onProcessStoped();

		/**
		 * 视频或音频的编码解码器出错,引起停止
		 */
		public void onProcessStopedNoDecodec(boolean isVideo);

		/**
		 * 没有视频流,引起停止
		 */
		public void onProcessStopedVideoDestroy();

		/**
		 * 音频文件无法访问,导致中断停止
		 */
		public void onProcessStopedAudioDestroy();
	}

	/**
	 * Runs the native export and posts one message to mHanler with the outcome. Codes -2 to -6
	 * select specific failures, other negatives mean a plain stop, and zero or more means
	 * finished. An exception is only logged and posts nothing, so the listener then hears no
	 * outcome.
	 */
	public class DealThread implements Runnable {
		@Override
		public void run() {
			try {
				int ret = -1;
				ret = dealVideo(mVideoParam);
				if (ret < 0) {
					Log.i(TAG, "DealThread run failure with:" + ret);
					if (ret == -2) {
						mHanler.sendEmptyMessage(VIDEO_NO_VIDEO_STREAM);
					} else if (ret == -3) {
						mHanler.sendEmptyMessage(VIDEO_NO_VIDEO_DECODEC);
					} else if (ret == -4) {
						mHanler.sendEmptyMessage(AUDIO_FILE_DESTROY);
					} else if (ret == -5) {
						mHanler.sendEmptyMessage(AUDIO_NO_AUDIO_STREAM);
					} else if (ret == -6) {
						mHanler.sendEmptyMessage(AUDIO_NO_AUDIO_DECODEC);
					} else {
						mHanler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}
				} else {
					Log.i(TAG, "DealThread run finish");
					mHanler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "FFmpegDeal DealThread run()" + e.getMessage());
			}
		}
	}

	private static final String TAG = "SlideShow";
	/**
	 * Message codes 5 to 7 here and 0 to 4 below share one what space in mHanler, so each value
	 * must stay distinct.
	 */
	private static final int AUDIO_FILE_DESTROY = 5;
	private static final int AUDIO_NO_AUDIO_STREAM = 6;
	private static final int AUDIO_NO_AUDIO_DECODEC = 7;

	private final int DO_TRANSCODING_MSG = 0;
	private final int STOP_TRANSCODING_MSG = 1;
	private final int FINISHED_TRANSCODING_MSG = 2;
	private final int VIDEO_NO_VIDEO_STREAM = 3;
	private final int VIDEO_NO_VIDEO_DECODEC = 4;

	private OnVideoProcessListener mListener = null;

	static {
		// Loads the native library when the class is first initialised. A load failure is only
		// logged, so calls to the native methods then fail.
		try {
			System.loadLibrary("BestMediaUtils");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			 Log.e(TAG, "Could not load library libSlideShowUtils.so!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that creates
	 * SaveVideo, and listener callbacks run there rather than on DealThread. A missing audio
	 * stream and an unreadable audio file both map to onProcessStopedAudioDestroy.
	 */
	Handler mHanler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == FINISHED_TRANSCODING_MSG) {
				if (mListener != null) {
					mListener.onProcessFinished();
				}
			} else if (msg.what == STOP_TRANSCODING_MSG) {
				if (mListener != null) {
					mListener.onProcessStoped();
				}
			} else if (msg.what == VIDEO_NO_VIDEO_STREAM) {
				if (mListener != null) {
					mListener.onProcessStopedVideoDestroy();
				}
			} else if (msg.what == VIDEO_NO_VIDEO_DECODEC) {
				if (mListener != null) {
					mListener.onProcessStopedNoDecodec(true);
				}
			} else if (msg.what == AUDIO_FILE_DESTROY) {
				if (mListener != null) {
					mListener.onProcessStopedAudioDestroy();
				}
			} else if (msg.what == AUDIO_NO_AUDIO_STREAM) {
				if (mListener != null) {
					mListener.onProcessStopedAudioDestroy();
				}
			} else if (msg.what == AUDIO_NO_AUDIO_DECODEC) {
				if (mListener != null) {
					mListener.onProcessStopedNoDecodec(false);
				}
			}
		}
	};

	private VideoConvertParam mVideoParam = null;

	public SaveVideo(VideoConvertParam param) {
		mVideoParam = param;
	}

	/**
	 * Clamps percent to 0..100 before passing it on; step is used only in the log line written
	 * when no listener is set.
	 */
	public void dealPercent(int step, int percent) {
		if (percent < 0) {
			percent = 0;
		}
		if (percent > 100) {
			percent = 100;
		}
		if (mListener != null) {
			mListener.onProcess(percent);
		} else {
			 Log.i(TAG, "dealPercent(): step=" + step + ", percent=" + percent);
		}
	}

	public void setOnVideoProcessListener(OnVideoProcessListener listener) {
		mListener = listener;
	}

	/**
	 * Runs the native export on the calling thread and returns its code directly, without posting
	 * any handler message.
	 */
	public int startDeal() {
		return dealVideo(mVideoParam);
	}

	public native int dealVideo(VideoConvertParam videoParam);

	public native void stopRun(int what);

	public static native boolean initVideoConfig(Context context);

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
