/*
 * Runs a video trimming panel: a VideoView with play/pause by tap, a two-handle range bar, five
 * thumbnail tiles and a touch strip with a moving cursor. setVideoPath loads metadata, autoplays,
 * starts a background FrameExtractor and a 300 ms progress tick. Range-bar handles arrive as
 * percentages 0–100 and applyRange turns them into ms (startPos/endPos) that bound playback. Strip
 * touches are mapped to ms over the whole clip, and the seeks they cause are coalesced through
 * seekInProgress and pendingSeeks until the player reports each seek done. View and player work is
 * posted to the main-thread handler, and confirm or cancel report to OnCutListener and then call
 * reset.
 */
package org.ixvoro.mutiplevideoselector.cut;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.aurona.mutiplevideoselector.R;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;

public class MV_VideoCutView extends RelativeLayout {


	/**
	 * Written only by setRange; with the defaults (0,0,100,100,100,100) each is 0 or 100, and
	 * after loadVideoInfo selectionEnd and durationMs hold the clip length in ms while windowEnd
	 * stays 100.
	 */
	private int windowStart;//0
	private int selectionStart;//0
	private int selectionEnd;//100
	private int windowEnd;//100
	private int durationMs;//100
	private int limit;//100
	/**
	 * Current handle positions as percentages 0–100; applyRange compares the old startPercent with
	 * the new start before overwriting it.
	 */
	private int startPercent;
	private int endPercent;
	/**
	 * Selected range in ms, derived from the percentages; the ticker, the completion handler and
	 * the tap handler use it to keep playback inside the range.
	 */
	private int startPos = 0;
	private int endPos = -1;

	private TextView leftTimer;
	private TextView rightTimer;
	private TextView centerTimer;
	private MV_VideoCutSeekBar seekBar;
	private VideoView videoView = null;
	private ImageView playButton = null;
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;

	ImageView frameView1;
	ImageView frameView2;
	ImageView frameView3;
	ImageView frameView4;
	ImageView frameView5;

	/**
	 * Created on the constructing thread, normally the main thread, so every posted runnable
	 * touches views and the player there.
	 */
	Handler handler = new Handler();
	View seekCursor = null;
	int maxCursorTravel = 0;
	boolean touchDown = false;
	/**
	 * While seekInProgress is true, new touch positions pile up here; currentSeekMs lets a repeat
	 * of the last requested position be skipped.
	 */
	List<Integer> pendingSeeks = new ArrayList<Integer>();
	boolean seekInProgress = false;
	int currentSeekMs = 0;

	String videoPath = null;
	/**
	 * Tile list for the current video; its identity marks which extraction is current, so
	 * replacing or nulling it makes an older FrameExtractor drop its tiles.
	 */
	List<Bitmap> frameBitmaps;

	private Context context;
	private OnCutListener listener;
	VideoInfo clipInfo = null;
	VideoMediaItem mediaItem = null;

