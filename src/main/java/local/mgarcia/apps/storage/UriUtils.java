package local.mgarcia.apps.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Resolves a content uri to the path of the file behind it.
 */
public final class UriUtils {

	/**
	 * Reads the "_data" column of the first row the query gives; a null uri, no row or a failed
	 * query gives null.
	 */
	public static String queryPath(Context context, Uri uri, String selection, String[] selectionArgs) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider has no _data column, and the
				// catch turns that into a null path.
				path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed in every case, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
