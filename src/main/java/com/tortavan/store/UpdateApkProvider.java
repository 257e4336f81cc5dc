package com.tortavan.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands a verified update APK, read-only, to Android's package installer. */
public final class UpdateApkProvider extends ContentProvider {
  static Uri uri(Context context, String sha256) {
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
        .appendPath(sha256 + ".apk").build();
  }

  /**
   * There is nothing to prepare, because each call resolves files on demand through getContext.
   */
  @Override public boolean onCreate() {
    return true;
  }

  /** Only a hash-named APK in files/verified-app-updates, and only for reading. */
  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Uppercase hex, extra path segments and any other name are refused. A valid name whose file
    // is missing gets the same exception and message.
    if (name == null || !name.matches("[a-f0-9]{64}\\.apk") || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException("Unknown update file.");
    }
    File file = new File(new File(getContext().getFilesDir(), "verified-app-updates"), name);
    if (!file.isFile()) throw new FileNotFoundException("Unknown update file.");
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "rw", "w" or "rt" throw SecurityException before any
    // file lookup.
    if (!"r".equals(mode)) throw new SecurityException("Update files are read-only.");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  /**
   * Reports the display name and byte size, the OpenableColumns a receiving app reads. An unknown
   * URI yields null instead of an exception. Projection, selection, arguments and order are
   * ignored.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    try {
      File file = file(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException missing) {
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Update files are read-only.");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Update files are read-only.");
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Update files are read-only.");
  }
}
