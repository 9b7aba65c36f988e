/*
 * Routes Android activity results back to callbacks registered under string keys, and builds JSON
 * descriptions of files picked through content URIs. onActivityResult picks a branch by request
 * code and by whether the result was RESULT_OK. Each branch computes a string, stores it on the
 * listener with setResult, then calls invoke with the same key. The static Tag map carries
 * per-request options such as encoding, text to save, resultIsJson or a session ID; they are
 * stored before an activity is launched and read back here when its result arrives. The file-info
 * builders resolve a path, read a content-provider row, translate its columns through
 * setToResJson, then fill any gaps from media metadata and the file system.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final public class AndroidResults {
	
	/**
	 * Values are stored as Object, so every reader casts and falls back to a default when the key
	 * is absent, the value is null or the cast fails.
	 */
	private static final Map<String, Object> Tag = new HashMap<>();
	/**
	 * One callback per key; putting a second callback under the same key replaces the first, and
	 * within this class dispose is called only from release.
	 */
	private static final Map<String, UnityCallback> ResultListeners = new HashMap<>();
	/**
	 * Volatile, so a write from one thread is visible to the thread handling request code 90; code
	 * 90 results are reported only while this is true, and deviceCredentialsSessionClose resets
	 * it.
	 */
	static volatile boolean deviceCredentialsShowing = false;
	
	/**
	 * Every callback is disposed before the map is cleared; afterwards setResult and invoke do
	 * nothing for any key until listeners are added again.
	 */
	static final void release() {
		for(Map.Entry<String, UnityCallback> entry : ResultListeners.entrySet()) {
			entry.getValue().dispose();
		}
		ResultListeners.clear();
		Tag.clear();
	}
	
	static final void setTag(final String key, final Object value) {
		Tag.put(key, value);
	}

	@SuppressWarnings("unchecked")
	static final Map<String, Object> getMapTag(String key) {
		// A fresh empty map comes back when nothing usable is stored, so callers can chain
		// getTagValue without a null check; that map is not put back into Tag.
		return getMapTag(key, createEmptyMapTag());
	}
	
	@SuppressWarnings("unchecked")
	static final Map<String, Object> getMapTag(String key, Map<String, Object> defaultValue) {
		if(Tag.containsKey(key)) {
			try {
				// The cast is unchecked: a non-Map value throws ClassCastException, which is
				// swallowed so defaultValue is returned, while a Map with other key types passes
				// unnoticed.
				Map<String, Object> value = (Map<String, Object>) Tag.get(key);
				if(value != null) {
					return value;
				}
			}
			catch(Exception e) {}
		}
		return defaultValue;
	}
	
	static Map<String, Object> createEmptyMapTag() {
		return new HashMap<>();
	}
	
	/**
	 * Defaults for the save-text request: empty text and UTF-8, used when no RESULTS_SAVE_TEXT map
	 * was tagged.
	 */
	static Map<String, Object> createDefaultTagSaveText() {
		return new HashMap<String, Object>() {{
			put("text", "");
			put("encoding", "UTF-8");
		}};
	}
	
	static final boolean getBooleanTag(String key, boolean defaultValue) {
		if(Tag.containsKey(key)) {
			try {
				// Unboxing cast: a stored Boolean is returned, a stored null throws
				// NullPointerException and any other type throws ClassCastException; both are
				// caught and defaultValue is returned.
				return (boolean) Tag.get(key);
			}
			catch(Exception e) {}
		}
        return defaultValue;
	}
	
	/**
	 * No cast happens here, and a stored null counts as missing; callers cast the result
	 * themselves, so code 90 throws inside its try if a non-String session ID was tagged.
	 */
	static final Object getTag(String key, Object defaultValue) {
		if(Tag.containsKey(key)) {
			Object value = Tag.get(key);
			if(value != null) {
				return value;
			}
		}
		return defaultValue;
	}
	
	/**
	 * A null map, a missing key and a null value all yield defaultValue; the caller's cast still
	 * needs the right type, so a String "true" under resultIsJson makes the (boolean) cast throw.
	 */
	static final Object getTagValue(Map<String, Object> map, String key, Object defaultValue) {
		if(map != null && map.containsKey(key)) {
			Object value = map.get(key);
			if(value != null) {
				return value;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Only stores the payload; nothing runs until invoke is called with the same key, and when no
	 * listener is registered the value is dropped.
	 */
	static final void setResult(String key, String returnValue) {
		if(ResultListeners.containsKey(key)) {
			ResultListeners.get(key).returnValue = returnValue;
		}
	}
	
	/**
	 * A script registers its receiver for a RESULTS_... or ERROR_... key here.
	 */
	static final void addListener(String key, UnityCallback callback) {
		ResultListeners.put(key, callback);
	}
	
	/**
	 * The callback is removed without dispose being called.
	 */
	static final void removeListener(String key) {
		if(ResultListeners.containsKey(key)) {
			ResultListeners.remove(key);
		}
	}
	
	/**
	 * Runs synchronously on the caller's thread; a key with no listener is ignored, so its result
	 * is lost.
	 */
	static final void invoke(String key) {
		if(ResultListeners.containsKey(key)) {
			ResultListeners.get(key).invoke();
		}
	}
	
	/**
	 * Builds index-aligned lists of provider-style column names and MediaMetadataRetriever keys,
	 * only for fields still missing or non-positive, so the path is queried at most once. The
	 * names use provider form (mime_type) because setToResJson maps them to JSON keys (mimeType).
	 * Example: width 400 and duration 0 request only duration plus any empty mimeType, title or
	 * artist. Width and height are requested together whenever width alone is bad.
	 */
	static final void addMetadataToResJsonVideo(final String path, final JSONObject json) {
		final List<String> metadataKeyList = new ArrayList<>();
		final List<Integer> metadataValueList = new ArrayList<>();
		
		if(Utils.isNullOrZeroOrNegative(json, "width")) {
			metadataKeyList.add("width");
			metadataKeyList.add("height");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		}
		if(Utils.isNullOrZeroOrNegativeLong(json, "duration")) {
			metadataKeyList.add("duration");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
		}
		if(Utils.isNullOrEmpty(json, "mimeType")) {
			metadataKeyList.add("mime_type");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		}
		if(Utils.isNullOrEmpty(json, "title")) {
			metadataKeyList.add("title");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
		}
		if(Utils.isNullOrEmpty(json, "artist")) {
			metadataKeyList.add("artist");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		}
		// Skipped when nothing is missing; the two arrays are passed side by side, so every add to
		// one list needs a matching add to the other at the same index.
		if(metadataKeyList.size() > 0) {
			setToResJson(AndroidFile.getMetadata(path, metadataKeyList.toArray(new String[metadataKeyList.size()]), Utils.toIntArray(metadataValueList)), json);
		}
	}
	
	/**
	 * Same scheme as the video version, without width and height.
	 */
	static final void addMetadataToResJsonAudio(final String path, final JSONObject json) {
		final List<String> metadataKeyList = new ArrayList<>();
		final List<Integer> metadataValueList = new ArrayList<>();
		
		if(Utils.isNullOrZeroOrNegativeLong(json, "duration")) {
			metadataKeyList.add("duration");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
		}
		if(Utils.isNullOrEmpty(json, "mimeType")) {
			metadataKeyList.add("mime_type");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		}
		if(Utils.isNullOrEmpty(json, "title")) {
			metadataKeyList.add("title");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
		}
		if(Utils.isNullOrEmpty(json, "artist")) {
			metadataKeyList.add("artist");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		}
		if(metadataKeyList.size() > 0) {
			setToResJson(AndroidFile.getMetadata(path, metadataKeyList.toArray(new String[metadataKeyList.size()]), Utils.toIntArray(metadataValueList)), json);
		}
	}
	
	/**
	 * Only the MIME type is looked up for generic files.
	 */
	static final void addMetadataToResJsonFile(final String path, final JSONObject json) {
		final List<String> metadataKeyList = new ArrayList<>();
		final List<Integer> metadataValueList = new ArrayList<>();
		
		if(Utils.isNullOrEmpty(json, "mimeType")) {
			metadataKeyList.add("mime_type");
			metadataValueList.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		}
		if(metadataKeyList.size() > 0) {
			setToResJson(AndroidFile.getMetadata(path, metadataKeyList.toArray(new String[metadataKeyList.size()]), Utils.toIntArray(metadataValueList)), json);
		}
	}
	
	/**
	 * Every column named here must be one that setToResJson recognizes, or its value is silently
	 * dropped; the video query adds duration, title, artist and is_360_video to the common
	 * columns.
	 */
	static final Map<String, String> getDataFromDBForGalleryVideo(final Context context, final Uri uri) {
		return AndroidContentProvider.getRow(context, uri,
			new String[]{
				"_data",
				"_display_name",
				"width",
				"height",
				"_size",
				"mime_type",
				"duration",
				"title",
				"artist",
				"is_360_video"
			}
		);
	}
	
	/**
	 * Images add orientation, which setToResJson sets to 0 when the row holds an empty value.
	 */
	static final Map<String, String> getDataFromDBForGallery(final Context context, final Uri uri) {
		return AndroidContentProvider.getRow(context, uri,
			new String[]{
				"_data",
				"_display_name",
				"width",
				"height",
				"_size",
				"mime_type",
				"orientation"
			}
		);
	}
	
	static final Map<String, String> getDataFromDBForAudio(final Context context, final Uri uri) {
		return AndroidContentProvider.getRow(context, uri,
			new String[]{
				"_data",
				"_display_name",
				"_size",
				"mime_type",
				"duration",
				"title",
				"artist"
			}
		);
	}
	
	static final Map<String, String> getDataFromDBForFile(final Context context, final Uri uri) {
		return AndroidContentProvider.getRow(context, uri,
			new String[]{
				"_data",
				"_display_name",
				"_size",
				"mime_type"
			}
		);
	}
	
	/**
	 * Returns false only for request codes it does not handle, so the caller can pass those on;
	 * every handled code returns true, including results reported as errors.
	 */
	static final boolean onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
		// Every resultCode other than RESULT_OK goes to the second switch, which tells
		// RESULT_CANCELED apart from other codes and appends the number otherwise, e.g.
		// "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = 5".
		if(resultCode == Activity.RESULT_OK) {
			//RESULT_OK
			switch (requestCode) {
				case 1 : {
					//RECOGNITION
					if(data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
						// Candidate phrases are joined with newlines, e.g. ["hello", "hallo"]
						// becomes "hello\nhallo"; without that extra nothing is reported at all.
						ArrayList<String> listResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						setResult("RESULTS_RECOGNITION", Utils.join("\n", listResult));
						invoke("RESULTS_RECOGNITION");
					}
					break;
				}
				case 35 : {
					//RESULTS_LOAD_TEXT
					try {
						// Encoding comes from the RESULTS_LOAD_TEXT tag map with UTF-8 as
						// fallback; a null text is reported as an empty string, not as an error.
						Uri uri = data.getData();
						//load text
						String text = AndroidFile.loadTextUri(
							context,
							uri,
							(String) getTagValue(
								getMapTag("RESULTS_LOAD_TEXT"),
								"encoding",
								"UTF-8"
							)
						);
						setResult("RESULTS_LOAD_TEXT", text != null ? text : "");
						invoke("RESULTS_LOAD_TEXT");
					}
					catch(Exception e) {
						// e.toString() includes the exception class name, whereas the document
						// cases send e.getMessage(), which can be null.
						setResult("ERROR_LOAD_TEXT_UNKOWN", e.toString());
						invoke("ERROR_LOAD_TEXT_UNKOWN");
					}
					break;
				}
				case 40 : {
					//RESULTS_CREATE_DOCUMENT
					final Uri uri = data.getData();
					try {
						// Any exception from here on lands in the catch, which reports
						// getMessage() and deletes the document only if it reads exactly 0 bytes.
						AndroidContentProvider.addPersistablePermission(context, data, uri);
						final JSONObject resJson = getFileInfo(context, uri);
						String path = (
							///// `/storage/emulated/0/Pictures/photo.jpg` 
							!Utils.isNullOrEmpty(resJson, "path")
							? resJson.getString("path")
							: ""
						);
						// resultIsJson selects between sending the whole JSON and sending only the
						// path.
						final boolean resultIsJson = (boolean)getTagValue(getMapTag("RESULTS_CREATE_DOCUMENT"), "resultIsJson", false);
						
						// The error is invoked before the size check, and only a size of exactly 0
						// triggers deletion; a negative size from getFileSizeOrNegative leaves the
						// file in place.
						if(Utils.isNullOrEmpty(path)) {
							//Fail to get path
							setResult("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE");
							invoke("ERROR_CREATE_DOCUMENT");
							if(AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0) {
								//the file was created but is empty, it is deleted
								deleteFile(context, uri);
							}
							// Returns straight away, skipping the break, since the code is
							// handled.
							return true;
						}
						// A path such as "/mnt/media/x.txt" fails this prefix test and is reported
						// as write access denied even though the document was created.
						if(!path.startsWith("/storage/emulated/")) {
							//The external storage was not specified, so the file is deleted if empty
							setResult("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
							invoke("ERROR_CREATE_DOCUMENT");
							if(AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0) {
								//the file was created but is empty, it is deleted
								deleteFile(context, uri);
							}
							return true;
						}
						if(resultIsJson) {
							setResult("RESULTS_CREATE_DOCUMENT", resJson.toString());
							invoke("RESULTS_CREATE_DOCUMENT");
						}
						else {
							setResult("RESULTS_CREATE_DOCUMENT", resJson.getString("path"));
							invoke("RESULTS_CREATE_DOCUMENT");
						}
					}
					catch(Exception e) {
						setResult("ERROR_CREATE_DOCUMENT", e.getMessage());
						invoke("ERROR_CREATE_DOCUMENT");
						if(AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0) {
							//the file was created but is empty, it is deleted
							deleteFile(context, uri);
						}
					}
					break;
				}
				case 45 : {
					//ACTIVITY_RESULT_SAVE_TEXT
					final Uri uri = data.getData();
					try {
						AndroidContentProvider.addPersistablePermission(context, data, uri);
						// Text and encoding come from the tagged map, or from
						// createDefaultTagSaveText when none was set.
						final Map<String, Object> mapTag = getMapTag("RESULTS_SAVE_TEXT", createDefaultTagSaveText());
						AndroidFile.saveTextUri(
							context,
							uri,
							(String) getTagValue(mapTag, "text", ""),
							(String) getTagValue(mapTag, "encoding", "UTF-8")
						);
						// A document that reads exactly 0 bytes after saving is deleted and
						// reported as an error instead of a success.
						if(checkSizeZeroAndDeleteFile(context, uri)) {
							setResult("ERROR_SAVE_TEXT_UNKOWN", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
							invoke("ERROR_SAVE_TEXT_UNKOWN");
						}
						else {
							// Success sends the provider's display name, not a path.
							setResult("RESULTS_SAVE_TEXT", AndroidContentProvider.getFileName(context, uri));
							invoke("RESULTS_SAVE_TEXT");
						}
					}
					catch(Exception e) {
						setResult("ERROR_SAVE_TEXT_UNKOWN", e.toString());
						invoke("ERROR_SAVE_TEXT_UNKOWN");
						//Delete the file if it is 0
						checkSizeZeroAndDeleteFile(context, uri);
					}
					break;
				}
				case 50 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_TREE
					try {
						Uri uri = data.getData();
						String path = AndroidContentProvider.getPathFromUri(context, uri);
						// The JSON switch is a plain Boolean tag read with getBooleanTag, not a
						// resultIsJson entry in a map as for codes 30 and 40.
						if(getBooleanTag("RESULTS_OPEN_DOCUMENT_TREE", false)) {
							final JSONObject resJson = new JSONObject();
							///// `/storage/emulated/0/Pictures`
							resJson.put("path", path);
							resJson.put("uri", uri.toString());
							resJson.put("decodedUri", Uri.decode(uri.toString()));
							resJson.put("fileUri", AndroidContentProvider.getContentURI(context, path));
							resJson.put("name", getFileName(context, uri, path));
							setResult("RESULTS_OPEN_DOCUMENT_TREE", resJson.toString());
							invoke("RESULTS_OPEN_DOCUMENT_TREE");
						}
						else {
							if(!Utils.isNullOrEmpty(path)) {
								setResult("RESULTS_OPEN_DOCUMENT_TREE", path);
								invoke("RESULTS_OPEN_DOCUMENT_TREE");
							}
							else {
								setResult("ERROR_OPEN_DOCUMENT_TREE", "ERROR_OPEN_FOLDER_GET_PATH_FAILURE");
								invoke("ERROR_OPEN_DOCUMENT_TREE");
							}
						}
					}
					catch(Exception e) {
						setResult("ERROR_OPEN_DOCUMENT_TREE", e.getMessage());
						invoke("ERROR_OPEN_DOCUMENT_TREE");
					}
					break;
				}
				case 30 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT
					try {
						// No persistable permission is taken here, unlike codes 40 and 45.
						final JSONObject resJson = getFileInfo(context, data.getData());
						final boolean resultIsJson = (boolean)getTagValue(getMapTag("RESULTS_OPEN_DOCUMENT"), "resultIsJson", false);
						if(resultIsJson) {
							setResult("RESULTS_OPEN_DOCUMENT", resJson.toString());
							invoke("RESULTS_OPEN_DOCUMENT");
						}
						else {
							if(!Utils.isNullOrEmpty(resJson, "path")) {
								setResult("RESULTS_OPEN_DOCUMENT", resJson.getString("path"));
								invoke("RESULTS_OPEN_DOCUMENT");
							}
							else {
								setResult("ERROR_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE");
								invoke("ERROR_OPEN_DOCUMENT");
							}
						}
					}
					catch(Exception e) {
						setResult("ERROR_OPEN_DOCUMENT", e.getMessage());
						invoke("ERROR_OPEN_DOCUMENT");
					}
					break;
				}
				case 31 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_IMAGE
					try {
						//RESULTS_OPEN_DOCUMENT_IMAGE
						setResult("RESULTS_OPEN_DOCUMENT_IMAGE", getImageInfo(context, data.getData()).toString());
						invoke("RESULTS_OPEN_DOCUMENT_IMAGE");
					}
					catch(Exception e) {
						setResult("ERROR_OPEN_DOCUMENT_IMAGE", e.getMessage());
						invoke("ERROR_OPEN_DOCUMENT_IMAGE");
					}
					break;
				}
				case 32 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_VIDEO
					try {
						setResult("RESULTS_OPEN_DOCUMENT_VIDEO", getVideoInfo(context, data.getData()).toString());
						invoke("RESULTS_OPEN_DOCUMENT_VIDEO");
					}
					catch(Exception e) {
						setResult("ERROR_OPEN_DOCUMENT_VIDEO", e.getMessage());
						invoke("ERROR_OPEN_DOCUMENT_VIDEO");
					}
					break;
				}
				case 33 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_AUDIO
					try {
						setResult("RESULTS_OPEN_DOCUMENT_AUDIO", getAudioInfo(context, data.getData()).toString());
						invoke("RESULTS_OPEN_DOCUMENT_AUDIO");
					}
					catch(Exception e) {
						setResult("ERROR_OPEN_DOCUMENT_AUDIO", e.getMessage());
						invoke("ERROR_OPEN_DOCUMENT_AUDIO");
					}
					break;
				}
				case 20 : {
					//RESULTS_GALLERY
					try {
						final JSONObject resJson = getImageInfo(context, data.getData());
						// A gallery pick without a resolvable path is reported as an error instead
						// of sending partial JSON.
						if(!Utils.isNullOrEmpty(resJson, "path")) {
							setResult("RESULTS_GALLERY", resJson.toString());
							invoke("RESULTS_GALLERY");
						}
						else {
							setResult("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_GET_PATH_FAILURE");
							invoke("ERROR_GALLERY_UNKNOWN");
						}
					}
					catch(Exception e) {
						setResult("ERROR_GALLERY_UNKNOWN", e.getMessage());
						invoke("ERROR_GALLERY_UNKNOWN");
					}
					break;
				}
				case 21 : {
					//RESULTS_GALLERY_VIDEO
					try {
						final JSONObject resJson = getVideoInfo(context, data.getData());
						if(!Utils.isNullOrEmpty(resJson, "path")) {
							setResult("RESULTS_GALLERY_VIDEO", resJson.toString());
							invoke("RESULTS_GALLERY_VIDEO");
						}
						else {
							setResult("ERROR_GALLERY_VIDEO_UNKNOWN", "ERROR_GALLERY_GET_PATH_FAILURE");
							invoke("ERROR_GALLERY_VIDEO_UNKNOWN");
						}
					}
					catch(Exception e) {
						setResult("ERROR_GALLERY_VIDEO_UNKNOWN", e.getMessage());
						invoke("ERROR_GALLERY_VIDEO_UNKNOWN");
					}
					break;
				}
				case 11 : {
					//RESULTS_BLUETOOTH_ENABLE
					setResult("RESULTS_BLUETOOTH_ENABLE", "SUCCESS_BLUETOOTH_ENABLE");
					invoke("RESULTS_BLUETOOTH_ENABLE");
					break;
				}
				case 10 : {
					//RESULTS_WIFI_SETTINGS
					setResult("RESULTS_WIFI_SETTINGS", "SUCCESS_WIFI_SETTINGS");
					invoke("RESULTS_WIFI_SETTINGS");
					break;
				}
				case IntentIntegrator.REQUEST_CODE : {
					try {
						// parseActivityResult returns null for a non-matching request code; the
						// break inside the inner if leaves the switch and skips the empty-result
						// fallback below.
						final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
						if(result != null) {
							if(result.getContents() != null) {
								setResult("RESULTS_QR_ZXING", result.getContents());
								invoke("RESULTS_QR_ZXING");
								
								//break and return
								break;
							}
						}
					}
					catch(Exception e) {}
					// Reached when parsing threw, returned null or found no contents, so the
					// listener always gets a value, with an empty string meaning nothing was read.
					setResult("RESULTS_QR_ZXING", "");
					invoke("RESULTS_QR_ZXING");
					break;
				}
				case 90 : {
					// Reports only while the flag is set and a non-empty session ID was tagged;
					// the session is closed afterwards in every case, even when nothing was
					// reported.
					if(deviceCredentialsShowing) {
						try {
							//RESULTS_CONFIRM_DEVICE_CREDENTIALS
							final String sessionID = (String)getTag("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
							if(!Utils.isNullOrEmpty(sessionID)) {
								final JSONObject json = new JSONObject();
								json.put("status", "SUCCESS_CREDENTIALS");
								json.put("sessionID", sessionID);
								setResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", json.toString());
								invoke("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
							}
						}
						catch(Exception e) {}
					}
					// Closing clears the tag and removes the listener, so a second code 90 result
					// finds the flag false and reports nothing.
					deviceCredentialsSessionClose();
					break;
				}
				default:
					return false;
			}
		}
		else {
			// Canceled
			switch (requestCode) {
				// A cancelled recognition reports nothing; its listener is never invoked.
				case 1 : {
					//RECOGNITION
					break;
				}
				case 35 : {
					//RESULTS_LOAD_TEXT
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_LOAD_TEXT = 0
						setResult("ERROR_LOAD_TEXT_UNKOWN", "CANCEL_LOAD_TEXT");
					}
					else {
						//etc
						setResult("ERROR_LOAD_TEXT_UNKOWN", "ERROR_LOAD_TEXT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_LOAD_TEXT_UNKOWN");
					break;
				}
				case 40 : {
					//RESULTS_CREATE_DOCUMENT
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_CREATE_DOCUMENT = 0
						setResult("ERROR_CREATE_DOCUMENT", "CANCEL_CREATE_DOCUMENT");
					}
					else {
						//etc
						setResult("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_CREATE_DOCUMENT");
					break;
				}
				case 45 : {
					//RESULTS_SAVE_TEXT
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_SAVE_TEXT = 0
						setResult("ERROR_SAVE_TEXT_UNKOWN", "CANCEL_SAVE_TEXT");
					}
					else {
						//etc
						setResult("ERROR_SAVE_TEXT_UNKOWN", "ERROR_SAVE_TEXT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_SAVE_TEXT_UNKOWN");
					break;
				}
				case 50 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_TREE
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_OPEN_FOLDER = 0
						setResult("ERROR_OPEN_DOCUMENT_TREE", "CANCEL_OPEN_FOLDER");
					}
					else {
						//etc
						setResult("ERROR_OPEN_DOCUMENT_TREE", "ERROR_OPEN_FOLDER_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_OPEN_DOCUMENT_TREE");
					break;
				}
				case 30 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_OPEN_DOCUMENT = 0
						setResult("ERROR_OPEN_DOCUMENT", "CANCEL_OPEN_DOCUMENT");
					}
					else {
						//etc
						setResult("ERROR_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_OPEN_DOCUMENT");
					break;
				}
				case 31 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_IMAGE
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_OPEN_DOCUMENT = 0
						setResult("ERROR_OPEN_DOCUMENT_IMAGE", "CANCEL_OPEN_DOCUMENT");
					}
					else {
						//etc
						setResult("ERROR_OPEN_DOCUMENT_IMAGE", "ERROR_OPEN_DOCUMENT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_OPEN_DOCUMENT_IMAGE");
					break;
				}
				case 32 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_VIDEO
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_OPEN_DOCUMENT = 0
						setResult("ERROR_OPEN_DOCUMENT_VIDEO", "CANCEL_OPEN_DOCUMENT");
					}
					else {
						//etc
						setResult("ERROR_OPEN_DOCUMENT_VIDEO", "ERROR_OPEN_DOCUMENT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_OPEN_DOCUMENT_VIDEO");
					break;
				}
				case 33 : {
					//ACTIVITY_RESULT_OPEN_DOCUMENT_AUDIO
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_OPEN_DOCUMENT = 0
						setResult("ERROR_OPEN_DOCUMENT_AUDIO", "CANCEL_OPEN_DOCUMENT");
					}
					else {
						//etc
						setResult("ERROR_OPEN_DOCUMENT_AUDIO", "ERROR_OPEN_DOCUMENT_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_OPEN_DOCUMENT_AUDIO");
					break;
				}
				case 20 : {
					//RESULTS_GALLERY
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_GALLERY = 0
						setResult("ERROR_GALLERY_UNKNOWN", "CANCEL_GALLERY");
					}
					else {
						//etc
						setResult("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_UNKNOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_GALLERY_UNKNOWN");
					break;
				}
				case 21 : {
					//RESULTS_GALLERY_VIDEO
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_GALLERY = 0
						setResult("ERROR_GALLERY_VIDEO_UNKNOWN", "CANCEL_GALLERY");
					}
					else {
						//etc
						setResult("ERROR_GALLERY_VIDEO_UNKNOWN", "ERROR_GALLERY_UNKNOWN" + ", resultCode = " + resultCode);
					}
					invoke("ERROR_GALLERY_VIDEO_UNKNOWN");
					break;
				}
				case 11 : {
					//RESULTS_BLUETOOTH_ENABLE
					if(resultCode == Activity.RESULT_CANCELED) {
						//CANCEL_BLUETOOTH_ENABLE = 0
						setResult("RESULTS_BLUETOOTH_ENABLE", "CANCEL_BLUETOOTH_ENABLE");
					}
					else {
						//etc
						setResult("RESULTS_BLUETOOTH_ENABLE", "ERROR_BLUETOOTH_ENABLE_UNKOWN" + ", resultCode = " + resultCode);
					}
					invoke("RESULTS_BLUETOOTH_ENABLE");
					break;
				}
				case 10 : {
					//RESULTS_WIFI_SETTINGS
					if(resultCode == Activity.RESULT_CANCELED) {
						//CLOSED_WIFI_SETTINGS = 0
						setResult("RESULTS_WIFI_SETTINGS", "CLOSED_WIFI_SETTINGS");
					}
					else {
						//etc
						setResult("RESULTS_WIFI_SETTINGS", "ERROR_WIFI_SETTINGS_UNKNOWN" + ", resultCode = " + resultCode);
					}
					invoke("RESULTS_WIFI_SETTINGS");
					break;
				}
				// Cancelling sends the same empty string as a failed scan, so the listener cannot
				// tell the two apart.
				case IntentIntegrator.REQUEST_CODE : {
					//RESULTS_QR_ZXING
					setResult("RESULTS_QR_ZXING", "");
					invoke("RESULTS_QR_ZXING");
					break;
				}
				case 90 : {
					if(deviceCredentialsShowing) {
						try {
							//RESULTS_CONFIRM_DEVICE_CREDENTIALS
							final String sessionID = (String)getTag("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
							if(!Utils.isNullOrEmpty(sessionID)) {
								final JSONObject json = new JSONObject();
								// Any non-OK result code is reported as UNAUTHORIZED_CREDENTIALS
								// for the tagged session.
								json.put("status", "UNAUTHORIZED_CREDENTIALS");
								json.put("sessionID", sessionID);
								setResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", json.toString());
								invoke("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
							}
						}
						catch(Exception e) {}
					}
					deviceCredentialsSessionClose();
					break;
				}
				default:
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Works in two stages: column name to a small index, then index to JSON key with type
	 * conversion. Each entry has its own try, so a bad number skips only that key. Example:
	 * {"_display_name":"photo.jpg","width":"400","orientation":""} sets name to "photo.jpg", width
	 * to 400, and orientation to 0 unless it is already present. Non-empty values overwrite keys
	 * already in resJson.
	 */
	static final void setToResJson(Map<String, String> resMap, final JSONObject resJson) {
		if(resMap == null || resJson == null) return;
		
		for(Map.Entry<String, String> entry : resMap.entrySet()) {
			try {
				// Stays -1 for columns no case names, so the second switch skips them.
				int num = -1;
				//check values
				if(!Utils.isNullOrEmpty(entry.getValue())) {
					//values is not empty
					
					switch(entry.getKey()) {
						case "_data" : {
							num = 0;
							break;
						}
						case "_display_name" : {
							num = 1;
							break;
						}
						case "width" : {
							num = 2;
							break;
						}
						case "height" : {
							num = 3;
							break;
						}
						case "_size" : {
							num = 4;
							break;
						}
						case "mime_type" : {
							num = 5;
							break;
						}
						case "orientation" : {
							num = 6;
							break;
						}
						case "duration" : {
							num = 7;
							break;
						}
						case "title" : {
							num = 8;
							break;
						}
						case "artist" : {
							num = 9;
							break;
						}
						case "is_360_video" : {
							num = 10;
							break;
						}
						case "video_codec_info" : {
							num = 11;
							break;
						}
						case "audio_codec_info" : {
							num = 12;
							break;
						}
					} /** end switch **/
					
					switch(num) {
						case 0 : {
							///// `/storage/emulated/0/Pictures/photo.jpg` 
							resJson.put("path", entry.getValue());
							break;
						}
						case 1 : {
							///// `photo.jpg` 
							resJson.put("name", entry.getValue());
							break;
						}
						case 2 : {
							///// 400
							resJson.put("width", Integer.parseInt(entry.getValue()));
							break;
						}
						case 3 : {
							///// 800
							resJson.put("height", Integer.parseInt(entry.getValue()));
							break;
						}
						case 4 : {
							///// 15000
							resJson.put("size", Long.parseLong(entry.getValue()));
							break;
						}
						case 5 : {
							///// `image/jpeg`
							resJson.put("mimeType", entry.getValue());
							break;
						}
						case 6 : {
							///// 0°～270°
							resJson.put("orientation", Integer.parseInt(entry.getValue()));
							break;
						}
						case 7 : {
							///// duration
							resJson.put("duration", Long.parseLong(entry.getValue()));
							break;
						}
						case 8 : {
							///// title
							resJson.put("title", entry.getValue());
							break;
						}
						case 9 : {
							///// artist
							final String artist = entry.getValue();
							// The "<unknown>" placeholder is dropped, in any letter case, so
							// artist stays absent and the metadata step can still fill it.
							if(!artist.toLowerCase().equals("<unknown>")) {
								resJson.put("artist", artist);
							}
							break;
						}
						case 10 : {
							///// is360video
							resJson.put("is360video", entry.getValue().equals("1"));
							break;
						}
						case 11 : {
							resJson.put("videoCodec", entry.getValue());
							break;
						}
						case 12 : {
							resJson.put("audioCodec", entry.getValue());
							break;
						}
					} /** end switch **/
				}
				else {
					//values is empty
					
					switch(entry.getKey()) {
						case "_data" : {
							num = 0;
							break;
						}
						case "orientation" : {
							num = 1;
							break;
						}
						case "is_360_video" : {
							num = 2;
							break;
						}
					}
					
					// An empty _data maps to a case that writes nothing, so a path already put
					// from getPathFromUri is not overwritten with an empty value.
					switch(num) {
						case 0 : {
							///// `/storage/emulated/0/Pictures/photo.jpg` 
							break;
						}
						case 1 : {
							///// `set 0`
							if(!resJson.has("orientation") || resJson.get("orientation") == null) resJson.put("orientation", 0);
							break;
						}
						case 2 : {
							///// `set false`
							if(!resJson.has("is360video") || resJson.get("is360video") == null) resJson.put("is360video", false);
							break;
						}
					} /** end switch **/
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Puts the uri first, then the path from the provider; if a "file" media URI exists for that
	 * path, the row is read from it, otherwise from the original uri. After that, name, MIME type
	 * and size are filled only where still missing. Exceptions are passed to the caller, which
	 * reports them.
	 */
	static final JSONObject getFileInfo(final Context context, final Uri uri) throws Exception {
		//jsonのposition
		final JSONObject resJson = new JSONObject();
		//fileのpath
		resJson.put("uri", uri.toString());
		resJson.put("decodedUri", Uri.decode(uri.toString()));
		String path = AndroidContentProvider.getPathFromUri(context, uri);
		// org.json drops the key when path is null, so the JSON can lack "path" entirely.
		resJson.put("path", path);
		//fileのuri
		final Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
		if(fileUri != null) {
			//databaseから情報を取得
			resJson.put("fileUri", fileUri.toString());
			setToResJson(getDataFromDBForFile(context, fileUri), resJson);
		}
		else {
			//databaseから情報を取得
			setToResJson(getDataFromDBForFile(context, uri), resJson);
			// The row's _data replaces the path only when the provider gave none, e.g. "" and
			// "/storage/emulated/0/Download/a.txt" gives the latter, which enables the steps
			// below.
			if(Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, "path")) {
				path = resJson.getString("path");
			}
		}
		// Without a path, the JSON holds only the uri fields and the provider row's values.
		if(!Utils.isNullOrEmpty(path)) {
			//pathが取得できているので、その他のデータに関して取得する
			if(Utils.isNullOrEmpty(resJson, "name")) {
				//nameがなければ取得する
				resJson.put("name", AndroidFile.getFileName(path));
			}
			
			//android.mediastore metadataを要求し、存在しないものに関して取得する
			addMetadataToResJsonFile(path, resJson);
			
			// A size of "0" from the provider is replaced by a file-system lookup.
			if(Utils.isNullOrZeroOrNegativeLong(resJson, "size")) {
				//sizeが0 or 空 or 未定義 <= 0ならば取得する
				resJson.put("size", AndroidFile.getFileSize(path));
			}
		}
		return resJson;
	}
	
	/**
	 * Same flow as getFileInfo with audio columns; it also adds audioUri when one exists and asks
	 * the retriever for duration, MIME type, title and artist.
	 */
	static final JSONObject getAudioInfo(final Context context, final Uri uri) throws Exception {
		//jsonのposition
		final JSONObject resJson = new JSONObject();
		//fileのpath
		resJson.put("uri", uri.toString());
		resJson.put("decodedUri", Uri.decode(uri.toString()));
		String path = AndroidContentProvider.getPathFromUri(context, uri);
		resJson.put("path", path);
		//fileのuri
		final Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
		if(fileUri != null) {
			//databaseから情報を取得
			resJson.put("fileUri", fileUri.toString());
			setToResJson(getDataFromDBForAudio(context, fileUri), resJson);
		}
		else {
			//databaseから情報を取得
			setToResJson(getDataFromDBForAudio(context, uri), resJson);
			if(Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, "path")) {
				path = resJson.getString("path");
			}
		}
		if(!Utils.isNullOrEmpty(path)) {
			//pathが取得できているので、その他のデータに関して取得する
			if(Utils.isNullOrEmpty(resJson, "name")) {
				//nameがなければ取得する
				resJson.put("name", AndroidFile.getFileName(path));
			}
			
			//audio uriがあれば取得する
			Uri audioUri = AndroidContentProvider.getMediaURIFromPath(context, path, "audio");
			if(audioUri != null) {
				resJson.put("audioUri", audioUri.toString());
			}
			
			//android.mediastore metadataを要求し、存在しないものに関して取得する
			addMetadataToResJsonAudio(path, resJson);
			
			if(Utils.isNullOrZeroOrNegativeLong(resJson, "size")) {
				//sizeが0 or 空 or 未定義 <= 0ならば取得する
				resJson.put("size", AndroidFile.getFileSize(path));
			}
		}
		return resJson;
	}
	
	/**
	 * Same flow with video columns; videoUri is added when found, and the retriever fills width,
	 * height, duration and text fields still missing.
	 */
	static final JSONObject getVideoInfo(final Context context, final Uri uri) throws Exception {
		//jsonのposition
		final JSONObject resJson = new JSONObject();
		//fileのpath
		resJson.put("uri", uri.toString());
		resJson.put("decodedUri", Uri.decode(uri.toString()));
		String path = AndroidContentProvider.getPathFromUri(context, uri);
		resJson.put("path", path);
		//fileのuri
		final Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
		if(fileUri != null) {
			//databaseから情報を取得
			resJson.put("fileUri", fileUri.toString());
			setToResJson(getDataFromDBForGalleryVideo(context, fileUri), resJson);
		}
		else {
			setToResJson(getDataFromDBForGalleryVideo(context, uri), resJson);
			if(Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, "path")) {
				path = resJson.getString("path");
			}
		}
		if(!Utils.isNullOrEmpty(path)) {
			//pathが取得できているので、その他のデータに関して取得する
			if(Utils.isNullOrEmpty(resJson, "name")) {
				//nameがなければ取得する
				resJson.put("name", AndroidFile.getFileName(path));
			}
			
			//video uriがあれば取得する
			Uri videoUri = AndroidContentProvider.getMediaURIFromPath(context, path, "video");
			if(videoUri != null) {
				resJson.put("videoUri", videoUri.toString());
			}
			
			//android.mediastore metadataを要求し、存在しないものに関して取得する
			addMetadataToResJsonVideo(path, resJson);
			
			if(Utils.isNullOrZeroOrNegativeLong(resJson, "size")) {
				//sizeが0 or 空 or 未定義 <= 0ならば取得する
				resJson.put("size", AndroidFile.getFileSize(path));
			}
		}
		return resJson;
	}
	
	/**
	 * Same flow with image columns, but missing dimensions come from AndroidImage.getSize rather
	 * than the retriever, and imageUri is added when found.
	 */
	static final JSONObject getImageInfo(final Context context, final Uri uri) throws Exception {
		//jsonのposition
		final JSONObject resJson = new JSONObject();
		//fileのpath
		resJson.put("uri", uri.toString());
		resJson.put("decodedUri", Uri.decode(uri.toString()));
		String path = AndroidContentProvider.getPathFromUri(context, uri);
		resJson.put("path", path);
		//fileのuri
		final Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
		if(fileUri != null) {
			//databaseから情報を取得
			resJson.put("fileUri", fileUri.toString());
			setToResJson(getDataFromDBForGallery(context, fileUri), resJson);
		}
		else {
			setToResJson(getDataFromDBForGallery(context, uri), resJson);
			if(Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, "path")) {
				path = resJson.getString("path");
			}
		}
		if(!Utils.isNullOrEmpty(path)) {
			//pathが取得できているので、その他のデータに関して取得する
			if(Utils.isNullOrEmpty(resJson, "name")) {
				//nameがなければ取得する
				resJson.put("name", AndroidFile.getFileName(path));
			}
			
			//image uriがあれば取得する
			Uri imageUri = AndroidContentProvider.getMediaURIFromPath(context, path, "image");
			if(imageUri != null) {
				resJson.put("imageUri", imageUri.toString());
			}
			
			//databaseから情報を取得しても0or空or定義なし+マイナスの場合知りたい値を取得してみる
			if(Utils.isNullOrZeroOrNegative(resJson, "width")) {
				//widthが0 or 空 or 未定義 <= 0ならば取得する
				final AndroidImage.Info info = AndroidImage.getSize(path);
				// Width and height are written together, and only when getSize reported no error.
				if(Utils.isNullOrEmpty(info.error)) {
					resJson.put("width", info.width);
					resJson.put("height", info.height);
				}
			}
			
			if(Utils.isNullOrZeroOrNegativeLong(resJson, "size")) {
				//sizeが0 or 空 or 未定義 <= 0ならば取得する
				resJson.put("size", AndroidFile.getFileSize(path));
			}
		}
		return resJson;
	}
	
	/**
	 * Tries three sources in order: the provider's display name, the last name in the path, then
	 * the uri's path segment; it can still return null or empty if all three fail.
	 */
	static String getFileName(Context context, Uri uri, String path) {
		String name = AndroidContentProvider.getFileName(context, uri);
		if(Utils.isNullOrEmpty(name)) {
			//可能であればpathからnameを取得する
			name = AndroidFile.getFileName(path);
			if(Utils.isNullOrEmpty(name)) {
				//それでもわからない場合uriからnameを取得してみる
				name = AndroidContentProvider.getFileNameFromPathSegment(uri);
			}
		}
		return name;
	}
	
	static void deleteFile(Context context, Uri uri) {
		try {
			// Errors are swallowed; callers have already reported the result and only tidy up
			// here.
			AndroidFile.deleteDocument(context, uri);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Returns true only when the size reads exactly 0, even if the deletion then failed silently;
	 * a negative, unknown size leaves the file and returns false.
	 */
	static boolean checkSizeZeroAndDeleteFile(Context context, Uri uri) {
		if(AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0) {
			// Delete the file if it is 0
			deleteFile(context, uri);
			return true;
		}
		return false;
	}
	
	/**
	 * Resets the tag, the listener and the flag together; it runs after every code 90 result,
	 * whatever the outcome.
	 */
	static final void deviceCredentialsSessionClose() {
		//clearConfirmDeviceCredentials
		setTag("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
		removeListener("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
		deviceCredentialsShowing = false;
	}
}
