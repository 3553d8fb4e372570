package com.dornenor.android.demo.clockwallpaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in for the media store, which Robolectric lacks: every image file below the folder
 * the caller names, as it is at the time of the query, is a row (_id, bucket_id, bucket_display_name; its folder is its bucket), and
 * .../images/media/<id> opens its bytes. Selections are "column = ?" clauses joined by "or".
 */
public final class MediaStoreStandIn extends ContentProvider {

	private static final String[] COLUMNS = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

	private File folder;

	/** Registers the stand-in under the media store's authority; a null folder holds no image. */
	public static void serve(File folder) {
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get().folder = folder;
	}

	private List<File> images() {
		List<File> images = new ArrayList<File>();
		collect(folder, images);
		Collections.sort(images);
		return images;
	}

	private static void collect(File folder, List<File> images) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) { return; }
		for (File file : files) {
			if (file.isDirectory()) { collect(file, images); }
			else if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|webp|bmp)")) { images.add(file); }
		}
	}

	/** Android's bucket id: the hash of the folder's lower-case path. */
	static int bucketId(File folder) { return folder.getPath().toLowerCase().hashCode(); }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		List<File> images = images();
		for (int i = 0; i < images.size(); i++) {
			File image = images.get(i);
			Object[] row = { i + 1, bucketId(image.getParentFile()), image.getParentFile().getName() };
			if (!matches(row, selection, selectionArgs)) { continue; }
			Object[] values = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) { values[c] = row[Arrays.asList(COLUMNS).indexOf(columns[c])]; }
			cursor.addRow(values);
		}
		return cursor;
	}

	private static boolean matches(Object[] row, String selection, String[] args) {
		if (selection == null || selection.trim().isEmpty()) { return true; }
		String[] clauses = selection.split("(?i)\\s+or\\s+");
		for (int i = 0; i < clauses.length; i++) {
			int column = Arrays.asList(COLUMNS).indexOf(clauses[i].split("=")[0].trim());
			if (String.valueOf(row[column]).equals(args[i])) { return true; }
		}
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<File> images = images();
		int index = (int) ContentUris.parseId(uri) - 1;
		if (index < 0 || index >= images.size()) { throw new FileNotFoundException(uri.toString()); }
		return ParcelFileDescriptor.open(images.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return "image/*"; }
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

}
