/*
 * Drives a capture-then-upload flow. On create it reads a mode from the extras and launches the
 * system camera, which writes into a fresh temp path. onActivityResult routes by request code:
 * avatar captures go on to the system crop screen, plain captures get an ImageMeta seeded from the
 * last known location and are previewed, and the edit and location screens hand back updated
 * metadata. Uploading takes two steps: uploadImageMeta posts the metadata, and its result's md5
 * starts uploadImage, which records the task in UploadHistory so that handleError can retry it and
 * handleResult can delete the temp file afterwards.
 */
package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.LocationModel;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DeviceUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.HttpResultUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class CameraActivity extends HandlerActivity {

	protected static final String TAG = "CameraActivity";

	/**
	 * Request codes for startActivityForResult; TAKE_PHOTO_ACTION and TAKE_USER_AVATAR_ACTION are
	 * also the accepted "mode" extras, and the mode itself is used as the camera request code.
	 */
	public static final int TAKE_PHOTO_ACTION = 0x08001;
	public static final int TAKE_USER_AVATAR_ACTION = 0x08002;
	private static final int CROP_USER_AVATAR_ACTION = 0x08003;
	private static final int EDIT_PHOTO_META_ACTION = 0x08004;
	private static final int PICKUP_IMAGE_LOCATION = 0x08005;

	private ImageView previewImage;

	/**
	 * targetPath is the file currently shown in the preview and later uploaded; outputPath is
	 * where the camera was told to write the most recent capture.
	 */
	private String targetPath;
	private String outputPath;

	private ImageMeta imageMeta;

	private int mode;

	/**
	 * Pixel width and height requested from the crop screen for avatars, with a 1:1 aspect.
	 */
	private static final int CROP_IMAGE_EDGE = 256;

	/**
	 * Action tags passed to HttpRequestTask and matched in handleResult and handleError to tell
	 * the two upload steps apart.
	 */
	protected static final String UPLOAD_IMAGE_META = "UPLOAD_IMAGE_META";
	protected static final String UPLOAD_IMAGE = "UPLOAD_IMAGE";

	private View bEditMeta;
	private View bUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		launchCameraIntent();
	}

	private void initView() {
		// -1 means the caller passed no mode; in that case no layout is set and the views below
		// stay unbound.
		mode = extras.getInt("mode", -1);

		if (mode == -1) {
			Log.e("camera context", "incorrect mode:" + mode);
		} else {
			setContentView(R.layout.activity_camera);

			Log.w("camera create", "targetPath:" + targetPath + ",mode:" + extras.getInt("mode", -1));

			previewImage = (ImageView) findViewById(R.id.photoPreview);
			if (mode == TAKE_USER_AVATAR_ACTION) {
				previewImage.setScaleType(ScaleType.CENTER);
			}
			
			// targetPath is still null during onCreate, so this only re-shows an earlier capture
			// when initView reruns from onConfigurationChanged.
			if (targetPath != null) { // use the previous image
				addPhotoToView(targetPath);
			}

			findViewById(R.id.bDiscard).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					launchCameraIntent();
				}
			});

			bEditMeta = findViewById(R.id.bEditMeta);
			bEditMeta.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.w(TAG, "imageMeta:" + imageMeta);
					startActivityForResult(new ArgumentIntent(CameraActivity.this, ImageEditActivity.class,
							"newImage", true, "targetPath", targetPath,
							"imageMeta", imageMeta, "imageOwner", StatusUtils
									.getCurrentUser()), EDIT_PHOTO_META_ACTION);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
				}
			});
			// Metadata editing is offered only in photo mode; avatar mode hides the button.
			bEditMeta.setVisibility(mode == TAKE_PHOTO_ACTION ? View.VISIBLE : View.GONE);

			findViewById(R.id.bBack).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBackPressed(); // prevent
										// the
										// temp
										// file
										// from
										// being
										// removed
				}
			});

			bUpload = findViewById(R.id.bUpload);

			// Avatar mode does not upload anything here; it hands the previewed file back to the
			// caller as "filePath".
			if (mode == TAKE_USER_AVATAR_ACTION) {
				bUpload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(RESULT_OK, new Intent().putExtra("filePath", targetPath));
						exitActivity();
					}
				});
			} else { // default to upload photos
				bUpload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// A photo without a latitude prompts the user. "Yes" opens
						// PositionEditActivity, whose result comes back to onActivityResult and
						// uploads from there; "no" uploads with no location. The dialog cannot be
						// cancelled, so one of the two paths always runs.
						if (imageMeta.getLatitude() == null) {
							new AlertDialog.Builder(CameraActivity.this).setTitle(R.string.dialog_title_null_location)
									.setIcon(R.drawable.pickup_location)
									.setMessage(R.string.dialog_message_null_location)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivityForResult(new ArgumentIntent(CameraActivity.this,
													PositionEditActivity.class,
													"hasPosition", false),
													PICKUP_IMAGE_LOCATION);
											overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											uploadImageMeta();
										}
									}).setCancelable(false).show();
						} else {
							uploadImageMeta();
						}
					}
				});
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.w("camera config>>>", "config changed:" + newConfig);
		initView();
	}

	private void uploadImageMeta() {
		setProgressDialog(null);
		showProgressBar(getString(R.string.image_uploading));
		// Only the metadata is sent here. Its result's meta carries the md5 that handleResult passes on
		// to start the file upload.
		new Thread(new HttpRequestTask("image/uploadImageMeta.do", this, UPLOAD_IMAGE_META, true,
				new Object[] { "description", imageMeta.getDescription(), "md5", FileUtils.getMD5(targetPath),
				"latitude", imageMeta.getLatitude(), "longitude",
				imageMeta.getLongitude(), "device", DeviceUtils.model, "isPhoto",
				imageMeta.isPhoto() ? "1" : "0", "visibleTo", imageMeta.getVisibleTo(),
				"visibleType", imageMeta.getVisibleType(), "visibleDistance",
				imageMeta.getVisibleDistance() })).start();
	}

	private void addPhotoToView(String path) {
		try {
			// If decoding throws, the catch below logs the error and leaves targetPath and the old
			// file untouched.
			previewImage.setImageBitmap(FileUtils.getBitmap(path, 400, 300, true));
			// The old capture is deleted only when a different file decodes and replaces it, so
			// re-adding the same path or a failed retake keeps it.
			if (targetPath != null && !targetPath.equals(path)) { // delete previous
																	// temp file
																	// from
																	// camera
				FileUtils.delete(targetPath);
			}
			targetPath = path;
		} catch (Exception e) {
			Log.e("add photo to view>>>", "path:" + path);
		}
	}

	protected void launchCameraIntent() {
		// A new temp name is generated for every launch, so a retake never overwrites the file
		// currently being previewed.
		outputPath = FileUtils.generateTempFileName();
		// The request code is the mode, which lets onActivityResult tell a camera result apart
		// from the crop, edit and location screens.
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
						FileUtils.getFileURI(outputPath)).putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1), mode); // high
																												// quality
		visibleCount++;
	}

	@Override
	public void handleResult(Bundle data, String action) {
		if (action.equals(UPLOAD_IMAGE_META)) { // begin upload image
			// Starts the file upload with retry count 0, using the md5 the server echoed back in
			// the metadata result.
			uploadImage(targetPath, ((Map<String, Object>) data.get("meta")).get("md5"), 0);
		} else if (action.equals(UPLOAD_IMAGE)) {
			String taskId = (String) data.get("taskId");
			// The row was written by uploadImage under this taskId; it gives the temp file path to
			// remove.
			Map<String, Object> ret = DatabaseUtils.queryForMap("select path,md5,retryCount from UploadHistory where taskId=?",
					new String[] { taskId });

			// remove the uploaded temp file
			if (ret != null && ret.get("path") != null) {
				FileUtils.delete((String) ret.get("path"));
			}

			// clear uploading records
			DatabaseUtils.execute("delete from UploadHistory where taskId=?", new Object[] { taskId });

			showProgressBar(getString(R.string.image_uploaded));
			// The "uploaded" message stays up for one second; after that the caller receives
			// listModified=true and the activity closes.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideProgressBar();
					setResult(RESULT_OK, new Intent().putExtra("listModified", true));
					exitActivity();
				}
			}, 1000);

		}
	}

	private void uploadImage(final String path, Object md5, int retryCount) {
		// create task and make record
		DatabaseUtils.execute("delete from UploadHistory where path=? and md5=?", new Object[] {
				path, md5 });
		final HttpRequestTask task = new HttpRequestTask("image/uploadImage.do", HttpRequestTask.FILE_TYPE,
				"POST", this, UPLOAD_IMAGE, true, new Object[] { "path", path, "md5", md5 });

		// The row is keyed by task.toString(), and handleResult and handleError find it again
		// through the "taskId" in their bundle, so the two must match.
		DatabaseUtils.execute("insert into UploadHistory"
				+ " (path, md5, retryCount,taskId) values (?,?,?,?)", new Object[] { path, md5, retryCount,
				task.toString() });

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(null);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);

		// "Background upload" hands the task's callback to the application and finishes the screen
		// while the upload thread keeps running.
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.background_upload), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpResultUtils.registerCallback(task, application);
				hideProgressBar();
				finish();
			}
		});
		setProgressDialog(dialog);
		showProgressBar(getString(R.string.image_uploading));
		new Thread(task).start();
	}

	@Override
	public void handleProgress(int progress, String action) {
		// Appends the percentage, e.g. progress 42 shows the uploading text followed by " 42%".
		showProgressBar(getString(R.string.image_uploading) + " " + progress + "%");
	}

	@Override
	public void handleError(Bundle data, String action) {
		String errorText = BundleUtils.getErrorText(data);
		String taskId = (String) data.get("taskId");

		if (UPLOAD_IMAGE.equals(action)) {
			Map<String, Object> ret = DatabaseUtils.queryForMap("select path,md5,retryCount from UploadHistory where taskId=?",
					new String[] { taskId });
			// Retry example: the first attempt is stored with count 0, and failures at counts 0, 1
			// and 2 re-upload with 1, 2 and 3. A failure at count 3 falls through to the error
			// message, giving four attempts in all.
			if (ret != null && ret.get("retryCount") != null) {
				int retryCount = (Integer) ret.get("retryCount");
				if (retryCount < 3) {
					uploadImage((String) ret.get("path"), ret.get("md5"), retryCount + 1);
					return;
				}
			}
		}

		// Reached for metadata failures, for exhausted retries, or when no UploadHistory row is
		// found; the message stays for 1.5 seconds.
		Log.e("upload photo>>>", "action:" + action + "," + errorText);
		showProgressBar(getString(R.string.image_upload_failed) + errorText);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideProgressBar();
			}
		}, 1500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("camera return>>>", requestCode + "  " + resultCode + "  " + data);
		if (requestCode == mode) { // only the camera request raised the count
			visibleCount--;
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == TAKE_USER_AVATAR_ACTION) {
				// The crop screen writes its 256x256 JPEG back to the same capture file. Its
				// CROP_USER_AVATAR_ACTION result then falls into the final else branch, which
				// previews outputPath.
				Uri avatarUri = FileUtils.getFileURI(outputPath);
				startActivityForResult(
						new Intent("com.android.camera.action.CROP").setDataAndType(avatarUri, "image/*").putExtras(
								BundleUtils.makeBundle("crop", "true", "aspectX", 1, "aspectY", 1, "outputX",
										CROP_IMAGE_EDGE, "outputY", CROP_IMAGE_EDGE, "scale", true, "return-data",
										false, MediaStore.EXTRA_OUTPUT, avatarUri, "noFaceDetection", true,
										"outputFormat", CompressFormat.JPEG.toString())), CROP_USER_AVATAR_ACTION);
			} else if (requestCode == PICKUP_IMAGE_LOCATION) {
				// When no marker comes back, the upload still goes ahead without a location.
				if (data != null && data.getParcelableExtra("markerLocation") != null) {
					LocationModel markerLocation = data
							.getParcelableExtra("markerLocation");
					imageMeta.setLatitude(markerLocation.latitude);
					imageMeta.setLongitude(markerLocation.longitude);
				}
				uploadImageMeta();
			} else if (requestCode == EDIT_PHOTO_META_ACTION) {
				imageMeta = (ImageMeta) data.getParcelableExtra("imageMeta");
			} else { // show photo preview
				// Both a plain camera result and a finished avatar crop reach this branch, each
				// starting with fresh metadata.
				imageMeta = new ImageMeta();

				LatLng lastLocation = StatusUtils.getLastLocation();
				if (lastLocation != null) {
					imageMeta.setLatitude(lastLocation.latitude);
					imageMeta.setLongitude(lastLocation.longitude);
				}
				// isPhoto is true only when both coordinates are known from the last location.
				imageMeta.setPhoto(imageMeta.getLatitude() != null && imageMeta.getLongitude() != null);

				Log.w("camera ret>>>", "show preview, outputPath:" + outputPath);
				addPhotoToView(outputPath);
			}
		} else {
			// A cancel before anything has been previewed ends the activity. A cancelled retake or
			// a cancelled edit or location screen keeps the existing preview.
			if (previewImage.getDrawable() == null) {
				Log.w("camera ret>>>", "user cancelled with no captured image");
				exitActivity();
			}
		}
	}

	/**
	 * Clears targetPath, as onBackPressed does, before finishing.
	 */
	private void exitActivity() {
		targetPath = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		targetPath = null;
		super.onBackPressed();
	}
}
