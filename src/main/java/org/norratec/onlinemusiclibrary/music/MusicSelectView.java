/*
 * A LinearLayout that shows a music list from MusicDatabase in an expandable list, plays the
 * chosen row with a MediaPlayer, downloads items through DownloadMusicService, and hands the
 * chosen track to a MusicSelectListener. Two tabs feed the list: "my music" is loaded by
 * refreshList from getMusicList, and the local tab is loaded from getLocalMusicList or merged with
 * scanned paths in setLocalSdMusicList. The inner listeners share selectedIndex, playedTime,
 * totalTime, mediaPlayer and musicResManager, so each list or tab change resets the selection and
 * frees the player. Download progress and results come back as local broadcasts keyed by list
 * position. The constructor registers the receivers, and release() must be called when the view is
 * discarded to unregister them, close the database and free the player.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import common.app.storage.AppStorage;
import org.norratec.onlinemusiclibrary.R;
import org.norratec.onlinemusiclibrary.music.expandablelist.ExpandableLayoutListView;
import org.norratec.onlinemusiclibrary.music.data.MusicDatabase;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;
import org.norratec.onlinemusiclibrary.music.data.MusicPlaylist;

/**
 * 在线音乐列表
 */

public class MusicSelectView extends LinearLayout {
    /**
     * Created and opened lazily by several methods, each using the app name and the file
     * "MusicInfo.sq3"; release() closes it and sets it to null so the next use reopens it.
     */
    MusicDatabase musicDb;
    private Context context;
    private ExpandableLayoutListView listView;
    /**
     * The playlist now on screen, indexed by list position; refreshList and setLocalSdMusicList
     * replace it, and the receivers use broadcast positions to look up items in it.
     */
    private MusicPlaylist musicResManager;
    private MusicListAdapter2 adapter;
    /**
     * Holds at most one player; each path that creates a new one releases the old one first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Both receivers are kept as fields so unregisterReceivers can remove the same instances that
     * were registered.
     */
    private DownLoadMusicProgressReceiver progressReceiver;
    private DownLoadMusicResultReceiver resultReceiver;
    private MusicPlayAnimationView animationView;
    private MusicSelectListener listener;
    /**
     * -1 means no row is selected; onAssertMusicPlay sets it, and prepareAndPlay and onAddClick
     * read it.
     */
    private int selectedIndex = -1;
    /**
     * playedTime and totalTime are in the item's duration units and are passed to onPlay; list
     * resets set them to 0 and -1.
     */
    private int playedTime = 0;
    private int totalTime = 0;
    private boolean musicPlaying = false;

    /**
     * initView builds the views and loads the first list before the receivers are registered; the
     * owner must call release() later to unregister them.
     */
    public MusicSelectView(Context context) {
        super(context);
        this.context = context;
        initView(context);
        registerReceivers();
    }


