/*
 * Logs a throwable and appends a plain-text report to stackTrace.txt in the temp folder. Each file
 * gets a header with app version, device and OS only when it is first created.
 */
package com.belritra.photoshare.androidclient.util;

import android.util.Log;

public class DebugUtils {
	public static void errorToFile(String tag, Throwable ex) {
		Log.e(tag, ex.getMessage(), ex);
		StackTraceElement[] trace = ex.getStackTrace();
		String rn = "\r\n";
		String fileName = FileUtils.getFullPath("stackTrace.txt", ConstantUtils.TEMP_FILE);
		StringBuilder sb = new StringBuilder();
		if (!FileUtils.fileExist(fileName)) {
			// app version, device and os version
			sb.append("App Version Code:").append(ConstantUtils.version).append(rn);
			sb.append("Device: ").append(DeviceUtils.getDeviceInfo()).append(rn);
			sb.append("OS: ").append(DeviceUtils.getOSInfo()).append(rn);
		}
		// Each entry is a blank line, then time and tag, exception class and message, and one
		// stack frame per line, all separated by CRLF.
		sb.append(rn).append(DateUtils.getCurrentFullTime()).append("  ").append(tag).append(rn);
		sb.append(ex.getClass().getName()).append(": ").append(ex.getMessage()).append(rn);
		for (int i = 0; i < trace.length; i++) {
			sb.append(trace[i].toString()).append(rn);
		}
		try {
			FileUtils.saveToFile(sb.toString().getBytes(), fileName, true);
		} catch (Exception ee) {
			Log.e("save error>>>", ee.getMessage());
		}
	}
}
