/*
 * Read-only content provider that serves update APK files from the app cache directory. Both
 * openFile and query resolve a URI through cacheFileFor, which rejects anything outside one strict
 * file-name pattern. Insert, update and delete always throw.
 */
package com.brirafen.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 只读 provider：把缓存目录里的更新 APK 提供给软件包安装器。
 */
public final class UpdateProvider extends ContentProvider {
    /** 只接受本 authority 下、以 64 位十六进制命名的单段 apk 路径。 */
    public final File cacheFileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only the expected authority with exactly one path segment of 64 lowercase hex characters
        // plus ".apk" is accepted. Such a name cannot contain a slash or "..", so the resolved
        // file always lies directly in the cache directory.
        if (!"com.brirafen.client.updates".equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[0-9a-f]{64}\\.apk")) {
            throw new IllegalArgumentException("无效更新文件");
        }
        // Existence is not checked here; for a missing file, openFile throws FileNotFoundException
        // and query reports size 0.
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    @Override
    public final String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public final Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public final boolean onCreate() { return true; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every mode other than exactly "r" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("只读");
        return ParcelFileDescriptor.open(cacheFileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File apk = cacheFileFor(uri);
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        // A null projection returns both the display name and the size.
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE };
        // Unknown columns are ignored; if none match, the cursor has no columns and a single empty
        // row.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                // The display name is fixed whatever the hashed file name is.
                values.add("brirafen.apk");
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(apk.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
