/*
 * Tests one by one the rules beneath the activity results. They cover how AndroidContentProvider
 * maps each documents authority to a file path, how AndroidResults.setToResJson renames and
 * filters row columns, AndroidFile's path joining and file names, and AndroidImage's reading of
 * image bounds. FakeProvider supplies the rows the lookups query.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules that the activity results rest on: paths from URIs, provider columns to JSON, path
 * helpers and image sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

	/**
	 * Writes a black RGB PNG of the given size with the JVM's ImageIO. The name is fixed, so a
	 * second call in the same folder overwrites the first.
	 */
	static File png(File dir, int width, int height) throws Exception {
		File file = new File(dir, "image.png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void getPathFromUriFollowsEachProvider() {
		Context context = RuntimeEnvironment.getApplication();
		for(String authority : new String[]{"test.documents", "media", "downloads"}) Robolectric.setupContentProvider(FakeProvider.class, authority);
		String storage = Environment.getExternalStorageDirectory().toString();
		String external = "com.android.externalstorage.documents";
		// External-storage document IDs split at the colon. "primary" maps onto external storage,
		// "home" onto its Documents folder, and any other volume ID onto /storage/<id>, as in
		// /storage/1234-5678/a.txt.
		assertEquals(storage + "/Download/a.txt", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri(external, "primary:Download/a.txt")));
		assertEquals(storage + "/Documents/a.txt", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri(external, "home:a.txt")));
		assertEquals("/storage/1234-5678/a.txt", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri(external, "1234-5678:a.txt")));
		FakeProvider.add("content://media/external/file?42", null, "_data", "/storage/emulated/0/DCIM/p.jpg");
		assertEquals("/storage/emulated/0/DCIM/p.jpg", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
		FakeProvider.add("content://downloads/public_downloads/43", null, "_data", "/storage/emulated/0/Download/d.pdf");
		assertEquals("/storage/emulated/0/Download/d.pdf", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "43")));
		assertEquals("", AndroidContentProvider.getPathFromUri(context, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:43")));
		// Other content URIs take their _data column. A URI with no row gives an empty string, and
		// a file URI gives its own path.
		assertEquals("/x/c.txt", AndroidContentProvider.getPathFromUri(context, FakeProvider.add(AndroidResultsTest.DOCS + "c", null, "_data", "/x/c.txt")));
		assertEquals("", AndroidContentProvider.getPathFromUri(context, Uri.parse(AndroidResultsTest.DOCS + "none")));
		assertEquals("/x/f.txt", AndroidContentProvider.getPathFromUri(context, Uri.parse("file:///x/f.txt")));
	}

	@Test
	public void setToResJsonRenamesColumnsAndSkipsBadValues() throws Exception {
		Map<String, String> row = new HashMap<>();
		row.put("_data", "/x/a.mp4");
		row.put("_display_name", "a.mp4");
		row.put("_size", "12");
		row.put("width", "wide");
		row.put("height", "2");
		row.put("artist", "<Unknown>");
		row.put("title", "");
		row.put("orientation", "");
		row.put("is_360_video", "1");
		row.put("video_codec_info", "h264");
		row.put("other", "x");
		JSONObject json = new JSONObject();
		// In this row, _data, _display_name, _size and video_codec_info are renamed, "1" becomes
		// true and the empty orientation becomes 0. Width "wide", artist "<Unknown>", the empty
		// title and the unknown column are dropped, which leaves 7 keys.
		AndroidResults.setToResJson(row, json);
		assertEquals("/x/a.mp4", json.getString("path"));
		assertEquals("a.mp4", json.getString("name"));
		assertEquals(12, json.getLong("size"));
		assertEquals(2, json.getInt("height"));
		assertEquals(0, json.getInt("orientation"));
		assertTrue(json.getBoolean("is360video"));
		assertEquals("h264", json.getString("videoCodec"));
		assertFalse(json.has("width"));
		assertFalse(json.has("artist"));
		assertFalse(json.has("title"));
		assertEquals(7, json.length());
	}

	@Test
	public void pathCombinePutsOneSlashBetween() {
		// A trailing slash on the first part and a leading "/" or "./" on the second collapse to
		// one separator.
		assertEquals("a/b", AndroidFile.pathCombine("a/", "/b"));
		assertEquals("a/b", AndroidFile.pathCombine("a/", "./b"));
		assertEquals("a/b", AndroidFile.pathCombine("a/", "b"));
		assertEquals("a/b", AndroidFile.pathCombine("a", "/b"));
		assertEquals("a/b", AndroidFile.pathCombine("a", "./b"));
		assertEquals("a/b", AndroidFile.pathCombine("a", "b"));
		// The trailing slash of the second part is dropped from the result.
		assertEquals("a/b", AndroidFile.pathCombineRemoveLastSlash("a", "b/"));
	}

	@Test
	public void getFileNameTakesThePartAfterTheLastSeparator() {
		// Both "/" and "\" count as separators. A path that ends in one, or a null path, gives an
		// empty name.
		assertEquals("y.txt", AndroidFile.getFileName("/x/y.txt"));
		assertEquals("e.txt", AndroidFile.getFileName("c:\\d\\e.txt"));
		assertEquals("plain", AndroidFile.getFileName("plain"));
		assertEquals("", AndroidFile.getFileName("dir/"));
		assertEquals("", AndroidFile.getFileName(null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void getSizeReadsAnImagesBoundsAndNoneOfAnotherFile() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AndroidImage.Info info = AndroidImage.getSize(png(dir, 3, 2).getPath());
		assertEquals(3, info.width);
		assertEquals(2, info.height);
		assertEquals("", info.error);
		File text = new File(dir, "t.txt");
		java.nio.file.Files.write(text.toPath(), "text".getBytes());
		// A readable file that is not an image reports width -1 with no error, while a missing
		// file reports an error.
		info = AndroidImage.getSize(text.getPath());
		assertEquals(-1, info.width);
		assertEquals("", info.error);
		assertFalse(AndroidImage.getSize(new File(dir, "missing.png").getPath()).error.isEmpty());
	}
}
