/*
 * Previews one audio file, lets the user pick a cut range as percentages of its length, and hands
 * that range and a WAV or MP3 choice to a share screen for export. onCreate reads the path from
 * the launching intent, builds the views, creates a MediaPlayer whose duration becomes the seek
 * bar maximum, then adds the range selector. Click and drag callbacks post their work to the
 * shared handler and keep currentPosition and lastPosition in step with the player. The progress
 * updater reads these every 200 ms while playing and pauses at the range end. The save dialog
 * starts export through a delayed 0x103 message, and onActivityResult records whether the share
 * screen saved the file so a repeat export can reopen it.
 */
package org.ixvoro.mediautils.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;

import java.io.File;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.mediautils.widget.RangeSelectorView;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.ad.BackAdLayout;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.utils.ConfirmDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.activity.SoftHolder;

public class AudioEditorActivity extends FragmentActivityTemplate_two implements IActivity
{
	/**
	 * Read from the ProcMode extra, defaulting to 2; export writes 2 into the conversion
	 * parameters directly.
	 */
	int procMode = 2;
	private InterstitialAd interstitialAd;
	BackAdLayout backAdLayout;
	/**
	 * Set only from a 2007 result whose isSaved extra is true; any range change or format switch
	 * clears it, so the next export builds fresh parameters instead of reopening the saved result.
	 */
	private boolean savedFlag = false;
	/**
	 * Created in onCreate and refilled on each fresh export, then passed to the share screen as
	 * the parcelable extra "param".
	 */
	private VideoConvertParam convertParam = null;
	private RangeSelectorView cutView = null;
	/**
	 * Range bounds are percentages from 0 to 100 of durationMs, not milliseconds; for example
	 * cutEnd 50 with durationMs 180000 means 90000 ms.
	 */
	int cutStart = 0, cutEnd = 100;
	private String audioPath = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set by initViews to 100 dp on wide screens when AppConstants.enabled is on, otherwise to 50
	 * dp; applied as the content layout's top margin.
	 */
	int topMarginPx = 0, topMarginDp = 0;
	LinearLayout contentLayout = null;
	FrameLayout overlayLayout = null;
	int marginPx = 0;
	private TextView pathText = null;
	private SeekBar seekBar = null;
	/**
	 * Playback position in milliseconds, shared by the seek bar, the progress updater and the
	 * seek, pause and play helpers.
	 */
	int currentPosition = 0;
	private FrameLayout playButton = null;
	private ImageView playIcon = null;
	private TextView currentTimeText = null, totalTimeText = null;
	/**
	 * userSeeking is true only between touch start and stop on the seek bar, so only drags move
	 * the player and programmatic setProgress calls do not.
	 */
	boolean saveAsMp3 = false, userSeeking = false;
	/**
	 * Holds 100 only until prepareMediaPlayer sets it to 0 and then to the player's duration; the
	 * seek bar maximum equals it, so seek bar progress is in milliseconds.
	 */
	int durationMs = 100;
	/**
	 * Set by the cut button and cleared by the play button; on completion it decides whether
	 * playback returns to the cut start or to 0.
	 */
	boolean playFromCut = false;
	/**
	 * Previous polled position; the updater pauses only when the position moves from at or before
	 * the range end to past it, so a cursor already past the end does not pause at once.
	 */
	int lastPosition = -2;
	
	/**
	 * Holds the activity through SoftHolder and sends back-button clicks to exitWithAd.
	 */
	protected static class BackClickListener extends SoftHolder<AudioEditorActivity> implements View.OnClickListener
    {
        public BackClickListener(AudioEditorActivity activity)
        {
            super(activity);
        }

        @Override
        public void onClick(View v)
        {
            AudioEditorActivity activity = get();
            // Does nothing when get returns null.
            if (activity != null)
            {
            	activity.exitWithAd();
            }
        }
    }
    
