/*
 * Reacts to package broadcasts. When this app's own package is replaced, it drops the stored
 * update-reminder keys, clears the cached thumbnail and preview folders for old installs, and
 * relaunches the app.
 */
package com.belritra.photoshare.androidclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DebugUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;

public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The data URI of a package broadcast has the form "package:<name>", so its
		// scheme-specific part is the package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		Log.w("receiver>>>", "action:"+action+" package:"+packageName);
		if ("com.belritra.photoshare".equals(packageName)&&Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			try {
				PreferenceUtils.remove("newVersionCode");
				PreferenceUtils.remove("ignoreUpdateTime");
				// A missing key yields 6, which fails the < 6 test, so the folders are cleared
				// only when a stored code is 5 or less.
				int oldVersionCode = PreferenceUtils.getInteger("oldVersionCode", 6);
				if (oldVersionCode<6) {
					FileUtils.clearFolder(ConstantUtils.THUMBNAIL);
					FileUtils.clearFolder(ConstantUtils.PREVIEW_IMAGE);
				}
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(launchIntent);
			} catch (Exception e) {
				// Any exception from the steps above is appended to the stack-trace file instead
				// of leaving onReceive.
				DebugUtils.errorToFile("replaced", e);
			}
		}
	}
}
