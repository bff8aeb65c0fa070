/*
 * Routes HTTP task results back to the callbacks registered for them, on the thread of the handler
 * that initUtility creates. A caller registers a callback under the task's toString value. Each
 * message passed to sendMessage must carry that value as "taskId" in its data bundle, together
 * with an "action" id. The handler chooses error, progress or result handling from msg.what and
 * then calls postHandleMessage.
 */
package com.belritra.photoshare.androidclient.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;

import java.util.HashMap;

public class HttpResultUtils {
	
	private static final String TAG = "HttpResultUtils";
	
	private static PhotoShareApplication application;
	private static HttpResultHandler handler;
	
	/**
	 * Keyed by HttpRequestTask.toString(). Each initUtility call replaces it with an empty map,
	 * which drops every earlier registration.
	 */
	private static HashMap<String, HttpResultCallback> callbackMap;
	
	@SuppressLint("HandlerLeak")
	public static Handler initUtility(PhotoShareApplication application) {
		
		HttpResultUtils.application = application;
		callbackMap = new HashMap<String, HttpResultCallback>();
		
		// The handler is created once and reused by later initUtility calls; it is bound to the
		// looper of the thread that first creates it.
		if (handler == null) {
			handler = new HttpResultHandler();
		}
		
		return handler;
	}
	
	public static void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
	
	public static void registerCallback(HttpRequestTask task, HttpResultCallback callback) {
		Log.i(TAG, "register callback:" +
				task.toString());
		// A second registration with the same task string replaces the first.
		callbackMap.put(task.toString(), callback);
	}
	
	static class HttpResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			int code = msg.what;
			Bundle bundle = msg.getData();
			
			String taskId = bundle.getString("taskId");
			// Progress keeps the callback; a result or an error is the task's last message, so it
			// takes the callback out of the map.
			HttpResultCallback callback = bundle != null ? 
					(ConstantUtils.HTTP_RESULT_PROGRESS == code ? callbackMap.get(taskId) : callbackMap.remove(taskId)) : null;
			if (callback == null) {
				Log.w(TAG, "callback is null>>>" + taskId);
			} else {
				String actionId = bundle.getString("action");
				if (ConstantUtils.HTTP_RESULT_ERROR == code) { // error handler
					String errorText = BundleUtils.getErrorText(bundle);
					// An invalid credential goes to the application's handler instead of the
					// task's own callback; postHandleMessage still runs on the callback.
					if ("Credential is invalid".equals(errorText)) {
						// global handler
						application.handleError(bundle, actionId);
					} else {
						callback.handleError(bundle, actionId);
					}

				} else if (ConstantUtils.HTTP_RESULT_PROGRESS == code) {
					// progressbar handler
					callback.handleProgress(bundle.getInt("percentage"), actionId);
				} else { // normal handler
					callback.handleResult(bundle, actionId);
				}
				// Runs after every dispatched message, progress messages included.
				callback.postHandleMessage(actionId);
			}
		}
	}
	
}
