/*
 * Seeds the library with one bundled track. The first call copies the asset into the app's
 * external files directory and records it as a local row in the DownloadMusic table; later calls
 * return at once because the copied file exists. If any step throws, the file is deleted so the
 * next call starts over.
 */
package com.weldelix.musiclibrary.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldelix.musiclibrary.utils.DatabaseFactory;
import com.weldelix.musiclibrary.utils.DatabaseManager;
import com.weldelix.musiclibrary.utils.FileNames;
import com.weldelix.musiclibrary.utils.StreamFileCopier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DefaultMusicLoader {
    public static void loadDefaultMusic(Context context) {
        String name = "music/At_The_Fair.mp3";
        String fileName = FileNames.fileNameFor(name);
        File file = new File(context.getExternalFilesDir(null), fileName);
        if (file.exists()) {
            return;//已复制过
        }
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(name);
            StreamFileCopier.copyStreamToFile(inputStream, file, inputStream.available());

            DatabaseManager.initializeInstance(DatabaseFactory.create(context.getApplicationContext()));
            SQLiteDatabase db = DatabaseManager.getInstance().acquireDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("_id", 0);
                // Characters 6 to 16 of the asset path drop the "music/" folder and the ".mp3"
                // suffix, giving "At_The_Fair".
                values.put("title", name.substring(6, 17));
                values.put("album", "");
                values.put("artist", "");
                values.put("_data", file.getAbsolutePath());
                values.put("duration", 14000L);
                // State 0 marks the row as local, so MusicListAdapter's download handler, which
                // acts only on state 1, ignores it.
                values.put("download_state", 0);
                db.insert("DownloadMusic", null, values);

                DatabaseManager.getInstance().release();
            }
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
        } catch (Exception e) {
            file.delete();
            e.printStackTrace();
        } catch (Throwable throwable) {
            file.delete();
            throwable.printStackTrace();
        }
    }
}
