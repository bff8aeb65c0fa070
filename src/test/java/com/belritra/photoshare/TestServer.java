package com.belritra.photoshare;

import com.belritra.photoshare.androidclient.model.ResultModel;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import photoshare.server.PhotoShareServer;

/**
 * Starts the photoShare server stand-in once, on the loopback port that the build's test settings
 * name (photoshare.test.port), where photoshare.baseUrl points the app; and the few steps the job
 * tests share: an account on the server, the app signed in as it, waiting for replies.
 */
public final class TestServer {

	public static final int VERSION_CODE = 99;
	public static final String VERSION_NAME = "9.9";
	public static final String PASSWORD = "secret12";

	private static final AtomicInteger accounts = new AtomicInteger(), jpegs = new AtomicInteger();
	private static PhotoShareServer server;

	private TestServer() {
	}

	public static synchronized PhotoShareServer start() throws Exception {
		if (server == null) {
			server = PhotoShareServer.start("127.0.0.1", Integer.getInteger("photoshare.test.port", 18080),
					VERSION_CODE, VERSION_NAME);
		}
		return server;
	}

	/**
	 * Posts a form to the server, unencoded as HttpRequestTask sends it, and returns the reply as
	 * the app parses it.
	 */
	public static ResultModel call(String path, String... params) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(params[i]).append('=').append(params[i + 1]).append('&');
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("photoshare.baseUrl") + path)
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ResultModel.class);
		}
	}

	/**
	 * Posts a multipart form as HttpRequestTask does: the account's credential, the fields, then the
	 * file as the part "image".
	 */
	public static ResultModel multipart(String path, Map<String, Object> account, byte[] file, String... params)
			throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("photoshare.baseUrl") + path)
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=XyZ");
		StringBuilder head = new StringBuilder(part("credential")).append(account.get("credential")).append("\r\n");
		for (int i = 0; i < params.length; i += 2) {
			head.append(part(params[i])).append(params[i + 1]).append("\r\n");
		}
		head.append(part("image\"; filename=\"temp.jpg"));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(file);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ResultModel.class);
		}
	}

	private static String part(String name) {
		return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";
	}

	/**
	 * A small JPEG, a different one each call, so md5s differ.
	 */
	public static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, jpegs.incrementAndGet());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Uploads an image of the owner as the app does: its meta (the file's md5 and the given fields),
	 * then the file; returns the image as the server lists it.
	 */
	public static Map<String, Object> upload(Map<String, Object> owner, String... meta) throws Exception {
		byte[] file = jpeg();
		String md5 = FileUtils.getMD5(file);
		String[] params = Arrays.copyOf(new String[] { "credential", (String) owner.get("credential"), "md5", md5 },
				4 + meta.length);
		System.arraycopy(meta, 0, params, 4, meta.length);
		call("image/uploadImageMeta.do", params);
		return multipart("image/uploadImage.do", owner, file, "md5", md5).getMeta();
	}

	/**
	 * Registers a new account on the server and signs it in there; returns the login reply's meta.
	 */
	public static Map<String, Object> newAccount(String name) throws Exception {
		String email = name + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
		String password = FileUtils.getMD5(PASSWORD.getBytes());
		call("user/register.do", "email", email, "password", password, "userName", name, "zip", "", "gender", "1");
		return call("access/login.do", "email", email, "password", password).getMeta();
	}

	/**
	 * Makes the app signed in as a new account, as a sign-in stores it; returns the login meta.
	 */
	public static Map<String, Object> signIn(String name) throws Exception {
		Map<String, Object> meta = newAccount(name);
		PreferenceUtils.setBoolean("skipWelcome", true);
		StatusUtils.setCurrentUser(meta);
		return meta;
	}

	/**
	 * Waits until no request of the app is in flight, then handles every reply (they can arrive out
	 * of order).
	 */
	public static void awaitReplies() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(call -> call.getClassName().equals(HttpRequestTask.class.getName()))));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the main looper until the condition holds (replies come back through it), for at most
	 * ten seconds.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
