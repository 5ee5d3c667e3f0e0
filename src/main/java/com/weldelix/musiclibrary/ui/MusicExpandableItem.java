/*
 * Drives one row of the music list that expands to reveal a cut view and a play control.
 * Expanding, whether by expand, show or the play button, marks the play button selected, hides the
 * duration text and reports the item's name, path and duration to the item listener; collapsing or
 * hiding resets the cut view and reports a toggle. Download state is shown by switching between a
 * download button and a round progress bar, driven by setMusicRes, setDownloadStatus and
 * setDownloading. Once an item listener is set, the music data must be set before any expand,
 * since expandItem reads it.
 */
package com.weldelix.musiclibrary.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.resource.MusicListAdapter.OnMusicDownloadListener;
import com.weldelix.musiclibrary.resource.MusicListAdapter.OnMusicItemListener;

import com.weldelix.musiclibrary.utils.Logger;
import org.norratec.onlinemusiclibrary.music.MusicCutView;
import org.norratec.onlinemusiclibrary.music.RoundProgressBar;
import org.norratec.onlinemusiclibrary.music.expandablelist.ExpandableLayoutItem;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;

public class MusicExpandableItem extends ExpandableLayoutItem implements View.OnClickListener {

    private final View playButton;
    private View downButton;
    private RoundProgressBar downloadingBar;
    private MusicItem musicRes;
    private OnMusicItemListener itemListener;
    private OnMusicDownloadListener downloadListener;
    private MusicCutView cutView;

    public MusicExpandableItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicExpandableItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Views are looked up once here, so the layout must already be in place when the
        // superclass constructor returns.
        playButton = findViewById(R.id.music_cut_play_btn);
        playButton.setOnClickListener(this);
        downButton = findViewById(R.id.down_btn_container);
        downButton.setOnClickListener(this);
        downloadingBar = (RoundProgressBar) findViewById(R.id.downing_bar);
        ((FrameLayout) findViewById(R.id.add_btn_container)).setOnClickListener(this);

        cutView = (MusicCutView) findViewById(R.id.music_cut_view);
        // Gives the cut view the thumb bitmap it draws.
        cutView.setCutViewBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.music_double_seekbar_thumb));

        Button add_btn = (Button) findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
    }

    @Override
    public void collapse() {
        super.collapse();
        // Every collapse also resets the cut selection and notifies the listener through
        // collapseItem.
        resetCutView();
    }

    @Override
    public void hide() {
        super.hide();
        resetCutView();
    }

    @Override
    public void expand() {
        super.expand();
        // Expanding always goes to the playing state instead of toggling, so a second expand does
        // not collapse the row.
        selectAndPlay();
    }

    @Override
    public void show() {
        super.show();
        selectAndPlay();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The play button toggles between expanded and collapsed play state based on its own
        // selected flag.
        if (id == R.id.music_cut_play_btn) {
            togglePlay();
        } else if (id == R.id.down_btn_container) {
            if (downloadListener != null) {
                downloadListener.onDownload();
            }
        } else if (id == R.id.add_btn_container || id == R.id.add_btn) {
            onAddClicked();
        }
    }

    protected void resetCutView() {
        // Looks up the same view already held in the cutView field.
        MusicCutView cutView = (MusicCutView) findViewById(R.id.music_cut_view);
        cutView.reset();
        // Also clears play selection and reports the toggle, so every collapse or hide notifies
        // the listener.
        collapseItem();
    }

    protected void onAddClicked() {
        if (itemListener != null)
            itemListener.onAddClick(position);
    }

    protected void onCollapsed() {

    }

    protected void onExpanded() {

    }

    private void collapseItem() {
        // The play button's selected flag is the only record of whether this row is playing;
        // togglePlay reads it.
        playButton.setSelected(false);
        findViewById(R.id.music_duration).setVisibility(View.VISIBLE);

        if (itemListener != null) {
            // The inherited position identifies this row to the listener.
            itemListener.onItemToggle(position);
        }

        onCollapsed();
    }

    protected void togglePlay() {
        // Example: a first tap with the button unselected calls expandItem and selects it; the
        // next tap sees it selected and collapses.
        if (playButton.isSelected()) {
            collapseItem();
        } else {
            expandItem();
        }
    }

    private void expandItem() {
        playButton.setSelected(true);
        findViewById(R.id.music_duration).setVisibility(View.GONE);

        if (itemListener != null) {
            OnMusicItemListener listener = itemListener;
            // Fails on a null item if setMusicRes has not run; the head layout container is handed
            // over for the listener to use.
            listener.onMusicItemClick(position, musicRes.getName(), musicRes.getPath(), musicRes.getDuration(), (ViewGroup) findViewById(R.id.head_gif_layout));
        }

        onExpanded();
    }

    protected void selectAndPlay() {
        expandItem();
    }

    public void setDownloadStatus(int status) {
        // Values 0, 1 and 2 hide both views, show only the download button, or show only the
        // progress bar; any other value leaves both as they are.
        switch (status) {
            case 0:
                // nothing to show
                downloadingBar.setVisibility(View.GONE);
                downButton.setVisibility(View.GONE);
                break;

            case 1:
                // download available
                downloadingBar.setVisibility(View.GONE);
                downButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                // downloading
                downloadingBar.setVisibility(View.VISIBLE);
                downButton.setVisibility(View.GONE);
                break;
        }
    }

    public void setDownloading(int progress) {
        Logger.debug("TAG", "onDownloading... " + progress + "%");
        // Switches into the downloading look on the first progress update even if
        // setDownloadStatus(2) was never called.
        if (downloadingBar.getVisibility() != View.VISIBLE) {
            downloadingBar.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.GONE);
        }

        downloadingBar.setProgress(progress);
    }

    public void setMusicRes(MusicItem musicItem) {
        musicRes = musicItem;
        // 1: not downloaded yet, 0: available locally
        if (musicRes.getStatus() == 1) {
            downButton.setVisibility(View.VISIBLE);
            downloadingBar.setVisibility(View.GONE);
        } else if (musicRes.getStatus() == 0) {
            downButton.setVisibility(GONE);
            downloadingBar.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.music_duration)).setText(musicRes.getDurationText());
        ((TextView) findViewById(R.id.music_name)).setText(musicRes.getName());
        // The duration text and the cut view's duration come from the same item, so they stay in
        // step.
        cutView.setMusicDuration(musicRes.getDuration());
    }

    public void setOnMusicDownloadListener(OnMusicDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setOnMusicItemListener(OnMusicItemListener itemListener) {
        this.itemListener = itemListener;
        // The same listener also receives cut view events, so it must satisfy that view's listener
        // type as well.
        cutView.setOnMusicCutViewListener(itemListener);
    }
}
