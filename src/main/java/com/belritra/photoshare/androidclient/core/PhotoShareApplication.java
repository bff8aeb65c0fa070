/*
 * Application-wide hub: on start it sets up the utility singletons, sends uncaught errors to a log
 * file and uploads any saved log. It then serves as the HttpResultCallback for background
 * requests, told apart by task code. Event polling stores the events and reschedules itself on the
 * Handler. Image uploads delete the local file on success and are resubmitted on failure, tracked
 * through UploadHistory rows keyed by task id. Screens register through setCurrentActivity, so
 * toasts and the expired-credential dialog have a Context.
 */
package com.belritra.photoshare.androidclient.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.LauncherActivity;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DebugUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.HttpResultUtils;
import com.belritra.photoshare.androidclient.util.InterOpUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class PhotoShareApplication extends Application implements
		HttpResultCallback {

	/**
	 * Name of the crash log in the TEMP_FILE directory; it is deleted only after its upload
	 * succeeds.
	 */
	private static final String ERROR_LOG = "stackTrace.txt";
	/**
	 * Task codes route callbacks in handleResult and handleError; image uploads use the literal
	 * "UPLOAD_IMAGE".
	 */
	private static final String POLL_USER_EVENT = "POLL_USER_EVENT";
	private static final String UPLOAD_ERROR_LOG = "UPLOAD_ERROR_LOG";

	/**
	 * Set by setUtilityConstants from HttpResultUtils; it stays null until onCreate has run, and
	 * is used to schedule the next poll.
	 */
	private Handler handler;
	/**
	 * Static and starting at 0, so the first poll after process start always passes the
	 * three-minute check.
	 */
	private static long latestPullingTime = 0;
	/**
	 * Supplied by setCurrentActivity. Toasts fall back to the application context when it is null,
	 * but the credential dialog uses it directly.
	 */
	private Context currentActivity;
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	/**
	 * Runs only while StatusUtils reports POST_LOGIN.
	 */
	public void pollingUserEvent(){
		if (StatusUtils.POST_LOGIN != StatusUtils.getLoginStatus())
			return;
		// poll at most once every three minutes
		if (System.currentTimeMillis() - latestPullingTime < 1000 * 60 * 3)
			return;
		// The stamp is taken before the request starts, so a second call within three minutes
		// returns even while the first request is still running.
		latestPullingTime = System.currentTimeMillis();
		// Sends the latest stored event time as eventDateTime; the answer arrives in handleResult
		// or handleError under POLL_USER_EVENT.
		new Thread(new HttpRequestTask("user/getEventList.do", this,
				POLL_USER_EVENT, true, new Object[] { "eventDateTime",
						EventBrief.getLatestEventTime() })).start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every uncaught throwable on any thread goes to DebugUtils, then to the previous default
		// handler, which ends the process.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				DebugUtils.errorToFile("uncaught", ex);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});
		// uploadErrorLog relies on FileUtils and ConstantUtils, which setUtilityConstants
		// initialises first.
		setUtilityConstants();
		uploadErrorLog();
	}
	
	/**
	 * Lazily gets the LocationManager and builds a single listener that is reused across calls. It
	 * registers with the best enabled provider, and the listener removes itself after the first
	 * non-null fix, so each call yields at most one location.
	 */
	public void requestLocationUpdates(){
		if(locationManager == null){
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// Removing any earlier registration first keeps at most one active registration of the
		// listener.
		stopLocationUpdateRequest();
		if(locationListener == null){
			locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				
				@Override
				public void onProviderEnabled(String provider) {}
				
				@Override
				public void onProviderDisabled(String provider) {}
				
				@Override
				public void onLocationChanged(Location location) {
					Toast.makeText(currentActivity == null ? getApplicationContext() : currentActivity, "location changed", Toast.LENGTH_SHORT).show();
					if(location == null){
						Toast.makeText(currentActivity == null ? getApplicationContext() : currentActivity, "location null", Toast.LENGTH_SHORT).show();
					}else{
						LocationUtils.updateLocation(location.getLatitude(), location.getLongitude(), location.getBearing());
						Toast.makeText(currentActivity == null ? getApplicationContext() : currentActivity, "position uploaded! latitude>>>" + location.getLatitude() + ",longitude>>>" + location.getLongitude(), Toast.LENGTH_SHORT).show();
						stopLocationUpdateRequest();
					}
				}
			};
		}
		// Asks only for enabled providers; a null provider is handled by the failure branch below.
		String provider = locationManager.getBestProvider(LocationUtils.getCriteria(), true);
		if(locationManager != null && provider != null && locationManager.isProviderEnabled(provider)){
			// Zero minimum time and distance deliver the first fix as soon as the provider has
			// one.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			Toast.makeText(currentActivity == null ? getApplicationContext() : currentActivity, "provider>>>" + provider, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(currentActivity == null ? getApplicationContext() : currentActivity, "location listener failed to bind!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Does nothing until both the manager and the listener exist.
	 */
	private void stopLocationUpdateRequest(){
		if(locationManager != null && locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Result handler. For POLL_USER_EVENT, the next poll is queued only after a successful poll.
	 * Example: a request started at t=0 returns at t=2s, so the rerun at t=182s sees 182s elapsed,
	 * which is more than 180s, and polls again unless the user is no longer POST_LOGIN.
	 */
	@Override
	public void handleResult(Bundle ret, String taskCode) {
		if (UPLOAD_ERROR_LOG.equals(taskCode)) {
			FileUtils.delete(ERROR_LOG, ConstantUtils.TEMP_FILE);
		} else if (POLL_USER_EVENT.equals(taskCode)) {
			Log.w("poll user event>>>", taskCode + "," + ret.get("list"));
			EventBrief.persistEventList((Map<String, Object>[]) ret.get("list"));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pollingUserEvent();
				}
			}, 3 * 60 * 1000);
		} else if ("UPLOAD_IMAGE".equals(taskCode)) {
			// The taskId matches the task.toString() stored by uploadImage, which ties the result
			// to its UploadHistory row.
			String taskId = (String) ret.get("taskId");
			Map<String, Object> record = DatabaseUtils
					.queryForMap(
							"select path,md5,retryCount from UploadHistory where taskId=?",
							new String[] { taskId });
			// queryForMap returns an empty map, not null, when no row matches, so this null check
			// on path is what guards a missing row.
			if (record != null && record.get("path") != null) {
				FileUtils.delete((String) record.get("path"));
			}
			DatabaseUtils.execute(
					"delete from UploadHistory where taskId=?",
					new Object[] { taskId });
			if (currentActivity != null) {
				Toast.makeText(currentActivity, R.string.image_uploaded,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Error handler. An upload whose row has a retryCount under 3 is resubmitted with the count
	 * plus one. For example, a row with count 0 retries as 1, then 2, then 3, and a failure at 3
	 * is only logged. Each retry gets a new taskId.
	 */
	@Override
	public void handleError(Bundle error, String taskCode) {
		String message = BundleUtils.getErrorText(error);
		String taskId = (String) error.get("taskId");
		if ("UPLOAD_IMAGE".equals(taskCode)) {
			Map<String, Object> record = DatabaseUtils
					.queryForMap(
							"select path,md5,retryCount from UploadHistory where taskId=?",
							new String[] { taskId });
			// A missing row or a null retryCount means no retry, and the error falls through to
			// the log line.
			if (record != null && record.get("retryCount") != null) {
				int retryCount = (Integer) record.get("retryCount");
				if (retryCount < 3) {
					uploadImage((String) record.get("path"),
							record.get("md5"), retryCount + 1);
					// Returning here skips the log line for an upload that was resubmitted.
					return;
				}
			}
		} else if (!UPLOAD_ERROR_LOG.equals(taskCode) && "Credential is invalid".equals(message)) {
			// Any other task, polling included, that the server answers "Credential is invalid" is
			// reported as expired credentials; a network or other error is only logged. The
			// dialog cannot be cancelled, so the user must pick a button. It is built on
			// currentActivity, which setCurrentActivity supplies.
			new AlertDialog.Builder(currentActivity)
					.setTitle(R.string.dialog_title_credential_expired)
					.setMessage(R.string.message_credential_expired)
					.setPositiveButton(R.string.button_sign_in,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Logs the user out, then opens LauncherActivity with
									// FLAG_ACTIVITY_CLEAR_TOP.
									StatusUtils.logoutUser();
									currentActivity.startActivity(new Intent(
											currentActivity,
											LauncherActivity.class)
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// This button only logs; the dialog closes on the click
									// without logging out.
									Log.w("handler activity>>>", "call exit");
								}
							}).setCancelable(false).show();
		}
		// Every error except a resubmitted upload ends up here, including log uploads, which keeps
		// the file for the next start.
		Log.i("app error>>>", "taskId:" + taskId + ",errorText:" + message);
	}

	@Override
	public void handleProgress(int progress, String taskCode) {
	}

	@Override
	public void postHandleMessage(String taskCode, Object... args) {
	}

	/**
	 * Posts the saved crash log if it exists. Success deletes it in handleResult; on failure it
	 * stays and is tried again on the next onCreate.
	 */
	private void uploadErrorLog() {
		if (FileUtils.fileExist(ERROR_LOG, ConstantUtils.TEMP_FILE)) {
			new Thread(new HttpRequestTask("image/uploadError.do",
					HttpRequestTask.FILE_TYPE, "POST", this, UPLOAD_ERROR_LOG, false, new Object[] {
							"path",
							FileUtils.getFullPath(ERROR_LOG,
									ConstantUtils.TEMP_FILE) })).start();
		}
	}

	/**
	 * Fills the static utility state that the rest of the app reads.
	 */
	private void setUtilityConstants() {
		Context context = getApplicationContext();
		// A failed version lookup is swallowed and leaves ConstantUtils.version as it was.
		try {
			ConstantUtils.version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// Keeps the Handler that HttpResultUtils builds; polling reschedules on it.
		handler = HttpResultUtils.initUtility(this);
		ConstantUtils.initUtility(context);
		PreferenceUtils.initUtility(context);
		DatabaseUtils.initUtility(context);
		StatusUtils.initUtility(context);
		FileUtils.initUtility(context);
		LocationUtils.initUtility(context);
		CacheUtils.initUtility();
		InterOpUtils.initUtility(context);
	}

	/**
	 * Returns null if called before onCreate.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void setCurrentActivity(Context currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Resubmits an upload with the given retry count.
	 */
	private void uploadImage(String path, Object md5, int retry) {
		// Any older row for the same path and md5 is removed so one file has one history row.
		DatabaseUtils.execute(
				"delete from UploadHistory where path=? and md5=?",
				new Object[] { path, md5 });
		HttpRequestTask task = new HttpRequestTask("image/uploadImage.do",
				HttpRequestTask.FILE_TYPE, "POST", this, "UPLOAD_IMAGE", true, new Object[] { "path",
						path, "md5", md5 });
		// The row is stored under task.toString() as taskId, which is the key both callbacks query
		// by.
		DatabaseUtils.execute(
				"insert into UploadHistory (path, md5, retryCount,taskId) values (?,?,?,?)",
				new Object[] { path, md5, retry, task.toString() });
		// The thread starts only after the insert, so a fast callback still finds the row.
		new Thread(task).start();
	}
}
