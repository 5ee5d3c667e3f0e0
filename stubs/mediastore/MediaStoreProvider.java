// Stand-in for the device's media provider (authority "media"), used by the launcher and the tests only:
// it indexes the image, video and audio files of one folder into an in-memory table with MediaStore's
// column names and answers queries, inserts, updates, deletes and file opens on them. It makes no
// thumbnails and reads no tags (no album art). Register it and
// point it at a folder:
//   MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
//   media.setFolder(dir);
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The files table is filled only by setFolder, through index and describe; after that, query,
 * update and delete all go through builder, which turns a URI into its table and conditions, and
 * getType and openFile read back through query.
 */
public class MediaStoreProvider extends ContentProvider {
    /** MediaStore.Files.FileColumns.MEDIA_TYPE values. */
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER,"
            + " date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
            + " width INTEGER, height INTEGER, resolution TEXT, orientation INTEGER, duration INTEGER,"
            + " artist TEXT, album TEXT,"
            + " album_id INTEGER, is_music INTEGER, is_ringtone INTEGER, is_alarm INTEGER,"
            + " is_notification INTEGER, is_podcast INTEGER, media_type INTEGER, volume_name TEXT";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        // Images.Thumbnails and Video.Thumbnails: none are made here
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /** Closes the tables (ContentProvider's hook for tests). */
    @Override
    public void shutdown() {
        db.close();
    }

