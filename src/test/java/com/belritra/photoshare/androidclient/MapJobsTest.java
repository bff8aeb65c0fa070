/*
 * Robolectric tests that drive the map screens against a TestServer for both map vendors. Each
 * test signs in, uploads images at random points in China, and sets the vendor and the saved map
 * centre. It then opens the map through LauncherActivity and waits for the thumbnail strip to
 * fill. After that it asserts the markers, the camera, the request count and which screen a click
 * starts. Two @Before methods reset shared static state before every test. The first clears the
 * location client flags and the last fix. The second wraps HttpResultUtils' callback map, so
 * requests() can count how many requests each screen has sent. Main-looper idling after each step
 * runs the work the screens have posted.
 */
package com.belritra.photoshare.androidclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.*;
import com.belritra.photoshare.androidclient.activity.map.*;
import com.belritra.photoshare.androidclient.activity.settings.*;
import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.*;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The map screens (J5, J6g), location tracking (J34) and the map vendor (J21), for Google and Baidu. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/**
	 * Unseeded, so each run draws different places for somewhereInChina.
	 */
	private static final Random RANDOM = new Random();

	@Before
	public void freshLocationClient() {
		// as in a new process (these statics outlive a test): no Baidu client running, no fix yet
		ReflectionHelpers.setStaticField(LocationUtils.class, "started", false);
		ReflectionHelpers.setStaticField(LocationUtils.class, "registered", false);
		ReflectionHelpers.setStaticField(StatusUtils.class, "lastLocation", null);
	}

	/** The callbacks registered since the test began, one per request (a callback leaves the map at its result). */
	static final List<Object> registered = new ArrayList<>();

	@Before
	public void recordRequests() {
		// The list is static and outlives a test, so it is emptied here to hold only this test's
		// callbacks.
		registered.clear();
		// Swaps in a HashMap subclass seeded with the entries already present. Its put still
		// stores each callback, so responses reach their screens. It also appends the callback to
		// registered, which is what requests() filters.
		ReflectionHelpers.setStaticField(HttpResultUtils.class, "callbackMap", new HashMap<String, Object>(
				ReflectionHelpers.getStaticField(HttpResultUtils.class, "callbackMap")) {
			@Override
			public Object put(String key, Object callback) {
				registered.add(callback);
				return super.put(key, callback);
			}
		});
	}

	/** Another account's image, with a file, at (lat, lng) on the server; returns its id. */
	static double upload(Map<String, Object> owner, double lat, double lng) throws Exception {
		// The returned map holds the id as a Double, and the coordinates go to the server as
		// decimal strings.
		return (Double) TestServer.upload(owner, "latitude", "" + lat, "longitude", "" + lng).get("id");
	}

	/** A random place in China (the datum shifts apply), away from other tests' images. */
	static LatLng somewhereInChina() {
		// Latitude falls in [25, 35) and longitude in [100, 115). For example, draws of 0.5 and
		// 0.5 give (30, 107.5).
		return new LatLng(25 + RANDOM.nextDouble() * 10, 100 + RANDOM.nextDouble() * 15);
	}

	/** Chooses the vendor as SettingMapActivity does, and lets the location client switch. */
	static void useVendor(String vendor) {
		StatusUtils.setMapVendor(vendor);
		// The vendor is stored in StatusUtils first, then passed to LocationUtils with the
		// application. idle() runs whatever that switch posted.
		LocationUtils.checkMapVendor((PhotoShareApplication) RuntimeEnvironment.getApplication(), vendor);
		idle();
	}

	/** A WGS-84 fix of the provider: its last known fix, and also an update if asked. */
	static void fix(String provider, LatLng at, boolean update) {
		Location location = new Location(provider);
		location.setLatitude(at.latitude);
		location.setLongitude(at.longitude);
		location.setTime(System.currentTimeMillis());
		ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// setLastKnownLocation answers later last-known queries. simulateLocation, used only when
		// update is true, also delivers the fix to registered listeners.
		manager.setLastKnownLocation(provider, location);
		if (update) {
			manager.simulateLocation(location);
		}
		idle();
	}

	static void idle() {
		// Runs every task now due on the main looper. Without it, posted work such as a spinner
		// selection or a dialog click would not have run before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map LauncherActivity opens for the signed-in user (J4), created and resumed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openMap(Class<?> expected) {
		// The launcher's next started intent names the map it chose. That same intent then builds
		// and sets up the map activity, so the extras match a real launch.
		Intent intent = shadowOf(Robolectric.setupActivity(LauncherActivity.class)).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<T>) expected, intent).setup();
	}

	/** The ids in the thumbnail strip, in order. */
	static List<Double> strip(Activity map) {
		List<Double> ids = new ArrayList<>();
		// Reads the adapter's private data field by reflection. Each element is an ImageMeta whose
		// id is collected in adapter order.
		for (Object meta : (List<?>) ReflectionHelpers.getField(
				((RecyclerView) map.findViewById(R.id.thumbnailList)).getAdapter(), "data")) {
			ids.add(((ImageMeta) meta).getId());
		}
		return ids;
	}

	/** The map's centre in WGS-84 and its zoom. */
	static double[] camera(Activity map) {
		// Google's camera target is GCJ-02 and Baidu's is BD-09. Both are converted back to
		// WGS-84, so tests can compare them with upload coordinates; index 2 holds the zoom.
		if (map instanceof GoogleMapActivity) {
			GoogleMap google = ReflectionHelpers.getField(map, "googleMap");
			LatLng at = google.getCameraPosition().target;
			at = LocationUtils.convertGCJ02ToWGS84(at.latitude, at.longitude);
			return new double[] { at.latitude, at.longitude, google.getCameraPosition().zoom };
		}
		BaiduMap baidu = ReflectionHelpers.getField(map, "baiduMap");
		LatLng at = LocationUtils.convertBD09ToWGS84(baidu.getMapStatus().target.latitude, baidu.getMapStatus().target.longitude);
		return new double[] { at.latitude, at.longitude, baidu.getMapStatus().zoom };
	}

	static void near(LatLng expected, double latitude, double longitude) {
		// A tolerance of 1e-4 degrees is about 11 m of latitude.
		assertEquals(expected.latitude, latitude, 1e-4);
		assertEquals(expected.longitude, longitude, 1e-4);
	}

	/** The requests the screen has sent. */
	static long requests(Activity screen) {
		// Identity comparison counts the callbacks the screen registered as itself, one per
		// request.
		return registered.stream().filter(callback -> callback == screen).count();
	}

	static String started(Activity from) {
		// Takes the next intent off the shadow's queue, so successive calls return successive
		// starts.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void browseGoogleMap() throws Exception {
		Map<String, Object> me = TestServer.signIn("viewer"), owner = TestServer.newAccount("owner");
		LatLng p = somewhereInChina(), far = new LatLng(p.latitude + 0.05, p.longitude);
		// b lies 0.0005° north of a (about 55 m), and c lies 0.004° east of a. d sits 0.05° north,
		// outside the first view.
		double a = upload(owner, p.latitude, p.longitude), b = upload(owner, p.latitude + 0.0005, p.longitude);
		double c = upload(owner, p.latitude, p.longitude + 0.004), d = upload(owner, far.latitude, far.longitude);
		// The viewer opens c twice and b once, so sorting by views gives c, b, a.
		for (double viewed : new double[] { c, c, b }) {
			TestServer.call("image/getImageDetail.do", "credential", (String) me.get("credential"), "id", "" + viewed);
		}
		// One unconsumed UserEvent row is what the badge later shows as "1".
		DatabaseUtils.execute("insert into UserEvent (id, isConsumed) values (?, '0')", 1.0);
		// The map opens centred on p at zoom 15, which covers a, b and c but not d.
		StatusUtils.setMapCentralLocation(p.latitude, p.longitude, 15f);
		ActivityController<GoogleMapActivity> controller = openMap(GoogleMapActivity.class);
		GoogleMapActivity map = controller.get();
		GoogleMap google = ReflectionHelpers.getField(map, "googleMap");
		TestServer.await(() -> strip(map).size() == 3);
		assertEquals(1, requests(map));
		// the sort spinner re-sorts the strip, here by views, with no request
		((Spinner) map.findViewById(R.id.imageOrder)).setSelection(1);
		idle();
		assertEquals(List.of(c, b, a), strip(map));
		assertEquals(1, requests(map));
		// a and b make one marker at their mean, c its own; a click on a marker zooms in one level
		assertEquals(2, google.getMarkers().size());
		for (Marker marker : google.getMarkers()) {
			LatLng at = LocationUtils.convertGCJ02ToWGS84(marker.getPosition().latitude, marker.getPosition().longitude);
			// A marker at p's longitude must be the a/b cluster, at their mean latitude p +
			// 0.00025. Any other marker must be c.
			near(Math.abs(at.longitude - p.longitude) < 1e-3 ? new LatLng(p.latitude + 0.00025, p.longitude)
					: new LatLng(p.latitude, p.longitude + 0.004), at.latitude, at.longitude);
		}
		// The click raises zoom 15 to 16 without a new request.
		google.performMarkerClick(google.getMarkers().get(0));
		assertEquals(16, camera(map)[2], 0);
		assertEquals(1, requests(map));
		// a camera move reloads once the countdown has run out (it checks the wall clock)
		google.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertWGS84ToGCJ02(far.latitude, far.longitude), 15));
		// Thread.sleep advances the wall clock the countdown reads, and idleFor advances looper
		// time by the same 1500 ms. Both are needed before the reload fires.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// After the move only d is in view, from the second request.
		TestServer.await(() -> strip(map).equals(List.of(d)));
		assertEquals(2, requests(map));
		// the bottom bar and its unread badge; the popup menu
		TextView badge = map.findViewById(R.id.eventCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		map.findViewById(R.id.bCamera).performClick();
		assertEquals(CameraActivity.class.getName(), started(map));
		map.findViewById(R.id.bContact).performClick();
		assertEquals(ContactActivity.class.getName(), started(map));
		map.findViewById(R.id.eventLayout).performClick();
		assertEquals(EventActivity.class.getName(), started(map));
		Class<?>[] items = { ImagePickupActivity.class, SettingsActivity.class };
		for (int item = 0; item < 2; item++) {
			map.findViewById(R.id.bOptionMenu).performClick();
			idle();
			ListView menu = (ListView) shadowOf(map.getApplication()).getLatestPopupWindow().getContentView();
			// Item 0 is expected to start ImagePickupActivity and item 1 SettingsActivity, each
			// for a result with the literal request code asserted below.
			menu.performItemClick(menu.getChildAt(item), item, item);
			idle();
			IntentForResult result = shadowOf(map).getNextStartedActivityForResult();
			assertEquals(items[item].getName(), result.intent.getComponent().getClassName());
			assertEquals(item == 0 ? 12292 : 12289, result.requestCode);
		}
		// Empties the started queue so the back-press checks see only what back starts.
		shadowOf(map).clearNextStartedActivities();
		// back twice leaves the app
		map.onBackPressed();
		assertEquals(map.getString(R.string.press_back_key_again), ShadowToast.getTextOfLatestToast());
		// The first back only shows the toast and starts nothing.
		assertNull(shadowOf(map).getNextStartedActivity());
		map.onBackPressed();
		// The second back starts an intent in the HOME category.
		assertTrue(shadowOf(map).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// the centre and zoom are saved on pause and restored by the next map
		controller.pause();
		near(far, StatusUtils.getMapCentralLocation().latitude, StatusUtils.getMapCentralLocation().longitude);
		// A fresh GoogleMapActivity, built without the launcher, must read the stored centre and
		// zoom.
		GoogleMapActivity next = Robolectric.setupActivity(GoogleMapActivity.class);
		idle();
		near(far, camera(next)[0], camera(next)[1]);
		assertEquals(15, camera(next)[2], 0);
	}

	@Test
	public void browseBaiduMap() throws Exception {
		TestServer.signIn("viewer");
		Map<String, Object> owner = TestServer.newAccount("owner");
		LatLng p = somewhereInChina();
		// b lies 0.0005° east of a, so the two form one cluster.
		double a = upload(owner, p.latitude, p.longitude), b = upload(owner, p.latitude, p.longitude + 0.0005);
		// seen only farther than 1 km away: hidden, as Baidu's request sends the last location
		double hidden = upload(owner, p.latitude + 0.001, p.longitude);
		// The owner rewrites the just-uploaded image's meta with visibility type F and distance
		// 1000. p is about 111 m away, so the viewer does not see it.
		TestServer.call("image/uploadImageMeta.do", "credential", (String) owner.get("credential"), "id", "" + hidden,
				"visibleType", "F", "visibleDistance", "1000");
		// p becomes the network provider's last known fix without an update. The Baidu client,
		// started by useVendor right after, has that fix to report.
		fix(LocationManager.NETWORK_PROVIDER, p, false);
		useVendor("baidu");
		// Centring 0.002° north of p means the later my-location click has to move the camera.
		StatusUtils.setMapCentralLocation(p.latitude + 0.002, p.longitude, 15f);
		ActivityController<BaiduMapActivity> controller = openMap(BaiduMapActivity.class);
		BaiduMapActivity map = controller.get();
		BaiduMap baidu = ReflectionHelpers.getField(map, "baiduMap");
		TestServer.await(() -> strip(map).size() == 2);
		assertTrue(strip(map).containsAll(List.of(a, b)));
		assertEquals(1, baidu.getMarkers().size());
		// The single marker sits at the BD-09 form of the a/b mean, p's longitude + 0.00025.
		com.baidu.mapapi.model.LatLng mean = LocationUtils.convertWGS84ToBD09(p.latitude, p.longitude + 0.00025);
		assertEquals(mean.longitude, baidu.getMarkers().get(0).getPosition().longitude, 1e-5);
		baidu.performMarkerClick(baidu.getMarkers().get(0));
		assertEquals(16, camera(map)[2], 0);
		// the location client's next scan puts the dot on the map; my-location centres on it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		map.findViewById(R.id.bMyLocation).performClick();
		near(p, camera(map)[0], camera(map)[1]);
		// Pausing stores the my-location centre and the zoom of 16 left by the marker click.
		controller.pause();
		near(p, StatusUtils.getMapCentralLocation().latitude, StatusUtils.getMapCentralLocation().longitude);
		assertEquals(16, StatusUtils.getMapZoom(), 0);
	}

	@Test
	public void showOnMapOpensTheMapAtTheImage() throws Exception {
		TestServer.signIn("viewer");
		Map<String, Object> owner = TestServer.newAccount("owner");
		for (String vendor : new String[] { "google", "baidu" }) {
			useVendor(vendor);
			LatLng p = somewhereInChina();
			upload(owner, p.latitude, p.longitude);
			StatusUtils.setMapCentralLocation(p.latitude + 0.002, p.longitude, 15f);
			// getMapActivityClass picks the map class for the vendor chosen just above.
			ActivityController<MapActivity> controller = openMap(MapActivity.getMapActivityClass());
			MapActivity map = controller.get();
			TestServer.await(() -> strip(map).size() == 1);
			((RecyclerView) map.findViewById(R.id.thumbnailList)).getChildAt(0).performClick();
			// The thumbnail click starts ImageDetailActivity for a result. The map is then paused
			// and stopped, as it would be behind the detail screen.
			Intent detailIntent = shadowOf(map).getNextStartedActivityForResult().intent;
			controller.pause().stop();
			ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, detailIntent).setup().get();
			View button = detail.findViewById(R.id.bImagePosition);
			// The position button becomes visible only after the detail has loaded, so the test
			// waits for it.
			TestServer.await(() -> button.getVisibility() == View.VISIBLE);
			button.performClick();
			Intent intent = shadowOf(detail).getNextStartedActivity();
			assertEquals(map.getClass().getName(), intent.getComponent().getClassName());
			// The flags must equal exactly REORDER_TO_FRONT, with no other flag set.
			assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
			// the map below is brought back (the order of a targetSdk 22 app: new intent, restart)
			controller.newIntent(intent).restart().resume();
			near(p, camera(map)[0], camera(map)[1]);
			assertEquals(vendor.equals("google") ? 19 : 17, camera(map)[2], 0); // two below the maximum
			if (vendor.equals("google")) { // once: a later return keeps where the user moved to
				((GoogleMap) ReflectionHelpers.getField(map, "googleMap")).moveCamera(CameraUpdateFactory.newLatLngZoom(p, 12f));
				controller.pause().stop().restart().resume();
				assertEquals(12, camera(map)[2], 0);
			}
		}
	}

	@Test
	public void locationTrackingStoresFixesOfEitherClient() throws Exception {
		LatLng p = somewhereInChina(), q = somewhereInChina();
		// A GPS update at p must become the last location and add exactly one Location row. The
		// row stores the coordinates in the doubleToLong encoding.
		fix(LocationManager.GPS_PROVIDER, p, true);
		assertEquals(p.latitude, StatusUtils.getLastLocation().latitude, 0);
		assertEquals(1, ((Number) DatabaseUtils.queryForMap("select count(*) n from Location where latitude=? and longitude=?",
				new String[] { "" + PreferenceUtils.doubleToLong(p.latitude), "" + PreferenceUtils.doubleToLong(p.longitude) })
				.get("n")).intValue());
		// q is only a last-known network fix. Switching to Baidu must still take it up as the last
		// location and store a second row.
		fix(LocationManager.NETWORK_PROVIDER, q, false);
		useVendor("baidu");
		near(q, StatusUtils.getLastLocation().latitude, StatusUtils.getLastLocation().longitude);
		assertEquals(2, ((Number) DatabaseUtils.queryForMap("select count(*) n from Location").get("n")).intValue());
	}

	@Test
	public void mapVendorSettingSwitchesTheLocationClientAndTheMaps() throws Exception {
		TestServer.signIn("viewer");
		// Under google, PositionEditActivity must contain mapViewFragment; after the switch it
		// must contain mapElement instead.
		useVendor("google");
		assertNotNull(Robolectric.setupActivity(PositionEditActivity.class).findViewById(R.id.mapViewFragment));
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.settingMap).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		ActivityController<SettingMapActivity> controller = Robolectric.buildActivity(SettingMapActivity.class, intent).setup();
		controller.get().findViewById(R.id.bMapVendor).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// List item 1 is chosen, then confirmed with the positive button. The choice must reach
		// both StatusUtils and the stored preference.
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("baidu", StatusUtils.getMapVendor());
		assertEquals("baidu", PreferenceUtils.getString("mapVendor"));
		controller.get().findViewById(R.id.bBack).performClick();
		// Back must finish the settings screen before it is torn down.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// the Google client has stopped (a GPS fix is not taken), the Baidu one runs
		LatLng p = somewhereInChina(), q = somewhereInChina();
		fix(LocationManager.NETWORK_PROVIDER, q, false);
		// After the switch the GPS update at p is delivered, yet the last location must stay at
		// the network fix q.
		fix(LocationManager.GPS_PROVIDER, p, true);
		near(q, StatusUtils.getLastLocation().latitude, StatusUtils.getLastLocation().longitude);
		openMap(BaiduMapActivity.class);
		assertNotNull(Robolectric.setupActivity(PositionEditActivity.class).findViewById(R.id.mapElement));
	}
}
