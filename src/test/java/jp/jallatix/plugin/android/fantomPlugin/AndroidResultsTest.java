/*
 * Each test registers listeners under result keys, hands the activity a result for one request
 * code, and checks the "KEY value" string that reaches Unity. Where the handler sends JSON, that
 * string is parsed. FakeProvider serves the rows behind the picked URIs, and files written to the
 * app's files folder make sizes and contents real. AndroidResults.setTag sets per-key options such
 * as JSON output, the encoding or the text to write. Success goes to the RESULTS_ key; failure or
 * cancellation goes to the paired error key.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each request code's result, handed to the launcher activity as Android hands it, reaching the
 * receiver that a script registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidResultsTest extends LauncherTest {
	/**
	 * This authority is registered in setUp, and FileRulesTest also builds its document URIs from
	 * it.
	 */
	static final String DOCS = "content://test.documents/";

	@Before
	public void setUp() {
		// FakeProvider's maps are static and outlive a test, so they are emptied first. The
		// provider is then registered under the three authorities that the URIs below use.
		FakeProvider.rows.clear();
		FakeProvider.files.clear();
		for(String authority : new String[]{"test.documents", "media", "downloads"}) Robolectric.setupContentProvider(FakeProvider.class, authority);
	}

	/**
	 * Each callback's method is the key itself, so a message reads "Main KEY value" and result()
	 * can strip the "Main " prefix.
	 */
	private static void listen(String... keys) {
		for(String key : keys) AndroidResults.addListener(key, new UnityCallback("Main", key));
	}

	/** Hands a result to the launcher activity; returns the last "KEY value" that reached Unity, or null. */
	private String result(int requestCode, int resultCode, Intent data) {
		// Clearing the log first means only this result's messages are returned. The started
		// intent gives receiveResult a request to answer under this request code.
		ShadowLog.clear();
		activity.startActivityForResult(new Intent(), requestCode);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
		List<String> sent = sent();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).substring("Main ".length());
	}

	private String result(int requestCode, Uri picked) {
		return result(requestCode, RESULT_OK, new Intent().setData(picked));
	}

	/**
	 * Asserts that the message starts with the key and a space, showing the message on failure,
	 * then parses the rest as JSON.
	 */
	private static JSONObject json(String sent, String key) throws Exception {
		assertTrue(sent, sent.startsWith(key + " "));
		return new JSONObject(sent.substring(key.length() + 1));
	}

	/**
	 * The text is stored as UTF-8, so its byte length is the size FakeProvider reports; for
	 * example, "png" gives 3.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void recognitionJoinsResultsByNewlines() {
		listen("RESULTS_RECOGNITION");
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello", "world")));
		assertEquals("RESULTS_RECOGNITION hello\nworld", result(1, RESULT_OK, data));
		assertNull(result(1, RESULT_CANCELED, null));
	}

	@Test
	public void wifiSettings() {
		listen("RESULTS_WIFI_SETTINGS");
		// Request code 10 maps OK and CANCELED to their own statuses. Any other code, here 2,
		// gives an error text that carries the code.
		assertEquals("RESULTS_WIFI_SETTINGS SUCCESS_WIFI_SETTINGS", result(10, RESULT_OK, null));
		assertEquals("RESULTS_WIFI_SETTINGS CLOSED_WIFI_SETTINGS", result(10, RESULT_CANCELED, null));
		assertEquals("RESULTS_WIFI_SETTINGS ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = 2", result(10, 2, null));
	}

	@Test
	public void bluetoothEnable() {
		listen("RESULTS_BLUETOOTH_ENABLE");
		assertEquals("RESULTS_BLUETOOTH_ENABLE SUCCESS_BLUETOOTH_ENABLE", result(11, RESULT_OK, null));
		assertEquals("RESULTS_BLUETOOTH_ENABLE CANCEL_BLUETOOTH_ENABLE", result(11, RESULT_CANCELED, null));
		assertEquals("RESULTS_BLUETOOTH_ENABLE ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode = 2", result(11, 2, null));
	}

	@Test
	public void galleryImageSendsInfoFromTheRow() throws Exception {
		listen("RESULTS_GALLERY", "ERROR_GALLERY_UNKNOWN");
		File image = file("a.png", "png");
		// The row has no name or size column. The name comes from the _data path, the size 3 comes
		// from the file, and the empty orientation becomes 0.
		JSONObject json = json(result(20, FakeProvider.add(DOCS + "1", image, "_data", image.getPath(), "width", "3", "height", "2", "orientation", "")), "RESULTS_GALLERY");
		assertEquals(image.getPath(), json.getString("path"));
		assertEquals("a.png", json.getString("name"));
		assertEquals(3, json.getLong("size"));
		assertEquals(3, json.getInt("width"));
		assertEquals(2, json.getInt("height"));
		assertEquals(0, json.getInt("orientation"));
		// A row without _data cannot give a path, so the failure goes to the error key. A
		// cancellation goes there too.
		assertEquals("ERROR_GALLERY_UNKNOWN ERROR_GALLERY_GET_PATH_FAILURE", result(20, FakeProvider.add(DOCS + "2", null, "_display_name", "b.png")));
		assertEquals("ERROR_GALLERY_UNKNOWN CANCEL_GALLERY", result(20, RESULT_CANCELED, null));
	}

	@Test
	public void galleryVideoFillsWhatTheRowLacksFromMetadata() throws Exception {
		listen("RESULTS_GALLERY_VIDEO", "ERROR_GALLERY_VIDEO_UNKNOWN");
		File video = file("v.mp4", "mp4");
		// The row lacks width, height and duration, so these come from the media metadata of the
		// file at _data. An empty is_360_video reads as false.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
		JSONObject json = json(result(21, FakeProvider.add(DOCS + "1", video, "_data", video.getPath(), "mime_type", "video/mp4", "is_360_video", "")), "RESULTS_GALLERY_VIDEO");
		assertEquals("v.mp4", json.getString("name"));
		assertEquals(640, json.getInt("width"));
		assertEquals(480, json.getInt("height"));
		assertEquals(1500, json.getLong("duration"));
		assertEquals("video/mp4", json.getString("mimeType"));
		assertFalse(json.getBoolean("is360video"));
		assertEquals("ERROR_GALLERY_VIDEO_UNKNOWN CANCEL_GALLERY", result(21, RESULT_CANCELED, null));
	}

	@Test
	public void openDocumentSendsThePathOrJson() throws Exception {
		listen("RESULTS_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT");
		File picked = file("note.txt", "hello");
		Uri uri = FakeProvider.add(DOCS + "1", null, "_data", picked.getPath(), "_display_name", "note.txt");
		// Without a tag, the path is sent as plain text.
		assertEquals("RESULTS_OPEN_DOCUMENT " + picked.getPath(), result(30, uri));
		AndroidResults.setTag("RESULTS_OPEN_DOCUMENT", Map.of("resultIsJson", true));
		// With resultIsJson set, the same URI gives JSON. Its size, 5, is the length of "hello"
		// even though the row carries no _size. The tag is then set back to false.
		JSONObject json = json(result(30, uri), "RESULTS_OPEN_DOCUMENT");
		assertEquals("note.txt", json.getString("name"));
		assertEquals(5, json.getLong("size"));
		assertEquals(uri.toString(), json.getString("uri"));
		AndroidResults.setTag("RESULTS_OPEN_DOCUMENT", Map.of("resultIsJson", false));
		// A row with no columns cannot give a path.
		assertEquals("ERROR_OPEN_DOCUMENT ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE", result(30, FakeProvider.add(DOCS + "2", null)));
		assertEquals("ERROR_OPEN_DOCUMENT CANCEL_OPEN_DOCUMENT", result(30, RESULT_CANCELED, null));
	}

	@Test
	public void openImageDocumentReadsTheSizeFromTheImage() throws Exception {
		listen("RESULTS_OPEN_DOCUMENT_IMAGE", "ERROR_OPEN_DOCUMENT_IMAGE");
		File image = FileRulesTest.png(activity.getFilesDir(), 3, 2);
		// The row gives only _data, so width 3 and height 2 are read from the PNG itself.
		JSONObject json = json(result(31, FakeProvider.add(DOCS + "1", null, "_data", image.getPath())), "RESULTS_OPEN_DOCUMENT_IMAGE");
		assertEquals(3, json.getInt("width"));
		assertEquals(2, json.getInt("height"));
		assertEquals("ERROR_OPEN_DOCUMENT_IMAGE CANCEL_OPEN_DOCUMENT", result(31, RESULT_CANCELED, null));
	}

	@Test
	public void openVideoDocumentTakesTheMediaStoreRows() throws Exception {
		listen("RESULTS_OPEN_DOCUMENT_VIDEO", "ERROR_OPEN_DOCUMENT_VIDEO");
		String path = "/storage/emulated/0/Movies/m.mp4";
		FakeProvider.add("content://media/external/file?" + path, null, "_id", "9");
		FakeProvider.add("content://media/external/file/9", null, "_data", path, "width", "320", "height", "240", "_size", "77", "duration", "10", "mime_type", "video/mp4", "title", "m", "artist", "a", "is_360_video", "1");
		FakeProvider.add("content://media/external/video/media?" + path, null, "_id", "5");
		JSONObject json = json(result(32, FakeProvider.add(DOCS + "1", null, "_data", path)), "RESULTS_OPEN_DOCUMENT_VIDEO");
		assertEquals("content://media/external/file/9", json.getString("fileUri"));
		assertEquals("content://media/external/video/media/5", json.getString("videoUri"));
		// Size 77 is the row's own _size, since no file is attached, and "1" reads as true.
		assertEquals(77, json.getLong("size"));
		assertTrue(json.getBoolean("is360video"));
		// An unknown result code goes to the error key with the code appended.
		assertEquals("ERROR_OPEN_DOCUMENT_VIDEO ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = 2", result(32, 2, null));
	}

	@Test
	public void openAudioDocumentSendsAudioInfo() throws Exception {
		listen("RESULTS_OPEN_DOCUMENT_AUDIO", "ERROR_OPEN_DOCUMENT_AUDIO");
		File audio = file("s.mp3", "mp3");
		// The artist "<unknown>" is left out of the JSON rather than sent.
		JSONObject json = json(result(33, FakeProvider.add(DOCS + "1", audio, "_data", audio.getPath(), "title", "Song", "artist", "<unknown>", "duration", "3000")), "RESULTS_OPEN_DOCUMENT_AUDIO");
		assertEquals("Song", json.getString("title"));
		assertEquals(3000, json.getLong("duration"));
		assertFalse(json.has("artist"));
		assertEquals("ERROR_OPEN_DOCUMENT_AUDIO CANCEL_OPEN_DOCUMENT", result(33, RESULT_CANCELED, null));
	}

	@Test
	public void loadTextReadsInTheTagsEncoding() throws Exception {
		listen("RESULTS_LOAD_TEXT", "ERROR_LOAD_TEXT_UNKOWN");
		File text = file("t.txt", "");
		// Java's UTF_16 writes a byte-order mark before big-endian text, and the tag's "UTF-16"
		// encoding reads it back. The row needs no columns because only the file's content is
		// used.
		Files.write(text.toPath(), "h\u00e9llo".getBytes(StandardCharsets.UTF_16));
		AndroidResults.setTag("RESULTS_LOAD_TEXT", Map.of("encoding", "UTF-16"));
		assertEquals("RESULTS_LOAD_TEXT h\u00e9llo", result(35, FakeProvider.add(DOCS + "1", text)));
		assertEquals("ERROR_LOAD_TEXT_UNKOWN CANCEL_LOAD_TEXT", result(35, RESULT_CANCELED, null));
	}

	@Test
	public void createDocumentAcceptsOnlyExternalStorage() throws Exception {
		listen("RESULTS_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT");
		File made = file("new.txt", "");
		// A path under /storage/emulated/0 is accepted and the new document is kept.
		// /sdcard/new.txt is refused, and the document is deleted through FakeProvider's delete
		// call.
		assertEquals("RESULTS_CREATE_DOCUMENT /storage/emulated/0/Documents/new.txt", result(40, FakeProvider.add(DOCS + "1", made, "_data", "/storage/emulated/0/Documents/new.txt")));
		assertTrue(made.exists());
		assertEquals("ERROR_CREATE_DOCUMENT ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", result(40, FakeProvider.add(DOCS + "2", made, "_data", "/sdcard/new.txt")));
		assertFalse(made.exists());
	}

	@Test
	public void saveTextWritesTheTagsText() throws Exception {
		listen("RESULTS_SAVE_TEXT", "ERROR_SAVE_TEXT_UNKOWN");
		File target = file("out.txt", "an older, longer text");
		Uri uri = FakeProvider.add(DOCS + "1", target, "_display_name", "out.txt");
		// The tag supplies the text and encoding, and the success message carries the row's
		// display name. The file ends up holding only the new bytes, so the older, longer text is
		// fully replaced.
		AndroidResults.setTag("RESULTS_SAVE_TEXT", Map.of("text", "h\u00e9llo", "encoding", "UTF-8"));
		assertEquals("RESULTS_SAVE_TEXT out.txt", result(45, uri));
		assertEquals("h\u00e9llo", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// An empty text is refused with the write-denied status, and the picked document is
		// deleted.
		AndroidResults.setTag("RESULTS_SAVE_TEXT", Map.of("text", "", "encoding", "UTF-8"));
		File empty = file("empty.txt", "");
		assertEquals("ERROR_SAVE_TEXT_UNKOWN ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", result(45, FakeProvider.add(DOCS + "2", empty)));
		assertFalse(empty.exists());
	}

	@Test
	public void openFolderTreeSendsThePathOrJson() throws Exception {
		listen("RESULTS_OPEN_DOCUMENT_TREE", "ERROR_OPEN_DOCUMENT_TREE");
		// A primary tree URI resolves to external storage's Music folder without any provider row.
		// With the tag true, the JSON adds the folder name and a fileUri built from the _id 7 row.
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
		String music = Environment.getExternalStorageDirectory() + "/Music";
		assertEquals("RESULTS_OPEN_DOCUMENT_TREE " + music, result(50, tree));
		FakeProvider.add("content://media/external/file?" + music, null, "_id", "7");
		AndroidResults.setTag("RESULTS_OPEN_DOCUMENT_TREE", true);
		JSONObject json = json(result(50, tree), "RESULTS_OPEN_DOCUMENT_TREE");
		assertEquals(music, json.getString("path"));
		assertEquals("content://media/external/file/7", json.getString("fileUri"));
		assertEquals("Music", json.getString("name"));
		AndroidResults.setTag("RESULTS_OPEN_DOCUMENT_TREE", false);
		// A document URI whose row has no columns gives no folder path.
		assertEquals("ERROR_OPEN_DOCUMENT_TREE ERROR_OPEN_FOLDER_GET_PATH_FAILURE", result(50, FakeProvider.add(DOCS + "2", null)));
	}

	@Test
	public void qrScanSendsTheContentsOrNothing() {
		listen("RESULTS_QR_ZXING");
		// The SCAN_RESULT extra is sent as it is. With no extra, or on cancel, the value is empty
		// and only "KEY " arrives.
		assertEquals("RESULTS_QR_ZXING hello", result(49374, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello")));
		assertEquals("RESULTS_QR_ZXING ", result(49374, RESULT_OK, new Intent()));
		assertEquals("RESULTS_QR_ZXING ", result(49374, RESULT_CANCELED, null));
	}

	@Test
	public void deviceCredentialsReportTheSessionAndCloseIt() throws Exception {
		String key = "RESULTS_CONFIRM_DEVICE_CREDENTIALS";
		// The test sets deviceCredentialsShowing and the session tag first. The tag returns as
		// sessionID in the JSON, and the flag is false afterwards.
		AndroidResults.deviceCredentialsShowing = true;
		AndroidResults.setTag(key, "s1");
		listen(key);
		JSONObject json = json(result(90, RESULT_OK, null), key);
		assertEquals("SUCCESS_CREDENTIALS", json.getString("status"));
		assertEquals("s1", json.getString("sessionID"));
		assertFalse(AndroidResults.deviceCredentialsShowing);
		// A second result in this state reaches nothing. The flag, tag and listener are therefore
		// set again before the canceled case reports UNAUTHORIZED_CREDENTIALS.
		assertNull(result(90, RESULT_OK, null));
		AndroidResults.deviceCredentialsShowing = true;
		AndroidResults.setTag(key, "s2");
		listen(key);
		assertEquals("UNAUTHORIZED_CREDENTIALS", json(result(90, RESULT_CANCELED, null), key).getString("status"));
	}
}
