/*
 * Runs one HTTP request and reports back only through Android Messages sent via HttpResultUtils,
 * each tagged with the action and with the task's toString as taskId. run, or a subclass, calls
 * prepareConnetion, which stores the connection in the shared field and writes the body for POST.
 * The response is then read, and closeConnection disconnects. Parameters come in args as
 * alternating names and values, optionally preceded by the current user's credential.
 */
package com.belritra.photoshare.androidclient.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DebugUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.HttpResultUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpRequestTask implements Runnable {

	private final static String DEFAULT_ENCODING = "utf-8";
	public static final String BASE_URL = System.getProperty("photoshare.baseUrl", "http://www.demoapp.example:8080/photoShare/");
	private static final String RN = "\r\n";
	private static final String HYPENS = "--";
	private static final String BOUNDRY = "----demoapp-file-upload****";
	public static final String GET = "GET", POST = "POST";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Indexed by contentType: PARAM_TYPE selects form encoding, FILE_TYPE the multipart type with
	 * BOUNDRY.
	 */
	private static final String[] contentTypes = {
			"application/x-www-form-urlencoded",
			"multipart/form-data;boundary=" + BOUNDRY };
	public final static int PARAM_TYPE = 0, FILE_TYPE = 1;
	private boolean needCredential;
	/**
	 * Alternating names and values; an odd count makes the builders index past the end and throw.
	 */
	private Object[] args;
	private HttpURLConnection connection;
	private String url, requestMethod;
	private int contentType;
	protected String action;

	public HttpRequestTask(String url, int contentType, String requestMethod,
			HttpResultCallback handler, String action, boolean needCredential,
			Object... args) {
		this.url = BASE_URL + url;
		this.contentType = contentType;
		this.requestMethod = requestMethod;
		this.action = action;
		this.needCredential = needCredential;
		this.args = args;
		HttpResultUtils.registerCallback(this, handler);
	}

	public HttpRequestTask(String url, HttpResultCallback handler, String action) {
		this(url, PARAM_TYPE, GET, handler, action, false);
	}

	public HttpRequestTask(String url, HttpResultCallback handler,
			String action, boolean needCredential, Object... args) {
		this(url, PARAM_TYPE, GET, handler, action, needCredential, args);
	}

	/**
	 * The whole response body is read as text and passed to BundleUtils.makeBundle. On failure an
	 * error result is posted instead, and the connection is closed either way.
	 */
	@Override
	public void run() {
		try {
			this.prepareConnetion();
			sendMessage(BundleUtils
					.makeBundle(getResponseText(connection.getInputStream())));
		} catch (Exception e) {
			handleError(e);
		} finally {
			this.closeConnection();
		}
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {

			}
		}
	}

	public void handleError(Exception e) {
		Log.e("http task>>>", "task:" + this + "\rerror:" + e);
		// A FileNotFoundException, which HttpURLConnection throws for a missing resource and
		// FileInputStream for a missing upload file, is logged but not written to the debug file.
		// Every error still posts a result built from the exception message.
		if (!e.getClass().getName().equals("java.io.FileNotFoundException")) {
			DebugUtils.errorToFile("http task>>>", e);
		}
		sendMessage(BundleUtils.makeErrorResult(e.getMessage()));
	}

	private void prepareConnetion() throws Exception {
		String rURL;
		if (requestMethod.equals(GET)) {
			rURL = buildGetURL(url, needCredential, args);
		} else {
			rURL = url;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(rURL)
				.openConnection();
		this.connection = conn;
		conn.setConnectTimeout(10000);
		conn.setRequestMethod(requestMethod);

		conn.setRequestProperty("Charset", DEFAULT_ENCODING);
		conn.setRequestProperty("AppVersion", "DemoApp Android Client/"
				+ ConstantUtils.version);
		conn.setUseCaches(false);
		if (requestMethod.equals(POST)) {
			conn.setRequestProperty("Content-Type", contentTypes[contentType]);
			conn.setDoOutput(requestMethod.equals(POST));
			// Chunked streaming in 8192-byte chunks sends the body without HttpURLConnection
			// buffering all of it first.
			conn.setChunkedStreamingMode(BUFFER_SIZE);
			OutputStream outputStream = new BufferedOutputStream(conn
					.getOutputStream(), BUFFER_SIZE);
			if (contentType == FILE_TYPE) {
				// Order matters: the field parts and the image part header go first, then the raw
				// file bytes, then the closing boundary.
				outputStream.write(buildFilePostContent(needCredential, args)
						.getBytes(DEFAULT_ENCODING));
				outputStream.flush();
				// args[1] holds the path of the file to upload
				BufferedInputStream inStream = new BufferedInputStream(
						new FileInputStream((String) args[1]));
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int length, sent = 0, fileSize = inStream.available();
					Log.v("upload file>>>", args[1] + ",exists:"
							+ FileUtils.fileExist((String) args[1]) + ",size:"
							+ fileSize);
					while ((length = inStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
						sent += length;
						// Progress is a whole percentage of the size from available(); for
						// example, 4096 of 16384 bytes sent posts 25.
						sendMessage((sent * 100 / fileSize));
					}
					outputStream.write((RN + HYPENS + BOUNDRY + HYPENS + RN)
							.getBytes(DEFAULT_ENCODING));
				} finally {
					inStream.close();
				}
			} else {
				outputStream.write(buildPostContent(needCredential, args));
			}
			outputStream.flush();
			outputStream.close();
		}
	}

	/**
	 * Each name and value pair becomes a part made of the boundary line, a Content-Disposition
	 * line naming the field, a blank line and the value, so the upload path in args[1] is sent as
	 * a field too. The final image part header, with filename temp.jpg, is left open for the file
	 * bytes and is added only when args is not null.
	 */
	private static String buildFilePostContent(boolean needCredential,
			Object... map) {
		StringBuilder builder = new StringBuilder();
		String prefix = HYPENS + BOUNDRY + RN
				+ "Content-Disposition: form-data; name=\"", infix = "\"" + RN
				+ RN;
		if (needCredential) {
			builder.append(prefix).append("credential").append(infix).append(
					StatusUtils.getCurrentUser().getCredential()).append(RN);
		}
		if (map != null) {
			for (int i = 0; i < map.length; i += 2) {
				builder.append(prefix).append(map[i]).append(infix).append(
						map[i + 1]).append(RN);

			}
			builder.append(prefix).append("image\"; filename=\"temp.jpg\"")
					.append(RN).append("Content-Type: image/jpeg").append(RN)
					.append(RN);
		}
		return builder.toString();
	}

	private void sendMessage(int i) {
		sendMessage(BundleUtils.makeBundle(i));
	}

	protected void sendMessage(Bundle data) {
		Message message = new Message();
		// A bundle without a "what" entry gives message.what HTTP_RESULT_ERROR.
		message.what = data.getInt("what", ConstantUtils.HTTP_RESULT_ERROR);
		data.putString("action", action);
		data.putString("taskId", this.toString());
		message.setData(data);
		HttpResultUtils.sendMessage(message);
	}

	protected void writeStreamToFile(String fileName, int fileType)
			throws Exception {
		BufferedOutputStream bof = null;
		try {
			this.prepareConnetion();
			InputStream stream;
			stream = new BufferedInputStream(connection.getInputStream());
			byte[] buffer = new byte[BUFFER_SIZE];
			String fullPath = FileUtils.getFullPath(fileName, fileType);
			// The file is deleted first because the stream below opens in append mode; otherwise a
			// new download would be added after the old file's bytes.
			FileUtils.delete(fullPath);
			bof = new BufferedOutputStream(new FileOutputStream(fullPath, true),
					BUFFER_SIZE);
			int length, received = 0, fileSize = connection.getContentLength();
			while ((length = stream.read(buffer)) != -1) {
				bof.write(buffer, 0, length);
				received += length;
				sendMessage((received * 100 / fileSize));
			}
			bof.flush();
			bof.close();
		} catch (Exception e) {
			// The output is closed before the exception is rethrown; the finally block then
			// disconnects.
			if (bof != null) {
				bof.close();
			}
			throw e;
		} finally {
			this.closeConnection();
		}
	}

	private static String getResponseText(InputStream inStream)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new BufferedInputStream(inStream), DEFAULT_ENCODING));
		String line;
		StringBuilder builder = new StringBuilder();
		// readLine drops line breaks, so a body of "a", newline, "b" comes back as "ab".
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		return builder.toString();
	}

	private static String buildGetURL(String url, boolean needCredential,
			Object... args) {
		// Every pair from makeRequestContent ends with &, and the last character is cut off: url
		// list with id 5 becomes list?id=5& and then list?id=5. With no parameters, list? becomes
		// list.
		StringBuilder ret = new StringBuilder(url);
		ret.append(url.indexOf("?") == -1 ? "?" : "&").append(
				makeRequestContent(true, needCredential, args));
		// drop the trailing separator
		return ret.substring(0, ret.length() - 1);
	}

	private static String makeRequestContent(boolean isGet,
			boolean needCredential, Object... args) {
		StringBuilder ret = new StringBuilder();
		// When a credential is needed it is always the first pair. Names are appended as given,
		// and values go through String.valueOf, so null becomes the text null.
		if (needCredential) {
			ret
					.append("credential")
					.append("=")
					.append(
							encodeValue(StatusUtils.getCurrentUser()
									.getCredential(), isGet)).append("&");
		}
		if (args != null) {
			for (int i = 0; i < args.length; i += 2) {
				ret.append(args[i]).append("=").append(
						encodeValue(String.valueOf(args[i + 1]), isGet))
						.append("&");
			}
		}
		return ret.toString();
	}

	private static String encodeValue(String value, boolean isGet) {
		// Only GET values are URL-encoded; POST form values are sent as they are. If encoding
		// fails, the error is logged and the raw value returned.
		if (isGet) {
			try {
				value = URLEncoder.encode(value, DEFAULT_ENCODING);
			} catch (Exception e) {
				DebugUtils.errorToFile("url encoding>>>", e);
			}
		}
		return value;
	}

	private static byte[] buildPostContent(boolean needCredential, Object... map)
			throws Exception {
		// The trailing & from makeRequestContent stays in the body, as in a=1&b=2&.
		return makeRequestContent(false, needCredential, map).getBytes(
				DEFAULT_ENCODING);
	}

}
