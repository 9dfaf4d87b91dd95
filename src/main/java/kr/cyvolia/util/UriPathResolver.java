package kr.cyvolia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns a picked URI into a file system path where possible.
 */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        return resolvePath(context, uri);
    }

    /**
     * For content URIs, a Google Photos URI returns its last segment and any other returns the
     * _data column. File URIs return their path, and any other scheme returns null.
     */
    private static String resolvePath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }

            return getDataColumn(context, uri);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     */
    private static String getDataColumn(Context context, Uri uri) {
        final String column = "_data";
        final String[] projection = {column};

        // try-with-resources closes the cursor. A null cursor or an empty result yields null.
        try(Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }
}