    /** Forgets the rows and indexes the files under dir (and its folders) as the external volume. */
    public void setFolder(File dir) {
        db.delete("files", null, null);
        index(dir);
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/"), null);
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                index(file);
                continue;
            }
            ContentValues row = describe(file);
            if (row != null) {
                db.insert("files", null, row);
            }
        }
    }

    /** The row of a media file, from its name and its own header; null for other files. */
    public static ContentValues describe(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime;
        int type;
        switch (ext) {
            case "jpg": case "jpeg": mime = "image/jpeg"; type = IMAGE; break;
            case "png": mime = "image/png"; type = IMAGE; break;
            case "gif": mime = "image/gif"; type = IMAGE; break;
            case "webp": mime = "image/webp"; type = IMAGE; break;
            case "mp4": mime = "video/mp4"; type = VIDEO; break;
            case "3gp": mime = "video/3gpp"; type = VIDEO; break;
            case "webm": mime = "video/webm"; type = VIDEO; break;
            case "mkv": mime = "video/x-matroska"; type = VIDEO; break;
            case "mp3": mime = "audio/mpeg"; type = AUDIO; break;
            case "wav": mime = "audio/x-wav"; type = AUDIO; break;
            case "m4a": mime = "audio/mp4"; type = AUDIO; break;
            case "aac": mime = "audio/aac"; type = AUDIO; break;
            case "ogg": mime = "audio/ogg"; type = AUDIO; break;
            default: return null;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("_size", file.length());
        row.put("mime_type", mime);
        row.put("title", name.substring(0, name.length() - ext.length() - 1));
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        // as MediaProvider computes it: the hash of the folder's lower-cased path
        row.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", parent.getName());
        row.put("media_type", type);
        row.put("volume_name", MediaStore.VOLUME_EXTERNAL);
        long[] info = null;
        if (type == IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth > 0) {
                info = new long[]{0, bounds.outWidth, bounds.outHeight};
            }
        } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("m4a")) {
            info = mp4Info(file);
        } else if (ext.equals("wav")) {
            info = wavInfo(file);
        } else if (ext.equals("mp3")) {
            info = mp3Info(file);
        }
        if (info != null && type != IMAGE) {
            row.put("duration", info[0]);
        }
        if (info != null && type != AUDIO) {
            row.put("width", info[1]);
            row.put("height", info[2]);
            row.put("resolution", info[1] + "x" + info[2]);
        }
        if (info != null && type == VIDEO) {
            row.put("orientation", info[3]);
        }
        if (type == AUDIO) {
            // untagged files: the scanner's unknown artist, the folder as album
            row.put("artist", MediaStore.UNKNOWN_STRING);
            row.put("album", parent.getName());
            row.put("album_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
            String folder = parent.getName().toLowerCase(Locale.ROOT);
            row.put("is_ringtone", folder.equals("ringtones") ? 1 : 0);
            row.put("is_alarm", folder.equals("alarms") ? 1 : 0);
            row.put("is_notification", folder.equals("notifications") ? 1 : 0);
            row.put("is_podcast", folder.equals("podcasts") ? 1 : 0);
            row.put("is_music", folder.matches("ringtones|alarms|notifications|podcasts") ? 0 : 1);
        }
        return row;
    }

    /**
     * Duration (ms), width, height and rotation (degrees) of an MP4/3GP/M4A file, from moov/mvhd and
     * the first tkhd with a size.
     */
    private static long[] mp4Info(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] info = new long[4];
            boxes(in, 0, in.length(), info);
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    private static void boxes(RandomAccessFile in, long start, long end, long[] info) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            String box = new String(type, "ISO-8859-1");
            if (box.equals("moov") || box.equals("trak")) {
                boxes(in, pos + header, pos + size, info);
            } else if (box.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                info[0] = timescale == 0 ? 0 : duration * 1000 / timescale;
            } else if (box.equals("tkhd") && info[1] == 0) {
                int version = in.readUnsignedByte();
                // dates, track id, duration, then layer, group and volume
                in.skipBytes(3 + (version == 1 ? 32 : 20) + 16);
                // the matrix: its first row (a, b) turns the frame
                int a = in.readInt();
                int b = in.readInt();
                in.skipBytes(28);
                info[1] = in.readInt() >>> 16;
                info[2] = in.readInt() >>> 16;
                info[3] = Math.round(Math.toDegrees(Math.atan2(b, a)) + 360) % 360;
            }
            pos += size;
        }
    }

    /** Duration (ms) of a WAV file: the data chunk's size over the fmt chunk's byte rate. */
    private static long[] wavInfo(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long byteRate = 0;
            long pos = 12;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "ISO-8859-1");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data") && byteRate > 0) {
                    return new long[]{size * 1000 / byteRate, 0, 0, 0};
                }
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // not a WAV file
        }
        return null;
    }

    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Duration (ms) of an MP3 file from its first frame header's bit rate (constant bit rate). */
    private static long[] mp3Info(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = 0;
            byte[] id3 = new byte[10];
            in.readFully(id3);
            if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                start = 10 + ((id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f));
            }
            in.seek(start);
            int b;
            int prev = 0;
            while ((b = in.read()) >= 0) {
                // frame sync and layer III
                if (prev == 0xff && (b & 0xe6) == 0xe2) {
                    int bitrateIndex = in.read() >> 4;
                    boolean mpeg1 = (b & 0x18) == 0x18;
                    if (bitrateIndex <= 0 || bitrateIndex >= 15) {
                        return null;
                    }
                    int kbps = (mpeg1 ? MP3_KBPS_V1 : MP3_KBPS_V2)[bitrateIndex];
                    long frameStart = in.getFilePointer() - 3;
                    return new long[]{(in.length() - frameStart) * 8 / kbps, 0, 0, 0};
                }
                prev = b;
            }
        } catch (IOException e) {
            // not an MP3 file
        }
        return null;
    }

    /**
     * The query builder for content://media/VOLUME/{images,video,audio}/media[/ID],
     * content://media/VOLUME/file[/ID] and content://media/VOLUME/{images,video}/thumbnails,
     * external_primary being the external volume.
     */
    private SQLiteQueryBuilder builder(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = path.get(1);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.size() == 3 && path.get(2).equals("thumbnails") && (kind.equals("images") || kind.equals("video"))) {
            builder.setTables("thumbnails");
            builder.appendWhere(kind.equals("images") ? "image_id NOT NULL" : "video_id NOT NULL");
            return builder;
        }
        String volume = path.get(0).equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                ? MediaStore.VOLUME_EXTERNAL : path.get(0);
        builder.setTables("files");
        builder.appendWhere("volume_name=");
        builder.appendWhereEscapeString(volume);
        int idIndex = 2;
        if (!kind.equals("file")) {
            // A thumbnail URI that ends in an ID, such as images/thumbnails/5, is rejected here,
            // while the device's provider serves single thumbnail rows by ID.
            if (path.size() < 3 || !path.get(2).equals("media")) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            builder.appendWhere(" AND media_type=" + mediaType(uri));
            idIndex = 3;
        }
        if (path.size() > idIndex + 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (path.size() > idIndex) {
            builder.appendWhere(" AND _id=" + Long.parseLong(path.get(idIndex)));
        }
        return builder;
    }

    private static int mediaType(Uri uri) {
        switch (uri.getPathSegments().get(1)) {
            case "images": return IMAGE;
            case "video": return VIDEO;
            case "audio": return AUDIO;
            case "file": return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = builder(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A collection URI yields its single row's MIME type when exactly one row matches, and
        // null otherwise; the device's provider instead answers a collection with a directory type
        // such as MediaStore.Images.Media.CONTENT_TYPE.
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!builder(uri).getTables().equals("files")) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        String volume = uri.getPathSegments().get(0);
        row.put("volume_name", volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY) ? MediaStore.VOLUME_EXTERNAL : volume);
        if (!row.containsKey("media_type")) {
            row.put("media_type", mediaType(uri));
        }
        long id = db.insert("files", null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(builder(uri).getTables(), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed here and the files stay on disk, whereas the device's provider
        // also deletes the file behind a deleted media row.
        int count = db.delete(builder(uri).getTables(), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The uri's own conditions and the caller's selection as one WHERE clause. */
    private String where(Uri uri, String selection) {
        String own = builder(uri).buildQuery(new String[]{"_id"}, null, null, null, null, null);
        String clause = "_id IN (" + own + ")";
        return selection == null || selection.isEmpty() ? clause : clause + " AND (" + selection + ")";
    }

    /** Opens the row's file itself. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().contains("albumart")) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (cursor.getCount() != 1 || !cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }
}
