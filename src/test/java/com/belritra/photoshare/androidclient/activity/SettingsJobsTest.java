/*
 * Robolectric tests that drive the settings screens against a running TestServer and check each
 * result in every place it lands: the activity's result intent, the stored preferences, the local
 * database tables and what the server returns. Each test builds its screen, clicks views and then
 * waits on background work. TestServer.await polls a condition, and ShadowLooper idling runs
 * posted or delayed main-thread tasks. PreferenceUtils, StatusUtils, DatabaseUtils and the static
 * latest dialog in ShadowDialog are shared state, so tests reset the dialog between steps that
 * look for a new one. The helpers message() and version() read a progress dialog's text and build
 * the bundle that showUpdate takes.
 */
package com.belritra.photoshare.androidclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.settings.ChangePasswordActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingAccountActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingApplicationActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingNotificationActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingPrivacyActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Jobs J15-J20 and J30: the settings screens, and the rules of the update offer and of logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/** J15 */
	@Test
	public void settingsHubOpensEntriesAndPassesUserModifiedBack() throws Exception {
		// The returned login map is not needed here. Signing in gives the hub a current user
		// before it is built.
		TestServer.signIn("hub");
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(hub);
		// entries and screens are parallel arrays: the i-th click must start the i-th screen
		// class.
		int[] entries = {R.id.settingAccount, R.id.settingPrivacy, R.id.settingNotification, R.id.settingApplication};
		Class<?>[] screens = {SettingAccountActivity.class, SettingPrivacyActivity.class,
				SettingNotificationActivity.class, SettingApplicationActivity.class};
		// Each started intent is kept because getNextStartedActivityForResult takes it off the
		// shadow's queue. Only the account one is answered below.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[entries.length];
		for (int i = 0; i < entries.length; i++) {
			hub.findViewById(entries[i]).performClick();
			started[i] = shadow.getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started[i].intent.getComponent().getClassName());
		}
		ShadowActivity.IntentForResult account = started[0];
		assertEquals(0x1000, account.requestCode);
		// receiveResult replays the account screen's reply for the matching intent. The hub has to
		// copy userModified into its own result for the next two checks to pass.
		shadow.receiveResult(account.intent, Activity.RESULT_OK, new Intent().putExtra("userModified", true));
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra("userModified", false));
	}

	/** J16: name and description */
	@Test
	public void accountEditSendsNameAndDescription() throws Exception {
		// The login map supplies the credential and userId that the local and server copies are
		// compared with below.
		Map<String, Object> login = TestServer.signIn("editor");
		SettingAccountActivity screen = Robolectric.buildActivity(SettingAccountActivity.class).setup().get();
		// Edit mode is entered before the inputs are filled, and bSubmitEdit sends them.
		screen.findViewById(R.id.bEdit).performClick();
		((EditText) screen.findViewById(R.id.userNameInput)).setText("Edited Name");
		((EditText) screen.findViewById(R.id.descriptionInput)).setText("about me");
		screen.findViewById(R.id.bSubmitEdit).performClick();
		// The submit completes asynchronously, so the test polls until the screen finishes rather
		// than asserting at once.
		TestServer.await(screen::isFinishing);

		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("userModified", false));
		assertEquals("Edited Name", StatusUtils.getCurrentUser().getUserName());
		assertEquals("about me", PreferenceUtils.getString("userDescription"));
		// Editing the profile must leave the stored credential as it was at sign-in.
		assertEquals(login.get("credential"), PreferenceUtils.getString("credential"));
		// The local UserRegistry row must carry the new name too. Its query arguments are strings,
		// so the id goes through String.valueOf.
		assertEquals("Edited Name", DatabaseUtils.queryForMap("select userName from UserRegistry where id=?",
				new String[] {String.valueOf(login.get("userId"))}).get("userName"));
		// The third copy of the name is the server's, read back with the same credential.
		assertEquals("Edited Name", TestServer.call("user/getUserDetail.do", "credential",
				(String) login.get("credential"), "id", "" + login.get("userId")).getMeta().get("userName"));
	}

	/** J16: the avatar from a photo or the gallery */
	@Test
	public void avatarByPhotoOrGalleryIsUploadedAndTheCachedOneDropped() throws Exception {
		Map<String, Object> login = TestServer.signIn("avatar");
		// A cached avatar file named by the user id is seeded in folder 1, so the wait below can
		// use its deletion as the sign that the upload finished.
		String cached = FileUtils.getFullPath(String.valueOf(StatusUtils.getCurrentUser().getId()), 1);
		FileUtils.saveToFile(new byte[] {1, 2, 3}, cached, false);
		SettingAccountActivity screen = Robolectric.buildActivity(SettingAccountActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.bEdit).performClick();

		// Parallel arrays: the positive button must start CameraActivity with mode 0x8002 and
		// request code 0x2000. The neutral button must start ImagePickupActivity with mode 0x9101
		// and request code 0x2001.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
		Class<?>[] pickers = {CameraActivity.class, ImagePickupActivity.class};
		int[] modes = {0x8002, 0x9101};
		// After the loop this holds the gallery request, which is the one answered below.
		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 2; i++) {
			screen.findViewById(R.id.userAvatarCover).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[i]).performClick();
			// The dialog's click starts the picker through the main looper, so it is idled before
			// the started intent is read.
			ShadowLooper.idleMainLooper();
			started = shadow.getNextStartedActivityForResult();
			assertEquals(pickers[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(modes[i], started.intent.getIntExtra("mode", 0));
			assertEquals(0x2000 + i, started.requestCode);
		}
		String picked = FileUtils.getFullPath("picked.JPEG", 4);
		// A real 256x256 JPEG is written so the screen has a decodable file at the returned
		// filePath.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", picked));
		screen.findViewById(R.id.bSubmitEdit).performClick();
		// Wait for the cached avatar to disappear, then give delayed main-thread work 500 ms to
		// finish the screen.
		TestServer.await(() -> !FileUtils.fileExist(cached));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		assertTrue(screen.isFinishing());
		assertTrue(shadow.getResultIntent().getBooleanExtra("userModified", false));
		// The picked file is deleted once it has been uploaded.
		assertFalse(FileUtils.fileExist(picked));
		// The avatar is fetched straight from the server with fileType=1. A 200 shows that the
		// server now holds an avatar for this user.
		HttpURLConnection avatar = (HttpURLConnection) new URL(System.getProperty("photoshare.baseUrl")
				+ "image/downloadImage.do?fileType=1&id=" + login.get("userId") + "&credential="
				+ login.get("credential")).openConnection();
		assertEquals(200, avatar.getResponseCode());
	}

	/** J16 logout, and the rule it rests on: StatusUtils.logoutUser clears the local state. */
	@Test
	public void logoutClearsLocalStateAndReturnsToLauncher() throws Exception {
		Map<String, Object> login = TestServer.signIn("leaver");
		Double id = StatusUtils.getCurrentUser().getId();
		// Rows are seeded in UserEvent and ViewHistory so the loop below can show that logout
		// empties them as well as UserRegistry.
		DatabaseUtils.execute("insert into UserEvent (id, isConsumed) values (?, '0')", 1.0);
		DatabaseUtils.execute("insert into ViewHistory (id, viewDateTime) values (?, ?)", 2.0, 3);
		SettingAccountActivity screen = Robolectric.buildActivity(SettingAccountActivity.class).setup().get();
		screen.findViewById(R.id.logout).performClick();
		TestServer.await(screen::isFinishing);

		Intent launcher = shadowOf(screen).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
		// With FLAG_ACTIVITY_CLEAR_TOP the launcher replaces the screens above it instead of
		// stacking on them.
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Logout stores an empty credential rather than removing the key.
		assertEquals("", PreferenceUtils.getString("credential"));
		assertEquals(StatusUtils.BEFORE_LOGIN, StatusUtils.getLoginStatus());
		for (String table : new String[] {"UserRegistry", "UserEvent", "ViewHistory"}) {
			assertEquals(0, DatabaseUtils.queryForList("select * from " + table).size());
		}
		assertFalse(CacheUtils.hasCachedUserId(id));
		// Initialising again from the application, as at the next start, must not bring the login
		// back.
		StatusUtils.initUtility(screen.getApplication());
		assertEquals(StatusUtils.BEFORE_LOGIN, StatusUtils.getLoginStatus());
		// The old credential is also rejected by the server, so logout reached it and did not only
		// clear local data.
		assertEquals("Credential is invalid", TestServer.call("user/getUserDetail.do", "credential",
				(String) login.get("credential"), "id", "" + login.get("userId")).getErrorText());
	}

	/** J17 */
	@Test
	public void changePasswordStoresNewCredentialAndShowsErrorTexts() throws Exception {
		Map<String, Object> login = TestServer.signIn("changer");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		EditText current = screen.findViewById(R.id.currentPassword);
		EditText newPassword = screen.findViewById(R.id.newPassword);
		EditText confirm = screen.findViewById(R.id.confirmPassword);
		// With the confirmation set to "short" the button stays disabled, so no request can be
		// made.
		current.setText("wrong123");
		newPassword.setText("newpass12");
		confirm.setText("short");
		assertFalse(screen.findViewById(R.id.bChangePassword).isEnabled());
		// A confirmation that differs from the new password enables the button. The click then
		// reports the mismatch as a field error without a server call.
		confirm.setText("newpass13");
		screen.findViewById(R.id.bChangePassword).performClick();
		assertEquals(screen.getString(R.string.error_passwords_not_match), confirm.getError().toString());

		// Server-side failures show the generic failure text, a space and then the specific
		// reason.
		String failed = screen.getString(R.string.change_password_failed) + " ";
		// Two rejected cases: a wrong current password, and a new password equal to the current
		// one.
		String[][] cases = {{"wrong123", "newpass12", failed + screen.getString(R.string.error_incorrect_password)},
				{TestServer.PASSWORD, TestServer.PASSWORD, failed + screen.getString(R.string.error_same_password)}};
		for (String[] c : cases) {
			current.setText(c[0]);
			newPassword.setText(c[1]);
			confirm.setText(c[1]);
			screen.findViewById(R.id.bChangePassword).performClick();
			// The reply arrives asynchronously in a progress dialog, so the test waits until one
			// is showing.
			TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			assertEquals(c[2], message());
			// One second of idling lets the dialog close before the next case waits for a new one.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}

		current.setText(TestServer.PASSWORD);
		newPassword.setText("newpass12");
		confirm.setText("newpass12");
		screen.findViewById(R.id.bChangePassword).performClick();
		// Success is seen as the stored credential changing from the sign-in credential.
		TestServer.await(() -> !login.get("credential").equals(PreferenceUtils.getString("credential")));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
		// The server accepts the new credential, so the stored value is the one it issued.
		assertEquals("success", TestServer.call("user/getUserDetail.do", "credential",
				PreferenceUtils.getString("credential"), "id", "" + login.get("userId")).getResult());
	}

	/** J18 */
	@Test
	public void privacyDefaultsAreStoredAndUsedForNewImages() throws Exception {
		TestServer.signIn("private");
		SettingPrivacyActivity screen = Robolectric.buildActivity(SettingPrivacyActivity.class).setup().get();
		Spinner openTo = screen.findViewById(R.id.spOpenTo);
		CheckBox rangeFilter = screen.findViewById(R.id.enableRangeFilter);
		// Position 2 stores "S" and disables the range filter.
		openTo.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("S", PreferenceUtils.getString("defaultVisibleTo"));
		assertFalse(rangeFilter.isEnabled());
		openTo.setSelection(1);
		ShadowLooper.idleMainLooper();
		rangeFilter.performClick();
		((Spinner) screen.findViewById(R.id.rangeType)).setSelection(1);
		((SeekBar) screen.findViewById(R.id.sbDistance)).setProgress(10);
		ShadowLooper.idleMainLooper();

		assertEquals("F", PreferenceUtils.getString("defaultVisibleTo"));
		assertTrue(PreferenceUtils.getBoolean("enableRangeFilter"));
		assertEquals("F", PreferenceUtils.getString("defaultVisibleType"));
		assertEquals(10000, PreferenceUtils.getInteger("defaultVisibleDistance"));
		assertEquals("10km", ((TextView) screen.findViewById(R.id.distanceText)).getText().toString());
		// A new ImageMeta takes its visibility defaults from these preferences.
		ImageMeta meta = new ImageMeta();
		assertEquals("F", meta.getVisibleTo());
		assertEquals("F", meta.getVisibleType());
		// A second instance must restore the spinner position and the seek bar from the stored
		// values.
		SettingPrivacyActivity again = Robolectric.buildActivity(SettingPrivacyActivity.class).setup().get();
		assertEquals(1, ((Spinner) again.findViewById(R.id.spOpenTo)).getSelectedItemPosition());
		assertEquals(10, ((SeekBar) again.findViewById(R.id.sbDistance)).getProgress());
	}

	/** J19 */
	@Test
	public void notificationToggleIsStored() {
		SettingNotificationActivity screen = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
		CheckBox toggle = screen.findViewById(R.id.enableNotification);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The default of true means this passes only if false was actually stored.
		assertFalse(PreferenceUtils.getBoolean("notifyNewEvents", true));
		SettingNotificationActivity again = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.enableNotification)).isChecked());
	}

	/** J20 and J30: update now, later */
	@Test
	public void checkForUpdateOffersTheServersVersion() throws Exception {
		// Only the server is started, without a sign-in, so the update check runs with no
		// logged-in user.
		TestServer.start();
		SettingApplicationActivity screen = Robolectric.buildActivity(SettingApplicationActivity.class).setup().get();
		long before = System.currentTimeMillis();
		// The first round takes "update now" and the second takes "later".
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			screen.findViewById(R.id.bCheckUpdate).performClick();
			// ProgressDialog is itself an AlertDialog, so the progress dialog shown during the
			// check is excluded while waiting for the offer.
			TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.new_version_available), shadowOf(offer).getTitle().toString());
			assertTrue(shadowOf(offer).getMessage().toString().contains(" v" + TestServer.VERSION_NAME + " "));
			offer.getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			// Reset so the next round's wait cannot match this offer.
			ShadowAlertDialog.reset();
		}
		// Only "now" starts an activity: it opens the download URL carrying the version code and
		// locale.
		assertEquals("http://app-server.example:8080/photoShare/application/downloadClient.do?platform=android&version="
				+ TestServer.VERSION_CODE + "&locale=us", shadowOf(screen).getNextStartedActivity().getDataString());
		// "Later" records the current time, so the value must lie between the start of the test
		// and now.
		long ignored = PreferenceUtils.getLong("ignoreUpdateTime");
		assertTrue(ignored >= before && ignored <= System.currentTimeMillis());
	}

	/** J20: clear the cached files */
	@Test
	public void clearCachedFilesEmptiesTheCacheFolders() throws Exception {
		SettingApplicationActivity screen = Robolectric.buildActivity(SettingApplicationActivity.class).setup().get();
		for (int folder : new int[] {0, 1, 2, 4}) {
			FileUtils.saveToFile(new byte[] {1}, FileUtils.getFullPath("1.0", folder), false);
		}
		screen.findViewById(R.id.bClearCachedFiles).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (int folder : new int[] {0, 1, 2, 4}) {
			assertFalse(FileUtils.fileExist("1.0", folder));
		}
	}

	/**
	 * HandlerActivity.showUpdate: only a version above the manifest's (6) is offered; after "later" an
	 * automatic check stays quiet for an hour, a manual one does not; a manual check without update
	 * shows a notice for 1 s.
	 */
	@Test
	public void showUpdateOffersNewerVersionsAndWaitsAnHourAfterLater() {
		SettingApplicationActivity screen = Robolectric.buildActivity(SettingApplicationActivity.class).setup().get();
		// Code 6 equals the manifest's version, so a manual check (true) shows the no-update
		// notice instead of an offer.
		screen.showUpdate(version("6"), true);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.no_update_available), message());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(notice.isShowing());
		ShadowDialog.reset();

		// Code 7 is newer. An automatic check (false) with no "later" time stored shows the offer.
		screen.showUpdate(version("7"), false);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ShadowDialog.reset();
		// 3,590,000 ms is 59 min 50 s ago, inside the hour, so the automatic check shows nothing.
		PreferenceUtils.setLong("ignoreUpdateTime", System.currentTimeMillis() - 3_590_000L);
		screen.showUpdate(version("7"), false);
		assertNull(ShadowDialog.getLatestDialog());
		// A manual check ignores the hour and still offers.
		screen.showUpdate(version("7"), true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ShadowDialog.reset();
		// 3,610,000 ms is 60 min 10 s ago, past the hour, so the automatic check offers again.
		PreferenceUtils.setLong("ignoreUpdateTime", System.currentTimeMillis() - 3_610_000L);
		screen.showUpdate(version("7"), false);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/**
	 * Reads the latest dialog as a ProgressDialog, the form used by both the password errors and
	 * the no-update notice. Any other dialog type throws ClassCastException.
	 */
	private static String message() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * Builds the bundle showUpdate reads: a serializable map under "meta" holding the version code
	 * as a string and a fixed name "x".
	 */
	private static Bundle version(String code) {
		Map<String, Object> meta = new HashMap<>();
		meta.put("newVersionCode", code);
		meta.put("newVersionName", "x");
		Bundle bundle = new Bundle();
		bundle.putSerializable("meta", (Serializable) meta);
		return bundle;
	}
}
