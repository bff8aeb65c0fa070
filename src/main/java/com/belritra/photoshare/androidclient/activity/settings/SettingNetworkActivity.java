/*
 * Network settings screen; all its behaviour comes from TransitionActivity.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;

public class SettingNetworkActivity extends TransitionActivity {
}
