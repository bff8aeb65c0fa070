/*
 * Settings hub screen: it binds each settings row in the layout to the screen it opens, with a
 * request code, and shows the current user on the account row. When the account screen reports a
 * changed user, it refreshes that row and passes the same result back to its own caller.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.content.Intent;
import android.os.Bundle;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.SettingEntryItem;
import com.belritra.photoshare.androidclient.widget.SettingEntryUserAvatarItem;

public class SettingsActivity extends TransitionActivity {

	/**
	 * Request codes let onActivityResult tell which child screen returned, and only the account
	 * code is acted on there.
	 */
	private static final int SETTING_ACCOUNT_REQUEST = 0x1000;
	private static final int SETTING_PRIVACY_REQUEST = 0x1001;
	private static final int SETTING_NOTIFICATION_REQUEST = 0x1002;
	private static final int SETTING_MAP_REQUEST = 0x1003;
	
	private SettingEntryUserAvatarItem settingAccountItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setBackButtonListener();

		// The account row is kept in a field so onActivityResult can reload its user after an
		// edit.
		settingAccountItem = (SettingEntryUserAvatarItem) findViewById(R.id.settingAccount);
		settingAccountItem.setUser(StatusUtils.getCurrentUser());
		settingAccountItem.setTargetActivity(SettingAccountActivity.class,SETTING_ACCOUNT_REQUEST);
		
		((SettingEntryItem) findViewById(R.id.settingPrivacy))
				.setTargetActivity(SettingPrivacyActivity.class,SETTING_PRIVACY_REQUEST);
		
		((SettingEntryItem) findViewById(R.id.settingNotification))
		.setTargetActivity(SettingNotificationActivity.class,SETTING_NOTIFICATION_REQUEST);
		
		((SettingEntryItem)findViewById(R.id.settingApplication))
		.setTargetActivity(SettingApplicationActivity.class,SETTING_NOTIFICATION_REQUEST);
		
		((SettingEntryItem)findViewById(R.id.settingMap))
		.setTargetActivity(SettingMapActivity.class,SETTING_MAP_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without an Intent are ignored. For example, when the
		// account screen finishes with RESULT_OK and userModified true, the row reloads the user
		// and data is forwarded with RESULT_OK, so the screen that opened settings also learns of
		// the change.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case SETTING_ACCOUNT_REQUEST:
				boolean userModified = data.getBooleanExtra("userModified", false);
				if(userModified == true){
					settingAccountItem.setUser(StatusUtils.getCurrentUser());
					setResult(RESULT_OK,data);
				}
				break;
			}
		}
	}
}
