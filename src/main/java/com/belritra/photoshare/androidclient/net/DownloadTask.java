/*
 * Downloads one file by id with a credentialed GET, sending id, fileType and any width and height
 * as query parameters. It writes the body to a local file through writeStreamToFile and then posts
 * a success message carrying id and fileType. Any exception goes to handleError instead.
 */
package com.belritra.photoshare.androidclient.net;

import android.util.Log;

import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

public class DownloadTask extends HttpRequestTask {

	private int fileType;
	private String id;

	public DownloadTask(String url, HttpResultCallback handler, String action,
			String id, int fileType, Integer width, Integer height) {
		super(url, handler, action, true, "id", id, "fileType", fileType,
				"width", width, "height", height);
		this.id = id;
		this.fileType = fileType;
	}

	/**
	 * The file name is used as the id parameter; width and height are null and are still sent, as
	 * the text null.
	 */
	public DownloadTask(String url, HttpResultCallback handler, String action,
			String fileName, int fileType) {
		this(url, handler, action, fileName, fileType, null, null);
	}

	@Override
	public void run() {
		try {
			Log.i("download task>>>", "doDownload:" + this);
			this.writeStreamToFile(id, fileType);
			sendMessage(BundleUtils.makeBundle("id", id, "fileType",
					fileType, "what", ConstantUtils.HTTP_RESULT_SUCCESS));
		} catch (Exception e) {
			handleError(e);
		}
	}
}
