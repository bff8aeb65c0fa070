/*
 * Robolectric unit tests of the rules behind the map screens, each built from direct inputs with
 * numeric results checked. The areas covered are Coordinate clustering and LocationUtils' datum
 * conversions, great-circle distance and EXIF reading. They also cover GoogleMapFragment's private
 * bound cropping, reached by reflection, and how StatusUtils records fixes in the Location table.
 * Tests that change StatusUtils statics either restore them in finally or set them to their
 * new-process values first.
 */
package com.belritra.photoshare.androidclient;

import static org.junit.Assert.*;

import android.media.ExifInterface;

import com.belritra.photoshare.androidclient.fragment.map.GoogleMapFragment;
import com.belritra.photoshare.androidclient.model.Coordinate;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The rules the map jobs rest on: clustering, datum conversions, distance, EXIF, bounds, fixes. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds an ImageMeta through buildImageMetaByMap from a map shaped like a server reply. The
	 * coordinates are boxed so a null can stand for a missing coordinate.
	 */
	static ImageMeta meta(double id, Double latitude, Double longitude) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("latitude", latitude);
		map.put("longitude", longitude);
		return ImageMeta.buildImageMetaByMap(map);
	}

	@Test
	public void clusteringMergesAroundTheBestConnectedPoint() {
		// 2 and 3 both have two neighbours; 3's are closer, so 3 takes 2 and 4, and 1 stays alone
		List<ImageMeta> metas = Arrays.asList(meta(1, 10.0, 20.0), meta(2, 10.0, 20.1), meta(3, 10.0, 20.3),
				meta(4, 10.0, 20.35), meta(5, null, 20.0));
		// With a radius of 0.2°, image 5 has no latitude and is left out. Cluster 3 has weight 3
		// and mean longitude (20.1 + 20.3 + 20.35) / 3 = 20.25.
		Coordinate[] clusters = Coordinate.clusterCoordinates(metas, 0.2);
		assertEquals(2, clusters.length);
		assertEquals(1.0, clusters[0].getId(), 0);
		assertEquals(1, clusters[0].getWeight());
		assertEquals(3.0, clusters[1].getId(), 0);
		assertEquals(3, clusters[1].getWeight());
		assertEquals(20.25, clusters[1].getLongitude(), 1e-9);
		assertEquals(10.0, clusters[1].getLatitude(), 1e-9);
		// Every member's coordinate is the same cluster object, not a copy.
		assertSame(clusters[1], metas.get(1).getCoordinate());
		assertSame(clusters[1], metas.get(3).getCoordinate());
		assertNull(metas.get(4).getCoordinate());
		// across the 180th meridian 179.9 and -179.95 are 0.15 apart
		Coordinate[] wrapped = Coordinate.clusterCoordinates(Arrays.asList(meta(6, 0.0, 179.9), meta(7, 0.0, -179.95)), 0.2);
		assertEquals(1, wrapped.length);
		assertEquals(2, wrapped[0].getWeight());
		assertEquals(179.975, wrapped[0].getLongitude(), 1e-9);
		// no list after a list: nothing to cluster
		assertEquals(0, Coordinate.clusterCoordinates(null, 0.2).length);
	}

	@Test
	public void conversionsShiftOnlyInsideChinaAndInvertEachOther() {
		// Outside China, as in Paris, neither conversion changes the coordinate at all (zero
		// tolerance).
		assertEquals(2.35, LocationUtils.convertWGS84ToGCJ02(48.85, 2.35).longitude, 0);
		assertEquals(2.35, LocationUtils.convertWGS84ToBD09(48.85, 2.35).longitude, 0);
		LatLng gcj = LocationUtils.convertWGS84ToGCJ02(39.9, 116.4);
		double shift = LocationUtils.calculateDistance(gcj.latitude, gcj.longitude, 39.9, 116.4);
		// In Beijing the GCJ-02 shift must lie between 100 and 1000 m.
		assertTrue(shift > 100 && shift < 1000);
		LatLng wgs = LocationUtils.convertGCJ02ToWGS84(gcj.latitude, gcj.longitude);
		// The inverse is approximate and within 2e-5° (about 2 m) of the start.
		assertEquals(39.9, wgs.latitude, 2e-5);
		assertEquals(116.4, wgs.longitude, 2e-5);
		com.baidu.mapapi.model.LatLng bd = LocationUtils.convertWGS84ToBD09(39.9, 116.4);
		// WGS-84 to BD-09 must match going through GCJ-02 to within 1e-12.
		assertEquals(LocationUtils.convertGCJ02ToBD09(gcj.latitude, gcj.longitude).latitude, bd.latitude, 1e-12);
		// BD-09 lies roughly 0.006° north and 0.0065° east of GCJ-02 here.
		assertEquals(gcj.latitude + 0.006, bd.latitude, 1e-3);
		assertEquals(gcj.longitude + 0.0065, bd.longitude, 1e-3);
		LatLng back = LocationUtils.convertBD09ToGCJ02(bd.latitude, bd.longitude);
		assertEquals(gcj.latitude, back.latitude, 1e-6);
		assertEquals(gcj.longitude, back.longitude, 1e-6);
		// Both corners of a BD-09 box must convert back to their WGS-84 inputs.
		LatLngBounds bounds = LocationUtils.convertBD09ToWGS84Bounds(new com.baidu.mapapi.model.LatLngBounds(bd,
				LocationUtils.convertWGS84ToBD09(40.0, 116.5)));
		assertEquals(39.9, bounds.southwest.latitude, 5e-5);
		assertEquals(116.5, bounds.northeast.longitude, 5e-5);
	}

	@Test
	public void distanceIsTheGreatCircleInMetres() {
		// With radius 6378245 m, one degree of arc is about 111,319.5 m. A half turn along the
		// equator is 180 of those, and pole to equator is 90.
		double degree = 6378245.0 * Math.PI / 180;
		assertEquals(degree, LocationUtils.calculateDistance(1.0, 0.0, 0.0, 0.0), 1e-6);
		assertEquals(degree * 180, LocationUtils.calculateDistance(0.0, 180.0, 0.0, 0.0), 1e-6);
		assertEquals(degree * 90, LocationUtils.calculateDistance(90.0, 0.0, 0.0, 90.0), 1e-6);
	}

	@Test
	public void exifGeotagsNeedAllFourTagsAndTakeTheHemisphereFromTheRefs() throws Exception {
		File jpeg = folder.newFile("geo.jpg");
		// A plain 8×8 JPEG has no GPS tags, so no position is read.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		assertNull(LocationUtils.fromExif(jpeg.getPath()));
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,12/1,3000/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,30/1,0/1");
		exif.saveAttributes();
		// Three of the four tags are not enough.
		assertNull(LocationUtils.fromExif(jpeg.getPath())); // no longitude ref
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.saveAttributes();
		LatLng tagged = LocationUtils.fromExif(jpeg.getPath());
		// 31°12'30" with ref S gives −31.208333.
		assertEquals(-(31 + 12 / 60.0 + 30 / 3600.0), tagged.latitude, 1e-6);
		// 121°30' with ref W gives −121.5.
		assertEquals(-121.5, tagged.longitude, 1e-6);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		assertEquals(121.5, LocationUtils.fromExif(jpeg.getPath()).longitude, 1e-6);
		// A missing file gives null rather than an exception.
		assertNull(LocationUtils.fromExif(folder.getRoot() + "/missing.jpg"));
	}

	@Test
	public void mapQueryBoundsLoseTheTopBehindTheBars() {
		int width = StatusUtils.getScreenWidth(), height = StatusUtils.getScreenHeight();
		try {
			StatusUtils.setScreenWidth(300); // thumbnails of 100 px
			StatusUtils.setScreenHeight(606); // 606 - 96 - 100 = 410 px of map, 15 px cropped
			LatLngBounds cropped = crop(30, 40);
			// The 15 cropped px of 410 px take 10 × 15 / 410 ≈ 0.366° off the north edge, giving
			// about 39.634. The south and east edges stay unchanged.
			assertEquals(40 - 10 * 15 / 410.0, cropped.northeast.latitude, 1e-9);
			assertEquals(30, cropped.southwest.latitude, 0);
			assertEquals(120, cropped.northeast.longitude, 0);
			StatusUtils.setScreenHeight(206); // 10 px of map: a crop would pass the south edge
			// A 15 px crop would exceed the 10 px map, so the bounds are returned unchanged.
			assertEquals(40, crop(30, 40).northeast.latitude, 0);
			StatusUtils.setScreenHeight(0); // unknown screen
			assertEquals(40, crop(30, 40).northeast.latitude, 0);
		} finally {
			StatusUtils.setScreenWidth(width);
			StatusUtils.setScreenHeight(height);
		}
	}

	static LatLngBounds crop(double south, double north) {
		// Calls the private method on a new fragment with bounds 30–40° latitude and 110–120°
		// longitude.
		return ReflectionHelpers.callInstanceMethod(new GoogleMapFragment(), "getCroppedBounds",
				ClassParameter.from(LatLngBounds.class, new LatLngBounds(new LatLng(south, 110), new LatLng(north, 120))));
	}

	@Test
	public void fixesRewriteTheRowOnlyWhenUnchangedOrExpired() {
		ReflectionHelpers.setStaticField(StatusUtils.class, "lastLocation", null); // no fix yet, as in a new process
		// A second fix at the same point keeps one row but still updates the bearing to 45.
		StatusUtils.setLastLocation(30.0, 120.0, 90);
		StatusUtils.setLastLocation(30.0, 120.0, 45);
		assertEquals(1, rows());
		assertEquals(45f, StatusUtils.getBearing(), 0);
		// A fix at a new point adds a row.
		StatusUtils.setLastLocation(30.1, 120.0, 0);
		assertEquals(2, rows());
		// the previous fix is ten minutes old: it is no longer given, and the next one rewrites its row
		long time = ReflectionHelpers.getStaticField(StatusUtils.class, "lastLocationUpdateTimestamp");
		// The row and the static timestamp are both moved back 600,000 ms (ten minutes), so the
		// stored fix reads as expired.
		DatabaseUtils.execute("update Location set updateTimestamp=? where updateTimestamp=?", time - 600_000, time);
		ReflectionHelpers.setStaticField(StatusUtils.class, "lastLocationUpdateTimestamp", time - 600_000);
		assertNull(StatusUtils.getLastLocation());
		StatusUtils.setLastLocation(30.2, 120.0, 0);
		// The row count stays 2, so the expired row is rewritten rather than a third row added.
		assertEquals(2, rows());
		assertEquals(30.2, StatusUtils.getLastLocation().latitude, 0);
	}

	@Test
	public void theFirstFixAfterARestartIsStored() {
		// Stores raw long bits, the same encoding the table uses for coordinates.
		DatabaseUtils.execute("insert into Location (latitude,longitude,updateTimestamp) values (?,?,?)",
				Double.doubleToRawLongBits(30.0), Double.doubleToRawLongBits(120.0), 1000L);
		// a new process: the last point comes from the table, and no fix has a timestamp yet
		ReflectionHelpers.setStaticField(StatusUtils.class, "lastLocationUpdateTimestamp", 0L);
		// initUtility reloads the last point from the table. Because the timestamp is zero, the
		// next fix at a new point is stored as a second row.
		StatusUtils.initUtility(RuntimeEnvironment.getApplication());
		StatusUtils.setLastLocation(30.5, 120.0, 0);
		assertEquals(2, rows());
	}

	static int rows() {
		// Counts all Location rows; the tests compare this count before and after each fix.
		return ((Number) DatabaseUtils.queryForMap("select count(*) as n from Location").get("n")).intValue();
	}
}
