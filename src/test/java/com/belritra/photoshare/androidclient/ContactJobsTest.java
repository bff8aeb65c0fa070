package com.belritra.photoshare.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.CameraActivity;
import com.belritra.photoshare.androidclient.activity.ContactActivity;
import com.belritra.photoshare.androidclient.activity.ContactAlbumActivity;
import com.belritra.photoshare.androidclient.activity.ContactProfileActivity;
import com.belritra.photoshare.androidclient.activity.EventActivity;
import com.belritra.photoshare.androidclient.activity.FindUserActivity;
import com.belritra.photoshare.androidclient.activity.map.MapActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.ContactItem;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J11 contacts, J12 profile, J13 album, J23 find user, and the contact rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	@Test
	public void contactListLocalThenServerRowsModifyAndBottomBar() throws Exception {
		// a and b follow each other, which makes b the only friend. d and e are followed by a but
		// do not follow back.
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b");
		relate(a, b, "follow");
		relate(b, a, "follow");
		for (String name : new String[] { "d", "e" }) { // local rows from an earlier visit
			Map<String, Object> followed = TestServer.newAccount(name);
			relate(a, followed, "follow");
			CacheUtils.cacheUser(detail(a, followed));
		}
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).create();
		ContactActivity list = controller.get();
		// Only create() has run, so the list shows the two users cached in the loop. b has not
		// been cached yet.
		assertEquals(2, count(list, R.id.contactHolder));
		// Once the activity reaches resume, the server's reply replaces the local rows, leaving
		// only b.
		controller.start().resume().visible();
		awaitNames(list, b.get("userName"));
		View row = row(list, R.id.contactHolder, 0);
		// b is followed, so the button offers Unfollow. After the tap, the label becomes Follow
		// and the local relation is cleared, but the row stays until the list reloads.
		assertEquals("Unfollow", label(row));
		row.findViewById(R.id.modifyContact).performClick();
		TestServer.await(() -> "Follow".equals(label(row)));
		assertNull(User.getLocalUser(id(b)).getContactType());
		assertEquals(1, count(list, R.id.contactHolder));

		row.findViewById(R.id.userAvatar).performClick();
		// Tapping the avatar starts the profile for a result, with request code 12290 and b as
		// targetUser.
		Intent profile = started(list, ContactProfileActivity.class, 12290);
		assertEquals(id(b), ((User) profile.getExtras().get("targetUser")).getId());
		// This plays back the profile's RESULT_OK carrying contactModified, which makes the list
		// reload from the server.
		shadowOf(list).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("contactModified", true));
		awaitNames(list); // reloaded: b is no longer a friend

		// The bottom-bar buttons use plain starts, which Robolectric records with request code -1.
		// The map start must carry FLAG_ACTIVITY_CLEAR_TOP.
		list.findViewById(R.id.bCamera).performClick();
		assertEquals(32769, started(list, CameraActivity.class, -1).getExtras().get("mode"));
		list.findViewById(R.id.bPosition).performClick();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(list, MapActivity.getMapActivityClass(), -1).getFlags());
		list.findViewById(R.id.eventLayout).performClick();
		started(list, EventActivity.class, -1);
	}

	@Test
	public void profileHeaderStripsAlbumButtonsAndOwnSettings() throws Exception {
		// b uploads four personal images, and one image is shared through shareImage.do under b's
		// credential.
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b");
		for (int i = 0; i < 4; i++) {
			upload(b, "p" + i);
		}
		TestServer.call("image/shareImage.do", "credential", cred(b), "imageId", "" + upload(a, "s"), "mode", "share");
		ContactProfileActivity profile = profile(b);
		// The profile previews three personal images, while the album button counts all four,
		// giving "Personal album (4)".
		TestServer.await(() -> count(profile, R.id.userImageHolder) == 3 && count(profile, R.id.shareImageHolder) == 1);
		assertEquals("Personal album (4)", text(profile, R.id.bUserImageAlbum));
		assertEquals("Shared album (1)", text(profile, R.id.bShareImageAlbum));
		View header = profile.findViewById(R.id.contactItem);
		assertEquals(b.get("userName"), text(header, R.id.userName));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.bOptionMenu).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.bSettings).getVisibility());
		// With no relation yet, the header button follows b and leaves contactType "F" locally.
		header.findViewById(R.id.modifyContact).performClick();
		TestServer.await(() -> "Unfollow".equals(label(header)));
		assertEquals("F", User.getLocalUser(id(b)).getContactType());

		profile.findViewById(R.id.bShareImageAlbum).performClick();
		// The shared album opens with mode "share" and request code 12291.
		assertEquals("share", started(profile, ContactAlbumActivity.class, 12291).getStringExtra("mode"));

		ContactProfileActivity own = Robolectric.buildActivity(ContactProfileActivity.class,
				new ArgumentIntent(RuntimeEnvironment.getApplication(), ContactProfileActivity.class, "targetUser",
						StatusUtils.getCurrentUser())).setup().get();
		assertEquals(View.GONE, own.findViewById(R.id.bOptionMenu).getVisibility());
		own.findViewById(R.id.bSettings).performClick();
		// Settings starts for a result with request code 12289.
		started(own, SettingsActivity.class, 12289);
	}

	@Test
	public void profilePopupSecretFollowReportAndBlock() throws Exception {
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b");
		ContactProfileActivity profile = profile(b);
		View header = profile.findViewById(R.id.contactItem);
		TestServer.await(() -> b.get("userName").equals(text(header, R.id.userName)));

		// Secret follow shows Unfollow like a normal follow, but stores "S" both locally and on
		// the server. It also sets contactModified in the result intent.
		clickMenu(profile, R.id.mSecretFollow);
		TestServer.await(() -> "Unfollow".equals(label(header)));
		assertEquals("S", User.getLocalUser(id(b)).getContactType());
		assertEquals("S", detail(a, b).get("contactType"));
		assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("contactModified", false));

		clickMenu(profile, R.id.mReport);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		ListView reasons = report.getListView();
		// The report dialog lists three reasons. Clicking positions 0 and 2 checks two of them
		// before the positive button sends the report.
		assertEquals(3, reasons.getCount());
		reasons.performItemClick(null, 0, 0);
		reasons.performItemClick(null, 2, 0);
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog); // "user reported"

		// Confirming the block finishes the profile with RESULT_OK and contactModified, and the
		// relation becomes "B".
		clickMenu(profile, R.id.mAddToBlackList);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.await(profile::isFinishing);
		assertEquals("B", User.getLocalUser(id(b)).getContactType());
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("contactModified", false));
	}

	@Test
	public void albumListAndGridSwitchedFromPopup() throws Exception {
		TestServer.signIn("a");
		Map<String, Object> b = TestServer.newAccount("b");
		upload(b, "one");
		upload(b, "two");
		ContactAlbumActivity album = album(b);
		clickMenu(album, R.id.mAlbumModeList); // the mode outlives the screen; start from the list
		// After the switch to list mode, the holder uses the list adapter with a non-grid layout
		// manager.
		RecyclerView holder = album.findViewById(R.id.imageHolder);
		TestServer.await(() -> holder.getAdapter().getItemCount() == 2);
		assertTrue(holder.getAdapter() instanceof ListItemRecyclerView.ImageItemRecyclerAdapter);
		assertTrue(!(holder.getLayoutManager() instanceof GridLayoutManager));
		assertEquals(b.get("userName"), text(album.findViewById(R.id.contactItem), R.id.userName));

		// Grid mode swaps in the grid adapter and a GridLayoutManager with three columns. The two
		// items carry over without waiting for a new reply.
		clickMenu(album, R.id.mAlbumModeGrid);
		assertTrue(holder.getAdapter() instanceof ImageRecyclerView.ImageRecyclerAdapter);
		assertEquals(3, ((GridLayoutManager) holder.getLayoutManager()).getSpanCount());
		assertEquals(2, holder.getAdapter().getItemCount());

		// A new album screen opens straight in grid mode because the mode was saved. Switching it
		// back to list leaves list mode for later tests.
		ContactAlbumActivity again = album(b);
		RecyclerView grid = again.findViewById(R.id.imageHolder);
		TestServer.await(() -> grid.getAdapter().getItemCount() == 2);
		assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
		clickMenu(again, R.id.mAlbumModeList);
		assertTrue(grid.getAdapter() instanceof ListItemRecyclerView.ImageItemRecyclerAdapter);
	}

	@Test
	public void findUserByIdAndFollow() throws Exception {
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b");
		FindUserActivity find = Robolectric.buildActivity(FindUserActivity.class).setup().get();
		View item = find.findViewById(R.id.contactItem);
		((EditText) find.findViewById(R.id.userIdInput)).setText("9999999");
		find.findViewById(R.id.bFindUser).performClick();
		TestServer.await(() -> !text(find, R.id.findResult).isEmpty());
		assertEquals("User not found", text(find, R.id.findResult));

		((EditText) find.findViewById(R.id.userIdInput)).setText(" " + id(b).intValue() + " ");
		find.findViewById(R.id.bFindUser).performClick();
		TestServer.await(() -> item.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, find.findViewById(R.id.findResult).getVisibility());
		assertEquals(b.get("userName"), text(item, R.id.userName));
		// No result has been set before a contact changes. Following b then triggers
		// setContactModified, so the screen returns RESULT_OK.
		assertNull(shadowOf(find).getResultIntent());
		item.findViewById(R.id.modifyContact).performClick();
		TestServer.await(() -> "Unfollow".equals(label(item)));
		assertEquals("F", detail(a, b).get("contactType"));
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		assertTrue(shadowOf(find).getResultIntent().getBooleanExtra("contactModified", false));
	}

	@Test
	public void userParsing() {
		// When both keys are present, getId returns the "userId" value: 7 wins over 8. A map with
		// only "id" yields 8.
		User both = User.buildUserByMap(Map.of("userId", 7.0, "id", 8.0, "contactType", "F"));
		assertEquals(Double.valueOf(7), both.getId());
		assertEquals("F", both.getContactType());
		assertEquals(Double.valueOf(8), User.buildUserByMap(Map.of("id", 8.0)).getId());
		// A null map gives a null User, and a null array gives an empty list.
		assertNull(User.buildUserByMap(null));
		assertTrue(User.parseArray(null).isEmpty());
	}

	@Test
	public void contactTypeGivesLabelAndAction() throws Exception {
		Map<String, Object> a = TestServer.signIn("a");
		FindUserActivity host = Robolectric.buildActivity(FindUserActivity.class).setup().get();
		// relation set on the server, then the label shown, the action the button sends and the relation after it
		String[][] cases = { { "follow", "Unfollow", null }, { "secretFollow", "Unfollow", null },
				{ "block", "Unblock", null }, { null, "Follow", "F" } };
		// Traced cases: follow or secretFollow shows Unfollow and the tap clears the relation.
		// Block shows Unblock and the tap also clears it. No relation shows Follow and the tap
		// sets "F".
		for (String[] k : cases) {
			Map<String, Object> u = TestServer.newAccount("u");
			if (k[0] != null) {
				relate(a, u, k[0]);
			}
			Map<String, Object> meta = detail(a, u);
			// The user is cached first, so a local row exists for the getLocalUser check at the
			// end of each case.
			CacheUtils.cacheUser(meta);
			ContactItem item = new ContactItem(host);
			item.initView(User.buildUserByMap(meta));
			assertEquals(k[1], label(item));
			item.findViewById(R.id.modifyContact).performClick();
			// The reply is asynchronous, so the test waits for the label to leave its first value
			// instead of checking it right away.
			TestServer.await(() -> !k[1].equals(label(item)));
			assertEquals(k[2], detail(a, u).get("contactType"));
			assertEquals(k[2], User.getLocalUser(id(u)).getContactType());
		}
		ContactItem self = new ContactItem(host);
		// For the signed-in user's own item, the modify button is hidden.
		self.initView(StatusUtils.getCurrentUser());
		assertEquals(View.GONE, self.findViewById(R.id.modifyContact).getVisibility());
	}

	@Test
	public void filtersAskTheServerListAndUnblockedRowsLeave() throws Exception {
		// Each account covers one filter: friend follows both ways, followed only one way from a,
		// follower only one way to a, and blocked is blocked by a.
		Map<String, Object> a = TestServer.signIn("a"), friend = TestServer.newAccount("friend"),
				followed = TestServer.newAccount("followed"), follower = TestServer.newAccount("follower"),
				blocked = TestServer.newAccount("blocked");
		relate(a, friend, "follow");
		relate(friend, a, "follow");
		relate(a, followed, "follow");
		relate(follower, a, "follow");
		relate(a, blocked, "block");
		CacheUtils.cacheUser(detail(a, blocked)); // local rows: blocked ones and a user with no relation are left out
		CacheUtils.cacheUser(TestServer.newAccount("stranger"));
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).create();
		// Before start, neither cached user appears in the list: one is blocked and the stranger
		// has no relation.
		assertEquals(0, count(controller.get(), R.id.contactHolder));
		ContactActivity list = controller.start().resume().visible().get();
		awaitNames(list, friend.get("userName"));
		Spinner filter = list.findViewById(R.id.contactFilter);
		// Filter positions traced: 0 lists only the friend, 1 adds the followed user, 2 adds the
		// follower, and 3 lists only the blocked user.
		filter.setSelection(1);
		awaitNames(list, friend.get("userName"), followed.get("userName"));
		filter.setSelection(2);
		awaitNames(list, friend.get("userName"), follower.get("userName"));
		filter.setSelection(3);
		awaitNames(list, blocked.get("userName"));
		// Unblocking removes the row on the next reload and clears the local relation.
		row(list, R.id.contactHolder, 0).findViewById(R.id.modifyContact).performClick(); // unblock
		awaitNames(list);
		assertNull(User.getLocalUser(id(blocked)).getContactType());
	}

	// ---- steps shared with EventJobsTest

	static Intent started(Activity from, Class<?> to, int requestCode) {
		// Each call takes the next recorded start, so calls must follow the order in which the
		// activity started screens. The check compares both the target class name and the request
		// code.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(to.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	static String cred(Map<String, Object> account) {
		return (String) account.get("credential");
	}

	static Double id(Map<String, Object> account) {
		return (Double) account.get("id");
	}

	/**
	 * Posts the relation change as from, about to. The action strings used are follow,
	 * secretFollow, block and unfollow. The Double id is concatenated, so 12.0 is sent as "12.0".
	 */
	static void relate(Map<String, Object> from, Map<String, Object> to, String action) throws Exception {
		TestServer.call("contact/modifyContact.do", "credential", cred(from), "contactUserId", "" + id(to),
				"actionType", action);
	}

	/**
	 * The server reports the user as seen by viewer, so contactType is viewer's relation to user.
	 */
	static Map<String, Object> detail(Map<String, Object> viewer, Map<String, Object> user) throws Exception {
		return TestServer.call("user/getUserDetail.do", "credential", cred(viewer), "id", "" + id(user)).getMeta();
	}

	/** Uploads an image as the camera does: its meta, then the file as a multipart form. */
	static double upload(Map<String, Object> owner, String description) throws Exception {
		// Uploads with isPhoto "0" and returns the image id taken from the upload reply's meta.
		return (Double) TestServer.upload(owner, "description", description, "isPhoto", "0").get("id");
	}

	/**
	 * setup() runs the full lifecycle, so the profile's first request may still be in flight when
	 * this returns.
	 */
	static ContactProfileActivity profile(Map<String, Object> user) {
		return Robolectric.buildActivity(ContactProfileActivity.class, new ArgumentIntent(RuntimeEnvironment.getApplication(),
				ContactProfileActivity.class, "targetUser", User.buildUserByMap(user))).setup().get();
	}

	static ContactAlbumActivity album(Map<String, Object> user) {
		return Robolectric.buildActivity(ContactAlbumActivity.class, new ArgumentIntent(RuntimeEnvironment.getApplication(),
				ContactAlbumActivity.class, "targetUser", User.buildUserByMap(user), "mode", "personal")).setup().get();
	}

	/** Opens the activity's option popup and picks the item, as a tap on it would. */
	static void clickMenu(Activity activity, int itemId) {
		// The popup content is a ListView of MenuItem entries. The first idle lets the popup
		// appear, and the last runs the click's handling. If no item matches itemId, nothing is
		// clicked.
		activity.findViewById(R.id.bOptionMenu).performClick();
		ShadowLooper.idleMainLooper();
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(null, i, 0);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	static int count(Activity activity, int holderId) {
		return ((RecyclerView) activity.findViewById(holderId)).getAdapter().getItemCount();
	}

	static View row(Activity activity, int holderId, int position) {
		// Idling first lets pending layout run, so rows that were just bound can be found.
		ShadowLooper.idleMainLooper();
		RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(holderId))
				.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView; // null until laid out
	}

	/**
	 * Rows not yet laid out are entered as null, so a name comparison fails until every row is
	 * drawn.
	 */
	static List<String> names(Activity activity, int holderId) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count(activity, holderId); i++) {
			View row = row(activity, holderId, i);
			names.add(row == null ? null : text(row, R.id.userName));
		}
		return names;
	}

	/**
	 * Waits for every HttpRequestTask thread to end, then polls until the names equal the given
	 * list in order. With no names given, it waits for an empty list.
	 */
	private static void awaitNames(Activity activity, Object... names) throws InterruptedException {
		TestServer.awaitReplies();
		TestServer.await(() -> names(activity, R.id.contactHolder).equals(Arrays.asList(names)));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole decor view, so views inside included layouts are found too.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The modify button's text is the action it offers, such as Follow, Unfollow or Unblock.
	 */
	static String label(View item) {
		return text(item, R.id.modifyContact);
	}
}
