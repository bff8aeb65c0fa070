/*
 * Shows one contact's album in a single RecyclerView, either as a vertical list or as a
 * three-column grid, with the contact header above it. onCreate builds both layout managers and
 * both adapters once. loadLocalProfile, which onNewIntent runs again, takes profile data from the
 * cache or the server and then asks the server for the image list. Replies come back through
 * handleResult under the action keys declared below. The image list is cached, kept in
 * currentAlbumImages and pushed to the adapter that the display mode selects, while the popup menu
 * switches mode by rebinding that same list.
 */
package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.layout.ContactItem;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import java.util.List;
import java.util.Map;

/**
 * 通信录联系人相册内容界面
 */
@SuppressLint({ "HandlerLeak" })
public class ContactAlbumActivity extends TransitionActivity {

	// Menu item ids double as display-mode values, so onMenuItemClick can store item.getItemId()
	// directly. MODE_MAP is -1 and makes addImagesToView skip binding the RecyclerView.
	private static final int MODE_LIST = R.id.mAlbumModeList;
	private static final int MODE_GRID = R.id.mAlbumModeGrid;
	private static final int MODE_MAP = -1;
	// Action keys sent with each request; handleResult compares them to tell the image-list reply
	// from the profile reply.
	private static final String LOAD_IMAGE_LIST = "LOAD_IMAGE_LIST";
	private static final String LOAD_CONTACT_DETAIL = "LOAD_CONTACT_DETAIL";

	/**
	 * 当前显示模式
	 */
	private static int displayMode = MODE_LIST;
	// Holds the last list accepted by addImagesToView, which a mode switch rebinds from; it stays
	// null until the first image list arrives.
	private List<ImageMeta> currentAlbumImages = null;
	private User targetUser;

	private ListItemRecyclerView imageHolder;
	private LinearLayoutManager linearLayoutManager;
	private GridLayoutManager gridLayoutManager;
	private ListItemRecyclerView.ImageItemRecyclerAdapter imageItemAdapter;
	private ImageRecyclerView.ImageRecyclerAdapter thumbnailAdapter;

