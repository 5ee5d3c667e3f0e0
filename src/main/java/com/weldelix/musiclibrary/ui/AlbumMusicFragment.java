/*
 * Lists the downloaded tracks of one album, reusing the picker's list, preview playback and result
 * handling and replacing only the query. newInstance sets no music_mode argument, so the inherited
 * mode defaults to 3 and becomes the loader id, which the override below ignores.
 */
package com.weldelix.musiclibrary.ui;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.weldelix.musiclibrary.content.SqliteCursorLoader;
import com.weldelix.musiclibrary.utils.DatabaseFactory;
import com.weldelix.musiclibrary.utils.DownloadUris;

public class AlbumMusicFragment extends MusicPickerFragment {

  public static AlbumMusicFragment newInstance(String type) {
    AlbumMusicFragment fragment = new AlbumMusicFragment();
    Bundle args = new Bundle();
    args.putString("album_key", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String[] selectionArgs = new String[]{getArguments().getString("album_key")};
    // LIKE treats % and _ in the key as wildcards; matching rows come sorted by id.
    SqliteCursorLoader loader = new SqliteCursorLoader(getContext(), "DownloadMusic", PROJECTION_WITH_STATE, "(album LIKE ?)", selectionArgs, null, "id", DownloadUris.CONTENT_URI, DatabaseFactory.create(getContext().getApplicationContext()));
    return loader;
  }
}
