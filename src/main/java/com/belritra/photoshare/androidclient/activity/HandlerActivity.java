/*
 * Base activity for screens that run HTTP tasks and receive their callbacks through
 * HttpResultCallback. On creation it caches the application, its shared handler and the intent
 * extras, which are never left null; each start records the activity as the application's current
 * one. It manages one reusable progress dialog and offers helpers for update checks, popup option
 * menus, moving the app to the background and a lazily created result intent. findUpdate starts a
 * GET_APP_VERSION request on a new thread, and a subclass that receives the result in handleResult
 * can pass it to showUpdate. The callbacks are empty, so subclasses override only those they need.
 */
package com.belritra.photoshare.androidclient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;

import java.util.Map;

public abstract class HandlerActivity extends FragmentActivity implements HttpResultCallback {

	protected PhotoShareApplication application;
	protected Handler handler;
	protected Bundle extras;

	protected static int visibleCount = 0;

	private Intent resultIntent;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PhotoShareApplication) getApplication();
		handler = application.getHandler();
		setExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the new one, and the
		// result intent is reset so data built for the previous request is not carried over.
		setIntent(intent);
		setExtras(intent);
		resetResultIntent();
	}

	private void setExtras(Intent intent) {
		extras = intent.getExtras();
		if (extras == null) {
			// An empty bundle lets subclasses read extras without null checks.
			extras = new Bundle();
		}
	}

	@Override
	public void handleError(Bundle errorData, String taskType) {

	}

	@Override
	public void handleResult(Bundle resultData, String taskType) {

	}

	@Override
	public void handleProgress(int currentProgress, String taskType) {

	}

	@Override
	public void postHandleMessage(String messageType, Object... params) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// override this method to extend option menu
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// override this method to extend option menu
		return true;
	}

	/**
	 * show progress bar with given message
	 */
	public void showProgressBar(String message) {
		if (progressDialog == null) {
			// Created only on the first call and not cancelable by the user; later calls reuse the
			// same dialog and just change its message.
			progressDialog = ProgressDialog.show(this, null, message, false, false);
		} else {
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	/**
	 * hide progress bar
	 */
	public void hideProgressBar() {
		if (progressDialog != null) {
			// Dismissing keeps the instance so showProgressBar can show it again.
			progressDialog.dismiss();
		}
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	protected void findUpdate() {
		new Thread(new HttpRequestTask("application/getAppVersion.do", this, "GET_APP_VERSION", false, new Object[] {"platform",
				"android"})).start();
	}

	@SuppressWarnings("unchecked")
	protected void showUpdate(Bundle resultData, boolean manual) {
		boolean newVersionAvailable = false;
		Map<String, Object> meta = (Map<String, Object>) resultData.get("meta");
		// Throws NumberFormatException if the server sends a non-numeric code.
		final int newVersionCode = Integer.parseInt((String) meta.get("newVersionCode"));
		// ignored updates are offered again after one hour
		if (newVersionCode > ConstantUtils.version && (manual || System.currentTimeMillis() - PreferenceUtils.getLong("ignoreUpdateTime", -1L)
				> ConstantUtils.UPDATE_REMIND_INTERVAL)) {
			newVersionAvailable = true;
		}
		if (newVersionAvailable) {
			String versionName = (String) meta.get("newVersionName");
			new AlertDialog.Builder(this).setTitle(R.string.new_version_available).setMessage(
					getString(R.string.app_name) + " v" + versionName + getString(R.string.message_new_version)).setPositiveButton(
					R.string.update_now,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the download page with an ACTION_VIEW intent, passing the new
							// version code as a query parameter.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-server.example:8080" +
									"/photoShare/application/downloadClient.do?platform=android&version=" + newVersionCode + "&locale=us")));
						}
					}).setNegativeButton(R.string.update_later,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceUtils.setLong("ignoreUpdateTime", System.currentTimeMillis());
						}
					}).setCancelable(false).show();
		} else {
			if (manual) {
				showProgressBar(getString(R.string.no_update_available));
				// For a manual check with nothing new, the progress dialog serves as a brief
				// notice and is hidden after 1000 ms through the shared handler.
				this.handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								hideProgressBar();
							}
						}, 1000);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		application.setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops a dialog from staying up after the activity leaves the screen.
		hideProgressBar();
	}

	protected boolean isVertical() {
		// Returns false for any orientation other than portrait.
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected void setOptionMenuListener(View bOptionMenu, final int menuResource, final PopupMenu.OnMenuItemClickListener listener) {
		bOptionMenu.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new popup is built on every click, anchored to the clicked view.
						PopupMenu popupMenu = new PopupMenu(HandlerActivity.this, v);
						popupMenu.inflate(menuResource);
						popupMenu.setOnMenuItemClickListener(listener);
						popupMenu.show();
					}
				});
	}

	/**
	 * send application to background
	 */
	protected void sendApplicationToBackground() {
		// Starts the home screen, so this activity is only hidden, not finished.
		Intent backgroundIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(backgroundIntent);
	}

	public void resetResultIntent() {
		this.resultIntent = null;
	}

	protected Intent getResultIntent() {
		// Created on first use; the same instance is returned until resetResultIntent clears it.
		if (this.resultIntent == null) {
			resultIntent = new Intent();
		}
		return this.resultIntent;
	}
}
