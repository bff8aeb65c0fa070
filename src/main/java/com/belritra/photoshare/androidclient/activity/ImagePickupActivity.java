package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.LocationModel;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DeviceUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.HttpResultUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

/**
 * Activity for image pickup. Can be used in two modes. It can used to upload local images to the server. It can also
 * used to pick up local images as user avatar.
 *
 * If used to pick user avatars, the picked image is cropped before it is returned to the caller.
 *
 * If used to pick local images, there is the second step after image pickup that once an image has been selected, it
 * will be shown on the view for preview before it is uploaded. (No cropping on pictures) The user may also input any
 * related descriptions in the third step. It is time to upload pictures to the server after that.
 *
 */
@SuppressLint("HandlerLeak")
public class ImagePickupActivity extends TransitionActivity {

	public static final int PICKUP_LOCAL_IMAGE = 0x9100; // upload local image
	public static final int PICKUP_USER_AVATAR = 0x9101; // upload user avatar
	private static final int CROP_USER_AVATAR = 0x9102; // activity code for
														// cropping user avatar
	private static final int EDIT_IMAGE_META_ACTION = 0x9103; // activity code
																// for editing
																// image meta
	private static final int PICKUP_IMAGE_LOCATION = 0x9104; // activity code
																// for picking
																// up location
																// manually

	protected static final String UPLOAD_IMAGE = "UPLOAD_IMAGE";
	protected static final String UPLOAD_IMAGE_META = "UPLOAD_IMAGE_META";

	private String outputPath; // used as temporary file path for picked up
								// images

	private View bUpload, bEditMeta;
	private ImageView previewImage;

	private int mode; // use mode
	private String targetPath; // image to be uploaded

	private ImageMeta imageMeta;

