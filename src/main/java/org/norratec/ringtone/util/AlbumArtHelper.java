package org.norratec.ringtone.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.norratec.ringtone.R;

import java.io.InputStream;

/**
 * Album art of MediaStore audio, read through the media provider.
 */
public class AlbumArtHelper {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The art of the album, else the art of the song's own entry; when neither can be read, the
     * default art if allowDefault, otherwise null. maxSize above 0 scales the art down by powers of
     * two until both sides fit.
     */
    public static Bitmap getArtwork(Context context, long songId, int albumId, boolean allowDefault, int maxSize) {
        Bitmap bitmap = null;
        if (albumId >= 0) {
            bitmap = decode(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId), maxSize);
        }
        if (bitmap == null && songId >= 0) {
            bitmap = decode(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"), maxSize);
        }
        if (bitmap == null && allowDefault) {
            bitmap = getDefaultArtwork(context, true);
        }
        return bitmap;
    }

    /**
     * The placeholder art; scaled for the screen density when scaled is true.
     */
    public static Bitmap getDefaultArtwork(Context context, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.music_default_art, options);
    }

    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSize > 0) {
                options.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                int sample = 1;
                while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
