/*
 * Common base for the map screens, whichever map is in use. It builds the subclass's layout and
 * wires the thumbnail list, the sort spinner, the reload countdown bar, the option menu and the
 * user avatar. Subclasses supply the layout, fetch the list and display it. The base keeps the
 * last displayed list, so a new sort order can redraw without a request. getMapActivityClass picks
 * the subclass from the stored map vendor.
 */
package com.belritra.photoshare.androidclient.activity.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ImagePickupActivity;
import com.belritra.photoshare.androidclient.activity.common.DirectSwitchActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;

import java.util.List;

public abstract class MapActivity extends DirectSwitchActivity {

	/**
	 * Indexed by the spinner position, so the map_image_order array must list its choices in this
	 * same order.
	 */
	private static final String[] IMAGE_ORDER_FIELDS = { "createDateTime", "viewCount", "commentCount", "thumbUpCount" };
	/**
	 * Used both as the reload debounce delay and as the countdown bar's duration.
	 */
	protected static int IMAGE_RELOAD_COUNT_DOWN_DURATION = 1500;
	/**
	 * Time of the last back press; starting at 0 makes the first press show the toast.
	 */
	private long exitTime = 0;
	private View statusLayout;
	protected ImageRecyclerView thumbnailList;
	private UserAvatarLayout userAvatar;
	/**
	 * Last list shown, already filtered; null until the first result.
	 */
	private List<ImageMeta> cachedImages = null;
	protected boolean loadListAtOnce = false;
	/**
	 * Set when a marker click moves the camera, so the camera listener skips one reload.
	 */
	protected boolean changedByMarker = false;
	private Spinner imageOrder;
	private ScaleAnimation countDownAnimation;
	private View reloadCountDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls; the layout has to contain every id looked up
		// below.
		setContentView(getLayoutResource());
		statusLayout = (View) findViewById(R.id.statusLayout);
		thumbnailList = (ImageRecyclerView) findViewById(R.id.thumbnailList);
		userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		reloadCountDown = findViewById(R.id.reloadCountDown);
		imageOrder = (Spinner) findViewById(R.id.imageOrder);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.map_image_order,
				android.R.layout.browser_link_context_header);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imageOrder.setAdapter(adapter);
		imageOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				imageOrderIndex = position;
				// Re-displays the cached list under the new order without a new request.
				addThumbnailsToView(cachedImages);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Scales only the width, from full to zero, so the bar shrinks over the reload delay as a
		// countdown.
		countDownAnimation = new ScaleAnimation(1, 0, 1, 1);
		countDownAnimation.setDuration(IMAGE_RELOAD_COUNT_DOWN_DURATION);
		countDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				reloadCountDown.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				reloadCountDown.setVisibility(View.GONE);
			}
		});
		setUserAvatar();
		setComponentListener();
	}

	public static Class<?> getMapActivityClass() {
		// Any vendor other than "google", null included, opens BaiduMapActivity.
		return "google".equals(StatusUtils.getMapVendor()) ? GoogleMapActivity.class : BaiduMapActivity.class;
	}

	protected void showStatusBar(boolean showView) {
		statusLayout.setVisibility(showView ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms sends the app to the background: presses at 0 and 1500 do
		// so, while 0 and 2500 only show the toast twice.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(getApplicationContext(), getString(R.string.press_back_key_again), Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			sendApplicationToBackground();
		}
	}

	/**
	 * Keeps the list reference and passes each item to CacheUtils.
	 */
	protected void setCachedImages(List<ImageMeta> metas) {
		cachedImages = metas;
		if (metas != null) {
			for (int i = 0, n = metas.size(); i < n; i++) {
				CacheUtils.cacheImage(metas.get(i));
			}
		}
	}

	protected abstract int getLayoutResource();

	public List<ImageMeta> getCachedImages() {
		return cachedImages;
	}

	protected abstract void addThumbnailsToView(List<ImageMeta> metas);

	private void setComponentListener() {
		setCameraButtonListener();
		setContactButtonListener();
		setDynamicLayout();
		setEventButtonListener();
		setOptionMenuListener(findViewById(R.id.bOptionMenu), R.menu.menu_map, new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = true;
				switch (item.getItemId()) {
				case R.id.mSettings:
					startActivityForResult(new Intent(MapActivity.this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), ConstantUtils.SETTINGS_ACTIVITY);
					MapActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
					break;
				case R.id.mUploadImage:
					startActivityForResult(
							new ArgumentIntent(MapActivity.this, ImagePickupActivity.class, "mode",
									ImagePickupActivity.PICKUP_LOCAL_IMAGE), ConstantUtils.IMAGE_PICKUP_ACTIVITY);
					break;
				default:
					result = false;
					break;
				}
				return result;
			}
		});
		// When isVertical is true the list runs horizontally, matching setDynamicLayout, which
		// then fixes its height.
		thumbnailList.setLayoutManager(new LinearLayoutManager(this, isVertical() ? LinearLayoutManager.HORIZONTAL
				: LinearLayoutManager.VERTICAL, false));
	}

	@Override
	protected void setDynamicLayout() {
		super.setDynamicLayout();
		// A third of the screen width, for example 1080 px gives 360 px, used as the list's height
		// or width.
		int thumbnailSize = StatusUtils.getScreenWidth() / 3;
		Log.w("orientation>>>", isVertical() + "," + thumbnailSize);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnailList.getLayoutParams();
		if (isVertical()) {
			layoutParams.height = thumbnailSize;
		} else {
			layoutParams.width = thumbnailSize;
		}
		thumbnailList.setLayoutParams(layoutParams);
	}

	protected void setUserAvatar() {
		userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(48), StatusUtils.getCurrentUser()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判断下是否有修改吧
		if (resultCode == RESULT_OK && data != null) {
			// The returning screen reports its changes through boolean extras, and each is handled
			// separately.
			if (data.getBooleanExtra("userModified", false)) {
				setUserAvatar();
			}
			if (data.getBooleanExtra("imageModified", false)) {
				Double id = data.getDoubleExtra("id", -1);
				// -1 is the default when the result has no id, so nothing is updated then.
				if (id != -1 && thumbnailList != null) {
					thumbnailList.updateData(id, ImageMeta.getLocalImageMeta(id));
				}
			}
			if (data.getBooleanExtra("listModified", false)) {
				getThumbnailList();
			}
		}
	}

	@Override
	public void postHandleMessage(String command, Object... params) {
		// Hides the status bar that getThumbnailList showed.
		showStatusBar(false);
	}

	@Override
	public void handleError(Bundle data, String command) {
		// The same toast is shown whichever command failed.
		Toast.makeText(this, R.string.failed_to_get_result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts at 0, which is "createDateTime".
	 */
	private int imageOrderIndex = 0;

	protected List<ImageMeta> sortThumbnails(List<ImageMeta> metas) {
		// Always sorts descending by the field chosen in the spinner.
		return ImageMeta.getSortImages(metas, IMAGE_ORDER_FIELDS[imageOrderIndex], "desc");
	}

	protected void startCountDown() {
		// Each camera change restarts the animation, so the bar returns to full width.
		reloadCountDown.startAnimation(countDownAnimation);
	}

	protected void hideCountDown() {
		// Used when a marker click moved the camera, so no countdown applies.
		reloadCountDown.setVisibility(View.GONE);
	}

	protected abstract void getThumbnailList();
}