	/**
	 * Initialize external context. Image pickup is launched and customized
	 * buttons are initialized.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageMeta = new ImageMeta();
		initView();
		launchImagePickupIntent();
	}

	/**
	 * InitView is responsible for layout loading and button initialization. It
	 * will be invoked on activity creation or configuration change.
	 */
	private void initView() {
		mode = extras.getInt("mode", -1);
		if (mode == -1) {
			Log.e("image pickup context", "incorrect mode:" + mode);
			return;
		}
		setContentView(R.layout.activity_image_pickup);
		findViewById(R.id.bDiscard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchImagePickupIntent();
			}
		});
		bEditMeta = findViewById(R.id.bEditMeta);
		bEditMeta.setVisibility(mode == PICKUP_LOCAL_IMAGE ? View.VISIBLE
				: View.GONE);
		bEditMeta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(
						new ArgumentIntent(ImagePickupActivity.this,
								ImageEditActivity.class, "newImage", true,
								"targetPath", targetPath, "imageOwner",
								StatusUtils.getCurrentUser(), "imageMeta",
								imageMeta), EDIT_IMAGE_META_ACTION);
			}
		});
		setBackButtonListener();
		previewImage = (ImageView) findViewById(R.id.photoPreview);
		if (mode == PICKUP_USER_AVATAR) {
			previewImage.setScaleType(ImageView.ScaleType.CENTER);
		}
		if (targetPath != null) {
			addImageToView(targetPath);
		}
		bUpload = findViewById(R.id.bUpload);
		if (mode == PICKUP_LOCAL_IMAGE) {
			bUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LatLng location = LocationUtils.fromExif(targetPath);
					if (location == null) {
						new AlertDialog.Builder(ImagePickupActivity.this)
								.setTitle(R.string.dialog_title_null_location)
								.setIcon(R.drawable.pickup_location)
								.setMessage(R.string.dialog_message_null_location)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startActivityForResult(
														new Intent(
																ImagePickupActivity.this,
																PositionEditActivity.class),
														PICKUP_IMAGE_LOCATION);
												overridePendingTransition(
														R.anim.in_from_right,
														R.anim.stay_in_position);
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												uploadImageMeta(null);
											}

										}).setCancelable(false).show();
					} else {
						uploadImageMeta(location);
					}
				}
			});
		} else {
			bUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("filePath",
							targetPath));
					onBackPressed();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initView();
	}

	/**
	 * Upload the image meta information to the server. The location is either
	 * read from the image, picked by the user, or null when the user chose not
	 * to give one.
	 */
	private void uploadImageMeta(LatLng location) {
		setProgressDialog(null);
		showProgressBar(getString(R.string.image_uploading));
		new Thread(new HttpRequestTask("image/uploadImageMeta.do", this,
				UPLOAD_IMAGE_META, true, "description",
				imageMeta.getDescription(), "md5", FileUtils.getMD5(targetPath),
				"latitude", location == null ? null : location.latitude,
				"longitude", location == null ? null : location.longitude,
				"device", DeviceUtils.model, "isPhoto", "0", "visibleTo",
				imageMeta.getVisibleTo(), "visibleType", imageMeta.getVisibleType(),
				"visibleDistance", imageMeta.getVisibleDistance())).start();
	}

	/**
	 * Fill the image at the specified path into the preview window.
	 */
	private void addImageToView(String path) {
		try {
			previewImage.setImageBitmap(FileUtils.getBitmap(path, 400, 300,
					true));
			targetPath = path;
		} catch (Exception e) {
			Log.e("add photo to view>>>", "path:" + path);
		}
	}

	/**
	 * Create a new image pickup intent. On KitKat and later an
	 * ACTION_OPEN_DOCUMENT intent is used, otherwise ACTION_GET_CONTENT.
	 */
	@SuppressLint("InlinedApi")
	protected void launchImagePickupIntent() {
		startActivityForResult(
				new Intent(ConstantUtils.IS_KITKAT_API ? Intent.ACTION_OPEN_DOCUMENT
						: Intent.ACTION_GET_CONTENT).setType("image/*"), mode);
		visibleCount++;
	}

	@Override
	public void handleResult(Bundle data, String action) {
		if (action.equals(UPLOAD_IMAGE_META)) {
			uploadImage(targetPath, ((Map<String, Object>) data.get("meta")).get("md5"), 0);
		} else if(action.equals(UPLOAD_IMAGE)){
			String taskId = (String) data.get("taskId");
			Map<String, Object> ret = DatabaseUtils
					.queryForMap(
							"select path,md5,retryCount from UploadHistory where taskId=?",
							new String[] { taskId });
			if (ret != null && ret.get("path") != null) {
				FileUtils.delete((String) ret.get("path"));
			}
			DatabaseUtils.execute("delete from UploadHistory where taskId=?",
					new Object[] { taskId });
			showProgressBar(getString(R.string.image_uploaded));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressBar();
					setResult(RESULT_OK,
							new Intent().putExtra("listModified", true));
					exitActivity();
				}
			}, 1000);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleError(Bundle data, String action) {
		String errorText = BundleUtils.getErrorText(data);
		String taskId = (String) data.get("taskId");
		if (UPLOAD_IMAGE.equals(action)) {
			Map<String, Object> ret = DatabaseUtils
					.queryForMap(
							"select path,md5,retryCount from UploadHistory where taskId=?",
							new String[] { taskId });
			if (ret != null && ret.get("retryCount") != null) {
				int retryCount = (Integer) ret.get("retryCount");
				if (retryCount < 3) {
					uploadImage((String) ret.get("path"), ret.get("md5"),
							retryCount + 1);
					return;
				}
			}
		}
		Log.e("upload photo>>>", errorText);
		showProgressBar("Image uploading failed. " + errorText);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		}, 1500);
	}

	private void uploadImage(String path, Object md5, int retryCount) {
		DatabaseUtils.execute(
				"delete from UploadHistory where path=? and md5=?",
				new Object[] { path, md5 });
		final HttpRequestTask task = new HttpRequestTask("image/uploadImage.do",
				HttpRequestTask.FILE_TYPE, "POST", this, UPLOAD_IMAGE, true, "path", path,
				"md5", md5);
		DatabaseUtils
				.execute(
						"insert into UploadHistory (path, md5, retryCount,taskId) values (?,?,?,?)",
						new Object[] { path, md5, retryCount, task.toString() });
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(null);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.background_upload),
				new DialogInterface.OnClickListener() {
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
		showProgressBar(getString(R.string.image_uploading) + " " + progress
				+ "%");
	}

	/**
	 * Handle activity return result. If image pickup result is obtained, add the
	 * picked up image to preview window. If image cropping is finished, add the
	 * cropped image to preview window. If image edit result is obtained, add the
	 * returned image meta.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Log.v("image pickup return>>>", requestCode + "  " + resultCode + "  "
				+ intent);
		if (requestCode == mode) { // only the pickup request raised the count
			visibleCount--;
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == CROP_USER_AVATAR) {
				addImageToView(outputPath);
			} else if (requestCode == PICKUP_IMAGE_LOCATION) {
				LatLng location = null;
				if (intent != null
						&& intent.getParcelableExtra("markerLocation") != null) {
					LocationModel markerLocation = (LocationModel) intent
							.getParcelableExtra("markerLocation");
					location = new LatLng(markerLocation.latitude,
							markerLocation.longitude);
				}
				uploadImageMeta(location);
			} else if (requestCode == EDIT_IMAGE_META_ACTION) {
				imageMeta = intent.getParcelableExtra("imageMeta");
			} else {
				Log.v("image packup>>>", "uri:"
						+ (intent != null ? intent.getData() : null));
				if (intent != null && intent.getData() != null) {
					String path = FileUtils.getFilePathFromUri(this,
							intent.getData());
					Log.v("image ret uri ret>>>", "path:" + path);
					outputPath = FileUtils.generateTempFileName();
					FileUtils.moveFile(path, outputPath);
					if (requestCode == PICKUP_LOCAL_IMAGE) {
						addImageToView(outputPath);
					} else {
						Uri outputUri = FileUtils.getFileURI(outputPath);
						startActivityForResult(
								new Intent("com.android.camera.action.CROP")
										.setDataAndType(outputUri, "image/*")
										.putExtras(
												BundleUtils.makeBundle("crop",
														"true", "aspectX", 1,
														"aspectY", 1, "outputX",
														256, "outputY", 256,
														"scale", true,
														"return-data", false,
														"output", outputUri,
														"noFaceDetection", true,
														"outputFormat",
														Bitmap.CompressFormat.JPEG
																.toString())),
								CROP_USER_AVATAR);
						return;
					}
				} else {
					Log.w("image pickup>>>", "empty pickup result");
				}
			}
		} else {
			if (previewImage.getDrawable() == null) {
				Log.v("image pickup ret>>>", "user cancelled");
				exitActivity();
			}
		}
	}

	private void exitActivity() {
		targetPath = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		targetPath = null;
	}
	
}
