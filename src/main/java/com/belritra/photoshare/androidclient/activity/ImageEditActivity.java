/*
 * Lets the user edit an image's description, audience, optional distance filter and map position,
 * either for a new image before it is handed back or for an existing one on the server. onCreate
 * wires the widgets and listeners, then addImageMetaToView fills them from the `imageMeta` in
 * `extras`; onNewIntent repeats that fill. For a new image, submit copies the widget values into
 * `imageMeta` and returns it to the caller. For an existing image, submit starts an HTTP request
 * on a new thread, and handleResult then mirrors the same values into the local ImageProfile table
 * before finishing. Position changes go through PositionEditActivity and come back in
 * onActivityResult, where `cachedImageMeta` supplies the location and photo flag as they were
 * first loaded.
 */
package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.PreviewImageLayout;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.LocationModel;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

@SuppressLint("HandlerLeak")
public class ImageEditActivity extends TransitionActivity {
	/**
	 * Only the first spinner's position (0, 1, 2) indexes VISIBLE_TO_CODES, and only the
	 * range-type spinner's position indexes VISIBLE_TYPE_CODES; the same strings map stored codes
	 * back to positions when loading.
	 */
	private static final String TAG = "ImageEditActivity";
	private static final String UPDATE_IMAGE_META = "UPDATE_IMAGE_META";
	/**
	 * Request code that ties the PositionEditActivity result back to onActivityResult.
	 */
	private static final int EDIT_IMAGE_POSITION = 0x9200;
	private static final String VISIBLE_TO_CODES = "PFS";
	private static final String VISIBLE_TYPE_CODES = "NF";

	private boolean isNewImage;
	private User imageOwner;
	private ImageMeta imageMeta;
	/**
	 * Holds only latitude, longitude and the photo flag as loaded, so the distance check in
	 * onActivityResult always compares against the starting position rather than the last edit.
	 */
	private ImageMeta cachedImageMeta;

	private PreviewImageLayout previewImage;
	private UserAvatarLayout userAvatar;
	private EditText description;
	private TextView distanceText;
	private View bEditPosition;

