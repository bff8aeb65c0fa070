/*
 * Shows a contact's profile header with two horizontal strips of up to three thumbnails each, one
 * for personal images and one for shared ones. A popup menu offers secret follow, blocking and
 * reporting. loadLocalProfile runs from onCreate and onNewIntent: it reads the target user from
 * the extras, shows the settings button for the current user or the menu for anyone else, and
 * either uses fresh cached profile data or fetches it. Once profile data is shown,
 * addContactDetailToView requests both image lists. Each request carries an action constant that
 * handleResult branches on, and results from child screens refresh parts of the view and are
 * passed back to the caller.
 */
package com.belritra.photoshare.androidclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.ContactItem;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通信录联系人资料界面
 */
public class ContactProfileActivity extends TransitionActivity {

	private static final String TAG = "ContactProfileActivity";

	/**
	 * Action keys sent with each request and received back by handleResult and handleError to tell
	 * the replies apart.
	 */
	private static final String LOAD_CONTACT_DETAIL = "LOAD_CONTACT_DETAIL";
	private static final String LOAD_PERSONAL_IMAGE_LIST = "LOAD_PERSONAL_IMAGE_LIST";
	private static final String LOAD_SHARE_IMAGE_LIST = "LOAD_SHARE_IMAGE_LIST";

	private static final String ADD_CONTACT_TO_BLACKLIST = "ADD_CONTACT_TO_BLACKLIST";
	private static final String REPORT_USER = "REPORT_USER";
	private static final String SECRET_FOLLOW = "SECRET_FOLLOW";

