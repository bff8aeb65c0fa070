/*
 * Binds one checkbox to the notifyNewEvents preference, which defaults to true when unset.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;

public class SettingNotificationActivity extends TransitionActivity {

    private CheckBox enableNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_notification);
        this.setBackButtonListener();

        this.enableNotification = (CheckBox) this.findViewById(R.id.enableNotification);

        // The listener is attached before the saved value is applied, so restoring a value that
        // differs from the checkbox's current state also writes it back. Each later toggle is
        // saved at once.
        this.enableNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setBoolean("notifyNewEvents", isChecked);
            }
        });
        this.enableNotification.setChecked(PreferenceUtils.getBoolean(
                "notifyNewEvents", true));
    }
}
