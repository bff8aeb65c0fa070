/*
 * Drives the launcher, register and map screens under Robolectric against a local test server. It
 * covers sign-in, registration, a start while already signed in, event polling, a logged-out
 * credential, a network failure during a poll, and the crash log. setUp starts the server and
 * zeroes the application's static latestPullingTime, so an earlier test's poll cannot hold back
 * the next one. Tests seed server state through TestServer helpers, build an activity and click
 * its views. They then use TestServer.await until work done away from the test thread shows in
 * StatusUtils, PreferenceUtils or the latest dialog.
 */
package com.belritra.photoshare.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.LauncherActivity;
import com.belritra.photoshare.androidclient.activity.RegisterActivity;
import com.belritra.photoshare.androidclient.activity.map.GoogleMapActivity;
import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** J1-J4, J29, J32, J33: welcome, sign-in, register, signed-in start, events, expired credential, crash log. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	@Before
	public void setUp() throws Exception {
		// The server is started first, so it is up before any activity built in the test sends a
		// request.
		TestServer.start();
		// the 3-minute polling throttle is static: it outlives each test's application
		Field f = PhotoShareApplication.class.getDeclaredField("latestPullingTime");
		f.setAccessible(true);
		// The field is static, so setLong takes null as its instance. A value of zero puts any
		// current time more than three minutes after the last poll, so the next start polls at
		// once.
		f.setLong(null, 0);
	}

	/** Another account replies to the user on its own image: one event for the user on the server. */
	private static void makeEventFor(Object userId) throws Exception {
		// Each call makes a new account under the name replier. Its credential signs both the
		// upload and the comment below.
		String credential = (String) TestServer.newAccount("replier").get("credential");
		// Only image metadata is uploaded. The new image's id is read from the reply's meta map.
		Object image = TestServer.call("image/uploadImageMeta.do", "credential", credential, "md5", "00").getMeta().get("id");
		// refUserId aims the comment at the given user, and that is what makes the event. The id
		// arrives as a Double, so it is sent as String.valueOf's text, such as 5.0.
		TestServer.call("image/postComment.do", "credential", credential, "imageId", String.valueOf(image),
				"commentText", "hello", "refUserId", String.valueOf(userId));
	}

	/**
	 * Returns the message text of the newest dialog, or null before any dialog has been shown.
	 * Tests poll it until a sign-in or register error text appears there.
	 */
	private static String progressMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null
				: ((TextView) shadowOf(dialog).getView().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * A map start must name GoogleMapActivity and carry FLAG_ACTIVITY_CLEAR_TOP. The flag is
	 * tested with a mask because other flags may also be set.
	 */
	private static void assertMapStarted(Intent intent) {
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * On a first run the launcher shows the welcome layout with no sign-in button. Pressing start
	 * inflates the sign-in form, stores skipWelcome and sets the login status to 1.
	 */
	@Test
	public void welcomeOnFirstRunAndStartLeadsToSignIn() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertNull(launcher.findViewById(R.id.bSignIn));
		launcher.findViewById(R.id.bStart).performClick();
		assertNotNull(launcher.findViewById(R.id.bSignIn));
		assertTrue(PreferenceUtils.getBoolean("skipWelcome"));
		assertEquals(1, StatusUtils.getLoginStatus());
	}

	@Test
	public void signInStoresTheUserAndOpensTheMap() throws Exception {
		Map<String, Object> account = TestServer.newAccount("signer");
		String email = (String) account.get("email");
		// The event is made before sign-in, so the first poll after it finds exactly one.
		makeEventFor(account.get("userId"));
		// Skips the welcome layout, so the launcher opens straight onto the sign-in form.
		StatusUtils.postWelcome();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		EditText emailInput = launcher.findViewById(R.id.email), password = launcher.findViewById(R.id.password);
		View signIn = launcher.findViewById(R.id.bSignIn);

		emailInput.setText(email);
		password.setText("wrong12");
		signIn.performClick();
		// The request runs away from the test thread, so await polls until the dialog message
		// turns into the wrong-password text.
		TestServer.await(() -> launcher.getString(R.string.error_incorrect_password).equals(progressMessage()));
		// A nanoTime-based address differs on every run, so no account can exist for it.
		emailInput.setText("nobody." + System.nanoTime() + "@example.com");
		signIn.performClick();
		TestServer.await(() -> launcher.getString(R.string.error_user_not_exist).equals(progressMessage()));

		// The padding checks that input is trimmed: the stored email checked below equals the
		// unpadded one.
		emailInput.setText(" " + email + " ");
		password.setText(TestServer.PASSWORD);
		signIn.performClick();
		// Status 2 is what a finished sign-in sets. Status 1 is the state the welcome and
		// expired-credential tests end in.
		TestServer.await(() -> StatusUtils.getLoginStatus() == 2);
		String credential = PreferenceUtils.getString("credential");
		// The stored credential is shown to be live by using it in a request of its own.
		assertEquals("success", TestServer.call("user/getUserDetail.do", "credential", credential,
				"id", String.valueOf(account.get("userId"))).getResult());
		assertEquals(email, PreferenceUtils.getString("email"));
		assertEquals("signer", PreferenceUtils.getString("userName"));
		// userId is kept as a double preference, so it compares equal to the Double that the
		// server reply held.
		assertEquals(account.get("userId"), PreferenceUtils.getDouble("userId"));
		assertEquals(account.get("userId"), LoginUser.getLoginUser(email).getId());
		assertEquals("signer", DatabaseUtils.queryForMap("select userName from UserRegistry where id=?",
				new String[] { String.valueOf(account.get("userId")) }).get("userName"));
		// The event count comes from a poll that follows sign-in, so it is awaited on its own.
		TestServer.await(() -> StatusUtils.getEventCount() == 1);

		// No activity has started yet, because the map start waits on the main looper. Idling one
		// second of looper time releases it.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent map = shadowOf(launcher).getNextStartedActivity();
		assertMapStarted(map);
		assertTrue(map.getBooleanExtra("fromLaunch", false));
	}

	/**
	 * Fills the required fields, opens the optional section to set zip and gender, and opens and
	 * closes the licence. It then accepts the licence and registers. Finally it checks the server
	 * account, the map start, the stored email and one polled event.
	 */
	@Test
	public void registerSignsInOpensTheMapAndPollsEvents() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String email = "newcomer." + System.nanoTime() + "@example.com";
		((EditText) register.findViewById(R.id.email)).setText(email);
		((EditText) register.findViewById(R.id.userName)).setText("newcomer");
		((EditText) register.findViewById(R.id.password)).setText(TestServer.PASSWORD);
		((EditText) register.findViewById(R.id.confirmPassword)).setText(TestServer.PASSWORD);

		// The optional fields start hidden, and tapping tvOptional shows them.
		assertEquals(View.GONE, register.findViewById(R.id.llOptional).getVisibility());
		register.findViewById(R.id.tvOptional).performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.llOptional).getVisibility());
		((EditText) register.findViewById(R.id.zip)).setText("10001");
		TextView gender = register.findViewById(R.id.gender);
		// Female is the default. Choosing list item 1 and confirming turns the label to Male, and
		// the server later holds gender "1".
		assertEquals("Female", gender.getText().toString());
		gender.performClick();
		AlertDialog genderDialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(genderDialog).clickOnItem(1);
		genderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work that the dialog click left queued on the main looper before the label is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("Male", gender.getText().toString());

		register.findViewById(R.id.eula_link).performClick();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) shadowOf(eula).getView();
		// The licence loads as a local asset page. Opening the same asset shows that the file
		// exists in the app's assets.
		assertEquals("file:///android_asset/html/us/eula_us_en.html", shadowOf(page).getLastLoadedUrl());
		register.getAssets().open("html/us/eula_us_en.html").close();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		View bRegister = register.findViewById(R.id.bRegister);
		// The register button stays disabled until the licence box is ticked.
		assertFalse(bRegister.isEnabled());
		register.findViewById(R.id.acceptEULA).performClick();
		assertTrue(bRegister.isEnabled());
		bRegister.performClick();
		// while the app has not yet read the reply (the main looper is not run), the new account gets an event
		Map<String, Object> account = null;
		// Tries login up to 500 times, 20 ms apart, which is about 10 s. The loop ends on the
		// first reply whose meta is not null, meaning the account now exists.
		for (int i = 0; i < 500 && account == null; i++, Thread.sleep(20)) {
			// Login is called with the MD5 digest of the password rather than its plain text.
			account = TestServer.call("access/login.do", "email", email,
					"password", FileUtils.getMD5(TestServer.PASSWORD.getBytes())).getMeta();
		}
		assertEquals("10001", account.get("zip"));
		assertEquals("1", account.get("gender"));
		// The event is made before the app reads its register reply, so the app's first poll
		// should count it.
		makeEventFor(account.get("userId"));

		// Waits until handling the register reply has led to a map start.
		TestServer.await(() -> shadowOf(register).peekNextStartedActivity() != null);
		assertMapStarted(shadowOf(register).getNextStartedActivity());
		assertEquals(email, PreferenceUtils.getString("email"));
		assertEquals(2, StatusUtils.getLoginStatus());
		TestServer.await(() -> StatusUtils.getEventCount() == 1);
	}

	/**
	 * With a saved signed-in user, the launcher skips the form and starts the map at once. The map
	 * built from that intent then shows the polled count in its badge.
	 */
	@Test
	public void signedInStartOpensTheMapAndShowsPolledEvents() throws Exception {
		Map<String, Object> account = TestServer.signIn("resumer");
		makeEventFor(account.get("userId"));
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertNull(launcher.findViewById(R.id.bSignIn));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertMapStarted(intent);

		TestServer.await(() -> StatusUtils.getEventCount() == 1);
		// The map is built from the launcher's own intent, so it gets the same extras.
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		TextView badge = map.findViewById(R.id.eventCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	/**
	 * Logging the credential out on the server makes it invalid. The launcher's request is then
	 * refused and a dialog that cannot be cancelled appears; its button signs the user out and
	 * restarts the launcher.
	 */
	@Test
	public void invalidCredentialShowsExpiredDialogAndSignInReturnsToLauncher() throws Exception {
		Map<String, Object> account = TestServer.signIn("expired");
		TestServer.call("access/logout.do", "credential", (String) account.get("credential"));
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Removes the map start made by the signed-in launcher, so the later read returns the
		// launcher restart.
		shadowOf(launcher).getNextStartedActivity();
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.dialog_title_credential_expired), shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the press, the status is back to 1, the credential is empty, and a launcher intent
		// with CLEAR_TOP follows.
		assertEquals(1, StatusUtils.getLoginStatus());
		assertEquals("", PreferenceUtils.getString("credential"));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * A poll that cannot connect must leave no dialog and must keep the login status at 2.
	 */
	@Test
	public void pollFailingOnTheNetworkKeepsTheUserSignedIn() throws Exception {
		TestServer.signIn("offline");
		// The default selector is JVM-wide. It is saved here and put back in finally so that later
		// tests get their normal route.
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // nothing listens there: every request fails to connect
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI is sent through an HTTP proxy on loopback port 1.
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Robolectric.buildActivity(LauncherActivity.class).setup();
			// awaitReplies runs inside try, so the failing route stays in place while it waits.
			TestServer.awaitReplies();
		} finally {
			ProxySelector.setDefault(previous);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, StatusUtils.getLoginStatus());
	}

	/**
	 * Installs a recording default handler, starts the application so its own handler sits in
	 * front of it, and crashes a thread to write stackTrace.txt. It then starts the application
	 * again and waits for the file to be removed.
	 */
	@Test
	public void crashLogIsUploadedAtStartAndThenDeleted() throws Exception {
		// stands for the platform's default handler, which ends the process
		List<Throwable> passedOn = new ArrayList<>();
		// Set before onCreate, so the handler the application installs finds this one as the
		// default to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		// Runs any main-looper work left from the application's first start before onCreate is
		// called again by hand.
		ShadowLooper.idleMainLooper();
		((PhotoShareApplication) RuntimeEnvironment.getApplication()).onCreate();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crash.start();
		// join makes sure the handler chain has finished before the file is checked.
		crash.join();
		assertTrue(FileUtils.fileExist("stackTrace.txt", 4));
		// Exactly one throwable reached the recording handler, so the crash was passed on once
		// after the file was written.
		assertEquals(1, passedOn.size());
		ShadowLooper.idleMainLooper();
		((PhotoShareApplication) RuntimeEnvironment.getApplication()).onCreate();
		// The second start finds the file and removes it after its request, so await allows for
		// the reply.
		TestServer.await(() -> !FileUtils.fileExist("stackTrace.txt", 4));
	}
}