	private Spinner spOpenTo;
	private CheckBox enableRangeFilter;
	private SeekBar sbDistance;
	private Spinner spVisibleType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_edit);

		setBackButtonListener();

		this.previewImage = (PreviewImageLayout) findViewById(R.id.previewImage);
		this.userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		this.description = (EditText) findViewById(R.id.description);
		this.distanceText = (TextView) findViewById(R.id.distanceText);
		this.bEditPosition = findViewById(R.id.bEditPosition);

		this.bEditPosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hasPosition is true only when a latitude exists, so a missing position opens the
				// editor with null coordinates.
				startActivityForResult(
						new ArgumentIntent(ImageEditActivity.this,
								PositionEditActivity.class, "hasPosition",
								imageMeta.getLatitude() != null, "latitude",
								imageMeta.getLatitude(), "longitude",
								imageMeta.getLongitude()),
						EDIT_IMAGE_POSITION);

			}
		});

		this.spOpenTo = (Spinner) findViewById(R.id.spOpenTo);

		this.enableRangeFilter = (CheckBox) findViewById(R.id.enableRangeFilter);

		this.sbDistance = (SeekBar) findViewById(R.id.sbDistance);

		this.spVisibleType = (Spinner) findViewById(R.id.rangeType);

		// register event listeners
		this.spOpenTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 2 forces the range filter off and locks it, which matches the rule
				// addImageMetaToView uses when it decides the initial checkbox state.
				switch (position) {
				case 0:
				case 1:
					enableRangeFilter.setEnabled(true);
					break;
				case 2:
					enableRangeFilter.setChecked(false);
					enableRangeFilter.setEnabled(false);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});

		this.enableRangeFilter
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The distance bar and range-type spinner are usable only while the filter
						// is checked, because the getters below ignore them otherwise.
						sbDistance.setEnabled(isChecked);
						spVisibleType.setEnabled(isChecked);
					}
				});

		this.sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				distanceText.setText(new StringBuilder(String
						.valueOf(progress)).append("km").toString());

			}
		});

		// handle edit image finished
		this.findViewById(R.id.bSubmitEdit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A new image is not yet on the server, so its edits go back to the caller
						// in the result Intent; any position change was already written into
						// imageMeta by setImageLocation.
						if (isNewImage) {
							imageMeta.setDescription(getDescription());
							imageMeta.setVisibleTo(getVisibleTo());
							imageMeta.setVisibleType(getVisibleType());
							imageMeta.setVisibleDistance(getVisibleDistance());

							setResult(
									RESULT_OK,
									new Intent().putExtra("imageMeta",
											imageMeta));
							finish();
						} else {

							// The request sends the current position from imageMeta but reads the
							// other fields from the widgets; handleResult reads the widgets again,
							// so they must not change before the response arrives.
							new Thread(
									new HttpRequestTask("image/uploadImageMeta.do",
											ImageEditActivity.this,
											UPDATE_IMAGE_META, true, "id",
											imageMeta.getId(), "isPhoto",
											imageMeta.isPhoto() ? "1" : "0",
											"latitude", imageMeta.getLatitude(),
											"longitude", imageMeta
													.getLongitude(),
											"description", getDescription(),
											"visibleTo", getVisibleTo(),
											"visibleType", getVisibleType(),
											"visibleDistance",
											getVisibleDistance())).start();
						}
					}
				});

		addImageMetaToView();
	}

	private String getDescription() {
		return description.getText().toString();
	}

	private String getVisibleTo() {
		// Maps the selected position to one character, e.g. position 1 gives "F".
		return String.valueOf(VISIBLE_TO_CODES.charAt(spOpenTo
				.getSelectedItemPosition()));
	}

	private String getVisibleType() {
		// Returns null when the filter is unchecked, so no visibility type is stored or sent.
		return this.enableRangeFilter.isChecked() ? String
				.valueOf(VISIBLE_TYPE_CODES.charAt(spVisibleType
						.getSelectedItemPosition())) : null;
	}

	private Double getVisibleDistance() {
		// The bar counts kilometres, matching the "km" label, and the stored value is 1000 times
		// that: progress 12 gives 12000.0. Null when the filter is off.
		return this.enableRangeFilter.isChecked() ? Double
				.valueOf(this.sbDistance.getProgress() * 1000.0) : null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads every field from `extras`, dropping any unsaved edits made on screen.
		addImageMetaToView();
	}

	private void addImagePreviewToView() {
		int previewWidth = StatusUtils.getScreenWidth();
		// The preview keeps a 4:3 ratio: a 1080-pixel-wide screen gives an 810-pixel-high preview.
		int previewHeight = (int) (previewWidth * 0.75);
		if (isNewImage) {
			try {
				// A new image is decoded from the file at "targetPath"; if that fails the error is
				// only logged and the preview stays empty.
				Bitmap imageBitmap = FileUtils.getBitmap(
						extras.getString("targetPath"), previewWidth,
						previewHeight, true);
				this.previewImage.setImageBitmap(imageBitmap);
			} catch (Exception e) {
				Log.w("edit new image>>>", "e:" + e);
			}
		} else {
			this.previewImage.initView(new PreviewImageLayout.PreviewImageConfig(previewWidth, previewHeight, imageMeta));
		}
	}

	private void addImageMetaToView() {
		this.isNewImage = extras.getBoolean("newImage", false);
		Log.i(TAG, "isNewImage:" + this.isNewImage);
		this.imageOwner = (User) extras.get("imageOwner");
		this.imageMeta = (ImageMeta) extras.get("imageMeta");
		// Only the three fields needed later by onActivityResult are copied into the cache.
		this.cachedImageMeta = new ImageMeta();
		this.cachedImageMeta.setLatitude(this.imageMeta.getLatitude());
		this.cachedImageMeta.setLongitude(this.imageMeta.getLongitude());
		this.cachedImageMeta.setPhoto(this.imageMeta.isPhoto());

		this.addImagePreviewToView();
		int avatarWidth = ConstantUtils.getScaledSize(48);
		this.userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(avatarWidth, imageOwner));

		this.description.setText(this.imageMeta.getDescription());

		this.findViewById(R.id.imageInfo).setVisibility(View.VISIBLE);
		this.userAvatar.setVisibility(View.VISIBLE);

		this.previewImage.requestFocus();
		// Caps the distance filter at 50 km.
		this.sbDistance.setMax(50);

		String visibleTo = this.imageMeta.getVisibleTo();
		String visibleType = this.imageMeta.getVisibleType();
		Double visibleDistance = this.imageMeta.getVisibleDistance();

		// A null code selects position 0; otherwise the position is the code's index in
		// VISIBLE_TO_CODES.
		this.spOpenTo.setSelection(visibleTo == null ? 0 : VISIBLE_TO_CODES
				.indexOf(visibleTo));

		Log.w("image edit>>>", "visibleTo:" + visibleTo + ",visibleType:"
				+ visibleType + ",visibleDistance:" + visibleDistance);

		this.spVisibleType
				.setSelection(visibleType == null ? 0 : VISIBLE_TYPE_CODES
						.indexOf(visibleType));

		// The filter starts on only when the audience is not position 2 and a visibility type is
		// stored. The widgets are enabled directly because setChecked fires the listener only if
		// the checked state actually changes.
		boolean enableRange = (this.spOpenTo.getSelectedItemPosition() != 2 && (visibleType != null));
		this.enableRangeFilter.setChecked(enableRange);
		this.sbDistance.setEnabled(enableRange);
		this.spVisibleType.setEnabled(enableRange);

		if (visibleDistance == null) {
			// With no stored distance the bar starts at the midpoint. A stored value is cut to
			// whole kilometres by integer division: 7500.0 becomes 7.
			this.sbDistance.setProgress(25);
		} else {
			this.sbDistance.setProgress(visibleDistance.intValue() / 1000);
		}
	}

	@Override
	public void handleResult(Bundle data, String what) {
		// Only the image-meta upload is handled here. The local row is updated with the same
		// "1"/"0" photo flag and field values that were sent, then the caller is told the image
		// changed.
		if (what.equals(UPDATE_IMAGE_META)) {
			DatabaseUtils
					.execute(
							"update ImageProfile set isPhoto=?,latitude=?,longitude=?,description=?, visibleTo=?,visibleType=?,visibleDistance=? where id=?",
							imageMeta.isPhoto() ? "1" : "0",
							imageMeta.getLatitude(), imageMeta.getLongitude(),
							getDescription(), getVisibleTo(), getVisibleType(),
							getVisibleDistance(), imageMeta.getId());

			setResult(RESULT_OK, new Intent().putExtra("imageModified", true));
			finish();
		}
	}

	@Override
	public void handleError(Bundle data, String what) {
		// Failures are only logged; the activity stays open, so the user can submit again.
		Log.e("image detail handler>>>", BundleUtils.getErrorText(data));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null && EDIT_IMAGE_POSITION == requestCode) {
				// A returned marker means a new position; its absence means the user removed the
				// position.
				if (data.getParcelableExtra("markerLocation") != null) {
					final LocationModel markerLocation = (LocationModel) data
							.getParcelableExtra("markerLocation");

					// If the image was a photo with a known location and the marker moved more
					// than 30, as measured by LocationUtils.calculateDistance, the user must
					// confirm. Confirming stores the new spot but clears the photo flag; declining
					// changes nothing.
					if (this.cachedImageMeta.isPhoto()
							&& this.cachedImageMeta.getLatitude() != null
							&& LocationUtils.calculateDistance(
									this.cachedImageMeta.getLatitude(),
									this.cachedImageMeta.getLongitude(),
									markerLocation.latitude,
									markerLocation.longitude) > 30) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.title_geo_changed_too_much)
								.setIcon(R.drawable.cross_gray)
								.setMessage(R.string.text_geo_changed_too_much)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												setImageLocation(
														markerLocation, false);
											}
										}).setNegativeButton(R.string.no, null)
								.setCancelable(false).show();
					} else {
						// Small moves, or images that were not photos or had no location, keep the
						// photo flag as loaded.
						setImageLocation(markerLocation,
								this.cachedImageMeta.isPhoto());
					}

				} else {
					// Deletion is offered only when a position exists. Confirming clears both
					// coordinates and the photo flag.
					if (this.imageMeta.getLatitude() != null) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.image_edit_delete_position)
								.setIcon(R.drawable.geo_location_gray)
								.setMessage(R.string.alert_delete_position)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												imageMeta.setLatitude(null);
												imageMeta.setLongitude(null);
												imageMeta.setPhoto(false);
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.setCancelable(false).show();
					}

				}

			}
		}
	}

	/**
	 * Changes only the in-memory imageMeta; nothing is saved until the user submits.
	 */
	private void setImageLocation(LocationModel markerLocation,
			boolean isImageTaken) {
		this.imageMeta.setLatitude(markerLocation.latitude);
		this.imageMeta.setLongitude(markerLocation.longitude);
		this.imageMeta.setPhoto(isImageTaken);
	}
}
