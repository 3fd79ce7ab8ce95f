/*
 * Resolves a chooser Uri in order. A file Uri gives its path, and any other non-content scheme
 * gives null. Documents from the external-storage or media provider are mapped to a path or a
 * MediaStore row. Any other content Uri is queried for its DATA column.
 */
package cn.com.ralveren.child.module.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a Uri handed back by a file or picture chooser into a file system path.
 */
public class FileUtils {

	/**
	 * Returns null when the Uri does not stand for a local file.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids look like "primary:Download/a.txt" or "image:42".
			String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
			// Only the primary volume is mapped; "primary:Download/a.txt" becomes <external
			// storage>/Download/a.txt.
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(parts[0])) {
				return Environment.getExternalStorageDirectory() + "/" + parts[1];
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri table = MediaStore.Files.getContentUri("external");
				// The part after the colon is the row id, such as 42 from "image:42", looked up in
				// the external files table.
				return query(context, table, MediaStore.MediaColumns._ID + "=?", new String[] { parts[1] });
			}
		}
		return query(context, uri, null, null);
	}

	private static String query(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
