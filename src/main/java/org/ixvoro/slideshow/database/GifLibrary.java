/*
 * Fills the GIF sticker table in two passes and merges the online list into it by _uuid. The first
 * pass seeds a bundled asset list on the calling thread, but only when the table is empty. The
 * second pass fetches an online list on a background thread. Both passes write
 * GifSQLiteDBHelper.GIF_ONLINE_TABLE through GifDatabaseManager, closing the database after their
 * writes. init runs the local pass first, so the emptiness check sees the table before any online
 * row can arrive.
 */
package org.ixvoro.slideshow.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;

import com.weldelix.musiclibrary.utils.HttpUtils;
import com.weldelix.musiclibrary.utils.Logger;
import com.weldelix.musiclibrary.utils.LoadTimeStore;
import com.weldelix.musiclibrary.utils.ApiUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.ixvoro.slideshow.content.ContentConfig;
import org.ixvoro.useless.ISlideShowDatabase;

public class GifLibrary implements ISlideShowDatabase{
    private static final String TAG = "GifLibrary";

    private static final String SUB_PATH = "/stickers/getGifStickersList";
    /**
     * LoadTimeStore keeps the time of the last successful online load under this name and key
     * pair; shouldLoad and markLoaded must be given the same pair.
     */
    private static final String PREFERENCE_NAME = "last_load_online_gif_time";
    private static final String PREFERENCE_KEY = "new_time";

    private static final String ONLINE_URL = "https://s1.materials.example/public/material/stickers/getGifStickersList";
    /**
     * One worker thread serves every online request, so repeated initOnlineResource calls queue up
     * and run one after another instead of overlapping.
     */
    private static final Executor REQUEST_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void init(final Context context) {
        initLocalResource(context);
        initOnlineResource(context);
    }

