/*
 * Rows and files live in static maps, so every registered authority and instance serves the same
 * data, and a test must clear them before adding its own. query builds its lookup key from the URI
 * and the first selection argument, while openFile and the delete call use the bare URI.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a phone's documents and MediaStore providers in tests: one row per URI, or per URI and
 * selection argument ("uri?arg"). A row given a file opens, sizes and deletes that file.
 */
public class FakeProvider extends ContentProvider {
	static final Map<String, Map<String, String>> rows = new HashMap<>();
	static final Map<String, File> files = new HashMap<>();

	/**
	 * Arguments alternate column and value; for example, "_data", "/x/a" gives {_data=/x/a}. The
	 * key is parsed and returned so it can be handed over as a picked URI.
	 */
	static Uri add(String key, File file, String... columnsAndValues) {
		Map<String, String> row = new HashMap<>();
		for(int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
		rows.put(key, row);
		if(file != null) files.put(key, file);
		return Uri.parse(key);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Only the first selection argument counts, and the selection text itself is ignored.
		String key = args == null ? uri.toString() : uri + "?" + args[0];
		MatrixCursor cursor = new MatrixCursor(projection);
		Map<String, String> row = rows.get(key);
		// An unknown key yields an empty cursor with the requested columns, which callers read as
		// no match.
		if(row == null) return cursor;
		File file = files.get(key);
		Object[] values = new Object[projection.length];
		// When a file is attached, _size is its current length. Columns the row lacks come back as
		// null.
		for(int i = 0; i < projection.length; i++) values[i] = file != null && projection[i].equals("_size") ? String.valueOf(file.length()) : row.get(projection[i]);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// DocumentsContract.deleteDocument arrives here with the document URI in the "uri" extra,
		// and the attached file is deleted.
		if("android:deleteDocument".equals(method)) files.get(extras.getParcelable("uri").toString()).delete();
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