    /**
     * Pauses playback, then opens the format dialog; both steps run later from the handler's
     * queue, not inside the click callback.
     */
    protected class PlayPauseMenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
        	handler.post(new Runnable()
			{
        		@Override
    	        public void run()
    	        {
        			pausePlayback();
        			showSaveDialog();
    	        }
        	});
        }
    }
    
    /**
     * Created as an activity field, so it is bound to the looper of the thread that builds the
     * activity. The only message it acts on is 0x103, sent by the dialog's save button, which runs
     * exportAudio.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            		case 0x103:
            			exportAudio();
            		break;
            }
            super.handleMessage(msg);
        }
    };
    
    // Polls the playback position and pauses once it passes the end of the cut range
    class ProgressUpdater implements Runnable
    {
        @Override
        public void run()
        {
	    		// A failing getCurrentPosition is logged and the last known position is reused.
	    		if (mediaPlayer != null)
	    		{
	    			try
		            {
	    				currentPosition = mediaPlayer.getCurrentPosition();
		            }
		            catch (Exception e)
		            {
		                e.printStackTrace();
		            }
	    		}
	    		seekBar.setProgress(currentPosition);
	    		// Range end in milliseconds; cutEnd 80 with durationMs 200000 gives 160000.
	    		final int toEndMs = (int)((1.0f * cutEnd / 100) * durationMs);
	    		// Crossing test, for example lastPosition 159800 and currentPosition 160050 with
	    		// toEndMs 160000 pauses; the updater is not posted again on this branch, so
	    		// polling stops.
	    		if (lastPosition <= toEndMs && currentPosition > toEndMs)
	    		{
	    			runOnUiThread(new Runnable()
	    			{
						@Override
						public void run()
						{
							pausePlayback();
		    				playIcon.setSelected(false);
						}
	    			});
	    		}
	    		else
	    		{
	    			// Formats milliseconds as mm:ss, so 75500 shows as "01:15".
	    			currentTimeText.setText(String.format("%02d:%02d", currentPosition/1000/60, currentPosition/1000%60));
		    		// Reposts itself only while the player is playing; after a pause or completion
		    		// the loop stops until startPlayback posts it again.
		    		if (mediaPlayer != null && mediaPlayer.isPlaying())
		    		{
		    			handler.postDelayed(progressUpdater, 200);
		    		}
	    		}
	    		// Stored after the check so the next run compares against this position.
	    		lastPosition = currentPosition;
        }
    }
    ProgressUpdater progressUpdater = new ProgressUpdater();

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_audio_editor_layout);
        setWindowMode(WINDOW_MODE_IMMERSIVE);
        
        // Used as the output folder name and the file-name prefix in exportAudio and
        // getOutputDirectory.
        AppConstants.folderName = getString(R.string.app_name);
        Intent intent = getIntent();
        if (intent != null)
		{
			procMode = intent.getIntExtra("ProcMode", 2);
			audioPath = intent.getStringExtra("AudioPath");
		}
        
        // A missing or empty path shows a toast and finishes; the return skips view and player
        // setup.
        if (audioPath == null || TextUtils.isEmpty(audioPath))
        {
        	ToastUtils.showToastText(this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
    		finish();
    		return;
        }
        
        // Order matters: prepareMediaPlayer writes to the path text, seek bar and time labels
        // found by initViews, and sets durationMs, which setupCutView uses to convert percentages
        // to milliseconds.
        initViews();
        prepareMediaPlayer();
        setupCutView();
        
        convertParam = new VideoConvertParam();
        
        initApplication();
        
        loadInterstitialAd();
    }
	
	/**
	 * Loads an interstitial only when the config allows it and gives a non-empty unit ID;
	 * otherwise interstitialAd stays null and finishAfterAd shows nothing before finishing.
	 */
	private void loadInterstitialAd()
	{
		final String backInter = AdConfig.getVideoBackInterAdId();
		if (AdConfig.shouldShowBackInterAd() && !TextUtils.isEmpty(backInter))
		{
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(backInter);
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}
	
	private void initApplication()
    {
        final SlideShowApplication application = (SlideShowApplication)getApplication();
        if (application != null)
        {
        	application.reserveResources();
        }
    }
	
	/**
	 * Creates the range selector on the first call with the full 0 to 100 range and adds it to its
	 * container; later calls only reapply layout parameters.
	 */
	private void setupCutView()
	{
		if (cutView == null)
		{
			cutStart = 0;
			cutEnd = 100;
			final int interval = 100;
			// Each bound is passed both in milliseconds and as a percentage; with durationMs 60000
			// the end is 60000 ms and 100.
			cutView = new RangeSelectorView(this,
							(int)((1.0f * cutStart / 100) * durationMs),
							cutStart,
							(int)((1.0f * cutEnd / 100) * durationMs),
							cutEnd,
							durationMs,
							interval);
			cutView.setTimeViewVisible(true);
			cutView.setOnCutClickListener(new RangeSelectorView.RangeChangeListener()
			{
				@Override
				public void onRangeChanged(int from, int to, int progress, final int start, final int end)
				{
					// Any range change invalidates a previous save.
					savedFlag = false;
					// Only the moved bound is previewed: if the start moved, the player seeks to
					// the new start, otherwise to the new end. With start 10 to 20 and durationMs
					// 60000 it seeks to 12000 ms.
					if (cutStart != start)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								seekToProgress(start);
							}
						});
					}
					else if (cutEnd != end)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								seekToProgress(end);
							}
						});
					}
					// Stored after the comparisons so they compare against the previous bounds.
					cutStart = start;
					cutEnd = end;
				}
			});
		}
		
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cutView.getLayoutParams();
		// A view that has not been attached yet may have no layout params, so default full-width
		// params are made.
		if (layoutParams == null)
		{
			layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		layoutParams.gravity = Gravity.CENTER;
		FrameLayout rangeSelectorViewContainer = (FrameLayout)findViewById(R.id.rangeSelectorViewContainer);
		if (rangeSelectorViewContainer != null)
		{
			if (cutView != null)
			{
				// The indexOfChild check keeps a repeat call from adding the selector twice.
				if (rangeSelectorViewContainer.indexOfChild(cutView) < 0)
				{
					rangeSelectorViewContainer.addView(cutView, layoutParams);
				}
			}
		}
	}
	
	@SuppressLint("WrongViewCast")
    private void initViews()
	{
		contentLayout = (LinearLayout)findViewById(R.id.activity_musiceditor_layout);
		overlayLayout = (FrameLayout)findViewById(R.id.overlayLayout);
		marginPx = ScreenUtils.dip2px(AudioEditorActivity.this, 50);
        final int screenWidth = ScreenUtils.getScreenWidthDp(this);
        // Wide layout when the flag is on and the screen is wider than 480 dp. If loading
        // AsyncTask fails, onHighEndDevice is skipped and setup continues.
        if (AppConstants.enabled && screenWidth > 480)
        {
        	try
            {
				Class.forName("android.os.AsyncTask");
	        	onHighEndDevice();
            }
            catch (Throwable t)
            {
            }
        	topMarginPx = ScreenUtils.dip2px(AudioEditorActivity.this, 100);
        	topMarginDp = 100;
        }
        else
        {
        	topMarginPx = ScreenUtils.dip2px(AudioEditorActivity.this, 50);
        	topMarginDp = 50;
        	// The narrow layout also hides the banner view.
        	hideAdBanner();
        }
        // The cast assumes the content layout's parent is a FrameLayout.
        final FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
        if (contentLayoutParams != null)
        {
        	contentLayoutParams.topMargin = topMarginPx;
        }
        
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new BackClickListener(AudioEditorActivity.this));
        View playPauseButton = findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new PlayPauseMenuClickListener());
        
        pathText = (TextView)findViewById(R.id.pathText);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        currentTimeText = (TextView)findViewById(R.id.currentTimeText);
        totalTimeText = (TextView)findViewById(R.id.totalTimeText);
        
        // Seek bar and time labels take 90% of the screen width; the range selector container
        // takes 95%.
        int width = (int)(ScreenUtils.getScreenWidth(this) * 0.9f);
        findViewById(R.id.seekBarLayout).getLayoutParams().width = width;
        findViewById(R.id.currentTimeCanvas).getLayoutParams().width = width;
        findViewById(R.id.totalTimeCanvas).getLayoutParams().width = width;
        
        width = (int)(ScreenUtils.getScreenWidth(this) * 0.95f);
        findViewById(R.id.rangeSelectorViewContainer).getLayoutParams().width = width;
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				userSeeking = false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				userSeeking = true;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Seeks the player only during a user drag; progress values are milliseconds
				// because the maximum is durationMs.
				if (userSeeking)
				{
					currentPosition = progress;
					// Syncing lastPosition keeps the updater from treating the jump as crossing
					// the range end.
					lastPosition = currentPosition;
					if (mediaPlayer != null)
		    		{
		    			try
			            {
		    				mediaPlayer.seekTo(currentPosition);
		    				handler.post(new Runnable()
		    				{
		    					@Override
								public void run()
								{
		    						currentTimeText.setText(String.format("%02d:%02d", currentPosition/1000/60, currentPosition/1000%60));
								}
		    				});
			            }
			            catch (Exception e)
			            {
			                e.printStackTrace();
			            }
		    		}
				}
			}
        });
        
        playButton = (FrameLayout)findViewById(R.id.playButton);
        playIcon = (ImageView)findViewById(R.id.playIcon);
        // Toggles playback; starting here clears playFromCut, so completion returns to 0.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	handler.post(new Runnable()
            	{
            		@Override
                    public void run()
                    {
            			if (mediaPlayer != null) 
                    	{
	                    	try
	                    	{
	                    		if (mediaPlayer.isPlaying())
	                    		{
	                    			pausePlayback();
	                    		}
	                    		else
	                    		{
	                    			playFromCut = false;
	                    			// When the seek bar sits at the very end, playback rewinds to
	                    			// 0 before starting, so play restarts the file instead of
	                    			// completing at once.
	                    			if (seekBar.getProgress() == durationMs)
	                    			{
	                    				rewindPlayback();
	                    				startPlayback();
	                    			}
	                    			else
	                    			{
	                    				startPlayback();
	                    			}
	                    		}
	                    	}
	                    	catch (Exception e)
	                    	{
	                    		e.printStackTrace();
	                    	}
                    	}
                    }
                });
            }
        });
        
        // Plays from the cut start; playFromCut makes completion return to the cut start rather
        // than 0.
        View cutButton = findViewById(R.id.controller_music_cut_btn);
        cutButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				playFromCut = true;
				handler.post(new Runnable()
	    		{
	    			@Override
	    	        public void run()
	    	        {
	    				playCutSegment();
	    	        }
	    		});
			}
        });
	}
	
	/**
	 * Takes a percentage and seeks the player, seek bar and time label to it; 25 with durationMs
	 * 240000 gives 60000 ms and "01:00".
	 */
	private void seekToProgress(int progress)
    {
		currentPosition = (int)((1.0f * progress / 100) * durationMs);
		seekBar.setProgress(currentPosition);
		currentTimeText.setText(String.format("%02d:%02d", currentPosition/1000/60, currentPosition/1000%60));
		if (mediaPlayer != null)
		{
			try
            {
				mediaPlayer.seekTo(currentPosition);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
    }
	
	/**
	 * Converts the range to milliseconds and rejects it below 2000 ms. If the last export was
	 * saved it reopens the share screen with the same parameters; otherwise it builds a new output
	 * path and parameters and starts the share screen with request code 260.
	 */
	private void exportAudio()
    {
		final int cutFrom = (int)((1.0 * cutStart / 100) * durationMs);
    	final int cutTo = (int)((1.0f * cutEnd / 100) * durationMs);
		// For example durationMs 10000 with 10% to 25% gives 1000 to 2500 ms; 1500 is below 2000,
		// so a toast is shown and nothing is exported.
		if ((cutTo - cutFrom) < 2000)
		{
			String msg = String.format(getResources().getString(R.string.music_too_short), 2);
	        ToastUtils.showToastText(AudioEditorActivity.this, msg, Toast.LENGTH_LONG);
			return;
		}
		
		// Reuses the stored parameters with isSaved true.
		if (savedFlag)
		{
			Intent intent = new Intent(AudioEditorActivity.this, ShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("param", convertParam);
			intent.putExtras(bundle);
			intent.putExtra("isSaved", true);
			SlideShowApplication.isInitialized = true;
			startActivityForResult(intent, 260);
		}
		else
		{
			String outputFolder = getOutputDirectory();
			// An empty folder means external storage is not mounted, which leads to the "no
			// sdcard" toast.
			if (outputFolder != null && outputFolder.length() > 0)
			{
				if (!new File(outputFolder).exists())
				{
					new File(outputFolder).mkdirs();
				}
				// The name is the folder name plus the current millisecond time, ending in .wav
				// or, if MP3 was chosen, .mp3.
				String outputFileName = AppConstants.folderName + "_" + System.currentTimeMillis() + ".wav";
				
				if (saveAsMp3)
				{
					outputFileName = AppConstants.folderName + "_" + System.currentTimeMillis() + ".mp3";
				}
				
				String outputPath = new File(outputFolder, outputFileName).getPath();
				
				if (convertParam == null)
				{
					convertParam = new VideoConvertParam();
				}
				convertParam.procMode = 2;
				convertParam.inputFileName = audioPath;
				convertParam.outputFileName = outputPath;
				convertParam.isSaveAsMp3 = saveAsMp3;
				// A range other than 0 to 100 is sent as a cut in milliseconds; the full range is
				// sent uncut as 0 to durationMs.
				if (cutStart != 0 || cutEnd != 100)
				{
					convertParam.cuted = true;
					convertParam.startMiSec = cutFrom;
					convertParam.endMiSec = cutTo;
				}
				else
				{
					convertParam.cuted = false;
					convertParam.startMiSec = 0;
					convertParam.endMiSec = durationMs;
				}
				
				Intent intent = new Intent(AudioEditorActivity.this, ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("param", convertParam);
				intent.putExtras(bundle);
				intent.putExtra("isSaved", false);
				SlideShowApplication.isInitialized = false;
				startActivityForResult(intent, 260);
				
				dismissProcessDialog();
			}
			else
			{
				ToastUtils.showToastText(AudioEditorActivity.this, "no sdcard", Toast.LENGTH_LONG);
			}
		}
    }
	
	/**
	 * Returns an empty string unless external storage is mounted; otherwise returns the public
	 * Music directory plus the folder name, creating it if needed.
	 */
	private String getOutputDirectory()
    {
        String outputFolder = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            outputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + AppConstants.folderName;
            File dirFile = new File(outputFolder);
            if (!dirFile.exists())
            {
                dirFile.mkdirs();
            }
        }
        return outputFolder;
    }
	
	/**
	 * Releases any earlier player, creates one for the path, hooks completion, and sets the
	 * duration, seek bar maximum and time labels. Any failure shows a toast and finishes the
	 * activity.
	 */
	private void prepareMediaPlayer()
    {
    	try
    	{
    		pathText.setText(audioPath);
        	// Duration stays 0 if creation fails before the real value is read.
        	durationMs = 0;
        	if (mediaPlayer != null)
        	{
        		mediaPlayer.release();
        	}
			// MediaPlayer.create returns null when the player cannot be created; the next call
			// then throws, and the catch shows the unsupported-format toast and finishes.
			mediaPlayer = MediaPlayer.create(this, Uri.parse(audioPath));
			mediaPlayer.setVolume(1.0f, 1.0f);
	    	// On completion the player is paused. After 100 ms the position returns to the cut
	    	// start or to 0, depending on playFromCut, and the play icon is reset.
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mp != null)
					{
						try
						{
							mp.pause();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (playFromCut)
							{
								seekToProgress(cutStart);
							}
							else
							{
								seekToProgress(0);
							}
							playIcon.setSelected(false);
						}
					}, 100);
				}
			});
			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
			{
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent)
				{
				}
			});
			durationMs = mediaPlayer.getDuration();
			// Seek bar progress is in milliseconds from here on.
			seekBar.setMax(durationMs);
			currentTimeText.setText(String.format("%02d:%02d", 0/1000/60, 0/1000%60));
			totalTimeText.setText(String.format("%02d:%02d", durationMs/1000/60, durationMs/1000%60));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		ToastUtils.showToastText(AudioEditorActivity.this, "Not Support this format now!", Toast.LENGTH_LONG);
    		finish();
    	}
    }
	
	/**
	 * Clears the icon even when nothing is playing. When playing, it mutes and pauses the player
	 * and syncs position, lastPosition and the seek bar to where it stopped.
	 */
	private void pausePlayback()
    {
		try
		{
	    	playIcon.setSelected(false);
			if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
				// Volume is restored to full by startPlayback and onResume.
				mediaPlayer.setVolume(0.0f, 0.0f);
				mediaPlayer.pause();
				currentPosition = mediaPlayer.getCurrentPosition();
				lastPosition = currentPosition;
				seekBar.setProgress(currentPosition);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Restores full volume, starts the player and posts the updater after 200 ms.
	 */
	private void startPlayback()
    {
		try
		{
	    	playIcon.setSelected(true);
	    	if (mediaPlayer != null)
	    	{
	    		mediaPlayer.setVolume(1.0f, 1.0f);
	    		mediaPlayer.start();
	    		handler.postDelayed(progressUpdater, 200);
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Seeks to the cut start in milliseconds and plays; the updater then pauses at the cut end.
	 */
	private void playCutSegment()
	{
		try
		{
			if (mediaPlayer != null)
	    	{
				playIcon.setSelected(true);
				currentPosition = (int)((1.0f * cutStart / 100) * durationMs);
		    	mediaPlayer.seekTo(currentPosition);
		    	startPlayback();
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Seeks to 0 and resets currentPosition; the caller starts playback.
	 */
	private void rewindPlayback()
    {
		try
		{
			if (mediaPlayer != null)
	    	{
	    		currentPosition = 0;
		    	mediaPlayer.seekTo(currentPosition);
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds the WAV or MP3 choice dialog. Save sends the 0x103 message with a 50 ms delay, then
	 * closes the dialog; cancel only closes it.
	 */
	private void showSaveDialog()
	{
		final Dialog dialog = new Dialog(AudioEditorActivity.this, R.style.style_dialog);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.save_mp3_dialog_layout, null);
		dialog.setContentView(contentView);
		View saveButton = contentView.findViewById(R.id.save_mp3_dialog_savebtn);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.sendEmptyMessageDelayed(0x103, 50);
				dialog.dismiss();
			}
		});
		
		View cancelButton = contentView.findViewById(R.id.save_mp3_dialog_cancelbtn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		final RadioButton wavRadioButton = (RadioButton)contentView.findViewById(R.id.save_mp3_dialog_wavrbtn);
		final RadioButton mp3RadioButton = (RadioButton)contentView.findViewById(R.id.save_mp3_dialog_mp3rbtn);
		
		RadioButton wavButton = (RadioButton)contentView.findViewById(R.id.save_mp3_dialog_wavrbtn);
		// Only the WAV button's state drives the choice: checked means WAV, unchecked means MP3.
		// Each change also swaps the two buttons' text colors.
		wavButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// A saved result stays valid only if its format matches the new choice.
					if (savedFlag)
					{
						if (convertParam != null && convertParam.isSaveAsMp3)
						{
							savedFlag = false;
						}
					}
					saveAsMp3 = false;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{	
							if (wavRadioButton != null)
							{
								wavRadioButton.setTextColor(0xFFFF774E);
							}
							if (mp3RadioButton != null)
							{
								mp3RadioButton.setTextColor(0xFF9A9A9A);
							}
						}
					});
				}
				else
				{
					saveAsMp3 = true;
					if (savedFlag)
					{
						if (convertParam != null && !convertParam.isSaveAsMp3)
						{
							savedFlag = false;
						}
					}
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (wavRadioButton != null)
							{
								wavRadioButton.setTextColor(0xFF9A9A9A);
							}
							if (mp3RadioButton != null)
							{
								mp3RadioButton.setTextColor(0xFFFF774E);
							}
						}
					});
				}
			}
		});
		
		RadioButton mp3Button = (RadioButton)contentView.findViewById(R.id.save_mp3_dialog_mp3rbtn);
		mp3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    }
		});
		
		// Preselects the current format; checking the button runs the listener, which sets the
		// colors.
		if (saveAsMp3)
		{
			mp3Button.setChecked(true);
		}
		else
		{
			wavButton.setChecked(true);
		}
		
		dialog.show();
		
	    // Window attributes are set after show, centered at 300 by 240 dp.
	    Window window = dialog.getWindow();
	    window.setBackgroundDrawableResource(R.drawable.free_image_bg);
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.gravity = Gravity.CENTER;
	    lp.width = ScreenUtils.dip2px(this, 300);
	    lp.height = ScreenUtils.dip2px(this, 240);
	    dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Empty hook, called from initViews only in the wide-screen branch.
	 */
	public void onHighEndDevice()
	{
	}
	
	/**
	 * Asks for exit confirmation, with a message that depends on whether the export was saved. On
	 * confirm it shows the interstitial if one has loaded, then finishes; any exception or error
	 * still finishes.
	 */
	public void finishAfterAd()
	{
		String message = savedFlag ? getString(R.string.save_exit_message) : getString(R.string.confirm_exit_message);
		ConfirmDialog confirmDialog = new ConfirmDialog(new ConfirmDialog.ConfirmListener()
		{
			@Override
			public void onConfirm()
			{
				try
				{
					if (interstitialAd != null && interstitialAd.isLoaded())
					{
						interstitialAd.show();
					}
					if (android.os.Build.VERSION.SDK_INT > 12)
					{
						finish();
					}
					else
					{
						finish();
					}
				}
				catch (Exception e)
				{
					finish();
				}
				catch (Throwable e)
				{
					finish();
				}
			}
		}, AudioEditorActivity.this, message);
		confirmDialog.show();
	}
	
	/**
	 * Shows the back ad when backAdLayout is set and full-screen; otherwise shows the exit
	 * confirmation.
	 */
	public void exitWithAd()
	{
		if (backAdLayout != null && backAdLayout.isFullScreen())
		{
			backAdLayout.showBackAd();
		}
		else
		{
			finishAfterAd();
		}
	}

	@Override
	public void iaa()
	{
	}

	@Override
	public void iab()
	{
	}

	@Override
	public void iac()
	{
	}
	
	/**
	 * Hides the banner view; called from the narrow-screen branch of initViews.
	 */
	protected void hideAdBanner()
    {
        findViewById(R.id.banner).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Cleared first, so any result other than 2007 with isSaved true leaves the export marked
    	// as not saved.
    	savedFlag = false;
    	// 2007 carries the share screen's saved state; 2008 closes this editor as well.
    	if (resultCode == 2007)
    	{
    		if (data != null)
    		{
    			savedFlag = data.getBooleanExtra("isSaved", false);
    		}
    	}
    	else if (resultCode == 2008)
		{
			finish();
		}
		else if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 257:
					Uri selectedAudio = data.getData();
					if (selectedAudio == null)
					{
						// Falls back to IntentUtils only when getData is null and the result has
						// extras.
						if (data.getExtras() != null)
						{
							selectedAudio = IntentUtils.getUriFromIntent(data);
						}
					}
					if (selectedAudio == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ToastUtils.showToastText(AudioEditorActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
							}
						});
					}
					else
					{
						Log.i("Test", "Select : " + selectedAudio.getPath());
					}
				break;
				
				case 258:
					String pathStr = data.getStringExtra("SavePath");
					Log.i("Test", "pathStr : " + pathStr);
				break;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected void onDestroy()
	{
    	// Stops the player if it is playing, then releases it and drops the reference; errors are
    	// only logged.
    	super.onDestroy();
    	try
    	{
    		if (mediaPlayer != null)
        	{
    			if (mediaPlayer.isPlaying())
        		{
    				mediaPlayer.stop();
        		}
    			mediaPlayer.release();
    			mediaPlayer = null;
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes through exitWithAd. The method returns false for every key and does not call
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	exitWithAd();
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing mutes and pauses the player, so audio stops while the activity is in the
        // background.
        pausePlayback();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Restores the volume that pausePlayback set to 0; playback itself stays paused until the
        // user presses play.
        if (mediaPlayer != null)
    	{
        	try
        	{
        		mediaPlayer.setVolume(1.0f, 1.0f);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
    	}
    }
}
