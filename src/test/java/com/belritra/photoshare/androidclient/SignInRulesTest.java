/*
 * Tests the rules beneath sign-in, register and polling. It covers which inputs enable sign-in,
 * the order of register's field checks, how replies and key-value lists become Bundles, and how
 * HttpRequestTask shapes GET, form and multipart requests. It also covers how server times appear
 * in the local zone and how polled events are stored without duplicates. Most tests call the
 * utilities directly. The request test routes only paths containing /probe/ to an in-process
 * HttpServer that records each request and answers success. The input tests drive LauncherActivity
 * and RegisterActivity, reading results from enabled state, field errors, toasts and the newest
 * dialog's message.
 */
package com.belritra.photoshare.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.LauncherActivity;
import com.belritra.photoshare.androidclient.activity.RegisterActivity;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.HttpResultUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules under sign-in, register and polling: input checks, error texts, replies, requests, dates, events. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	/**
	 * Returns the text of the newest dialog's message view, or null before any dialog. It is used
	 * to catch error texts.
	 */
	private static String progressMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null
				: ((TextView) shadowOf(dialog).getView().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void signInNeedsAnEmailWithAtAndDotAndASixToTwelveCharacterPassword() {
		StatusUtils.postWelcome();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		EditText email = launcher.findViewById(R.id.email), password = launcher.findViewById(R.id.password);
		View signIn = launcher.findViewById(R.id.bSignIn);
		// Each row holds an email, a password and the expected enabled state. The button's state
		// follows each edit, so it is checked row by row after both fields are set.
		String[][] cases = { { "a@.bc", "123456", "true" }, { " a@b.c ", "123456789012", "true" },
				{ "a@b.c", "12345", "false" }, { "a@b.c", "1234567890123", "false" }, { "a@.b", "123456", "false" },
				{ "@abc.d", "123456", "false" }, { "a.b@cd", "123456", "false" } };
		for (String[] c : cases) {
			email.setText(c[0]);
			password.setText(c[1]);
			assertEquals(c[0] + " / " + c[1], Boolean.valueOf(c[2]), signIn.isEnabled());
		}
		// The last row, a.b@cd with a valid password, is still in the fields. performClick runs
		// the listener even on a disabled view, so the form's own check sets the invalid-email
		// error and no dialog opens.
		signIn.performClick();
		assertEquals(launcher.getString(R.string.error_invalid_email), email.getError().toString());
		assertNull(ShadowDialog.getLatestDialog());

		// An error result built from null, handled under the LOGIN tag, falls back to the
		// unknown-error text in the dialog.
		launcher.handleError(BundleUtils.makeErrorResult(null), "LOGIN");
		assertEquals(launcher.getString(R.string.error_unknown), progressMessage());
	}

	/**
	 * Register checks, in order, that the email is present, the email form, the user name, the
	 * password, the 6 to 12 length limits and the confirmation, showing one toast per failure.
	 * Only when every check passes does it ask the server, which rejects the used email.
	 */
	@Test
	public void registerChecksItsFieldsInOrderAndNamesAUsedEmail() throws Exception {
		String used = (String) TestServer.newAccount("taken").get("email");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The licence is ticked first so the button is enabled for every click below.
		register.findViewById(R.id.acceptEULA).performClick();
		// Each step holds an email, user name, password, confirmation and the name of the expected
		// string resource. Each step fixes the failure of the one before, so the toast names the
		// next check in order.
		String[][] steps = { { "", "", "", "", "error_empty_email" }, { "abc", "", "", "", "error_invalid_email" },
				{ used, "", "", "", "error_empty_username" }, { used, "taken", "", "", "error_empty_password" },
				{ used, "taken", "12345", "", "error_invalid_password_short" },
				{ used, "taken", "1234567890123", "", "error_invalid_password_long" },
				{ used, "taken", "123456", "123457", "error_incorrect_confirm" } };
		int[] ids = { R.id.email, R.id.userName, R.id.password, R.id.confirmPassword };
		for (String[] step : steps) {
			for (int i = 0; i < ids.length; i++) {
				((EditText) register.findViewById(ids[i])).setText(step[i]);
			}
			register.findViewById(R.id.bRegister).performClick();
			// Turns the resource name into its id at run time, so the table can hold plain names.
			int id = register.getResources().getIdentifier(step[4], "string", register.getPackageName());
			assertEquals(register.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// No dialog has opened, because the field checks fail locally before any request.
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) register.findViewById(R.id.confirmPassword)).setText("123456");
		// With the confirmation now matching, the request goes out and the server's reply for the
		// taken email appears in the dialog. No activity starts.
		register.findViewById(R.id.bRegister).performClick();
		TestServer.await(() -> register.getString(R.string.error_email_already_used).equals(progressMessage()));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	/**
	 * makeBundle parses a reply. what is success only for a result of exactly lowercase success,
	 * numbers come back as Doubles, and list becomes an array of maps.
	 */
	@Test
	public void repliesBecomeBundlesWithSuccessOnlyForSuccess() {
		Bundle ok = BundleUtils.makeBundle("{\"result\":\"success\",\"meta\":{\"userId\":3,\"userName\":\"x\"},"
				+ "\"list\":[{\"id\":1},{\"id\":2.5}]}");
		assertEquals(ConstantUtils.HTTP_RESULT_SUCCESS, ok.getInt("what"));
		// A whole JSON number such as 3 is read as the Double 3.0.
		assertEquals(3.0, ((Map<?, ?>) ok.get("meta")).get("userId"));
		assertEquals("x", ((Map<?, ?>) ok.get("meta")).get("userName"));
		assertEquals(2.5, ((Map<?, ?>[]) ok.get("list"))[1].get("id"));

		Bundle error = BundleUtils.makeBundle("{\"result\":\"error\",\"errorText\":\"Incorrect password\"}");
		assertEquals(ConstantUtils.HTTP_RESULT_ERROR, error.getInt("what"));
		assertEquals("Incorrect password", BundleUtils.getErrorText(error));
		// A result of Success with a capital S counts as an error. With no errorText, the text
		// falls back to Unknown Error.
		Bundle empty = BundleUtils.makeBundle("{\"result\":\"Success\"}");
		assertEquals(ConstantUtils.HTTP_RESULT_ERROR, empty.getInt("what"));
		assertEquals("Unknown Error", BundleUtils.getErrorText(empty));

		Intent intent = new Intent();
		// The varargs form takes key and value pairs and stores each value by its type. A pair
		// whose value is null adds no key.
		Bundle extras = BundleUtils.makeBundle("fromLaunch", true, "mode", 32769, "meta", intent, "none", null);
		assertTrue(extras.getBoolean("fromLaunch"));
		assertEquals(32769, extras.getInt("mode"));
		assertEquals(intent, extras.getParcelable("meta"));
		assertFalse(extras.containsKey("none"));
	}

	/**
	 * Sends four requests on the test thread through the capture server. It compares each one's
	 * request line, AppVersion header, content type and body, and then the callback calls made for
	 * the upload.
	 */
	@Test
	public void requestsCarryCredentialParametersVersionAndFile() throws Exception {
		List<String> seen = new ArrayList<>();
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", ex -> {
			// One record per request: method and URI, then AppVersion, then Content-Type, then the
			// body, joined by newlines. A missing header prints as null.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("AppVersion")
					+ "\n" + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Every request gets the same plain success reply.
			byte[] reply = "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		capture.start();
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only /probe/ paths go through the capture server, so other traffic in the JVM
				// keeps a direct route. Because the server is reached as a proxy, the request line
				// carries the full URL, which is why the expected strings start with BASE_URL.
				return List.of(uri.getPath().contains("/probe/") ? new Proxy(Proxy.Type.HTTP, capture.getAddress())
						: Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		File file = File.createTempFile("upload", ".jpg");
		Files.writeString(file.toPath(), "JPEGDATA");
		List<String> calls = new ArrayList<>();
		// A dynamic proxy stands in as the HttpResultCallback. It records the name of each method
		// called and returns null from all of them.
		HttpResultCallback recorder = (HttpResultCallback) java.lang.reflect.Proxy.newProxyInstance(
				HttpResultCallback.class.getClassLoader(), new Class<?>[] {HttpResultCallback.class}, (p, m, a) -> {
					calls.add(m.getName());
					return null;
				});
		HttpRequestTask upload;
		try {
			// Sets the current user with the credential cred, which the first GET sends as its
			// first parameter.
			StatusUtils.setCurrentUser(7.0, "u", "u@x.y", "cred", 0, "1", "", "", 0.0, 0.0);
			// The query is URL-encoded: the space becomes + and each colon becomes %3A, giving
			// 10%3A00%3A00. The null value is sent as the text null.
			new HttpRequestTask("probe/get", null, "A", true, "eventDateTime", "2024-01-02 10:00:00",
					"other", null).run();
			new HttpRequestTask("probe/plain", null, "B").run();
			new HttpRequestTask("probe/form", 0, "POST", null, "C", false, "email", "a b@x.y", "password", "p").run();
			// The file POST sends path as a text part and the file at that path as an image part
			// named temp.jpg, each between boundary lines.
			upload = new HttpRequestTask("probe/file", 1, "POST", recorder, "D", false, "path", file.getPath());
			upload.run();
		} finally {
			ProxySelector.setDefault(previous);
			capture.stop(0);
			file.delete();
		}
		// version ends in the newline that separates the fields of each record.
		String base = HttpRequestTask.BASE_URL, version = "DemoApp Android Client/6\n";
		assertEquals("GET " + base + "probe/get?credential=cred&eventDateTime=2024-01-02+10%3A00%3A00"
				+ "&other=null\n" + version + "null\n", seen.get(0));
		assertEquals("GET " + base + "probe/plain\n" + version + "null\n", seen.get(1));
		assertEquals("POST " + base + "probe/form\n" + version + "application/x-www-form-urlencoded\n"
				+ "email=a b@x.y&password=p&", seen.get(2));
		String boundary = "----demoapp-file-upload****";
		assertEquals("POST " + base + "probe/file\n" + version + "multipart/form-data;boundary=" + boundary
				+ "\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n" + file.getPath()
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"temp.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\nJPEGDATA\r\n--" + boundary + "--\r\n", seen.get(3));
		// progress, then the result, after which the callback is let go
		shadowOf(Looper.getMainLooper()).idle();
		// Each handler call is followed by postHandleMessage. The callback map is keyed by the
		// task's toString.
		assertEquals("[handleProgress, postHandleMessage, handleResult, postHandleMessage]", calls.toString());
		assertFalse(((Map<?, ?>) ReflectionHelpers.getStaticField(HttpResultUtils.class, "callbackMap"))
				.containsKey(upload.toString()));
	}

	/**
	 * Server times are read as Asia/Shanghai and shown in the JVM's default zone. The expected
	 * value is worked out with java.time in the same way.
	 */
	@Test
	public void serverTimesAreShownInTheLocalZone() {
		DateTimeFormatter full = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		String local = LocalDateTime.parse("2024-03-05 08:30:15", full).atZone(ZoneId.of("Asia/Shanghai"))
				.withZoneSameInstant(ZoneId.systemDefault()).format(full);
		assertEquals(local, DateUtils.getLocalDateTime("2024-03-05 08:30:15"));
		// The short form is characters 5 to 15 of the full one, which is MM-dd HH:mm.
		assertEquals(local.substring(5, 16), DateUtils.getShortLocalDateTime("2024-03-05 08:30:15"));
		// Text that does not parse as a time is returned unchanged.
		assertEquals("yesterday", DateUtils.getLocalDateTime("yesterday"));
		// A time adds its seconds past midnight: 8*3600 + 30*60 + 15 = 30615 s, so 30,615,000 ms
		// more than the date alone.
		assertEquals(DateUtils.getTimestamp("2024-03-05") + (8 * 3600 + 30 * 60 + 15) * 1000L,
				DateUtils.getTimestamp("2024-03-05 08:30:15"));
		// A date in another layout gives 0.
		assertEquals(0, DateUtils.getTimestamp("05.03.2024"));
		assertEquals(17, DateUtils.getCurrentTimeInMillisecend().length());
	}

	/**
	 * The second batch repeats id 2 and adds id 3 with isConsumed "1". The count of 2 means ids 1
	 * and 2, with 2 counted once and 3 left out. The latest time is the one shared by 2 and 3.
	 */
	@Test
	public void polledEventsAreStoredOnceAndCountedUntilConsumed() {
		EventBrief.persistEventList(new Map[] { event(1, "2024-03-05 08:30:15", "0"), event(2, "2024-03-06 09:00:00", "0") });
		// the next poll asks from the newest stored time, so the server sends that event again
		EventBrief.persistEventList(new Map[] { event(2, "2024-03-06 09:00:00", "0"), event(3, "2024-03-06 09:00:00", "1") });
		assertEquals(2, StatusUtils.getEventCount());
		assertEquals("2024-03-06 09:00:00", EventBrief.getLatestEventTime());
	}

	/**
	 * Builds one event row shaped like a parsed reply, with its numbers as Doubles.
	 */
	private static Map<String, Object> event(double id, String time, String consumed) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("userId", 9.0);
		row.put("imageId", 4.0);
		row.put("eventType", "comment");
		row.put("eventDateTime", time);
		row.put("isConsumed", consumed);
		return row;
	}
}