	public MV_VideoCutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults come before initViews because it reads selectionStart, windowEnd, selectionEnd
		// and windowStart from them.
		setRange(0,0,100,100,100,100);
		initViews(context);
	}

	public MV_VideoCutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRange(0,0,100,100,100,100);
		initViews(context);
	}

	private void onLayoutStep(int layoutFlags) {
		cleanup();
	}

	// Nothing extra to release at the moment
	private void cleanup() {
	}

	/**
	 * On success the range covers the whole clip: percentages 0–100, startPos 0 and endPos equal
	 * to the duration. If fromPath returns null, clipInfo becomes null and setVideoPath then
	 * starts neither playback nor extraction.
	 */
	private void loadVideoInfo(String path) {
		try {
			VideoInfo info = VideoInfo.fromPath(path);
			clipInfo = info;
			if (info != null) {
				int duration = info.getDuration();
				setRange(0, 0, duration, 100, duration, 100);
				centerTimer.setText(formatTime(duration, true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews(final Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.muti_video_video_cut_view, this, true);
		seekBar = (MV_VideoCutSeekBar) view.findViewById(R.id.seekbar);

		// The bar works on a 0–100 percentage scale, not in ms.
		seekBar.setRange(selectionStart, windowEnd);

		// Decoded only if missing or recycled, since release recycles these bitmaps.
		if (leftBitmap == null || leftBitmap.isRecycled()) {
			leftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_left);
		}

		if (rightBitmap == null || rightBitmap.isRecycled()) {
			rightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_right);
		}

		seekBar.setBitmaps(leftBitmap, rightBitmap);
		seekBar.setOnSeekBarChangeListener(new MV_VideoCutSeekBar.RangeChangeListener() {
			@Override
			public void onRangeChanged(MV_VideoCutSeekBar seekBar, int start, int end, boolean hasStart) {
				applyRange(start, end, hasStart);
				// When hasStart is set, the handle timers that applyRange just showed are hidden
				// again, leaving only the center total.
				if (hasStart) {
					leftTimer.setVisibility(INVISIBLE);
					rightTimer.setVisibility(INVISIBLE);
				}
			}
		});
		seekCursor = findViewById(R.id.seek_splite);
		leftTimer = (TextView) findViewById(R.id.leftTimerDesc);
		rightTimer = (TextView) findViewById(R.id.rightTimerDesc);
		centerTimer = (TextView) findViewById(R.id.centerTimerDesc);

		// With the defaults this is 100 ms, shown as the video_total text followed by 00:00.1.
		centerTimer.setText(formatTime(selectionEnd - windowStart, true));
		findViewById(R.id.cut_bar_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}

				// The listener runs before reset, so it can still read this view's state.
				reset();
			}
		});
		findViewById(R.id.cut_bar_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MV_VideoCutView.this.listener != null) {
					if (mediaItem != null) {
						// A full 0–100 selection is stored as uncut with the whole duration;
						// otherwise percentages become ms, e.g. 20 and 75 of 10000 ms give 2000
						// and 7500.
						if (startPercent == 0 && endPercent == 100) {
							mediaItem.setCutRange(false, 0L, durationMs);
						} else {
							int startMs = (int) (startPercent / 100f * durationMs);
							int endMs = (int) (endPercent / 100f * durationMs);
							if (endPercent == 100){
								endPercent = 100;
							}
							mediaItem.setCutRange(true, startMs, endMs);
						}
					}
					// Called even when mediaItem is null; reset afterwards clears the item and the
					// loaded video.
					MV_VideoCutView.this.listener.onConfirm(mediaItem);
				}

				reset();
			}
		});
		onLayoutStep(3);
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// The cursor returns to the left edge and the video parks paused at the range
				// start, ready for the next tap.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (videoView != null && videoPath != null) {
							try {
								playButton.setVisibility(VISIBLE);
								if (seekCursor != null) {
									FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seekCursor.getLayoutParams();
									params.leftMargin = 0;
									seekCursor.setLayoutParams(params);
								}
								videoView.pause();
								videoView.seekTo(startPos);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				if (mediaPlayer != null) {
					if (listener != null) {
						listener.onPrepared();
					}
					// Attached once the player is prepared; this is the only place seekInProgress
					// is cleared.
					mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							seekInProgress = false;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Only the last queued position is used and the rest are
										// dropped, so a fast drag ends in one catch-up seek
										// instead of a backlog.
										if (pendingSeeks != null && pendingSeeks.size() > 0) {
											int idx = pendingSeeks.get(pendingSeeks.size() - 1).intValue();
											pendingSeeks.clear();
											seekVideo(idx);
											updateCursorPosition();
										} else {
											updateCursorPosition();
										}
									}
								});
							}
						}
					});
				}
			}
		});

		playButton = (ImageView) findViewById(R.id.video_play_btn);
		playButton.setVisibility(INVISIBLE);
		View videoContainer = findViewById(R.id.video_container);
		videoContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (videoView != null && videoPath != null) {
							try {
								if (videoView.isPlaying()) {
									videoView.pause();
									playButton.setVisibility(VISIBLE);
								} else {
									int position = videoView.getCurrentPosition();
									// If playback stopped at or past endPos it restarts from
									// startPos; the inner test always holds then, since endPos
									// minus position is zero or negative.
									if (position >= endPos) {
										if (endPos - position < 100)
											videoView.seekTo(startPos);
									}
									videoView.start();
									// The ticker stops rescheduling once paused, so it must be
									// restarted with playback.
									scheduleProgressTick();
									playButton.setVisibility(INVISIBLE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
		frameView1 = (ImageView) findViewById(R.id.imgView1);
		frameView2 = (ImageView) findViewById(R.id.imgView2);
		frameView3 = (ImageView) findViewById(R.id.imgView3);
		frameView4 = (ImageView) findViewById(R.id.imgView4);
		frameView5 = (ImageView) findViewById(R.id.imgView5);
		// Full strip width in px; touch mapping and updateCursorPosition both scale against it.
		maxCursorTravel = ScreenUtils.dip2px(context, 300.0f);
		findViewById(R.id.cut_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (videoPath != null && clipInfo != null) {
					float x = event.getX();
					if (x < 0) {
						x = 0;
					}
					if (x > maxCursorTravel) {
						x = maxCursorTravel;
					}
					// x is clamped to the strip and mapped over the whole clip, not the selected
					// range; e.g. with 900 px of travel and a 60000 ms clip, x 450 gives 30000 ms.
					int pos = (int) (x * clipInfo.getDuration() * 1.0 / (float) maxCursorTravel);
					int action = event.getAction();
					switch (action) {
						// Down only pauses; seeks come from move, up and cancel.
						case MotionEvent.ACTION_DOWN:
							touchDown = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (videoView != null && videoPath != null) {
										try {
											pauseVideo();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
							break;
						case MotionEvent.ACTION_MOVE:
							seekVideo(pos);
							break;
						case MotionEvent.ACTION_UP:
							touchDown = false;
							seekVideo(pos);
							break;
						case MotionEvent.ACTION_CANCEL:
							touchDown = false;
							seekVideo(pos);
							break;
						default:
							break;
					}
				}
				// Returns true for every event, even with no video loaded, so this view keeps
				// receiving the rest of the gesture.
				return true;
			}
		});
	}

	/**
	 * Issues at most one seek at a time: while one is running the position is queued for the
	 * seek-complete handler, and a position equal to the last requested one is ignored.
	 */
	private void seekVideo(final int pos) {
		if (seekInProgress) {
			pendingSeeks.add(new Integer(pos));
			return;
		}

		if (currentSeekMs == pos) {
			return;
		}
		currentSeekMs = pos;
		// Set before posting, so further calls in the same gesture queue instead of stacking
		// seeks.
		seekInProgress = true;
		if (videoView != null && videoPath != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						videoView.seekTo(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	class FrameExtractor implements Runnable {
		/**
		 * Captured when the extractor is constructed, which setVideoPath does right after creating
		 * a fresh list.
		 */
		private final List<Bitmap> bitmaps = frameBitmaps;

		@Override
		public void run() {
			if (videoPath != null && clipInfo != null) {
				MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
				try {
					long time = System.currentTimeMillis();
					metadataRetriever.setDataSource(videoPath);
					time = System.currentTimeMillis();
					// Five evenly spaced timestamps from 0; a step of 100 ms or less, as for clips
					// of about 500 ms or shorter, yields no tiles. Times are multiplied by 1000
					// because getFrameAtTime takes microseconds.
					int step = (int) (clipInfo.getDuration() * 1.0f / 5.0f);
					if (step > 100) {
						int edge = ScreenUtils.dip2px(context, 60.0f);
						for (int i = 0; i < 5; ++i) {
							Bitmap frameBitmap = metadataRetriever.getFrameAtTime(i * step * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							if (frameBitmap == null || frameBitmap.isRecycled()) {
								continue;
							}
							if (videoPath != null) {
								int w = frameBitmap.getWidth();
								int h = frameBitmap.getHeight();
								// Each tile is a square of 60 dp on each side.
								Bitmap targetBitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_4444);
								Canvas canvas = new Canvas(targetBitmap);
								// Center-crops to a square of the shorter side; e.g. 1920x1080
								// gives a 1080 square from x 420, y 0, which is then scaled to the
								// tile size.
								int targetWidth = w > h ? h : w;
								int startX = (w - targetWidth) / 2;
								int startY = (h - targetWidth) / 2;
								Rect srcRect = new Rect(startX, startY, startX + targetWidth, targetWidth + startY);
								Rect dstRect = new Rect(0, 0, edge, edge);
								canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
								frameBitmap.recycle();
								// If reset or a new video replaced the list, this tile is recycled
								// and extraction stops.
								if (bitmaps != null && frameBitmaps == bitmaps) {
									final Bitmap tile = targetBitmap;
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Checked again on the main thread, since reset or a
											// new video may run between the post and this
											// runnable.
											if (frameBitmaps != bitmaps) {
												tile.recycle();
												return;
											}
											// Tiles are appended in arrival order, so a frame
											// skipped above shifts later tiles into earlier slots;
											// all five views are refreshed from the list each
											// time.
											bitmaps.add(tile);
											if (videoPath == null) {
												return;
											}
											if (frameView1 != null && frameBitmaps != null && frameBitmaps.size() >= 1) {
												Bitmap frameBitmap = frameBitmaps.get(0);
												if (frameBitmap != null && !frameBitmap.isRecycled()) {
													frameView1.setImageBitmap(frameBitmap);
												}
											}
											if (frameView2 != null && frameBitmaps != null && frameBitmaps.size() >= 2) {
												Bitmap frameBitmap = frameBitmaps.get(1);
												if (frameBitmap != null && !frameBitmap.isRecycled()) {
													frameView2.setImageBitmap(frameBitmap);
												}
											}
											if (frameView3 != null && frameBitmaps != null && frameBitmaps.size() >= 3) {
												Bitmap frameBitmap = frameBitmaps.get(2);
												if (frameBitmap != null && !frameBitmap.isRecycled()) {
													frameView3.setImageBitmap(frameBitmap);
												}
											}
											if (frameView4 != null && frameBitmaps != null && frameBitmaps.size() >= 4) {
												Bitmap frameBitmap = frameBitmaps.get(3);
												if (frameBitmap != null && !frameBitmap.isRecycled()) {
													frameView4.setImageBitmap(frameBitmap);
												}
											}
											if (frameView5 != null && frameBitmaps != null && frameBitmaps.size() >= 5) {
												Bitmap frameBitmap = frameBitmaps.get(4);
												if (frameBitmap != null && !frameBitmap.isRecycled()) {
													frameView5.setImageBitmap(frameBitmap);
												}
											}
										}
									});
								} else {
									targetBitmap.recycle();
									break;
								}
							} else {
								frameBitmap.recycle();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Released in finally so the retriever is freed on both success and
						// exception.
						metadataRetriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Converts handle percentages against durationMs; e.g. start 25 and end 50 of 8000 ms show
	 * 00:02.0 and 00:04.0 with a total of 00:02.0. The listener gets the start ms in its first two
	 * arguments, then the end ms and both percentages.
	 */
	private void applyRange(int start, int end, boolean hasStart) {
		leftTimer.setVisibility(View.VISIBLE);
		leftTimer.setText(formatTime((int) (durationMs * (start / 100f)), false));
		rightTimer.setVisibility(View.VISIBLE);
		rightTimer.setText(formatTime((int) (durationMs * (end / 100f)), false));
		centerTimer.setText(formatTime((int) ((end - start) / 100f * durationMs), true));
		if (MV_VideoCutView.this.listener != null) {
			listener.onRangeChanged((int) (durationMs * (start / 100f)), (int) (durationMs * (start / 100f)), (int) (durationMs * (end / 100f)), start, end);
		}

		if (videoView != null && videoPath != null) {
			// When only the right handle moved, seek to the end of the range
			final int seekMs = (int) (((!hasStart && start == startPercent ? end : start) / 100f) * durationMs);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						pauseVideo();
						// This seek bypasses the seekInProgress queue, but recording it makes a
						// following touch seek to the same spot a no-op.
						currentSeekMs = seekMs;
						videoView.seekTo(seekMs);

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								updateCursorPosition();
							}
						}, 50);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Updated only after the seek choice above, which needs the old start; e.g. 25% of 8000 ms
		// gives startPos 2000.
		startPercent = start;
		endPercent = end;
		startPos = (int) (start / 100.0f * durationMs);
		endPos = (int) (end / 100.0f * durationMs);
	}

	/**
	 * The play button is shown only when the video was actually playing.
	 */
	private void pauseVideo() {
		try {
			if (videoView != null && videoPath != null) {
				if (videoView.isPlaying()) {
					videoView.pause();
					playButton.setVisibility(VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assumes any drawable here is a BitmapDrawable; the view lets go of the bitmap before it is
	 * recycled, so it is not drawn afterwards.
	 */
	private void recycleImage(ImageView view) {
		if (view != null) {
			BitmapDrawable bd = (BitmapDrawable) view.getDrawable();
			if (bd != null) {
				view.setBackgroundResource(0);
				bd.setCallback(null);
				Bitmap bitmap = bd.getBitmap();
				view.setImageBitmap(null);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Clearing videoPath makes the tap, touch, tick and tile handlers do nothing, and nulling
	 * frameBitmaps makes in-flight tiles recycle themselves. Playback is stopped only if metadata
	 * had loaded. The seek bar and timer texts are left as they are.
	 */
	public void reset() {
		mediaItem = null;
		videoPath = null;
		if (frameBitmaps != null) {
			// The tiles are taken off the views first, so no view draws a recycled bitmap.
			recycleImage(frameView1);
			recycleImage(frameView2);
			recycleImage(frameView3);
			recycleImage(frameView4);
			recycleImage(frameView5);
			for (int i = 0; i < frameBitmaps.size(); ++i) {
				Bitmap bitmap = frameBitmaps.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			frameBitmaps = null;
		}
		setRange(0, 0, 100, 100, 100, 100);
		if (clipInfo != null) {
			try {
				videoView.stopPlayback();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		clipInfo = null;
	}

	/**
	 * Maps arguments to playback bounds in a fixed way: startPercent from selectionStart,
	 * endPercent from windowEnd, startPos from windowStart and endPos from selectionEnd. No views
	 * are updated here.
	 */
	public void setRange(int windowStart, int selectionStart, int selectionEnd, int windowEnd, int durationMs, int limit) {
		this.windowStart = windowStart;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
		this.windowEnd = windowEnd;
		this.durationMs = durationMs;
		this.limit = limit;

		startPercent = selectionStart;
		endPercent = windowEnd;
		startPos = windowStart;
		endPos = selectionEnd;
	}

	/**
	 * Frees the handle bitmaps and then resets; the final recycleImage calls cover tiles still on
	 * the views when reset found frameBitmaps already null. A later setVideoPath decodes the
	 * handles again.
	 */
	public void release() {
		cleanup();
		if (seekBar != null) {
			seekBar.clearBitmaps();
		}
		if (leftBitmap != null) {
			if (!leftBitmap.isRecycled()) {
				leftBitmap.recycle();
			}
			leftBitmap = null;
		}
		if (rightBitmap != null) {
			if (!rightBitmap.isRecycled()) {
				rightBitmap.recycle();
			}
			rightBitmap = null;
		}
		reset();
		recycleImage(frameView1);
		recycleImage(frameView2);
		recycleImage(frameView3);
		recycleImage(frameView4);
		recycleImage(frameView5);
	}

	/**
	 * Keeps playback inside the range and the cursor in step while playing, rescheduling itself
	 * every 300 ms.
	 */
	class ProgressTicker implements Runnable {
		@Override
		public void run() {
			if (videoPath != null && clipInfo != null) {
				try {
					if (videoView != null) {
						int pos = videoView.getCurrentPosition();
						// Past the end, playback is parked at endPos with the play button shown.
						if (pos >= endPos) {
							videoView.pause();
							playButton.setVisibility(VISIBLE);
							videoView.seekTo(endPos);
						} else {
							updateCursorPosition();
							// With under 200 ms left, a stop is scheduled for the exact remainder;
							// e.g. endPos 8000 and position 7850 give a 150 ms delay.
							if (endPos - pos < 200) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											videoView.pause();
											videoView.seekTo(endPos);
										} catch (Exception e) {
											// ignored
										}
									}
								}, endPos - pos);
							}

							// Rescheduled only while playing; tap, resumePlayback and setVideoPath
							// start it again.
							if (videoView.isPlaying()) {
								scheduleProgressTick();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void scheduleProgressTick() {
		handler.postDelayed(new ProgressTicker(), 300);
	}

	/**
	 * Inverse of the touch mapping; e.g. position 30000 of a 60000 ms clip with 900 px of travel
	 * gives a left margin of 450. The cursor's parent must use FrameLayout params.
	 */
	private void updateCursorPosition() {
		if (videoView != null && clipInfo != null) {
			int curPos = videoView.getCurrentPosition();
			long ms = clipInfo.getDuration();
			int tmpL = (int) (curPos * maxCursorTravel * 1.0f / ms);
			if (seekCursor != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seekCursor.getLayoutParams();
				params.leftMargin = tmpL;
				seekCursor.setLayoutParams(params);
			}
		}
	}

	/**
	 * Formats ms as mm:ss.t with an optional video_total prefix; e.g. 75430 ms gives 01:15.4. Zero
	 * or negative input returns 00:00 without the tenths digit.
	 */
	public String formatTime(int duration, boolean hasHead) {
		String append_s = context.getResources().getString(R.string.video_total);
		if (duration <= 0) {
			if (!hasHead) {
				return "00:00";
			}
			return append_s + "00:00";
		}
		int second = (int) Math.floor(duration / 1000f);
		int minute = (int) Math.floor(second / 60f);
		second = second - minute * 60;

		int miniSec = duration - (minute * 60 + second) * 1000;
		int miniSecInt = (int) Math.floor((miniSec * 1f) / 100);
		String time = (minute >= 10 ? ("" + minute) : ("" + "0" + minute)) + ":" + ((second >= 10 ? "" + second : ("0" + second)));
		String tmp = "." + (miniSecInt >= 10 ? 0 : miniSecInt);
		time = hasHead ? (append_s + time + tmp) : (time + tmp);
		return time;
	}

	public void setOnCutClickListener(final OnCutListener listener) {
		this.listener = listener;
	}


	public void setVideoPath(VideoMediaItem path) {
		// A null item clears only the path; the previous mediaItem stays and nothing below runs.
		if (path == null) {
			videoPath = null;
		} else {
			mediaItem = path;
			videoPath = path.getPath();
		}
		if (videoPath != null && videoView != null) {
			try {
				// Defaults first, so that if metadata fails the range is not left from the
				// previous video.
				setRange(0, 0, 100, 100, 100, 100);
				loadVideoInfo(videoPath);
				if (seekBar != null) {
					seekBar.setRange(selectionStart, windowEnd);
					if (leftBitmap == null || leftBitmap.isRecycled()) {
						leftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_left);
					}
					if (rightBitmap == null || rightBitmap.isRecycled()) {
						rightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_cut_right);
					}
					seekBar.setBitmaps(leftBitmap, rightBitmap);
					seekBar.invalidate();
				}

				if (clipInfo != null) {
					// The media item is corrected to match the file's metadata before playback.
					if ((int) clipInfo.getWidth() != path.getWidth()) {
						path.setWidth((int) clipInfo.getWidth());
					}
					if ((int) clipInfo.getHeight() != path.getHeight()) {
						path.setHeight((int) clipInfo.getHeight());
					}
					if (clipInfo.getDuration() != path.getDuration()) {
						path.setDuration(clipInfo.getDuration());
					}
					path.setRotation((int) clipInfo.getRotation());
					// The previous playback is stopped before the new path is set, and the new
					// video starts playing immediately.
					videoView.stopPlayback();
					videoView.setVideoPath(videoPath);
					videoView.start();
					playButton.setVisibility(INVISIBLE);
					// The list must exist before the extractor is constructed, since the extractor
					// captures it; older extractors then see a different list and stop.
					frameBitmaps = new ArrayList<Bitmap>();
					new Thread(new FrameExtractor()).start();
					scheduleProgressTick();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing until a video with metadata is loaded.
	 */
	public void pausePlayback() {
		if (clipInfo != null && videoPath != null) {
			try {
				playButton.setVisibility(VISIBLE);
				videoView.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void resumePlayback() {
		if (clipInfo != null && videoPath != null) {
			try {
				playButton.setVisibility(INVISIBLE);
				videoView.start();
				// Restarts the progress tick, which stopped rescheduling while paused.
				scheduleProgressTick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface OnCutListener {
		/**
		 * Fed from applyRange: start ms twice, end ms, then start and end percentages.
		 */
		void onRangeChanged(int ms, int startV, int endV, int startP, int endP);

		void onPrepared();

		void onCancel();

		void onConfirm(VideoMediaItem path);
	}
}
