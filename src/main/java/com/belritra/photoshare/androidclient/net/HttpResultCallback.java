/*
 * Receives an HTTP task's result, progress and error, each with its task id, and a follow-up hook
 * named by action.
 */
package com.belritra.photoshare.androidclient.net;

import android.os.Bundle;

public interface HttpResultCallback {

	public void handleResult(Bundle data, String taskId);

	public void handleProgress(int progress, String taskId);

	public void handleError(Bundle data, String taskId);

	public void postHandleMessage(String action, Object... args);

}