	private Button bSettings;
	private Button bOptionMenu;
	private ImageRecyclerView userImageAlbum;
	private ImageRecyclerView shareImageAlbum;
	private ContactItem contactItem;
	private User targetUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_profile);
		bOptionMenu = (Button) findViewById(R.id.bOptionMenu);
		bSettings = (Button) findViewById(R.id.bSettings);
		contactItem = (ContactItem) findViewById(R.id.contactItem);
		userImageAlbum = (ImageRecyclerView) findViewById(R.id.userImageHolder);
		shareImageAlbum = (ImageRecyclerView) findViewById(R.id.shareImageHolder);

		// Each strip is one third of the screen width tall; a screen 1080 px wide gives strips 360
		// px high.
		int edge = StatusUtils.getScreenWidth() / 3;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userImageAlbum.getLayoutParams();
		params.height = edge;
		userImageAlbum.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) shareImageAlbum.getLayoutParams();
		params.height = edge;
		shareImageAlbum.setLayoutParams(params);

		userImageAlbum.setLayoutManager(new LinearLayoutManager(ContactProfileActivity.this, LinearLayoutManager.HORIZONTAL,
				false));
		shareImageAlbum.setLayoutManager(new LinearLayoutManager(ContactProfileActivity.this, LinearLayoutManager.HORIZONTAL,
				false));

		setBackButtonListener();
		setOptionMenuListener(
				findViewById(R.id.bOptionMenu),
				R.menu.menu_contact_profile,
				new PopupMenu.OnMenuItemClickListener() {
					// Holds one flag per report reason, indexed by the dialog's item position, so
					// the reasons array must hold no more than three entries.
					private boolean[] reportItemCheck = new boolean[3];

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean handled = true;
						switch (item.getItemId()) {
						case R.id.mSecretFollow:
							secretFollow();
							break;
						case R.id.mAddToBlackList:
							addUserToBlackList();
							break;
						case R.id.mReport:
							// Reset each time the dialog opens, since it starts with nothing
							// checked (null checked items) and old flags must not carry into a new
							// report.
							reportItemCheck = new boolean[3];
							new AlertDialog.Builder(ContactProfileActivity.this).setTitle(R.string.menu_report_user)
									.setIcon(R.drawable.report_gray)
									.setMultiChoiceItems(R.array.report_user_reasons, null, new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											reportItemCheck[which] = isChecked;
										}
									}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Checked indexes are joined as digits, so reasons 0
											// and 2 give "02". With none checked the string is
											// empty and no report is sent.
											StringBuilder builder = new StringBuilder();
											for (int i = 0, n = reportItemCheck.length; i < n; i++) {
												if (reportItemCheck[i]) {
													builder.append(i);
												}
											}
											String reportItems = builder.toString();
											if (!"".equals(reportItems)) {
												new Thread(new HttpRequestTask("application/reportUser.do",
														ContactProfileActivity.this, REPORT_USER, true, "userId", targetUser
																.getId(), "reportItems", reportItems)).start();
												Log.i(TAG, "reportItems" + reportItems);
											}
										}
									}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
							break;
						default:
							handled = false;
							break;
						}
						return handled;
					}
				});
		loadLocalProfile();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadLocalProfile();
	}

	/**
	 * 从本地加载好友的个人资料
	 */
	private void loadLocalProfile() {
		targetUser = (User) extras.get("targetUser");
		Double userId = targetUser.getId();
		// On one's own profile the settings button is wired and shown and the menu is hidden; for
		// anyone else only the menu shows.
		if (StatusUtils.getCurrentUser().getId().equals(userId)) {
			bSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(ContactProfileActivity.this, SettingsActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), ConstantUtils.SETTINGS_ACTIVITY);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
				}
			});
			bSettings.setVisibility(View.VISIBLE);
			bOptionMenu.setVisibility(View.GONE);
		} else {
			bOptionMenu.setVisibility(View.VISIBLE);
			bSettings.setVisibility(View.GONE);
		}
		// The personal strip is emptied before reloading, so a new intent does not keep showing
		// the previous contact's thumbnails while data loads.
		userImageAlbum.clearData();
		if (CacheUtils.hasCachedUserId(userId)) {
			targetUser = User.getLocalUser(userId);
			// Cached data is reused only when the gap from its update timestamp to now is under
			// 600000; otherwise LOAD_CONTACT_DETAIL refetches it.
			if (DateUtils.getCurrentTimestamp() - targetUser.getUpdateTimestamp() < 10 * 60 * 1000) {
				addContactDetailToView();
			} else {
				loadRemoteProfile();
			}
		} else {
			loadRemoteProfile();
		}
	}

	/**
	 * 从远程服务器加载好友的个人相关资料
	 */
	private void loadRemoteProfile() {
		new Thread(new HttpRequestTask("user/getUserDetail.do", this, LOAD_CONTACT_DETAIL, true, "id", targetUser.getId()))
				.start();
	}

	/**
	 * 将好友的个人相关资料加载到界面中相应的视图中
	 */
	private void addContactDetailToView() {
		Double userId = targetUser.getId();
		// Both image lists are requested only once profile data is in place, whether it came from
		// the cache or from the server reply.
		loadContactImageList("personal");
		loadContactImageList("share");
		contactItem.initView(targetUser);
		Log.i("contact profile>>>", "current user id:" + StatusUtils.getCurrentUser().getId() + ", target user id:" + userId);
	}

	/**
	 * 从网络加载联系人的相册缩略图信息
	 * 
	 * @param mode
	 */
	private void loadContactImageList(String mode) {
		LatLng lastLocation = StatusUtils.getLastLocation();
		// The mode decides which action key comes back, so handleResult knows which strip to fill;
		// any mode other than "personal" is treated as the share list.
		new Thread(new HttpRequestTask("image/getImageList.do", this, "personal".equals(mode) ? LOAD_PERSONAL_IMAGE_LIST
				: LOAD_SHARE_IMAGE_LIST, true, "userId", targetUser.getId(), "mode", mode, "latitude",
				lastLocation != null ? lastLocation.latitude : null, "longitude", lastLocation != null ? lastLocation.longitude
						: null)).start();
	}

	@Override
	public void handleResult(Bundle data, String action) {
		if (action.equals(LOAD_CONTACT_DETAIL)) {
			Map<String, Object> user = (Map<String, Object>) data.get("meta");
			CacheUtils.cacheUser(user);
			targetUser = User.getLocalUser((Double) user.get("id"));
			addContactDetailToView();
		} else if (action.equals(ADD_CONTACT_TO_BLACKLIST)) {
			Map<String, Object> ret = (Map<String, Object>) data.get("meta");
			// The contactType returned by the server is written to the local registry row before
			// the screen closes with contactModified set.
			DatabaseUtils.execute("update UserRegistry set contactType=? where id=?", ret.get("contactType"), targetUser
					.getId());
			setResult(RESULT_OK, new Intent().putExtra("contactModified", true));
			finish();
		} else if (SECRET_FOLLOW.equals(action)) {
			// The header shows the returned relation ("S"), and the caller is told the contact
			// changed.
			DatabaseUtils.execute("update UserRegistry set contactType=? where id=?",
					((Map<String, Object>) data.get("meta")).get("contactType"), targetUser.getId());
			targetUser = User.getLocalUser(targetUser.getId());
			contactItem.initView(targetUser);
			// setResult without finish keeps the screen open, and the flag reaches the caller once
			// the user leaves.
			setResult(RESULT_OK, new Intent().putExtra("contactModified", true));
		} else if (LOAD_PERSONAL_IMAGE_LIST.equals(action) || LOAD_SHARE_IMAGE_LIST.equals(action)) {
			Map<String, Object>[] list = (Map<String, Object>[]) data.get("list");
			boolean isPersonalImages = LOAD_PERSONAL_IMAGE_LIST.equals(action);
			Log.i(TAG, "action:" + action + ",isPersonal:" + isPersonalImages);
			ImageRecyclerView imageAlbum = isPersonalImages ? userImageAlbum : shareImageAlbum;
			if (list != null) {
				// Every returned image is cached, but only the first three become thumbnails,
				// while the label counts them all. A reply of 7 images shows three thumbnails and
				// "(7)".
				for (int i = 0, n = list.length; i < n; i++) {
					CacheUtils.cacheImage(list[i]);
				}
				List<ImageMeta> metaList = new ArrayList<ImageMeta>();
				for (int i = 0, n = list.length > 3 ? 3 : list.length; i < n; i++) {
					metaList.add(ImageMeta.buildImageMetaByMap(list[i]));
				}
				imageAlbum.setData(metaList);
				TextView bImageAlbum = (TextView) findViewById(isPersonalImages ? R.id.bUserImageAlbum : R.id.bShareImageAlbum);
				final String modeName = isPersonalImages ? "personal" : "share";
				// The listener is replaced on each reply and reads the targetUser field when
				// clicked, so the album screen opens for the current contact and this strip's
				// mode.
				bImageAlbum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new ArgumentIntent(ContactProfileActivity.this, ContactAlbumActivity.class,
								"targetUser", targetUser, "mode", modeName), ConstantUtils.CONTACT_ALBUM_ACTIVITY);
						overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
					}
				});
				bImageAlbum.setText(new StringBuilder(getString(isPersonalImages ? R.string.text_personal_album
						: R.string.text_share_album)).append(" (").append(list.length).append(")").toString());
			} else {
				Log.i("load image list>>>", "empty list");
				imageAlbum.clearData();
			}
			// A null list hides the strip, while an empty array still shows it, with no thumbnails
			// and a count of 0.
			imageAlbum.setVisibility((list != null) ? View.VISIBLE : View.GONE);
		} else if (REPORT_USER.equals(action)) {
			showProgressBar(getString(R.string.user_reported));
			// The confirmation text appears in the progress bar, which the inherited handler hides
			// 500 ms later.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressBar();
				}
			}, 500);
		}
	}

	@Override
	public void handleError(Bundle data, String action) {
		Log.e("contact detail>>>", BundleUtils.getErrorText(data));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			if (data.getBooleanExtra("userModified", false)) {
				// Settings can only be reached from one's own profile, so an edited user is
				// reloaded from the current-user state.
				targetUser = StatusUtils.getCurrentUser();
				contactItem.initView(targetUser);
			}
			if (data.getBooleanExtra("listModified", false)) {
				loadContactImageList("personal");
			}
			if (data.getBooleanExtra("shareModified", false)) {
				loadContactImageList("share");
			}
			if (data.getBooleanExtra("imageModified", false)) {
				Double id = data.getDoubleExtra("id", -1d);
				// -1 is the default when no id extra came back. Both strips are asked to update,
				// since the image may appear in either.
				if (id != -1) {
					userImageAlbum.updateData(id, ImageMeta.getLocalImageMeta(id));
					shareImageAlbum.updateData(id, ImageMeta.getLocalImageMeta(id));
				}
			}
			// The child's result is passed on, so the opener also learns which lists or images
			// changed.
			setResult(RESULT_OK, data);
		}
	}

	private void secretFollow() {
		// The reply is handled under SECRET_FOLLOW, which stores the new contactType without
		// leaving this screen.
		new Thread(new HttpRequestTask("contact/modifyContact.do", this, SECRET_FOLLOW, true, "contactUserId",
				targetUser.getId(), "actionType", "secretFollow")).start();
	}

	private void addUserToBlackList() {
		// The block request is sent only after the user confirms. Cancel sends nothing, and
		// setCancelable(false) stops the dialog from being dismissed any other way.
		new AlertDialog.Builder(this).setTitle(R.string.menu_profile_blacklist).setIcon(R.drawable.block_contact_gray)
				.setMessage(R.string.text_block_contact).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new HttpRequestTask("contact/modifyContact.do", ContactProfileActivity.this,
								ADD_CONTACT_TO_BLACKLIST, true, "contactUserId", targetUser.getId(), "actionType", "block"))
								.start();
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
	}
}
