/*
 * Maps between filesystem paths and content URIs by querying MediaStore and document providers
 * through the ContentResolver. Most lookups go through getColumnValue or getRow, which run one
 * query, read only the first row and close the cursor. getPathFromUri picks a query by authority
 * and then by scheme. getMediaURIFromPath goes the other way: it matches the _data column against
 * a path and appends the row's _ID to the collection URI. Most failures come back as "", null or
 * -1, but getRow has no catch, so its query exceptions reach the caller.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AndroidContentProvider {

    /**
     * Lowercase extensions without the dot; Set lookup is case-sensitive, so "PNG" does not match
     * "png".
     */
    static final Set<String> imageExt = new HashSet<String>() {{
        add("png"); add("jpg"); add("jpeg"); add("gif"); add("bmp"); add("wbmp"); add("tif"); add("tiff"); add("ico");
    }};
    static final Set<String> videoExt = new HashSet<String>() {{
        add("mp4"); add("m4v"); add("mov"); add("mkv"); add("avi"); add("wmv"); add("asf"); add("flv"); add("3gp"); add("webm"); add("ismv"); add("mpv"); add("rm"); add("ram"); add("mpeg"); add("mpg"); 
    }};
    static final Set<String> audioExt = new HashSet<String>() {{
        add("mp3"); add("m4a"); add("aac"); add("wav"); add("wma"); add("flac"); add("ogg"); 
    }};

    /**
     * "file" and any unknown string fall to the external Files collection; a null type throws
     * NullPointerException, since switching on a String calls hashCode.
     */
    static final Uri getMediaStoreUri(String type) {
        Uri uri;
        switch(type) {
            case "image": uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
            case "video": uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
            case "audio": uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
            case "file": default: uri = MediaStore.Files.getContentUri("external"); break;
        }
        return uri;
    }

    /**
     * Returns the column of the first row only, or null when the cursor is null, empty or anything
     * throws, including a missing column via getColumnIndexOrThrow; finally closes the cursor even
     * after the early return.
     */
    static final String getColumnValue(Context context, Uri uri, String columnName, String selection, String[] args) {
        String[] projection = new String[] { columnName };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            if(cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(projection[0]);
                return cursor.getString(index);
            }
        }
        catch(Exception e) {
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }
    
    static final String getPath(Context context, Uri uri, String selection, String[] args) {
        return getColumnValue(context, uri, "_data", selection, args);
    }

    /**
     * Gives "" rather than null for a null URI or an absent name.
     */
    static final String getFileName(Context context, Uri uri) {
        if(uri == null) return "";
        String fileName = getColumnValue(context, uri, "_display_name", null, null);
    if(Utils.isNullOrEmpty(fileName)) return "";
    return fileName;
    }

    /**
     * -1 marks a null URI or an absent value, keeping 0 as a real size.
     */
    static final long getFileSizeOrNegative(Context context, Uri uri) {
        if(uri == null) return -1L;
        String fileSizeString = getColumnValue(context, uri, "_size", null, null);
        if(Utils.isNullOrEmpty(fileSizeString)) return -1L;
        return Utils.parseLong(fileSizeString);
    }

    /**
     * Returns the second colon-separated piece if there is one, else the whole segment; e.g.
     * "primary:Music/a.mp3" gives "Music/a.mp3", and "a.mp3" stays unchanged.
     */
    static final String getFileNameFromPathSegment(Uri uri) {
        if(uri == null) return "";
        String lastPathSegment = uri.getLastPathSegment();
        String[] split = lastPathSegment.split(":");
    if(split.length > 1) return split[1];
    return split[0];
    }

    static final void addPersistablePermission(Context context, Intent intent, Uri uri) {
        try {
            // Keeps only the read and write grant bits, the ones takePersistableUriPermission
            // accepts; any exception is swallowed, so callers cannot tell whether the grant was
            // taken.
            int takeFlags = (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            ContentResolver resolver = context.getContentResolver();
            resolver.takePersistableUriPermission(uri, takeFlags);
        }
        catch(Exception e) {
        }
    }

    /**
     * Maps each column name of the first row to its string, or returns null when there is no row;
     * a column whose getString throws, such as a blob, is kept with a null value so the keys still
     * match the cursor's columns.
     */
    static final Map<String, String> getRow(Context context, Uri uri, String[] projection, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            if(cursor != null && cursor.moveToFirst()) {
                Map<String, String> map = new HashMap<String, String>();
                int count = cursor.getColumnCount();
                for(int i = 0; i < count; i++) {
                    String key = cursor.getColumnName(i);
                    String value = null;
                    try {
                        value = cursor.getString(i);
                    } catch(Exception e) {
                    }
                    map.put(key, value);
                }
                return map;
            }
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    static final Map<String, String> getRow(Context context, Uri uri, String[] projection) {
        return getRow(context, uri, projection, null, null);
    }

    /**
     * The path is passed as a bound argument to an exact DATA match, so it needs no escaping.
     */
    static final Map<String, String> getRow(Context context, String path, String[] projection, String type) {
        final Uri    uri       = getMediaStoreUri(type);
        final String selection = MediaStore.MediaColumns.DATA + "=?";
        String[]     args      = new String[]{path};
        return getRow(context, uri, projection, selection, args);
    }

    public static final String getContentURI(Context context, String path, String type) {
        if(Utils.isNullOrEmpty(path)) return "";
        Uri uri = getMediaURIFromPath(context, path, type);
    if(uri != null) return uri.toString();
    return "";
    }

    public static final String getContentURI(Context context, String path) {
        return getContentURI(context, path, "file");
    }

    /**
     * The Images _ID constant is the shared "_id" column, so it works for every collection; e.g.
     * type "image" and id "42" give the Images URI with "/42" appended.
     */
    static final Uri getMediaURIFromPath(Context context, String path, String type) {
        if(Utils.isNullOrEmpty(path)) return null;
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Map<String, String> row = getRow(context, path, projection, type);
        if(row != null && row.containsKey(MediaStore.Images.Media._ID)) {
            final String id = row.get(MediaStore.Images.Media._ID);
            return Uri.withAppendedPath(getMediaStoreUri(type), id); 
        }
        return null;
    }

    /**
     * Tries the external-storage, media and downloads document authorities first. Anything that
     * falls through, including a media or downloads URI with an empty id, is handled by scheme.
     * Content URIs query "_data", and file URIs use their path. Exceptions are logged only while
     * debugging.
     */
    static final String getPathFromUri(Context context, Uri uri) {
        String path = "";
        try {
            if("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = getDocumentId(context, uri);
                // Ids are volume:relativePath; "primary" maps under external storage, "home" under
                // its Documents directory, any other volume under /storage/<volume>/.
                final String[] split = docId.split(":");
                final String type = split[0];
                final String fileName = split.length > 1 ? split[1] : "";
                if("primary".equalsIgnoreCase(type))
                    return AndroidFile.pathCombineRemoveLastSlash(Environment.getExternalStorageDirectory().toString(), fileName);
                else if("home".equalsIgnoreCase(type))
                    return AndroidFile.pathCombineRemoveLastSlash(getExternalStorageDirectoryDocumentsOrDef("Documents"), fileName);
                else 
                    return AndroidFile.pathCombineRemoveLastSlash("/storage/" + type + "/", fileName);
            }
            else if("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = getDocumentId(context, uri);
                // Only the row id after the colon is used, looked up in the Files collection that
                // spans all media types.
                final String[] split = docId.split(":");
                final String id = split.length > 1 ? split[1] : "";
                if(!Utils.isNullOrEmpty(id)) {
                    final Uri contentUri = MediaStore.Files.getContentUri("external");
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{id};
                    path = getPath(context, contentUri, selection, selectionArgs);
                    if(Utils.isNullOrEmpty(path)) return "";
                    return path;
                }
            }
            else if("com.android.providers.downloads.documents".equals(uri.getAuthority())) {    
                // The whole id is the row number; Long.valueOf throws on a non-numeric id, which
                // the outer catch turns into "".
                final String id = getDocumentId(context, uri);
                if(!Utils.isNullOrEmpty(id)) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getPath(context, contentUri, null, null);
                    if(Utils.isNullOrEmpty(path)) return "";
                    return path;
                }
            }
            if("content".equalsIgnoreCase(uri.getScheme())) {
                path = getPath(context, uri, null, null);
                if(Utils.isNullOrEmpty(path)) return "";
                return path;
            }
            else if("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
                if(Utils.isNullOrEmpty(path)) return "";
                return path;
            }
        }
        catch(Exception e) {
            if(AndroidDebug.debuggable) AndroidDebug.debug("getPathFromUri failed:\n" + e.toString());
        }
        return "";
    }

    /**
     * Document URIs and tree URIs use their provider id; any other URI falls back to its last path
     * segment.
     */
    static final String getDocumentId(Context context, Uri uri) {
        if(DocumentsContract.isDocumentUri(context, uri))
            return DocumentsContract.getDocumentId(uri);
        else if(DocumentsContract.isTreeUri(uri))
            return DocumentsContract.getTreeDocumentId(uri);
        else
            return uri.getLastPathSegment();
    }

    static final String getExternalStorageDirectoryDocumentsOrDef(String def) {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOCUMENTS;
    }
}
