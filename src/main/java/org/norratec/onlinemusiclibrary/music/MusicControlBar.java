/*
 * A horizontal bar for the chosen background track: it shows the track name, lets the user pick or
 * delete the track, and uses one seek bar as a balance between original-video volume and music
 * volume. While the bar is dragged, percentage labels replace the two volume icons, and each user
 * move turns the progress into a pair of percentages that is passed to the listener. Deleting
 * resets the bar and the name, notifies the listener and drops back to the no-music state. That
 * state, set by setDeleteBtnState, also changes the seek bar's max, which limits how far the
 * balance can move.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.norratec.onlinemusiclibrary.R;

public class MusicControlBar extends LinearLayout {
	/**
	 * Callbacks from the bar. Each one is skipped while no listener is set. adjustVolume is always
	 * followed by onVolumeChangedByUser, with the same pair of percentages.
	 */
	public interface ControlBarListener {
		void onSelectClick();

		void onDeleteClick();

		void adjustVolume(int originalVolume, int musicVolume);

		void onVolumeChangedByUser(int originalVolume, int musicVolume);

		void onSeekStop();
	}

	private Context context;

	private SeekBar startTimeSeekBar;
	private TextView musicNameView;
	private TextView originalVolumeText, musicVolumeText;
	private ImageView originalVolumeImage, musicVolumeImage;
	/**
	 * Volumes are kept as whole percentages, converted from the float factors passed to
	 * setMusicInfo.
	 */
	private int originalVolume = 100;// 原视频音量
	private int musicVolume = 100;// 音乐音量
	private int originalVolumeLimit = 100;
	private int musicVolumeLimit = 100;

	private int duration;// 音乐时长

	private int startTime, endTime;// 开始节点; 结束节点;

	private int position;

	private String musicName;

	private ControlBarListener cutClickListener;

	private boolean deleteButtonVisible = true;

	private int musicIndex;

	public MusicControlBar(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this bar itself, so every findViewById below searches the inflated
		// children.
		inflater.inflate(R.layout.music_control_bar2, this, true);
		musicNameView = (TextView) findViewById(R.id.music_name);
		originalVolumeText = (TextView) findViewById(R.id.original_volume_text);
		musicVolumeText = (TextView) findViewById(R.id.music_volume_text);
		originalVolumeImage = (ImageView) findViewById(R.id.original_volume_imgView);
		musicVolumeImage = (ImageView) findViewById(R.id.music_volume_imgView);
		startTimeSeekBar = (SeekBar) findViewById(R.id.music_starttime_seekbar);
		startTimeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Restores the icons once the drag ends; onSeekStop fires only after the
						// percentage labels are hidden again.
						originalVolumeImage.setVisibility(View.VISIBLE);
						musicVolumeImage.setVisibility(View.VISIBLE);
						originalVolumeText.setVisibility(View.INVISIBLE);
						musicVolumeText.setVisibility(View.INVISIBLE);
						if (null != cutClickListener) {
							cutClickListener.onSeekStop();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						originalVolumeImage.setVisibility(View.INVISIBLE);
						musicVolumeImage.setVisibility(View.INVISIBLE);
						originalVolumeText.setVisibility(View.VISIBLE);
						musicVolumeText.setVisibility(View.VISIBLE);
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags are converted, so setVolume and the delete handler move
						// the bar without reaching the listener.
						if (fromUser) {
							// Each side doubles and is capped at 100. Progress 30 gives original
							// 60 and music 140, capped to 100; progress 80 gives original 100 and
							// music 40; progress 20 gives original 40, and music is then forced to
							// 100.
							int original = progress * 2;
							if (original > 100)
								original = 100;
							int music = (100 - progress) * 2;
							if (music > 100)
								music = 100;
							// 原视频音量不足一半时，音乐保持最大音量
							if (original < 50)
								music = 100;

							// The label texts are rebuilt on each move, e.g. the localized video
							// volume title, a line break, then "60%".
							String textStr = String.format("%s\n%d%%",
									getResources().getString(
											R.string.video_volume), original);
							originalVolumeText.setText(textStr);
							textStr = String.format("%s\n%d%%", getResources()
									.getString(R.string.music_volume), music);
							musicVolumeText.setText(textStr);
							if (null != cutClickListener) {
								cutClickListener.adjustVolume(original, music);
								cutClickListener.onVolumeChangedByUser(
										original, music);
							}
						}
					}
				});
		View view = findViewById(R.id.music_select_layout);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != cutClickListener) {
					cutClickListener.onSelectClick();
				}
			}
		});

		view = findViewById(R.id.music_control_delete_view);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the progress before setDeleteBtnState lowers the max, then restores the
				// placeholder name, then notifies the listener, and finally hides the delete and
				// volume controls.
				if (null != startTimeSeekBar) {
					startTimeSeekBar.setProgress(100);
				}

				if (null != musicNameView) {
					musicNameView.setText(getResources().getString(
							R.string.click_to_add_music));
				}
				if (null != cutClickListener) {
					cutClickListener.onDeleteClick();
				}
				setDeleteBtnState(false);
			}
		});

		// The bar starts in the no-music state, with the delete view gone and the max at 50.
		setDeleteBtnState(false);
	}

	/**
	 * Stores the chosen track's timing and name and sets position to the duration. The float
	 * volume factors become truncated percentages, e.g. 0.555 becomes 55. The seek bar itself is
	 * not moved.
	 */
	public void setMusicInfo(int index, int startTime, int duration,
			int endTime, String musicName, float originalVolume,
			float musicVolume) {
		this.musicIndex = index;
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.position = duration;
		this.musicName = musicName;
		if (null != this.musicNameView) {
			this.musicNameView.setText(musicName);
		}
		this.originalVolume = (int) (100 * originalVolume);
		this.musicVolume = (int) (100 * musicVolume);
	}

	/**
	 * With the controls shown, the max is 100, so the whole balance range can be reached.
	 * Otherwise the max is 50, which keeps progress at or below 50, where onProgressChanged always
	 * yields music 100. The volume container becomes INVISIBLE rather than GONE, so its space is
	 * kept.
	 */
	public void setDeleteBtnState(boolean visable) {
		if (visable) {
			startTimeSeekBar.setMax(100);
			View deleteView = findViewById(R.id.music_control_delete_view);
			deleteView.setVisibility(View.VISIBLE);
			ImageView spliteView = (ImageView) findViewById(R.id.music_control_splite_view);
			if (null != spliteView) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spliteView
						.getLayoutParams();
			}
			findViewById(R.id.music_volume_container).setVisibility(
					View.VISIBLE);
		} else {
			startTimeSeekBar.setMax(50);
			View deleteView = findViewById(R.id.music_control_delete_view);
			deleteView.setVisibility(View.GONE);

			ImageView spliteView = (ImageView) findViewById(R.id.music_control_splite_view);
			if (null != spliteView) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spliteView
						.getLayoutParams();
			}
			findViewById(R.id.music_volume_container).setVisibility(
					View.INVISIBLE);
		}
	}

	public void setOnCutClickListener(ControlBarListener onCutClickListener) {
		this.cutClickListener = onCutClickListener;
	}

	public void setSeekBarStatu(boolean isEnable) {
		if (null != startTimeSeekBar)
			startTimeSeekBar.setEnabled(isEnable);
	}

	/**
	 * Moves the bar without notifying the listener, because onProgressChanged ignores changes not
	 * made by the user. The SeekBar clamps values beyond the current max.
	 */
	public void setVolume(int progress) {
		if (null != startTimeSeekBar) {
			startTimeSeekBar.setProgress(progress);
		}
	}

	public void release() {
	}

}
