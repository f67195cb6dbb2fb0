/*
 * Opens the cache file "download-<id>" for the URI's trailing id, read-only.
 */
package com.welriza.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's download service's files (authority "downloads"), beside Robolectric's
 * DownloadManager shadow: openFile opens the file kept for the download id that ends the URI.
 */
public class DownloadsProvider extends ContentProvider {
  static File file(Context context, long id) {
    return new File(context.getCacheDir(), "download-" + id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(getContext(), ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Gives null, while the platform's downloads provider answers queries with a cursor.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
