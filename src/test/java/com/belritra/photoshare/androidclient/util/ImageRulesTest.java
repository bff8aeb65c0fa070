package com.belritra.photoshare.androidclient.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.belritra.photoshare.androidclient.model.ImageMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The rules the upload jobs rest on: decoding within bounds, md5 of what goes up, image metadata
 * parsed from the server and sorted from the cache, and the cache's update-or-insert.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

	@Test
	public void bitmapsDecodeWithinBoundsAndFollowTheExifTurn() throws Exception {
		String path = FileUtils.generateTempFileName();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
		// the smaller ratio (4 and 3 -> 3), so both sides stay at or above the bounds
		assertSize(133, 100, FileUtils.getBitmap(path, 100, 100));
		// bounds beyond the image decode it whole
		assertSize(400, 300, FileUtils.getBitmap(path, 800, 800));
		// a sample size is rounded: 2.6 -> 3; 0.4 -> 0, taken as full size
		assertSize(133, 100, FileUtils.getBitmap(path, 2.6f));
		assertSize(400, 300, FileUtils.getBitmap(path, 0.4f));
		// a compressed copy is decoded the same way, and its file is left closed
		FileUtils.compressFile(path, path + ".small", 100, 100);
		assertSize(133, 100, FileUtils.getBitmap(path + ".small"));
		assertFalse(isOpen(path + ".small"));

		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// a sideways image meets swapped bounds (100 x 200: no sampling), then turns upright
		assertSize(300, 400, FileUtils.getBitmap(path, 200, 100, true));
		assertSize(133, 100, FileUtils.getBitmap(path, 100, 100, false));
	}

	@Test
	public void md5OfAFileMatchesItsBytes() throws Exception {
		String path = FileUtils.generateTempFileName();
		byte[] bytes = "photo bytes".getBytes();
		Files.write(new File(path).toPath(), bytes);
		String expected = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
		assertNull(FileUtils.getMD5(path + ".missing"));
		assertEquals(expected, FileUtils.getMD5(path));
		assertEquals(expected, FileUtils.getMD5(path)); // the shared digest starts afresh
		assertEquals(expected, FileUtils.getMD5(bytes));
	}

	@Test
	public void imageMetaIsParsedFromServerMapsAndSortedFromTheCache() throws Exception {
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(image(21.0, "1", 5.0));
		list.add(null);
		list.add(image(22.0, "0", 9.0));
		list.add(image(23.0, "1", 1.0));
		List<ImageMeta> metas = ImageMeta.parseList(list);
		assertEquals(4, metas.size());
		assertNull(metas.get(1));
		assertTrue(metas.get(0).isPhoto());
		assertFalse(metas.get(2).isPhoto());
		assertEquals(45.5, metas.get(0).getLatitude(), 0);
		assertTrue(ImageMeta.parseList(null).isEmpty());

		CacheUtils.cacheImage(metas);
		metas.remove(1);
		List<ImageMeta> sorted = ImageMeta.getSortImages(metas, "viewCount", "desc");
		assertEquals(Arrays.asList(22.0, 21.0, 23.0), Arrays.asList(sorted.get(0).getId(), sorted.get(1).getId(),
				sorted.get(2).getId()));
		assertFalse(sorted.get(0).isPhoto());
		assertTrue(sorted.get(1).isPhoto());
		assertEquals("description 21.0", sorted.get(1).getDescription());
		// an image given twice comes back once, one missing from the cache not at all
		ImageMeta uncached = ImageMeta.parseList(Arrays.asList(image(24.0, "1", 3.0))).get(0);
		sorted = ImageMeta.getSortImages(Arrays.asList(metas.get(2), uncached, metas.get(0), metas.get(2)), "viewCount",
				"desc");
		assertEquals(Arrays.asList(21.0, 23.0), Arrays.asList(sorted.get(0).getId(), sorted.get(1).getId()));
		assertEquals(2, sorted.size());
	}

	@Test
	public void cacheUpdatesKnownIdsAndInsertsNewOnes() throws Exception {
		CacheUtils.cacheImage(image(31.0, "1", 1.0));
		Map<String, Object> changed = image(31.0, "0", 7.0);
		changed.put("description", "changed");
		CacheUtils.initUtility(); // as at the next start: the ids come back from the database
		CacheUtils.cacheImage(changed);
		assertEquals(1, rows(31.0));
		assertEquals("changed", ImageMeta.getLocalImageMeta(31.0).getDescription());
		assertFalse(ImageMeta.getLocalImageMeta(31.0).isPhoto());

		CacheUtils.removeImage(31.0);
		assertEquals(0, rows(31.0));
		CacheUtils.cacheImage(changed);
		assertEquals(1, rows(31.0));

		// ids past float precision and exact coordinates come back as stored, so the next start knows them
		Map<String, Object> precise = image(16777217.0, "1", 1.0);
		precise.put("latitude", 31.2304);
		CacheUtils.cacheImage(precise);
		CacheUtils.initUtility();
		CacheUtils.cacheImage(precise);
		assertEquals(16777217.0, ImageMeta.getLocalImageMeta(16777217.0).getId(), 0);
		assertEquals(31.2304, ImageMeta.getLocalImageMeta(16777217.0).getLatitude(), 0);
	}

	@Test
	public void cacheQueriesCloseTheirCursors() {
		ShadowCloseGuard.reset();
		DatabaseUtils.queryForList("select id from ImageProfile");
		DatabaseUtils.queryForMap("select id from ImageProfile");
		assertEquals("[]", ShadowCloseGuard.getErrors().toString());
	}

	private static Map<String, Object> image(double id, String isPhoto, double views) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("userId", 1.0);
		map.put("description", "description " + id);
		map.put("latitude", 45.5);
		map.put("longitude", 9.25);
		map.put("isPhoto", isPhoto);
		map.put("visibleTo", "P");
		map.put("viewCount", views);
		map.put("thumbUpCount", 0.0);
		map.put("commentCount", 0.0);
		map.put("thumbDownCount", 0.0);
		return map;
	}

	private static int rows(double id) {
		return DatabaseUtils.queryForList("select id from ImageProfile where id=?",
				new String[] { String.valueOf(id) }).size();
	}

	/** Whether this process holds a descriptor on the file (Linux lists them in /proc/self/fd). */
	private static boolean isOpen(String path) throws Exception {
		Path file = new File(path).toPath().toRealPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file)) {
					return true;
				}
			} catch (IOException e) {
				// closed since it was listed
			}
		}
		return false;
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
