/*
 * Runs the photo jobs end to end under Robolectric: capturing or picking an image, editing its
 * details and position, uploading it to the test server, and then reading it back from the server
 * and the local database. The system sides are answered by hand. A Media provider registered under
 * the media store authority returns the picked file's path and records the path being scanned.
 * capture, pick and crop take requests from the shadow's started-for-result queue and feed results
 * back to the waiting activity. Screens hand off through started and returnResult, which build the
 * next activity from its request intent and then return its result. Asynchronous work is waited
 * out with until, which moves the main looper clock on in 100 ms steps for at most 10 s.
 */
package com.belritra.photoshare.androidclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.CameraActivity;
import com.belritra.photoshare.androidclient.activity.ImageEditActivity;
import com.belritra.photoshare.androidclient.activity.ImagePickupActivity;
import com.belritra.photoshare.androidclient.activity.PositionEditActivity;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.LocationModel;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import photoshare.server.PhotoShareServer;

/**
 * Jobs J7-J10 and J35: taking and picking photos, editing their details and position, uploading
 * them to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

	/** J9 with J7 for a new image: capture, preview, edit the details, upload; the file lands on the server. */
	@Test
	public void takePhotoEditDetailsAndUpload() throws Exception {
		// Signs in a user and keeps the returned map, whose credential is used for the server
		// reads below.
		Map<String, Object> me = TestServer.signIn("camera");
		// The last known location gives a new capture its position, checked later as latitude
		// 51.5.
		StatusUtils.setLastLocation(51.5, -0.125, 0);
		// Opening in take-photo mode sends the capture request at once, and capture answers it.
		CameraActivity camera = open(CameraActivity.class, CameraActivity.TAKE_PHOTO_ACTION);
		String path = capture(camera, CameraActivity.TAKE_PHOTO_ACTION);
		// Keeps the captured bytes to compare with the server's copy after the upload.
		byte[] photo = Files.readAllBytes(new File(path).toPath());
		assertNotNull(((ImageView) camera.findViewById(R.id.photoPreview)).getDrawable());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // an empty file decodes to null, as on a device
		camera.findViewById(R.id.bDiscard).performClick(); // a retake that wrote nothing keeps the first
		// The retake's result carries no new file, so the first capture must still be on disk.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent());
		assertTrue(new File(path).exists());

		camera.findViewById(R.id.bEditMeta).performClick();
		// The details editor is started for a result and built from that request intent.
		ImageEditActivity edit = started(camera, ImageEditActivity.class);
		((EditText) edit.findViewById(R.id.description)).setText("At the lake");
		((Spinner) edit.findViewById(R.id.spOpenTo)).setSelection(1);
		((CheckBox) edit.findViewById(R.id.enableRangeFilter)).setChecked(true);
		((SeekBar) edit.findViewById(R.id.sbDistance)).setProgress(10);
		// Submit finishes the editor, and returnResult hands its result back to the camera screen.
		edit.findViewById(R.id.bSubmitEdit).performClick();
		returnResult(camera, edit);

		camera.findViewById(R.id.bUpload).performClick();
		// The upload runs away from the main thread, so until moves the looper on until the screen
		// finishes.
		until(camera::isFinishing);
		assertTrue(shadowOf(camera).getResultIntent().getBooleanExtra("listModified", false));
		// An empty UploadHistory and a deleted local file show that the upload completed and
		// tidied up.
		assertTrue(uploadHistory().isEmpty());
		assertFalse(new File(path).exists());

		Map<String, Object> image = onlyImage(me);
		// With these choices the server holds visibleTo F, visibleType N and visibleDistance
		// 10000.0. The gallery test's progress of 5 gives 5000.0, so each step is worth 1000.
		// isPhoto is 1 for a capture.
		assertEquals("At the lake F N 10000.0 51.5 1", fields(image, "description", "visibleTo", "visibleType",
				"visibleDistance", "latitude", "isPhoto"));
		assertArrayEquals(photo, download(me, image.get("id")));
	}

	/** J35: "background upload" hands the running upload to the application, which finishes it. */
	@Test
	public void backgroundUploadIsFinishedByTheApplication() throws Exception {
		Map<String, Object> me = TestServer.signIn("background");
		StatusUtils.setLastLocation(48.85, 2.35, 0);
		CameraActivity camera = open(CameraActivity.class, CameraActivity.TAKE_PHOTO_ACTION);
		String path = capture(camera, CameraActivity.TAKE_PHOTO_ACTION);

		// The server stand-in serves one request at a time under its lock: holding it keeps each
		// reply back, so the button is pressed while the file upload is still running.
		PhotoShareServer server = TestServer.start();
		synchronized (server) {
			camera.findViewById(R.id.bUpload).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Waits until the upload thread has posted work to the main looper, so the progress dialog
		// has something to update.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(1);
		}
		synchronized (server) {
			// Still holding the lock, runs main-looper tasks one at a time until the negative
			// button of the progress dialog becomes visible. That button is the background-upload
			// choice.
			while (((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE)
					.getVisibility() != View.VISIBLE) {
				ShadowLooper.runMainLooperOneTask();
			}
			// Pressing it while the server is held hands the running upload over, and the screen
			// finishes at once.
			answer(Dialog.BUTTON_NEGATIVE);
		}
		assertTrue(camera.isFinishing());

		// Once the lock is released, the application completes the upload: the history empties,
		// the file goes and a toast reports it.
		until(() -> uploadHistory().isEmpty());
		assertFalse(new File(path).exists());
		assertEquals(camera.getString(R.string.image_uploaded), ShadowToast.getTextOfLatestToast());
		// The server row carries the location that was set before the capture.
		assertEquals(48.85, onlyImage(me).get("latitude"));
	}

	/** J10: a gallery pick is copied to temp, and goes up with its EXIF position. */
	@Test
	public void pickFromGalleryUploadsWithExifPosition() throws Exception {
		Map<String, Object> me = TestServer.signIn("gallery");
		String original = galleryImage();
		ExifInterface exif = new ExifInterface(original);
		// The EXIF GPS values are rationals for degrees, minutes and seconds. 40° 30' S is -40.5
		// and 70° 15' W is -70.25, the values the server later holds.
		exif.setAttribute("GPSLatitude", "40/1,30/1,0/1");
		exif.setAttribute("GPSLatitudeRef", "S");
		exif.setAttribute("GPSLongitude", "70/1,15/1,0/1");
		exif.setAttribute("GPSLongitudeRef", "W");
		exif.saveAttributes();
		// The bytes are read after saveAttributes, because writing the tags changes the file.
		byte[] photo = Files.readAllBytes(new File(original).toPath());

		ImagePickupActivity pickup = open(ImagePickupActivity.class, ImagePickupActivity.PICKUP_LOCAL_IMAGE);
		// documents with no media row (a storage path, a download) copy nothing; "discard" asks again
		for (String document : new String[] { "externalstorage.documents/document/primary%3ADCIM%2Fa.jpg",
				"providers.downloads.documents/document/12" }) {
			IntentForResult request = shadowOf(pickup).getNextStartedActivityForResult();
			shadowOf(pickup).receiveResult(request.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://com.android." + document)));
			// Discarding after each unusable document reopens the picker. So each pass takes one
			// request, and pick later finds a fresh one.
			pickup.findViewById(R.id.bDiscard).performClick();
		}
		// Answers with media document 7, which Media resolves to the gallery file, and returns the
		// temp copy.
		pick(pickup, ImagePickupActivity.PICKUP_LOCAL_IMAGE);
		assertNotNull(((ImageView) pickup.findViewById(R.id.photoPreview)).getDrawable());

		pickup.findViewById(R.id.bEditMeta).performClick();
		ImageEditActivity edit = started(pickup, ImageEditActivity.class);
		((Spinner) edit.findViewById(R.id.spOpenTo)).setSelection(1);
		((CheckBox) edit.findViewById(R.id.enableRangeFilter)).setChecked(true);
		((SeekBar) edit.findViewById(R.id.sbDistance)).setProgress(5);
		edit.findViewById(R.id.bSubmitEdit).performClick();
		returnResult(pickup, edit);

		pickup.findViewById(R.id.bUpload).performClick();
		until(pickup::isFinishing);
		assertTrue(shadowOf(pickup).getResultIntent().getBooleanExtra("listModified", false));
		assertTrue(new File(original).exists());
		assertTrue(uploadHistory().isEmpty());
		Map<String, Object> image = onlyImage(me);
		// A picked image gets isPhoto 0, and progress 5 gives 5000.0.
		assertEquals("-40.5 -70.25 0 F N 5000.0", fields(image, "latitude", "longitude", "isPhoto", "visibleTo",
				"visibleType", "visibleDistance"));
		assertArrayEquals(photo, download(me, image.get("id")));
	}

	/** J9 and J10 avatar modes: the capture or pick is cropped to 256 x 256 and its path returned. */
	@Test
	public void avatarModesCropAndReturnTheFile() throws Exception {
		TestServer.signIn("avatar");
		CameraActivity camera = open(CameraActivity.class, CameraActivity.TAKE_USER_AVATAR_ACTION);
		String path = capture(camera, CameraActivity.TAKE_USER_AVATAR_ACTION);
		// In avatar mode the capture goes straight to a crop request whose output is the captured
		// file itself.
		assertEquals(path, crop(camera, 0x8003));
		// Avatar mode hides the details editor.
		assertEquals(View.GONE, camera.findViewById(R.id.bEditMeta).getVisibility());
		// In avatar mode, upload returns the path to the caller, and the screen finishes with no
		// wait.
		camera.findViewById(R.id.bUpload).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(path, shadowOf(camera).getResultIntent().getStringExtra("filePath"));

		ImagePickupActivity pickup = open(ImagePickupActivity.class, ImagePickupActivity.PICKUP_USER_AVATAR);
		String original = galleryImage();
		// pick returns null outside local-image mode, so the path comes from the crop output.
		pick(pickup, ImagePickupActivity.PICKUP_USER_AVATAR);
		String copy = crop(pickup, 0x9102);
		// The crop answer writes nothing, so the output still holds the picked image's bytes
		// unchanged.
		assertArrayEquals(Files.readAllBytes(new File(original).toPath()), Files.readAllBytes(new File(copy).toPath()));
		pickup.findViewById(R.id.bUpload).performClick();
		assertTrue(pickup.isFinishing());
		assertEquals(copy, shadowOf(pickup).getResultIntent().getStringExtra("filePath"));
	}

	/** J7 for an existing image: the position is removed (J8) and the details saved on the server and locally. */
	@Test
	public void editExistingImageRemovesPositionAndSaves() throws Exception {
		Map<String, Object> me = TestServer.signIn("editor");
		// The image is made on the server with a position and isPhoto 1. It is then read back as
		// an ImageMeta and cached, as an image from a list would be.
		Object id = TestServer.call("image/uploadImageMeta.do", "credential", (String) me.get("credential"), "md5",
				"0123abcd", "latitude", "35.5", "longitude", "139.5", "isPhoto", "1", "description", "old").getMeta()
				.get("id");
		ImageMeta meta = ImageMeta.buildImageMetaByMap(detail(me, id));
		CacheUtils.cacheImage(meta);
		// The editor opens on an existing image: there is no newImage extra, and the owner is the
		// signed-in user.
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, new Intent()
				.putExtra("imageMeta", meta).putExtra("imageOwner", StatusUtils.getCurrentUser())).setup().get();
		assertEquals("old", ((EditText) edit.findViewById(R.id.description)).getText().toString());

		// Google is chosen so the position editor holds a MapFragment that googleMap can reach.
		StatusUtils.setMapVendor("google");
		edit.findViewById(R.id.bEditPosition).performClick();
		PositionEditActivity position = started(edit, PositionEditActivity.class);
		GoogleMap map = googleMap(position);
		// The image's current position appears as the single marker.
		assertEquals(1, map.getMarkers().size());
		map.performMapClick(new LatLng(35.6, 139.6)); // a second tap clears the marker
		position.findViewById(R.id.bSubmitEdit).performClick();
		returnResult(edit, position);
		// Returning with the position removed raises a dialog, and the positive button accepts it.
		answer(Dialog.BUTTON_POSITIVE);

		((EditText) edit.findViewById(R.id.description)).setText("new words");
		((Spinner) edit.findViewById(R.id.spOpenTo)).setSelection(2);
		// Saving goes through the server, so until waits for the editor to finish.
		edit.findViewById(R.id.bSubmitEdit).performClick();
		until(edit::isFinishing);
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("imageModified", false));
		Map<String, Object> local = DatabaseUtils.queryForMap("select * from ImageProfile where id=?",
				new String[] { String.valueOf(id) });
		// Both the local ImageProfile row and the server detail show the new text, no latitude,
		// isPhoto 0 and visibleTo S from spinner item 2.
		assertEquals("new words null 0 S", fields(local, "description", "latitude", "isPhoto", "visibleTo"));
		assertEquals("new words null 0 S", fields(detail(me, id), "description", "latitude", "isPhoto", "visibleTo"));
	}

	/** J8: a tapped point on either vendor's map comes back as a WGS-84 LocationModel. */
	@Test
	public void pickPositionOnGoogleAndBaiduMaps() throws Exception {
		TestServer.signIn("position");
		StatusUtils.setMapVendor("google");
		PositionEditActivity google = Robolectric.buildActivity(PositionEditActivity.class).setup().get();
		// The submit button stays hidden until a point is tapped.
		assertEquals(View.GONE, google.findViewById(R.id.bSubmitEdit).getVisibility());
		googleMap(google).performMapClick(new LatLng(31.2, 121.5));
		google.findViewById(R.id.bSubmitEdit).performClick();
		// The Google tap is treated as GCJ-02 and returned as WGS-84. The expected value comes
		// from the same converter.
		LatLng expected = LocationUtils.convertGCJ02ToWGS84(31.2, 121.5);
		assertPicked(google, expected.latitude, expected.longitude);

		StatusUtils.setMapVendor("baidu");
		PositionEditActivity baidu = Robolectric.buildActivity(PositionEditActivity.class).setup().get();
		BaiduMap map = ((MapView) baidu.findViewById(R.id.mapElement)).getMap();
		// The Baidu map's marker list is null until the map is ready, so until waits for it.
		until(() -> map.getMarkers() != null);
		// On Baidu a point-of-interest tap places the marker, and its BD-09 point is returned
		// converted to WGS-84.
		map.performPoiClick(new MapPoi(new com.baidu.mapapi.model.LatLng(39.9, 116.4)));
		assertEquals(1, map.getMarkers().size());
		baidu.findViewById(R.id.bSubmitEdit).performClick();
		expected = LocationUtils.convertBD09ToWGS84(39.9, 116.4);
		assertPicked(baidu, expected.latitude, expected.longitude);
	}

	/** J7: moving a photo more than 30 m asks first and then clears isPhoto; a small move keeps it. */
	@Test
	public void movingAPhotoFarAsksAndClearsIsPhoto() throws Exception {
		TestServer.signIn("mover");
		ImageMeta meta = new ImageMeta();
		meta.setLatitude(10.0);
		meta.setLongitude(20.0);
		// A new image that already has a position passes hasPosition to the position editor.
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, new Intent()
				.putExtra("newImage", true).putExtra("imageMeta", meta)
				.putExtra("imageOwner", StatusUtils.getCurrentUser())).setup().get();
		edit.findViewById(R.id.bEditPosition).performClick();
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		assertTrue(request.intent.getBooleanExtra("hasPosition", false));

		// A move of 0.0001° in latitude is about 11 m, under 30 m, so no new dialog appears.
		shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("markerLocation", new LocationModel(10.0001, 20.0)));
		Dialog near = ShadowDialog.getLatestDialog();
		shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("markerLocation", new LocationModel(10.01, 20.0)));
		// A move of 0.01° is about 1.1 km. A different newest dialog shows that this move raised
		// the question.
		assertTrue(ShadowDialog.getLatestDialog() != near);
		// Accepting keeps the new point and clears isPhoto, as the returned ImageMeta shows.
		answer(Dialog.BUTTON_POSITIVE);
		edit.findViewById(R.id.bSubmitEdit).performClick();
		ImageMeta far = shadowOf(edit).getResultIntent().getParcelableExtra("imageMeta");
		assertEquals(10.01, far.getLatitude(), 0);
		assertFalse(far.isPhoto());
	}

	/** J10 with J8, then failing uploads: each retry raises the count; after three retries it stops. */
	@Test
	public void failedUploadRetriesThreeTimes() throws Exception {
		TestServer.signIn("retry");
		// The gallery file has no EXIF position, so the upload has to ask for one.
		galleryImage();
		ImagePickupActivity pickup = open(ImagePickupActivity.class, ImagePickupActivity.PICKUP_LOCAL_IMAGE);
		String copy = pick(pickup, ImagePickupActivity.PICKUP_LOCAL_IMAGE);
		String md5 = FileUtils.getMD5(copy);
		pickup.findViewById(R.id.bUpload).performClick(); // no EXIF position: pick one
		answer(Dialog.BUTTON_POSITIVE);
		IntentForResult request = shadowOf(pickup).getNextStartedActivityForResult();
		assertEquals(PositionEditActivity.class.getName(), request.intent.getComponent().getClassName());
		shadowOf(pickup).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("markerLocation", new LocationModel(1.5, 2.5)));
		new File(copy).delete(); // the metadata goes up; the file cannot

		// Waits until the progress dialog's message becomes the failure text that ends the
		// retries.
		until(() -> shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.startsWith("Image uploading failed."));
		List<Map<String, Object>> rows = uploadHistory();
		assertEquals(1, rows.size());
		// The single history row keeps the picked copy's md5 and a retryCount of 3.
		assertEquals("3 " + md5, fields(rows.get(0), "retryCount", "md5"));
	}

	// ------------------------------------------------------------------ steps shared by the jobs

	/** The system's media store: it finds the picked image and scans a capture's output file. */
	@Before
	public void mediaStore() {
		// Registered before each test, so the app's queries and calls to the media store reach
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Presses a button of the dialog on top; its listener runs on the main looper. */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers the system camera's request: a real JPEG at the path the app asked for. */
	private static String capture(CameraActivity camera, int mode) throws Exception {
		// The camera request must name SCANNED as its output. The file path behind it is the one
		// the app passed to Media.call.
		IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		assertEquals(mode, request.requestCode);
		assertEquals(Media.SCANNED, request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		String path = Media.scannedPath;
		// A real JPEG is written there so that the preview can decode it.
		jpeg(path);
		shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		return path;
	}

	/** Answers the picker with a media document; returns the app's temp copy. */
	private static String pick(ImagePickupActivity pickup, int mode) {
		IntentForResult request = shadowOf(pickup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		assertEquals(mode, request.requestCode);
		shadowOf(pickup).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		// Only local-image mode copies the file to temp. Other modes go on to a crop request,
		// which crop answers.
		if (mode != ImagePickupActivity.PICKUP_LOCAL_IMAGE) {
			return null;
		}
		// Exactly one .JPEG is expected in the directory that getFullPath("", 4) names. That one
		// file is the app's copy.
		File[] temp = new File(FileUtils.getFullPath("", 4)).listFiles((dir, name) -> name.endsWith(".JPEG"));
		assertEquals(1, temp.length);
		return temp[0].getPath();
	}

	/** Answers the crop request with the file it names as output; returns that path. */
	private static String crop(Activity activity, int requestCode) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", request.intent.getAction());
		assertEquals(requestCode, request.requestCode);
		// Avatars are cropped to 256 wide, and the crop writes back over its own input Uri.
		assertEquals(256, request.intent.getIntExtra("outputX", 0));
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(request.intent.getData(), output);
		// The empty result leaves the file as it was, and the preview must still load from it.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		assertNotNull(((ImageView) activity.findViewById(R.id.photoPreview)).getDrawable());
		return output.getPath();
	}

	/** A JPEG in the media store, served by the "media" provider; returns its path. */
	private static String galleryImage() throws Exception {
		// Media.path is set so the provider's query for document 7 returns this file.
		jpeg(Media.path = FileUtils.getFullPath("gallery.jpg", 5));
		return Media.path;
	}

	/**
	 * Answers only what the app asks of the media store. query gives the path for id 7, and call
	 * records the path being scanned and replies with SCANNED. Its fields are static, so the test
	 * helpers can set and read them without the provider instance.
	 */
	public static class Media extends ContentProvider {
		static final Uri SCANNED = Uri.parse("content://media/external/images/media/9");
		static String path;
		static String scannedPath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The first selection argument is the document id, 7 from image%3A7 in the picked Uri.
			// Any other id gets an empty cursor.
			if ("7".equals(args[0])) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the file path the app asks to have scanned. capture reads it back as the
			// capture output path.
			scannedPath = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}

		// @formatter:off
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		// @formatter:on
	}

	private static void jpeg(String path) throws Exception {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// One pixel takes nanoTime's low bits, so each JPEG differs and a byte comparison cannot
		// match an older file.
		image.setRGB(10, 20, (int) System.nanoTime());
		ImageIO.write(image, "jpg", new File(path));
	}

	private static <T extends Activity> T open(Class<T> type, int mode) {
		// Each job screen is opened with its mode in the mode extra, which decides the first
		// request it sends.
		return Robolectric.buildActivity(type, new Intent().putExtra("mode", mode)).setup().get();
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		// The next screen is built from the very intent it was started with, so it gets all the
		// extras its caller set.
		return Robolectric.buildActivity(type, request.intent).setup().get();
	}

	private static void returnResult(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		// The result goes back to the caller, keyed by the intent the child was built from, with
		// the child's own result code and data.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static GoogleMap googleMap(PositionEditActivity activity) throws Exception {
		// A one-element array lets the lambda store the map it is handed.
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapViewFragment))
				.getMapAsync(m -> map[0] = m);
		until(() -> map[0] != null);
		return map[0];
	}

	private static void assertPicked(PositionEditActivity activity, double latitude, double longitude) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		LocationModel picked = shadowOf(activity).getResultIntent().getParcelableExtra("markerLocation");
		// A small tolerance allows for rounding in the converted values.
		assertEquals(latitude, picked.latitude, 1e-9);
		assertEquals(longitude, picked.longitude, 1e-9);
	}

	private static List<Map<String, Object>> uploadHistory() {
		// Rows left here are uploads that have not finished.
		return DatabaseUtils.queryForList("select path, md5, retryCount from UploadHistory");
	}

	private static Map<String, Object> onlyImage(Map<String, Object> me) throws Exception {
		Map<String, Object>[] list = TestServer.call("image/getImageList.do", "credential",
				(String) me.get("credential")).getList();
		assertEquals(1, list.length);
		return list[0];
	}

	private static Map<String, Object> detail(Map<String, Object> me, Object id) throws Exception {
		return TestServer.call("image/getImageDetail.do", "credential", (String) me.get("credential"), "id",
				String.valueOf(id)).getMeta();
	}

	private static byte[] download(Map<String, Object> me, Object id) throws Exception {
		// Reads the image bytes directly from the URL in the photoshare.baseUrl property, passing
		// credential and id as query parameters.
		try (java.io.InputStream in = new URL(System.getProperty("photoshare.baseUrl")
				+ "image/downloadImage.do?fileType=2&credential=" + me.get("credential") + "&id=" + id).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String fields(Map<String, Object> map, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			// Joins the values with single spaces, a missing key printing as null, as in "new
			// words null 0 S".
			text.append(text.length() == 0 ? "" : " ").append(map.get(key));
		}
		return text.toString();
	}

	/** Runs the main looper, its clock moving on, until the condition holds (10 s at most). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10 s of real time. Each pass fails once past it, and otherwise moves the
		// looper clock on 100 ms and sleeps 10 ms so other threads can run.
		for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