	protected static final String MODIFY_CONTACT = "MODIFY_CONTACT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_album);
		setBackButtonListener();
		setOptionMenuListener(findViewById(R.id.bOptionMenu),
				R.menu.menu_contact_album, new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returns true only when the mode really changes; picking the current mode
						// does nothing and reports the click as unhandled. displayMode is static,
						// so the chosen mode carries over to later instances of this screen.
						int newMode = item.getItemId();
						boolean isModified = false;
						if (newMode != displayMode) {
							displayMode = newMode;
							addImagesToView(currentAlbumImages);
							isModified = true;
						}
						return isModified;
					}
				});
		imageHolder = (ListItemRecyclerView) findViewById(R.id.imageHolder);
		linearLayoutManager = new LinearLayoutManager(ContactAlbumActivity.this);
		// Three spans, laid out along the orientation isVertical() reports; configRecyclerView
		// reuses this manager on every rebinding.
		gridLayoutManager = new GridLayoutManager(ContactAlbumActivity.this, 3, isVertical() ? GridLayoutManager.VERTICAL
				: GridLayoutManager.HORIZONTAL, false);
		imageItemAdapter = new ListItemRecyclerView.ImageItemRecyclerAdapter();
		thumbnailAdapter = new ImageRecyclerView.ImageRecyclerAdapter();
		configRecyclerView();
		loadLocalProfile();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadLocalProfile();
	}

	/**
	 * 从本地加载好友的个人资料及相册信息
	 */
	private void loadLocalProfile() {
		// The target user is read from the launching extras on every call, so a new intent
		// replaces it before any lookup.
		targetUser = (User) extras.get("targetUser");
		if (targetUser != null) {
			Double userId = targetUser.getId();
			if (CacheUtils.hasCachedUserId(userId)) {
				targetUser = User.getLocalUser(userId);
				// Cached data is used only when its update timestamp is less than 10 * 60 * 1000 =
				// 600000 behind now. A gap of 300000 shows the cached header, while 700000
				// refetches it under LOAD_CONTACT_DETAIL.
				if (DateUtils.getCurrentTimestamp() - targetUser.getUpdateTimestamp() < 10 * 60 * 1000) {
					addContactDetailToView();
				} else {
					loadRemoteProfile();
				}
			} else {
				loadRemoteProfile();
			}
		} else {
			loadRemoteProfile();
		}
		// The image list is requested whichever branch ran above, separately from the profile
		// request.
		loadImageList();
	}

	/**
	 * 加载相册列表
	 */
	private void loadImageList() {
		LatLng lastLocation = StatusUtils.getLastLocation();
		// Latitude and longitude are sent as null when no last location is known; the mode extra
		// is passed on as received.
		new Thread(new HttpRequestTask("image/getImageList.do", this, LOAD_IMAGE_LIST, true, "userId", targetUser.getId(),
				"mode", extras.get("mode"), "latitude", lastLocation != null ? lastLocation.latitude : null, "longitude",
				lastLocation != null ? lastLocation.longitude : null)).start();
	}

	/**
	 * 从远程服务器加载好友的个人资料
	 */
	private void loadRemoteProfile() {
		new Thread(new HttpRequestTask("user/getUserDetail.do", this, LOAD_CONTACT_DETAIL, true, "id", targetUser
				.getId())).start();
	}

	/**
	 * 将好友的个人资料加载到界面中相应的视图中
	 */
	private void addContactDetailToView() {
		Double userId = targetUser.getId();
		ContactItem contactItem = (ContactItem) findViewById(R.id.contactItem);
		contactItem.initView(targetUser);
		Log.i("contact profile>>>", "current user id:" + StatusUtils.getCurrentUser().getId() + ", target user id:" + userId);
	}

	@Override
	public void handleResult(Bundle data, String action) {
		if (action.equals(LOAD_IMAGE_LIST)) {
			// The reply's list array is parsed into ImageMeta objects before they are cached and
			// shown.
			addImagesToView(ImageMeta.parseArray((Map<String, Object>[]) data.get("list")));
		} else if (action.equals(LOAD_CONTACT_DETAIL)) {
			Map<String, Object> user = (Map<String, Object>) data.get("meta");
			CacheUtils.cacheUser(user);
			// Re-read from the local store after caching, so the header gets the same User form as
			// on the cached path.
			targetUser = User.getLocalUser((Double) user.get("id"));
			addContactDetailToView();
		}
	}

	@Override
	public void handleError(Bundle data, String action) {
		Log.e("contact detail>>>", BundleUtils.getErrorText(data));
	}

	/**
	 * 在界面中添加相册内容
	 * 
	 * @param imageList
	 */
	private void addImagesToView(List<ImageMeta> imageList) {
		if (imageList != null) {
			for (int i = 0, n = imageList.size(); i < n; i++) {
				CacheUtils.cacheImage(imageList.get(i));
			}
			currentAlbumImages = imageList;
			// In map mode the list is only cached and stored, and nothing is bound to the
			// RecyclerView.
			if (displayMode != MODE_MAP) {
				// Layout manager and adapter are reset before the data is set, because a mode
				// switch may need the other pair.
				configRecyclerView();
				setAdapterData(imageList);
			}
		} else {
			Log.i("load image list>>>", "empty list");
		}
	}

	/**
	 * 配置RecyclerView控件
	 */
	private void configRecyclerView() {
		boolean isGrid = displayMode == MODE_GRID;
		imageHolder.setLayoutManager(isGrid ? gridLayoutManager : linearLayoutManager);
		imageHolder.setAdapter(isGrid ? thumbnailAdapter : imageItemAdapter);
	}

	/**
	 * 设置RecyclerView控件数据
	 * 
	 * @param imageList
	 *        图片列表
	 */
	public void setAdapterData(List<ImageMeta> imageList) {
		if (displayMode == MODE_GRID) {
			thumbnailAdapter.setData(imageList);
		} else {
			imageItemAdapter.setData(imageList);
		}
		// Each new list is shown from its first item.
		imageHolder.getLayoutManager().scrollToPosition(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			if (data.getBooleanExtra("listModified", false)) {
				loadImageList();
			}
			if (data.getBooleanExtra("imageModified", false)) {
				// -1 is the default when no id extra came back, so only a sent id refreshes that
				// image in the active adapter.
				Double id = data.getDoubleExtra("id", -1d);
				if (id != -1) {
					ImageMeta meta = ImageMeta.getLocalImageMeta(id);
					if (displayMode == MODE_GRID) {
						thumbnailAdapter.updateData(id, meta);
					} else {
						imageItemAdapter.updateData(id, meta);
					}
				}
			}
			// The child's result is passed on, so the screen that opened this one sees the same
			// modification flags.
			setResult(RESULT_OK, data);
		}
	}
}