    /**
     * Builds a fresh player for selectedIndex and starts it. It returns early without a player
     * when there is no playlist or no item. Any exception releases a partly built player and
     * leaves mediaPlayer null, so a later onCutViewEvent calls here again.
     */
    private void prepareAndPlay() {
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (musicResManager == null)
                return;

            MusicItem item = musicResManager.getItem(selectedIndex);
            if (item == null)
                return;


            // The playing state is set before the player exists, so the row shows the animation in
            // place of its duration while an asset copy runs.
            setMusicPlayState(true);

            if (item.getState() == MusicItem.DownloadState.ASSERT) {

                String fileName = item.getPath();
                // Keeps only the last path segment, e.g. "music/song.mp3" gives index 5 and the
                // name "song.mp3"; with no slash the index is -1 and the whole path stays.
                int startIndex = fileName.lastIndexOf("/");
                if (startIndex >= 0 && startIndex < fileName.length())
                    fileName = fileName.substring(startIndex + 1);


                // copy the asset into the internal "Music" folder once
                File dir = context.getDir("Music", Context.MODE_PRIVATE);
                File temp = new File(dir, fileName);
                // The copy happens only when the file is absent, so later plays reuse it; a failed
                // copy deletes the file, and the next play tries again.
                if (!temp.exists()) {
                    copyRawDataToInternal(context, item.getPath(), temp);
                }
                // The local path is stored on the item so that onAddClick can hand the copied
                // file, not the asset path, to the listener.
                item.setLocalPath(temp.getAbsolutePath());
                // MediaPlayer.create returns null when it cannot prepare the source; the next call
                // then throws, and the catch below handles it.
                mediaPlayer = MediaPlayer.create(context, Uri.parse(temp.getAbsolutePath()));

            } else {
                Log.d("MusicSQLite", "prepareAndPlay: music path :" + item.getPath());
                mediaPlayer = MediaPlayer.create(context, Uri.parse(item.getPath()));
            }

            // On completion the animation is hidden and the duration text shown again, but the
            // player is kept, so onCutViewEvent can restart it with start().
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (animationView != null)
                        animationView.setVisibility(View.INVISIBLE);
                    setMusicPlayState(false);
                }
            });

            mediaPlayer.start();
            setPlayState(true);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * The two receivers only get broadcasts sent through LocalBroadcastManager with exactly these
     * action strings.
     */
    private void registerReceivers() {
        // Init progress
        IntentFilter progress = new IntentFilter("android.action.music.download_orange.progress");
        // Register final result
        IntentFilter result = new IntentFilter("android.action.music.download_orange.result");
        progressReceiver = new DownLoadMusicProgressReceiver();
        resultReceiver = new DownLoadMusicResultReceiver();

        if (context != null) {
            Log.d("MusicSQLite", "registerReceiver: is called");
            LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, progress);
            LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, result);
        }
    }

    /**
     * Takes the shared animation view out of whichever row holds it and shows that row's duration
     * text again, found by R.id.music_duration in the same parent.
     */
    private void removeAnimationView() {
        if (animationView != null) {
            ViewGroup parent = (ViewGroup) animationView.getParent();
            if (parent != null) {
                parent.removeView(animationView);
                TextView durationTv = (TextView) parent.findViewById(R.id.music_duration);
                if (durationTv != null)
                    durationTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pairs with registerReceivers; release() is the only shown caller.
     */
    private void unregisterReceivers() {
        if (context != null) {
            Log.d("MusicSQLite", "unregisterReceiver: is called");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Opens the database on demand, then writes the download state and path for the music id;
     * startDownload uses it to store state 2 with a null path.
     */
    private void saveMusicRecord(int id, int state, String path) {

        if (musicDb == null)
            musicDb = new MusicDatabase();

        boolean openSuc = musicDb.isOpen();

        if (!openSuc) {
            musicDb.open(context, context.getString(R.string.app_name), "MusicInfo.sq3");
        }

        musicDb.updateDownloadState(id, state, path);

    }

    /**
     * Inside the row that hosts the animation, the animation and the duration text are shown in
     * turn: playing shows the animation and hides the duration, stopped does the reverse. The
     * state is then passed on to the adapter.
     */
    private void setMusicPlayState(boolean playState) {
        musicPlaying = playState;

        if (animationView != null) {
            if (playState)
                animationView.setVisibility(View.VISIBLE);
            else
                animationView.setVisibility(View.INVISIBLE);

            ViewGroup parent = (ViewGroup) animationView.getParent();
            if (parent != null) {

                TextView durationTv = (TextView) parent.findViewById(R.id.music_duration);
                if (durationTv != null) {
                    if (playState)
                        durationTv.setVisibility(View.INVISIBLE);
                    else
                        durationTv.setVisibility(View.VISIBLE);
                }
            }
        }
        setPlayState(playState);
    }


    /**
     * Streams the asset into the target file. On an IOException the partial file is deleted so the
     * exists check in prepareAndPlay does not reuse it. Each stream is closed in its own try, so a
     * failing close on one still lets the other close.
     */
    private void copyRawDataToInternal(Context mContext, String fileName, File temp) {
        Log.d("MusicSQLite", "copyRawDataToInternal: " + temp.toString());

        // open a file in internal folder in write mode
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            // open a file from assets folder
            inputStream = mContext.getResources().getAssets().open(fileName);

            outputStream = new FileOutputStream(temp);

            // number of bytes read
            int read;
            // Copies in chunks of 4096 bytes.
            byte[] bytes = new byte[1024 * 4];

            // read the data and write to internal file
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("MusicSQLite", "copyRawDataToInternal done");
    }

    /**
     * Marks the item as state 2 in memory, in the adapter's progress and in the database before
     * starting the service. The service gets the url, the target file, the list position and the
     * music id; the position returns in the broadcasts to find the row. The file may be the null
     * that createMusicFile returns on failure, and it is passed on unchanged.
     */
    private void startDownload(String url, String file, int pos) {

        if (context != null) {

            // onDownloadClick, the only shown caller, has already checked musicResManager and the
            // item at pos.
            musicResManager.getItem(pos).setDownloadStatus(2);
            adapter.setItemProgress(pos, 2);

            MusicItem item = musicResManager.getItem(pos);

            // update record
            saveMusicRecord(item.getId(), 2, null);


            // download the file in DownloadMusicService
            Intent msgIntent = new Intent(context, DownloadMusicService.class);
            msgIntent.putExtra("url", url);
            msgIntent.putExtra("file_path", file);
            msgIntent.putExtra("pos", pos);
            msgIntent.putExtra("music_id", item.getId());
            context.startService(msgIntent);
        }

    }

    /**
     * Builds root/.<app_name>/video/music/<name>.data. If that file exists, it returns the same
     * path with the current time in milliseconds appended, e.g. ".../song.data" plus "12345" gives
     * ".../song.data12345", without creating that file. Otherwise it creates the file, and its
     * parent folders if needed, and returns its path. It returns null when creation fails.
     */
    private String createMusicFile(String name) {

        String fileName;


        File file = new File(AppStorage.getRootDir().getPath() + "/."
                + context.getResources().getString(R.string.app_name) + "/video/music/" + name + ".data");


        if (file.exists())
        {
            fileName = file.getAbsolutePath()
                    + String.valueOf(System.currentTimeMillis());
        }
        else if (file.getParentFile().exists()) {
            try {
                if (file.createNewFile())
                    fileName = file.getAbsolutePath();
                else
                    fileName = null;

            } catch (IOException e) {
                e.printStackTrace();
                fileName = null;
            }
        } else {

            // mkdirs returning false means the folders could not be made, so no file is created
            // and the result is null.
            if (file.getParentFile().mkdirs()) {
                try {
                    if (file.createNewFile()) {
                        fileName = file.getAbsolutePath();
                    } else
                        fileName = null;

                } catch (IOException e) {
                    e.printStackTrace();
                    fileName = null;
                }
            } else
                fileName = null;

        }


        return fileName;
    }

    /**
     * Inflates the layout into this view, wires the list and the title buttons, marks "my music"
     * as the selected tab, and loads that tab's list.
     */
    private void initView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_music_select, this, true);

        // A single animation view is shared by the list and the adapter and moves between rows.
        animationView = new MusicPlayAnimationView(this.context);

        listView = (ExpandableLayoutListView) findViewById(R.id.listview);
        listView.setMusicPlayAnimationView(animationView);

        BackClickListener backClickListener = new BackClickListener();
        findViewById(R.id.music_view_TopBack).setOnClickListener(backClickListener);

        ExpandableListListener itemToggleListener = new ExpandableListListener();
        listView.setOnExpandableLayoutListViewListener(itemToggleListener);

        // setSelected on the two tab texts marks which tab is active; the tab listeners swap these
        // flags.
        findViewById(R.id.music_title_my_music_textview).setSelected(true);
        MyMusicClickListener myMusicListener = new MyMusicClickListener();
        findViewById(R.id.music_title_my_music).setOnClickListener(myMusicListener);

        findViewById(R.id.music_title_local_music_textview).setSelected(false);
        LocalMusicClickListener localMusicClickListener = new LocalMusicClickListener();
        findViewById(R.id.music_title_local_music).setOnClickListener(localMusicClickListener);

        ScanClickListener scanClickListener = new ScanClickListener();
        findViewById(R.id.music_title_scan_local).setOnClickListener(scanClickListener);

        CleanClickListener cleanClickListener = new CleanClickListener();
        findViewById(R.id.music_title_scan_local_clean).setOnClickListener(cleanClickListener);

        refreshList();
    }


    /**
     * Reloads the "my music" list from getMusicList and resets the selection to -1 and the times
     * to 0 and -1. The player is released at the end because the old positions no longer match the
     * new list.
     */
    private void refreshList() {

        if (musicDb == null)
            musicDb = new MusicDatabase();

        boolean openSuc = musicDb.isOpen();

        if (!openSuc) {
            musicDb.open(context, context.getString(R.string.app_name), "MusicInfo.sq3");
        }


        ArrayList<MusicItem> dblist = musicDb.getMusicList();
        selectedIndex = -1;
        playedTime = 0;
        totalTime = -1;

        musicResManager = new MusicPlaylist(context, dblist);

        // The adapter is created and bound once; later calls only swap its playlist and playing
        // position.
        if (adapter == null) {
            adapter = new MusicListAdapter2(context);
            adapter.setPlayAnimationView(animationView);

            listView.setAdapter(adapter);
            adapter.setListener(new AdapterItemListener());
        }

        listView.setMusicResManager(musicResManager);
        adapter.setPlayingPosition(selectedIndex);
        adapter.setPlaylist(musicResManager);
        adapter.notifyDataSetChanged();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only while the player is playing, and sets the stopped state before pausing. On an
     * exception the player is released and set to null so the next play builds a new one.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                setMusicPlayState(false);
                mediaPlayer.pause();

            }
        } catch (Exception e) {
            Log.e("Test", "musicview pause exception:");
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            setMusicPlayState(false);
            e.printStackTrace();
        }
    }

    /**
     * The scanned paths become the new playlist. When the database is open, local records whose
     * path matches a scanned path are deleted, every scanned item is inserted anew, and the
     * remaining records are appended after the scanned items. Example: scanned [a, b] and database
     * [b, c] delete b's record, insert a and b, and show a, b, c.
     */
    public void setLocalSdMusicList(ArrayList<String> list) {
        // Without an adapter, refreshList builds it and opens the database first.
        if (adapter == null)
            this.refreshList();

        selectedIndex = -1;
        playedTime = 0;
        totalTime = -1;

        adapter.setPlayingPosition(-1);

        musicResManager = new MusicPlaylist(context, list);

        // drop the db records of the scanned files, store the scanned files anew and append the remaining db records
        if (musicDb != null && list != null && list.size() > 0) {

            ArrayList<MusicItem> dblist = musicDb.getLocalMusicList();
            int size = list.size();


            int dblSize;
            for (int i = 0; i < size; i++) {
                String path = list.get(i);
                if (path != null) {
                    dblSize = dblist.size();

                    for (int j = 0; j < dblSize; j++) {
                        MusicItem itm = dblist.get(j);
                        // The inner loop stops at the first match, so at most one record is
                        // removed per scanned path; dblSize is read again for each path because
                        // removals shrink the list.
                        if (itm != null && itm.getPath().equals(path)) {
                            musicDb.deleteLocalMusic(itm.getName());// remove the item from db
                            dblist.remove(j);// remove from the list
                            break;
                        }
                    }
                }
            }


            // store the scanned files in db
            int scannedCount = list.size();
            // Items are inserted from the last scanned item to the first.
            for (int j = scannedCount - 1; j >= 0; j--) {

                MusicItem itm = musicResManager.getItem(j);
                if (itm != null)
                    musicDb.insertLocalMusic(itm.getName(), itm.getDuration(), itm.getPath());

            }

            // dblist now holds only the records that were not found in this scan.
            musicResManager.addItems(dblist);
        }


        adapter.setPlaylist(musicResManager);
        adapter.notifyDataSetChanged();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setOnMusicSelectViewListener(MusicSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only forwards the state to the adapter; setMusicPlayState also sets the animation and the
     * duration text.
     */
    public void setPlayState(boolean isPlaying) {
        if (adapter != null)
            adapter.setPlaying(isPlaying);
    }

    /**
     * Unregisters the receivers, releases the list and the adapter, closes the database and frees
     * the player.
     */
    public void release() {

        unregisterReceivers();

        if (listView != null)
            listView.release();

        if (adapter != null)
            adapter.release();

        if (musicDb != null) {
            musicDb.close();
            musicDb = null;
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * onBack comes from the back button, onScanRequest from the scan button, and onPlay from
     * onAddClick with a playable path and the chosen played and total times.
     */
    public interface MusicSelectListener {
        void onBack();

        void onScanRequest();

        void onPlay(String musicFile, int playedTime, int totalTime);

    }

    /**
     * Handles events from the expandable list: playing a row, selecting it and collapsing it.
     */
    class ExpandableListListener implements ExpandableLayoutListView.ExpandableItemListener {
        /**
         * Marks the position as playing in the adapter and stops the adapter's playing state only
         * when a different row is chosen. It stores selectedIndex, then posts prepareAndPlay 100
         * ms later on a Handler bound to the current thread's Looper.
         */
        @Override
        public void onAssertMusicPlay(int position) {

            Log.d("MusicSQLite", "onAssertMusicPlay: ");

            if (adapter != null) {
                adapter.setPlayingPosition(position);
                if (selectedIndex != position)
                    adapter.stopPlaying();

                adapter.setShowNow(true);
            }

            selectedIndex = position;
            setMusicPlayState(true);

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    if (animationView != null)
                        animationView.setVisibility(View.VISIBLE);
                    prepareAndPlay();
                }
            };

            handler.postDelayed(r, 100);

        }

        /**
         * Resets the range to the whole item, e.g. a duration of 180 gives playedTime 0 and
         * totalTime 180; without an item totalTime stays 0.
         */
        @Override
        public void onMusicSelected(int position) {

            playedTime = 0;
            totalTime = 0;
            setMusicPlayState(true);

            if (musicResManager != null) {
                MusicItem item = musicResManager.getItem(position);
                if (item != null) {
                    totalTime = item.getDuration();
                }
            }
        }

        /**
         * Pauses but keeps the player, so the same track can resume later without being prepared
         * again.
         */
        @Override
        //执行关闭时的动作，
        public void onCollapse() {

            try {
                setMusicPlayState(false);

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    setPlayState(false);
                }

                if (animationView != null)
                    animationView.setVisibility(View.INVISIBLE);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    // Receives the result of a music download
    public class DownLoadMusicResultReceiver extends BroadcastReceiver {

        /**
         * A result of 1 clears the row's progress to 0 and stores the downloaded path. Any other
         * value, including a missing extra, which reads as 0, sets download status 1 and progress
         * 1. A missing pos reads as -1 and is looked up like any other position.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //after download, get the result and the downloaded file paths.
            int musicDownloadResult = intent.getIntExtra("music_download_result", 0);
            int pos = intent.getIntExtra("pos", -1);
            String filePath = intent.getStringExtra("file_path");
            MusicItem item = null;
            if (musicResManager != null)
                item = musicResManager.getItem(pos);

            if (item != null) {
                if (musicDownloadResult == 1) {
                    Log.d("MusicSQLite", "receive onPostExecute: ");
                    adapter.setItemProgress(pos, 0);

                    item.setDownloadedPath(filePath);

                } else {
                    Log.d("MusicSQLite", "receive onImageDownLoadFaile: ");
                    item.setDownloadStatus(1);
                    adapter.setItemProgress(pos, 1);
                }
            }
        }
    }

    // Receives the progress of a music download
    public class DownLoadMusicProgressReceiver extends BroadcastReceiver {

        /**
         * Passes the progress on to the adapter row at pos; missing extras read as progress 0 and
         * position -1.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the download progress of the item at pos
            int progress = intent.getIntExtra("music_download_progress", 0);
            Log.d("MusicSQLite", "onReceive: proress:" + progress);

            int pos = intent.getIntExtra("pos", -1);
            Log.d("MusicSQLite", "onReceive: pos:" + pos);

            if (adapter != null)
                adapter.setItemProgress(pos, progress);
        }
    }

    /**
     * Handles events from the adapter: range changes, play toggles, add, download and item toggle.
     */
    class AdapterItemListener implements MusicListAdapter2.AdapterListener {
        /**
         * Runs only when isMove is set. The parameters are percentages from 0 to 100 and hide the
         * fields of the same name, hence MusicSelectView.this. The seek uses the player's
         * duration, e.g. 200000 ms at 25 gives 50000. The fields then take the item's duration
         * units, e.g. a duration of 180 with 25 and 80 gives 45 and 144. Without an item they stay
         * 0 and -1.
         */
        @Override
        public void onCutRangeChanged(int playedTime, int totalTime, boolean isMove) {

            if (isMove) {
                try {

                    if (mediaPlayer != null) {
                        int pos = mediaPlayer.getDuration() * playedTime / 100;

                        mediaPlayer.seekTo(pos);
                        mediaPlayer.start();
                        setMusicPlayState(true);
                    } else {
                        setMusicPlayState(false);
                    }

                    MusicSelectView.this.playedTime = 0;
                    MusicSelectView.this.totalTime = -1;

                    if (musicResManager != null) {
                        MusicItem item = musicResManager.getItem(selectedIndex);
                        if (item != null) {
                            int duration = item.getDuration();
                            MusicSelectView.this.playedTime = (int) (duration * playedTime * 1.0f / 100f);
                            MusicSelectView.this.totalTime = (int) (duration * totalTime * 1.0f / 100);
                        }
                    }
                } catch (Exception ex) {

                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    setMusicPlayState(false);
                    ex.printStackTrace();

                }
            }
        }

        /**
         * Toggles pause and resume on the current player; with no player it builds one for
         * selectedIndex through prepareAndPlay.
         */
        @Override
        public void onCutViewEvent() {

            try {

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        setMusicPlayState(false);
                    } else {

                        setMusicPlayState(true);
                        mediaPlayer.start();
                    }
                } else {
                    prepareAndPlay();
                }
            } catch (Exception e) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                setPlayState(false);
                setMusicPlayState(false);
                e.printStackTrace();
            }
        }

        /**
         * Stops playback, frees the player and takes the animation out of its row, then reports
         * the item at selectedIndex, not at position. ASSERT items send the local copy that
         * prepareAndPlay made, and other items send their path, each with the current played and
         * total times.
         */
        @Override
        public void onAddClick(int position) {
            if (musicResManager != null) {

                setMusicPlayState(false);
                MusicItem item = musicResManager.getItem(selectedIndex);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                removeAnimationView();
                if (item != null && listener != null) {
                    if (item.getState() == MusicItem.DownloadState.ASSERT) {
                        listener.onPlay(item.getLocalPath(), playedTime, totalTime);
                    } else {
                        listener.onPlay(item.getPath(), playedTime, totalTime);
                    }
                }
            }
        }

        /**
         * The target file is named after the item's name by createMusicFile.
         */
        @Override
        public void onDownloadClick(int position) {
            if (musicResManager != null) {

                MusicItem item = musicResManager.getItem(position);

                //download music according to the title and href of each item
                if (item != null)
                    startDownload(item.getUrl(), createMusicFile(item.getName()), position);
            }
        }

        /**
         * Pauses but keeps the player, clears the adapter's playing position and takes the
         * animation out of its row.
         */
        @Override
        public void onItemToggle(int position) {
            try {

                setMusicPlayState(false);

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    setPlayState(false);
                }

                if (adapter != null) {
                    Log.i("Test", "Music Select View setContentViewState false");
                    adapter.setShowNow(false);
                    adapter.setPlayingPosition(-1);
                }
                removeAnimationView();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Releases the player before reporting back to the listener.
     */
    class BackClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer != null)
                mediaPlayer.release();

            if (listener != null) {
                listener.onBack();
            }
        }
    }

    /**
     * Pauses playback, opens the database if needed, deletes all local music records, empties the
     * playlist in memory and redraws the list.
     */
    class CleanClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {

                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.pause();

                if (musicDb == null)
                    musicDb = new MusicDatabase();

                if (musicDb != null) {
                    boolean openSuc = musicDb.isOpen();

                    if (!openSuc) {
                        musicDb.open(context, context.getString(R.string.app_name), "MusicInfo.sq3");
                    }
                    musicDb.clearLocalMusic();
                }

                //clear the saved data.
                if (musicResManager != null)
                    musicResManager.clear();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Opens the database before the scan request; the finally block reports onScanRequest even if
     * opening throws. setLocalSdMusicList merges with the database only when musicDb is non-null.
     */
    class ScanClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {

                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.pause();

                if (musicDb == null)
                    musicDb = new MusicDatabase();

                if (musicDb != null) {
                    boolean openSuc = musicDb.isOpen();

                    if (!openSuc) {
                        musicDb.open(context, context.getString(R.string.app_name), "MusicInfo.sq3");
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onScanRequest();
                }
            }
        }
    }

    //local button clike called.
    class LocalMusicClickListener implements OnClickListener {
        /**
         * Switches to the local tab, shows the scan controls, resets the selection and times, and
         * fills the existing playlist with the local records from the database before rebinding
         * the adapter.
         */
        @Override
        public void onClick(View v) {

            pausePlayback();

            findViewById(R.id.music_title_my_music_textview).setSelected(false);
            findViewById(R.id.music_title_local_music_textview).setSelected(true);
            findViewById(R.id.music_title_scan_local_container).setVisibility(View.VISIBLE);
            findViewById(R.id.music_title_splite_line2).setVisibility(View.VISIBLE);
            findViewById(R.id.music_title_splite_line2).requestLayout();

            selectedIndex = -1;
            playedTime = 0;
            totalTime = -1;

            adapter.setPlayingPosition(selectedIndex);

            if (musicResManager == null)
                musicResManager = new MusicPlaylist();

            if (musicDb == null)
                musicDb = new MusicDatabase();

            if (musicDb != null) {
                boolean openSuc = musicDb.isOpen();

                if (!openSuc) {
                    musicDb.open(context, context.getString(R.string.app_name), "MusicInfo.sq3");
                }
            }

            if (musicResManager != null)
                musicResManager.clear();

            // load the local music stored in db
            if (musicDb != null) {
                ArrayList<MusicItem> dblist = musicDb.getLocalMusicList();
                if (dblist != null) {
                    Log.i("Test", "dblist count : " + dblist.size());
                } else {
                    Log.i("Test", "dblist is null !!!");
                }

                musicResManager.addItems(dblist);
            }

            adapter.setPlaylist(musicResManager);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches back to "my music", hides the scan controls and reloads the list through
     * refreshList, which also frees the player.
     */
    class MyMusicClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            pausePlayback();
            Log.i("test", "music_title_my_music clicked");
            findViewById(R.id.music_title_my_music_textview).setSelected(true);
            findViewById(R.id.music_title_local_music_textview).setSelected(false);
            findViewById(R.id.music_title_scan_local_container).setVisibility(View.GONE);
            findViewById(R.id.music_title_splite_line2).setVisibility(View.GONE);
            refreshList();
            listView.requestLayout();
        }
    }
}
