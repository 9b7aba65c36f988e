/*
 * Handles stream and content-URI text I/O, path joining, file names, sizes and media metadata.
 * Text reads go through readStream, which holds the whole stream in memory. Text writes go through
 * saveText. The URI variants only open a stream through the ContentResolver and hand it on, and
 * those helpers close it.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class AndroidFile {

	//******************************************************************************
	// public methods for read/write file
	//******************************************************************************
	public static final byte[] readStream(InputStream input, int bufferSize) throws IOException {
		// Loops until read returns 0 or -1; closing the BufferedInputStream in finally also closes
		// the caller's stream, so it cannot be reused afterwards.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
		byte[] buf = new byte[bufferSize];
		BufferedInputStream bis = new BufferedInputStream(input, bufferSize);
		try {
			while(true) {
				int read = bis.read(buf, 0, buf.length);
				if(read <= 0) break;
				baos.write(buf, 0, read);
			}
			return baos.toByteArray();
		}
		finally {
			try { 
				baos.reset();
				bis.close();
			}
			catch(Exception e) {
			}
		}
	}

	public static final String loadText(InputStream input, String charsetName) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		byte[] buffer = readStream(input, 8192);
		return new String(buffer, charsetName);
	}

	public static final String loadTextUri(Context context, Uri uri, String charsetName) throws IOException {
		final ContentResolver resolver = context.getContentResolver();
		final InputStream input = resolver.openInputStream(uri);
		return loadText(input, charsetName);
	}

	public static final void saveText(OutputStream output, String text, String charsetName) throws IOException {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(output);
			// Closing the buffered stream in finally also closes the caller's output stream.
			final byte[] buffer = text.getBytes(charsetName);
			bos.write(buffer);
			bos.flush();
		}
		finally {
			try {
				if(bos != null) bos.close();
			}
			catch(Exception e) {
			}
		}
	}

	public static final void saveTextUri(Context context, Uri uri, String text, String charsetName) throws IOException {
		final ContentResolver resolver = context.getContentResolver();
		// Mode "wt" truncates, so shorter text leaves no old bytes behind; the auto-close stream
		// closes the descriptor when saveText closes it.
		final ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "wt");
		FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
		saveText(fos, text, charsetName);
	}

	static final void deleteDocument(Context context, Uri uri) throws IOException {
		final ContentResolver resolver = context.getContentResolver();
		DocumentsContract.deleteDocument(resolver, uri);
	}

	//******************************************************************************
	// ファイルパスを結合する
	//******************************************************************************
	public static final String pathCombine(String path1, String path2) {
		// Joins with exactly one slash and drops a leading "./" from path2; e.g. "a/"+"/b",
		// "a"+"./b" and "a"+"b" all give "a/b". Neither argument may be null.
		if(path1.endsWith("/")) {
			if(path2.startsWith("/"))
				path1 += path2.substring(1);
			else if(path2.startsWith("./"))
				path1 += path2.substring(2);
			else
				path1 += path2;
		}
		else {
			if(path2.startsWith("/"))
				path1 += path2;
			else if(path2.startsWith("./"))
				path1 += path2.substring(1);
			else
				path1 += "/" + path2;
		}
		return path1;
	}

	//******************************************************************************
	// パスからファイル名部分を取り出す
	//******************************************************************************
	public static final String getFileName(String path) {
		if(Utils.isNullOrEmpty(path)) return "";
		// Scans back to the last '/' or '\', so both separators work; a path without either is
		// returned whole, and a trailing separator gives "".
		for(int i = path.length() - 1; i >= 0; i--) {
			char c = path.charAt(i);
			if(c == '/' || c == '\\') {
				path = path.substring(i + 1);
				break;
			}
		}
		return path;
	}

	public static final String pathCombineRemoveLastSlash(String path1, String path2) {
		String path = pathCombine(path1, path2);
		// Removes one trailing slash; e.g. "/x" combined with "" gives "/x/", then "/x".
		if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path;
	}

	//******************************************************************************
	// get filesize
	//******************************************************************************
	public static final long getFileSize(String path) {
		// 0 covers a null or empty path and a missing file, so it cannot tell an empty file from
		// an absent one.
		long filesize = 0;
		if(path != null && path.length() != 0) {
			File file = new File(path);
			if(file.exists()) {
				filesize = file.length();
			}
		}
		return filesize;
	}

	//******************************************************************************
	// get metadata with MediaMetadataRetriever
	//******************************************************************************
	public static final Map<String, String> getMetadata(String path, String[] keys, int[] ids) {
		// keys and ids are parallel arrays: the value for ids[i] is stored under keys[i]. Null
		// values are left out, and a failure such as setDataSource rejecting the path returns
		// whatever was collected so far. An empty path returns null, not a map.
		Map<String, String> map = null;
		if(Utils.isNullOrEmpty(path)) return map;
		map = new HashMap<String, String>();
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			for(int i = 0; i < keys.length; i++) {
				final String s = mmr.extractMetadata(ids[i]);
				if(s != null) map.put(keys[i], s);
			}
		}
		catch(Exception e) {
		}
		finally {
			try {
				// Frees native resources; a failure here is ignored so the map is still returned.
				mmr.release();
			}
			catch(Exception e) {
			}
		}
		return map;
	}
}
