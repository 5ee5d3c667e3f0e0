package org.norratec.onlinemusiclibrary.music.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;

/**
 * The music list's SQLite file, kept in the app's private folder named after the app
 * (e.g. app_<appName>/MusicInfo.sq3). Table "music" holds the online entries with their download
 * state (0 downloaded to path, 1 not downloaded, 2 downloading); table "local_music" holds the
 * tracks found on the device. The tracks under the assets folder "music" come first in the list.
 */
public class MusicDatabase {

    private static final String ASSET_FOLDER = "music";

    /** The file last created or opened in this process, so that exists() needs no arguments. */
    private static File lastFile;

    private SQLiteDatabase db;
    private Context context;

    public MusicDatabase() {
    }

    private static File fileFor(Context context, String appName, String fileName) {
        return new File(context.getDir(appName, Context.MODE_PRIVATE), fileName);
    }

    /** True when the database file this process uses is already there. */
    public boolean exists() {
        return lastFile != null && lastFile.exists();
    }

    /** Creates the file and its tables if missing, and opens it. */
    public boolean create(Context context, String appName, String fileName) {
        return open(context, appName, fileName);
    }

    /** Opens the file, creating it and its tables if missing. */
    public boolean open(Context context, String appName, String fileName) {
        this.context = context.getApplicationContext();
        File file = fileFor(context, appName, fileName);
        lastFile = file;
        return openFile(file);
    }

    private boolean openFile(File file) {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS music (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, url TEXT UNIQUE, duration INTEGER, path TEXT, image_url TEXT, state INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS local_music (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, duration INTEGER, path TEXT)");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            db = null;
            return false;
        }
    }

    /** The open database; an instance not opened yet uses the file this process last opened. */
    private SQLiteDatabase database() {
        if (db == null && exists())
            openFile(lastFile);
        return db;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** Adds an online entry; an entry whose url is already stored is left as it is. */
    public void insertMusic(String name, String url, int duration, String path, String imageUrl, int state) {
        SQLiteDatabase d = database();
        if (d == null)
            return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("duration", duration);
        values.put("path", path);
        values.put("image_url", imageUrl);
        values.put("state", state);
        d.insertWithOnConflict("music", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertLocalMusic(String name, int duration, String path) {
        SQLiteDatabase d = database();
        if (d == null)
            return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("duration", duration);
        values.put("path", path);
        d.insert("local_music", null, values);
    }

    public void deleteLocalMusic(String name) {
        SQLiteDatabase d = database();
        if (d != null)
            d.delete("local_music", "name=?", new String[]{name});
    }

    public void clearLocalMusic() {
        SQLiteDatabase d = database();
        if (d != null)
            d.delete("local_music", null, null);
    }

    /** Sets an online entry's download state and the file it was downloaded to. */
    public void updateDownloadState(int id, int state, String path) {
        SQLiteDatabase d = database();
        if (d == null)
            return;
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("path", path);
        d.update("music", values, "id=?", new String[]{String.valueOf(id)});
    }

    /** The asset tracks, then the online entries in the order they were stored. */
    public ArrayList<MusicItem> getMusicList() {
        ArrayList<MusicItem> list = getAssetMusicList();
        SQLiteDatabase d = database();
        if (d == null)
            return list;
        Cursor c = d.query("music", new String[]{"id", "name", "url", "duration", "path", "state"},
                null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                MusicItem item = new MusicItem();
                item.setId(c.getInt(0));
                item.setTitle(c.getString(1));
                item.setUrl(c.getString(2));
                item.setDuration(c.getInt(3));
                item.setDownloadStatus(c.getInt(5));
                // a downloaded entry plays from its file, the others from the url
                String path = c.getString(4);
                item.setPath(item.getDownloadStatus() == 0 && path != null ? path : item.getUrl());
                item.setState(MusicItem.DownloadState.ONLINE);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The device tracks, the most recently stored first. */
    public ArrayList<MusicItem> getLocalMusicList() {
        ArrayList<MusicItem> list = new ArrayList<MusicItem>();
        SQLiteDatabase d = database();
        if (d == null)
            return list;
        Cursor c = d.query("local_music", new String[]{"id", "name", "duration", "path"},
                null, null, null, null, "id DESC");
        try {
            while (c.moveToNext()) {
                MusicItem item = new MusicItem();
                item.setId(c.getInt(0));
                item.setTitle(c.getString(1));
                item.setDuration(c.getInt(2));
                item.setPath(c.getString(3));
                item.setState(MusicItem.DownloadState.LOCAL_SD);
                item.setDownloadStatus(0);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** One ASSERT item per file in the assets folder "music"; the path is the asset path. */
    private ArrayList<MusicItem> getAssetMusicList() {
        ArrayList<MusicItem> list = new ArrayList<MusicItem>();
        if (context == null)
            return list;
        String[] names;
        try {
            names = context.getAssets().list(ASSET_FOLDER);
        } catch (Exception e) {
            return list;
        }
        if (names == null)
            return list;
        for (String name : names) {
            MusicItem item = new MusicItem();
            int dot = name.lastIndexOf('.');
            item.setTitle(dot > 0 ? name.substring(0, dot) : name);
            item.setPath(ASSET_FOLDER + "/" + name);
            item.setState(MusicItem.DownloadState.ASSERT);
            item.setDownloadStatus(0);
            item.setDuration(assetDuration(item.getPath()));
            list.add(item);
        }
        return list;
    }

    /** Duration in ms of an asset track, 0 if it can't be read (e.g. a compressed asset). */
    private int assetDuration(String assetPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetPath);
            try {
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