    /**
     * Reads gif/native_gif.json and stores its count in ContentConfig.INBUILT_COUNT. Its items are
     * inserted only when the table has no rows at all, so seeding never repeats once any row
     * exists.
     */
    private static void initLocalResource(Context context) {
        try {
            // An IOException here or while parsing skips both the count and the seeding; the catch
            // at the end only prints it.
            InputStream inputStream = context.getAssets().open("gif/native_gif.json");
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            Gson gson = new Gson();
            GifResourceBean gifResourceBean;
            try {
                gifResourceBean = gson.fromJson(inputReader, GifResourceBean.class);
            } finally {
                inputReader.close();
            }
            ContentConfig.INBUILT_COUNT = gifResourceBean.getCount();

            GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(context));
            SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
            if (database.isOpen()) {
                ContentValues contentValues = new ContentValues();

                Cursor cursor = null;
                try {
                    // Any row at all, seeded or merged from the online list, counts as non-empty.
                    // For example, after one online insert a later run seeds nothing.
                    cursor = database.query(GifSQLiteDBHelper.GIF_ONLINE_TABLE, null, null, null, null, null, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        // contentValues is reused, but each iteration puts all five keys again, so
                        // no value carries over from the previous item.
                        for (GifResourceBean.DataBean itemBean : gifResourceBean.getData()) {
                            // The asset stores the id as a string; Integer.valueOf turns it into
                            // the integer _id column.
                            contentValues.put("_id", Integer.valueOf(itemBean.getId()));
                            contentValues.put("title", GifSQLiteDBHelper.sqliteEscape(itemBean.getName()));
                            contentValues.put("_data", itemBean.getUrl());
                            // Seeded rows store 0 in download_state and file_type, unlike the
                            // column defaults of 2 and 1 that online inserts receive.
                            contentValues.put("download_state", 0);
                            contentValues.put("file_type", 0);
                            // insert returns -1 instead of throwing when a UNIQUE column such as
                            // _data repeats, so a duplicate entry is skipped and the loop goes on.
                            database.insert(GifSQLiteDBHelper.GIF_ONLINE_TABLE, null, contentValues);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Reached only inside the isOpen branch, balancing the openDatabase call above.
                GifDatabaseManager.getInstance().closeDatabase();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when LoadTimeStore allows a request and the network is up. The request time is
     * saved only after a non-empty response has been parsed, so an empty or failed response is
     * tried again next time.
     */
    public static void initOnlineResource(final Context context) {
        // The whole check-request-merge sequence runs on REQUEST_EXECUTOR, off the caller's
        // thread.
        REQUEST_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean update = LoadTimeStore.shouldLoad(context, PREFERENCE_NAME, PREFERENCE_KEY);
                if (update && HttpUtils.isNetworkAvailable(context)) {
                    try {
                        // The request URL is built from SUB_PATH by ApiUrls.
                        String host = ApiUrls.buildUrl(SUB_PATH);
                        String response = HttpUtils.doGet(host);
                        if (!TextUtils.isEmpty(response)) {
                            Logger.debug(TAG, response);
                            parseResponse(context, response);
                            LoadTimeStore.markLoaded(context, PREFERENCE_NAME, PREFERENCE_KEY);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Merges online items by _uuid, one decision per item. An existing row whose item has valid 0
     * is deleted. An existing row with any other valid gets its url updated when it differs. A new
     * uuid with nonzero valid is inserted, and a new uuid with valid 0 is dropped. Example: items
     * u1 (valid 0) and u2 (valid 1), against a table holding only u1, delete u1 and insert u2.
     */
    private static void insertOnlineGifInfoIntoDatabase(Context mContext, NorratecGifBean norratecGifBean) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(mContext));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        if (database.isOpen()) {
            ContentValues contentValues = new ContentValues();
            Cursor cursor;
            boolean deleted = false;
            // Exceptions are caught per item, so a non-numeric valid, group_sort or addtime skips
            // only that item.
            for (NorratecGifBean.GifStickersDataBean itemBean : norratecGifBean.getGif_stickers_data()) {
                cursor = null;
                try {
                    cursor = database.rawQuery("SELECT * FROM " + GifSQLiteDBHelper.GIF_ONLINE_TABLE + " WHERE " + "_uuid" + " = ?", new String[]{itemBean.getUuid()});
                    if (cursor != null) {
                        // This outer test is also true for a new uuid with valid 0; that case
                        // matches neither inner branch and so is dropped.
                        if (cursor.getCount() > 0 || Integer.parseInt(itemBean.getValid()) == 0) {
                            if (cursor.getCount() > 0 && Integer.parseInt(itemBean.getValid()) == 0) {
                                database.delete(GifSQLiteDBHelper.GIF_ONLINE_TABLE, "(_uuid=?)", new String[]{itemBean.getUuid()});
                                deleted = true;
                            } else if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                // Only url is compared, so a changed title, group or icon of an
                                // existing row is not written back.
                                String url = cursor.getString(cursor.getColumnIndex("url"));
                                if (!TextUtils.equals(url, itemBean.getUrl())) {
                                    ContentValues values = new ContentValues(1);
                                    values.put("url", itemBean.getUrl());
                                    database.update(GifSQLiteDBHelper.GIF_ONLINE_TABLE, values, "(_uuid=?)", new String[]{itemBean.getUuid()});
                                }
                            }
                        } else {
                            // contentValues is shared across items, but every key is put again
                            // before each insert.
                            contentValues.put("title", GifSQLiteDBHelper.sqliteEscape(itemBean.getName()));
                            contentValues.put("_group", GifSQLiteDBHelper.sqliteEscape(itemBean.getGroup()));
                            contentValues.put("image_url", itemBean.getImage_url());
                            contentValues.put("icon_url", itemBean.getIcon_url());
                            contentValues.put("url", itemBean.getUrl());
                            contentValues.put("_uuid", itemBean.getUuid());
                            contentValues.put("group_sort", Integer.parseInt(itemBean.getGroup_sort()));
                            contentValues.put("valid", Integer.parseInt(itemBean.getValid()));
                            contentValues.put("add_time", Integer.parseInt(itemBean.getAddtime()));
                            // A clash on a UNIQUE column such as url or icon_url makes insert
                            // return -1, and the item is not stored.
                            database.insert(GifSQLiteDBHelper.GIF_ONLINE_TABLE, null, contentValues);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // VACUUM runs once after the loop and only if a row was deleted, rebuilding the file
            // to give back the freed space.
            if (deleted) {
                database.execSQL("VACUUM");
            }
            GifDatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Synchronized on the class, so two merges never interleave. Only a response with status 1 is
     * merged, and a response Gson cannot parse throws to the caller.
     */
    public static synchronized void parseResponse(Context mContext, String response) {
        Gson gson = new Gson();
        NorratecGifBean resourceBean = gson.fromJson(response, NorratecGifBean.class);
        if (resourceBean != null && resourceBean.getStatus() == 1) {
            insertOnlineGifInfoIntoDatabase(mContext, resourceBean);
        }
    }

    @Override
    public void issda() {}

    @Override
    public void issdb() {}

    @Override
    public void issdc() {}
}
