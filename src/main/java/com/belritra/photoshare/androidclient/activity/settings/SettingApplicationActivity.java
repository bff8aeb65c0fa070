/*
 * Offers two app-level actions: checking for an update, and clearing the cached file folders after
 * a confirmation dialog. The update check shows a progress message and calls findUpdate. A reply
 * tagged GET_APP_VERSION hides that message and passes the bundle to showUpdate. An error with
 * that tag replaces the message with a failure text that is hidden after one second.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;

public class SettingApplicationActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_application);
        this.setBackButtonListener();

        this.findViewById(R.id.bCheckUpdate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This progress message stays up until a GET_APP_VERSION reply or error arrives in
                // the callbacks below.
                showProgressBar(getString(R.string.fetching_update));
                findUpdate();
            }
        });
        this.findViewById(R.id.bClearCachedFiles).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Nothing is deleted unless the user confirms; the dialog ignores back and outside
                // touches, so cancel is the only other way out.
                new AlertDialog.Builder(SettingApplicationActivity.this)
                        .setTitle(R.string.button_clear_cached_files)
                        .setMessage(R.string.alert_clear_cached_files)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear each cached file folder by its type id
                                FileUtils.clearFolder(ConstantUtils.TEMP_FILE);
                                FileUtils.clearFolder(ConstantUtils.THUMBNAIL);
                                FileUtils.clearFolder(ConstantUtils.USER_AVATAR);
                                FileUtils.clearFolder(ConstantUtils.PREVIEW_IMAGE);
                            }
                        }).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
            }
        });
    }

    @Override
    public void handleResult(Bundle bundle, String requestTag) {
        if ("GET_APP_VERSION".equals(requestTag)) {
            this.hideProgressBar();
            this.showUpdate(bundle, true);
        }
    }

    @Override
    public void handleError(Bundle bundle, String requestTag) {
        if ("GET_APP_VERSION".equals(requestTag)) {
            this.showProgressBar(this.getString(R.string.failed_to_get_update));
            // The failure text stays for one second before the bar is hidden.
            this.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SettingApplicationActivity.this.hideProgressBar();
                }
            }, 1000);
        }
    }
}
