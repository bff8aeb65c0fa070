/*
 * Drives the image detail screen under Robolectric against a local test server: each test creates
 * accounts and uploads through TestServer, opens ImageDetailActivity the way a tapped thumbnail
 * does, then clicks views and checks the screen, the local database, the clipboard, the result
 * intent and the server's own records. The server answers off the main thread, so every wait goes
 * through until, which advances the main looper in 20 ms steps between checks of a condition.
 * setUp runs before each test, starting the server and setting the screen width that the layouts
 * read. Three tests exercise CommentItem, CommentBrief parsing or DateUtils without opening the
 * activity.
 */
package com.belritra.photoshare.androidclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.layout.CommentItem;
import com.belritra.photoshare.androidclient.layout.ThumbnailLayout;
import com.belritra.photoshare.androidclient.model.CommentBrief;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import photoshare.server.PhotoShareServer;

/** J6 (image detail) and its sub-jobs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailJobsTest {

	/**
	 * The Robolectric application, used for its content resolver, clipboard service and string
	 * resources.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		StatusUtils.setScreenWidth(480); // as LauncherActivity sets it
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
	}

	@Test
	public void openFromThumbnailShowsImageAndRecordsView() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		TestServer.multipart("image/uploadUserAvatar.do", owner, TestServer.jpeg());
		// Only this second account is signed in, so the detail opens for a viewer rather than the
		// owner, which is why bEdit is expected to be GONE below.
		TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "Harbour at dusk");
		String id = String.valueOf(image.get("id"));

		ImageDetailActivity a = open(image);
		// Waits for three things at once: the owner's name, the preview drawn from the file saved
		// under folder type 2 for the image id, and the avatar drawn from folder type 1 for the
		// owner's userId.
		until(() -> text(a, R.id.userName).equals("Olga") && shown(a.findViewById(R.id.previewImage), id, 2)
				&& shown(a.findViewById(R.id.userAvatar), String.valueOf(owner.get("userId")), 1));

		assertTrue(FileUtils.fileExist(id, 2));
		assertEquals("Harbour at dusk", text(a, R.id.description));
		assertEquals("Pixel 7", text(a, R.id.device));
		// The expected upload time is built the same way as in dateDisplay, from server time to
		// the JVM's default zone, so this assertion holds whatever zone the test machine uses.
		assertEquals(LocalDateTime.parse((String) image.get("createDateTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
				.atZone(ZoneId.of("Asia/Shanghai")).withZoneSameInstant(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")), text(a, R.id.uploadDateTime));
		// Group 1 of previewStats is the thumb-up group, and a fresh upload shows a count of 0.
		assertEquals("0", count(a, 1));
		assertEquals(View.GONE, a.findViewById(R.id.bEdit).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bImagePosition).getVisibility());
		// Opening the detail once must leave exactly one ViewHistory row, keyed by the image id.
		List<Map<String, Object>> history = DatabaseUtils.queryForList("select id, viewDateTime from ViewHistory");
		assertEquals(1, history.size());
		assertEquals(image.get("id"), history.get(0).get("id"));
		// The id comes back as a double extra because ids parsed from the server maps are Double
		// values.
		assertEquals(image.get("id"), shadowOf(a).getResultIntent().getDoubleExtra("id", 0));
	}

	@Test
	public void commentsShowAuthorsAndReplyIsPosted() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		Map<String, Object> viewer = TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "d");
		// The comment is posted straight to the server before opening, so the screen has to fetch
		// both the comment and its author's user record.
		TestServer.call("image/postComment.do", "credential", (String) owner.get("credential"), "imageId",
				String.valueOf(image.get("id")), "commentText", "First");

		ImageDetailActivity a = open(image);
		ViewGroup comments = a.findViewById(R.id.commentHolder);
		until(() -> comments.getChildCount() == 1 && text(comments.getChildAt(0), R.id.userName).equals("Olga"));
		assertEquals("First", text(comments.getChildAt(0), R.id.commentText));
		// Showing the row caches its author, which later rows and later openings can reuse.
		assertTrue(CacheUtils.hasCachedUserId((Double) owner.get("userId")));

		((ViewGroup) ((ViewGroup) a.findViewById(R.id.previewStats)).getChildAt(3)).getChildAt(0).performClick();
		assertTrue(a.findViewById(R.id.commentInput).hasFocus());
		comments.getChildAt(0).findViewById(R.id.replyComment).performClick();
		TextView input = a.findViewById(R.id.commentInput);
		// Tapping reply on a row prefills the input with a prefix built from that row author's
		// name.
		assertEquals("Reply to Olga:", input.getText().toString());
		input.append("Nice");
		a.findViewById(R.id.postComment).performClick();
		a.findViewById(R.id.postComment).performClick(); // refused while the first is in flight
		// The count must reach "2", one existing comment plus exactly one new one, so the second
		// click did not post a duplicate.
		until(() -> count(a, 3).equals("2") && comments.getChildCount() == 2);

		// The new comment goes to the top of the list. The server below keeps only the typed
		// "Nice" plus a refUserId, while the row rebuilds the reply prefix for display.
		assertEquals("Reply to Olga:Nice", text(comments.getChildAt(0), R.id.commentText));
		assertEquals("", input.getText().toString());
		List<CommentBrief> onServer = comments(image, viewer);
		assertEquals(2, onServer.size());
		assertEquals("Nice", onServer.get(0).getCommentText());
		assertEquals(owner.get("userId"), onServer.get(0).getRefUserId());
		// The local ImageProfile row's commentCount follows the screen.
		assertEquals(2.0, column("commentCount", image), 0);
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("imageModified", false));
	}

	/** A comment row rebound while users of its earlier comments are fetched shows only its own comment. */
	@Test
	public void reboundCommentRowShowsItsOwnComment() throws Exception {
		TestServer.signIn("Vic");
		Double olga = (Double) TestServer.newAccount("Olga").get("userId");
		Double quin = (Double) TestServer.newAccount("Quin").get("userId");
		User pat = User.buildUserByMap(TestServer.newAccount("Pat"));
		// Only this third account is cached, so its rows resolve at once while the other two users
		// need a server fetch.
		CacheUtils.cacheUser(pat);
		CommentItem row = new CommentItem(Robolectric.buildActivity(Activity.class).setup().get());

		row.initView(new CommentBrief(4.0, pat.getId(), "Hey", null, null, null));
		// The author of this comment is not cached, so its name stays blank until the fetch
		// returns.
		row.initView(new CommentBrief(1.0, olga, "First", null, null, null));
		assertEquals("", text(row, R.id.userName));
		// This reply points to an uncached user whose name the prefix needs, so the comment text
		// stays empty for now.
		row.initView(new CommentBrief(2.0, pat.getId(), "Thanks", null, null, quin));
		assertEquals("", text(row, R.id.commentText));
		row.initView(new CommentBrief(3.0, pat.getId(), "Hi", null, null, null));
		// Lets the pending fetches for the two earlier comments complete; the assertions below
		// check that those late replies did not overwrite the row's current comment.
		TestServer.awaitReplies();

		assertEquals("Pat", text(row, R.id.userName));
		assertEquals("Hi", text(row, R.id.commentText));
	}

	@Test
	public void thumbUpAndDownUpdateCounts() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "d");
		ImageDetailActivity a = open(image);
		until(() -> text(a, R.id.userName).equals("Olga"));

		// Stats group 1 is thumb up and group 2 is thumb down; each click must change both the
		// shown count and the ImageProfile column.
		stat(a, 1).performClick();
		until(() -> count(a, 1).equals("1"));
		assertEquals(1.0, column("thumbUpCount", image), 0);
		stat(a, 2).performClick();
		until(() -> count(a, 2).equals("1"));
		assertEquals(1.0, column("thumbDownCount", image), 0);
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("imageModified", false));
	}

	@Test
	public void shareStoresToGalleryAndCopiesLink() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "d");
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Captures whatever bytes are written to this gallery content URI, so the test can check
		// that the image was really stored.
		shadowOf(app.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		ImageDetailActivity a = open(image);
		until(() -> shown(a.findViewById(R.id.previewImage), String.valueOf(image.get("id")), 2));

		a.findViewById(R.id.bShare).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.title_image_shared), shadowOf(dialog).getTitle().toString());
		// The gallery entry's display name is the image's upload timestamp followed by ".jpg".
		assertEquals(DateUtils.getTimestamp((String) image.get("createDateTime")) + ".jpg",
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
						.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(gallery.size() > 0);

		// Confirming the share dialog copies the share link to the clipboard.
		confirm();
		String link = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString();
		String prefix = "http://www.photoshare.example:8080/photoShare/image/gsid.do?t=";
		assertTrue(link.startsWith(prefix));
		// Whatever follows the prefix is the share token, and the server must answer 200 for it
		// while sharing is on.
		assertEquals(200, gsid(link.substring(prefix.length())));
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("shareModified", false));
	}

	@Test
	public void stopSharingEndsTheLink() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		Map<String, Object> viewer = TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "d");
		// The viewer starts sharing directly on the server first, so the screen has a live share
		// to stop.
		String token = (String) TestServer.call("image/shareImage.do", "credential", (String) viewer.get("credential"),
				"imageId", String.valueOf(image.get("id")), "mode", "share").getMeta().get("token");
		ImageDetailActivity a = open(image);
		until(() -> text(a, R.id.userName).equals("Olga"));

		menu(a, 1); // viewer menu: report, stop sharing
		confirm();
		until(() -> shadowOf(a).getResultIntent() != null
				&& shadowOf(a).getResultIntent().getBooleanExtra("shareModified", false));
		// After stopping, the same token must give 404.
		assertEquals(404, gsid(token));
	}

	@Test
	public void ownerDeletesImage() throws Exception {
		// Here the owner is the signed-in account, so the edit button is shown and the option menu
		// holds the owner's items.
		Map<String, Object> owner = TestServer.signIn("Olga");
		Map<String, Object> image = upload(owner, "d");
		ImageDetailActivity a = open(image);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bEdit).getVisibility());

		menu(a, 1); // owner menu: stop sharing, delete
		confirm();
		until(a::isFinishing);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(result.getBooleanExtra("listModified", false) && result.getBooleanExtra("shareModified", false));
		// Deleting also removes the image's row from the local ImageProfile table.
		assertTrue(DatabaseUtils.queryForList("select id from ImageProfile").isEmpty());
		assertEquals("Image not exist", TestServer.call("image/getImageDetail.do", "credential",
				(String) owner.get("credential"), "id", String.valueOf(image.get("id"))).getErrorText());
	}

	@Test
	public void reportSendsCheckedReasons() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		TestServer.signIn("Vic");
		Map<String, Object> image = upload(owner, "d");
		ImageDetailActivity a = open(image);
		until(() -> text(a, R.id.userName).equals("Olga"));

		ListView reasons = report(a);
		// The reason dialog lists four reasons.
		assertEquals(4, reasons.getCount());
		assertEquals("Violence", reasons.getItemAtPosition(1).toString());
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		report(a);
		confirm(); // nothing checked in this dialog: nothing is sent
		report(a);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Checks positions 0 and 2 in a fresh dialog; the server records the checked positions
		// joined in order, so the expected value is "02".
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		confirm();
		// Waits until a progress dialog is showing before reading the server's report list.
		until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("02"), reports(image));
	}

	@Test
	public void ownerEditsImageAndDetailReloads() throws Exception {
		Map<String, Object> owner = TestServer.signIn("Olga");
		Map<String, Object> image = upload(owner, "Before");
		ImageDetailActivity a = open(image);
		a.findViewById(R.id.bEdit).performClick();
		// Edit starts ImageEditActivity for a result under EDIT_META_REQUEST, passing the image
		// owner as a User extra.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ImageDetailActivity.EDIT_META_REQUEST, started.requestCode);
		assertEquals(owner.get("userId"), ((User) started.intent.getExtras().get("imageOwner")).getId());

		// The edit screen is built from the very intent the detail started, so it sees the same
		// extras.
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, started.intent).setup().get();
		((TextView) edit.findViewById(R.id.description)).setText("After");
		edit.findViewById(R.id.bSubmitEdit).performClick();
		until(edit::isFinishing);
		// Hands the edit screen's result back to the detail, as the framework would on return.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// The detail shows the new description without being reopened.
		assertEquals("After", text(a, R.id.description));
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("imageModified", false));
		assertEquals("After", TestServer.call("image/getImageDetail.do", "credential", (String) owner.get("credential"),
				"id", String.valueOf(image.get("id"))).getMeta().get("description"));
	}

	/** Rule: the server's comment rows become CommentBriefs in order, a reply carrying its refUserId. */
	@Test
	public void commentParsing() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		Map<String, Object> viewer = TestServer.newAccount("Vic");
		Map<String, Object> image = upload(owner, "d");
		String imageId = String.valueOf(image.get("id"));
		TestServer.call("image/postComment.do", "credential", (String) owner.get("credential"), "imageId", imageId,
				"commentText", "First");
		TestServer.call("image/postComment.do", "credential", (String) viewer.get("credential"), "imageId", imageId,
				"commentText", "Thanks", "refUserId", String.valueOf(owner.get("userId")));

		// The server lists the newest comment first, so the reply is at index 0 and the first
		// comment is at index 1.
		List<CommentBrief> list = comments(image, viewer);
		assertEquals(2, list.size());
		assertEquals("Thanks", list.get(0).getCommentText());
		assertEquals(viewer.get("userId"), list.get(0).getUserId());
		assertEquals(owner.get("userId"), list.get(0).getRefUserId());
		assertEquals(owner.get("userId"), list.get(1).getUserId());
		assertNull(list.get(1).getRefUserId());
		// A null array parses to an empty list rather than failing.
		assertTrue(CommentBrief.parseArray(null).isEmpty());
	}

	/** Rule: counts posted from the detail go to that image's ImageProfile row, which the next opening shows. */
	@Test
	public void countUpdatesInImageProfile() throws Exception {
		Map<String, Object> owner = TestServer.newAccount("Olga");
		TestServer.signIn("Vic");
		Map<String, Object> other = upload(owner, "other");
		Map<String, Object> image = upload(owner, "d");
		// A second image is cached too, so the test can show that updates reach only the opened
		// image's row.
		CacheUtils.cacheImage(other);
		TestServer.call("image/postComment.do", "credential", (String) owner.get("credential"), "imageId",
				String.valueOf(image.get("id")), "commentText", "First");
		ImageDetailActivity a = open(image);
		until(() -> text(a, R.id.userName).equals("Olga"));
		((TextView) a.findViewById(R.id.commentInput)).setText("Hi");
		a.findViewById(R.id.postComment).performClick();
		stat(a, 1).performClick();
		until(() -> count(a, 3).equals("2") && count(a, 1).equals("1"));

		assertEquals(2.0, column("commentCount", image), 0);
		assertEquals(1.0, column("thumbUpCount", image), 0);
		assertEquals(0.0, column("commentCount", other), 0);
		ImageDetailActivity again = open(image); // the owner is cached now: counts come from ImageProfile
		assertEquals("2", count(again, 3));
		assertEquals("1", count(again, 1));
	}

	/** Rule: server times (Beijing) show as local "MM-dd HH:mm"; a missing time stays empty. */
	@Test
	public void dateDisplay() {
		// Worked example: 02:05:59 on 1 March in Beijing is 18:05:59 UTC on 29 February 2024, so
		// with a UTC default zone the expected text is "02-29 18:05", with seconds dropped.
		String beijing = "2024-03-01 02:05:59";
		String expected = LocalDateTime.parse(beijing, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
				.atZone(ZoneId.of("Asia/Shanghai")).withZoneSameInstant(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
		assertEquals(expected, DateUtils.getShortLocalDateTime(beijing));
		assertNull(DateUtils.getShortLocalDateTime(null));
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the detail as a tapped thumbnail does, the image cached as the list showing it caches it on loading. */
	private ImageDetailActivity open(Map<String, Object> image) {
		// The image is cached only when absent, mirroring a list that caches it on loading, so a
		// test that cached it earlier keeps that row.
		if (!CacheUtils.hasCachedImageId((Double) image.get("id"))) {
			CacheUtils.cacheImage(image);
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A 120 by 120 thumbnail built from the image's metadata; clicking it starts the detail
		// for a result from the host activity.
		new ThumbnailLayout(host, new ThumbnailLayout.ThumbnailConfig(120, 120, ImageMeta.buildImageMetaByMap(image)))
				.performClick();
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		// setup runs the detail through create, start and resume, so its first requests are
		// already under way when this returns.
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
	}

	private static Map<String, Object> upload(Map<String, Object> owner, String description) throws Exception {
		// Every upload carries the same device, photo flag and coordinates, which
		// openFromThumbnail relies on when checking the device text and the visible position
		// button.
		return TestServer.upload(owner, "description", description, "device", "Pixel 7", "isPhoto", "1", "latitude",
				"31.2", "longitude", "121.5");
	}

	/**
	 * Requests the server's share page for a token and returns only the HTTP status: 200 while the
	 * share is live, 404 once it has ended.
	 */
	private static int gsid(String token) throws Exception {
		return ((HttpURLConnection) new URL(System.getProperty("photoshare.baseUrl") + "image/gsid.do?t=" + token)
				.openConnection()).getResponseCode();
	}

	@SuppressWarnings("unchecked")
	private static List<CommentBrief> comments(Map<String, Object> image, Map<String, Object> account) throws Exception {
		// The server's comment list arrives as an array of maps, which CommentBrief.parseArray
		// turns into briefs in the same order.
		return CommentBrief.parseArray((Map<String, Object>[]) TestServer.call("image/getComment.do", "credential",
				(String) account.get("credential"), "imageId", String.valueOf(image.get("id"))).getList());
	}

	@SuppressWarnings("unchecked")
	private static List<String> reports(Map<String, Object> image) throws Exception {
		// Reads the server object's private reports list by reflection, on the instance that
		// TestServer.start returns.
		Field field = PhotoShareServer.class.getDeclaredField("reports");
		field.setAccessible(true);
		List<String> ret = new ArrayList<>();
		for (Map<String, Object> r : (List<Map<String, Object>>) field.get(TestServer.start())) {
			// The server stores imageId as an Integer while the client holds ids as Double, so
			// both sides are compared as doubles.
			if (((Integer) r.get("imageId")).doubleValue() == (Double) image.get("id")) {
				ret.add((String) r.get("reportItems"));
			}
		}
		return ret;
	}

	/**
	 * Reads one column of the image's ImageProfile row; get(0) throws if that row is missing, so
	 * the caller must know the image is cached.
	 */
	private static Double column(String column, Map<String, Object> image) {
		// The column name is joined into the SQL text because it names a column, while the id is
		// bound as a parameter.
		return (Double) DatabaseUtils.queryForList("select " + column + " from ImageProfile where id=?",
				new String[] { String.valueOf(image.get("id")) }).get(0).get(column);
	}

	/** Picks an item of the option popup (R.id.bOptionMenu) by position. */
	private static void menu(Activity a, int position) {
		a.findViewById(R.id.bOptionMenu).performClick();
		// Lets the popup window appear before its list is read.
		idle();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicks the list item at that position, the way a tap on the popup row would.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static ListView report(Activity a) {
		// Position 0 of the viewer menu opens the report reason dialog; its list view is returned
		// for counting and reading items.
		menu(a, 0);
		return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for replies as TestServer.await does, letting frames (list layout) and short notices run. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Each check first runs 20 ms of main-looper work, so callbacks posted by the server
		// replies are handled before the condition is read again.
		TestServer.await(() -> {
			idle();
			return condition.getAsBoolean();
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static View stat(Activity a, int group) {
		// Child 0 of a stats group is its clickable button: group 1 thumb up, 2 thumb down, 3
		// comment.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.previewStats)).getChildAt(group)).getChildAt(0);
	}

	private static String count(Activity a, int group) {
		// Child 1 of a stats group is the text view holding that group's count.
		return ((TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.previewStats)).getChildAt(group)).getChildAt(1))
				.getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Whether a remote image view shows the file downloaded for id into the given folder. */
	private static boolean shown(View layout, String id, int fileType) {
		// The remote image layout holds its ImageView as child 0.
		ImageView view = (ImageView) ((ViewGroup) layout).getChildAt(0);
		// A shown image must be a bitmap whose recorded source path equals FileUtils' path for the
		// id and folder type: 2 for a preview, 1 for an avatar.
		return view.getDrawable() instanceof BitmapDrawable && FileUtils.getFullPath(id, fileType).equals(
				shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath());
	}
}
