/*
 * Queries the media content provider for the files of one category. The category picks the content
 * URI and, for Doc and Apk only, a selection. query then runs it with either four columns or all
 * columns and returns the resulting cursor.
 */
package com.selrorel.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.selrorel.fragment.adapter.FileCategory;

import java.util.Iterator;

public class FileCategoryHelper {

	private Context mContext;

	public FileCategoryHelper(Context context) {
		mContext = context;
	}

	public Cursor query(FileCategory cat) {
		// Defaults to the four-column projection of id, path, size and modified date.
		return query(cat, false);
	}

	public Cursor query(FileCategory cat, boolean isAll) {
		// Stays null when the category has no URI, for example Doc or Apk below Honeycomb, or any
		// category without a case below.
		Cursor cursor = null;
		Uri uri = getContentUriByCategory(cat);
		if (uri != null) {
			String selection = buildSelectionByCategory(cat);
			// A null projection asks the resolver for every column.
			String[] columns =  null ;
			if (!isAll) {
			 columns = new String[] { FileColumns._ID, FileColumns.DATA,
						FileColumns.SIZE, FileColumns.DATE_MODIFIED };
			}
			cursor = mContext.getContentResolver().query(uri, columns,
					selection, null, null);
		}
		return cursor;
	}

	private String buildDocSelection() {
		StringBuilder selection = new StringBuilder();
		// With types a and b this builds (mime_type=='a') OR (mime_type=='b') OR , then cuts after
		// the last ) to drop the trailing OR. An empty set gives an empty selection.
		Iterator<String> iter = Utils.sDocMimeTypesSet.iterator();
		while (iter.hasNext()) {
			selection.append("(" + FileColumns.MIME_TYPE + "=='"
					+ iter.next() + "') OR ");
		}
		return selection.substring(0, selection.lastIndexOf(")") + 1);
	}

	private String buildSelectionByCategory(FileCategory cat) {
		String selection = null;
		// Music, Video and Picture get a null selection, so the query returns every row of that
		// media table.
		switch (cat) {
		case Doc:
			selection = buildDocSelection();
			break;
		case Apk:
			// Matches paths ending in .apk; SQLite's LIKE ignores ASCII case, so .APK matches too.
			selection = FileColumns.DATA + " LIKE '%.apk'";
			break;
		}
		return selection;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Uri getContentUriByCategory(FileCategory cat) {
		String volumeName = "external";
		Uri uri = null;
		switch (cat) {
		case Doc:
			// MediaStore.Files needs API 11 or later. On older versions uri stays null, and query
			// returns null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				uri = MediaStore.Files.getContentUri(volumeName);
			}
			break;
		case Apk:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				uri = MediaStore.Files.getContentUri(volumeName);
			}
			break;
		case Music:
			uri = MediaStore.Audio.Media.getContentUri(volumeName);
			break;
		case Video:
			uri = MediaStore.Video.Media.getContentUri(volumeName);
			break;
		case Picture:
			uri = MediaStore.Images.Media.getContentUri(volumeName);
			break;
		default:
		}

		return uri;
	}

}
