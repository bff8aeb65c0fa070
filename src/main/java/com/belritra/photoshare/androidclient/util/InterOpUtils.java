/*
 * Shares a web link with a thumbnail preview through the IWXAPI messaging SDK, choosing the target
 * by a platform number where only 0 is handled. initUtility must run first, because it creates the
 * SDK handle once and loads the localized share title and default description that
 * WeixinUtils.shareURL reads. For any other platform number, shareURL does nothing and isInstalled
 * returns false.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class InterOpUtils {
	
	private static String DEFAULT_IMAGE_DESCRIPTION;
	private static String SHARE_TITLE;
	
	public static void initUtility(Context context) {
		WeixinUtils.createAPI(context);
		Resources resources = context.getResources();
		DEFAULT_IMAGE_DESCRIPTION = resources.getString(R.string.default_image_description);
		// The share title is the app name and the share-album text joined by one space.
		StringBuilder builder = new StringBuilder();
		builder.append(resources.getString(R.string.app_name));
		builder.append(" ");
		builder.append(resources.getString(R.string.text_share_album));
		SHARE_TITLE = builder.toString();
	}
	
	/**
	 * For platform 0 the first extra argument must be an Integer, which is passed on as the share
	 * scene.
	 */
	public static void shareURL(int platform, String url, ImageMeta thumbnail, Object... args) {
		switch (platform) {
		case 0:
			WeixinUtils.shareURL(url, thumbnail, (Integer)args[0]);
			break;
		}
	}
	
	public static boolean isInstalled(int platform) {
		switch (platform) {
		case 0:
			return WeixinUtils.isInstalled();
		}
		return false;
	}
	
	public static class WeixinUtils {
		private static IWXAPI wxapi;
		
		public static IWXAPI getAPI() {
			return wxapi;
		}
		
		/**
		 * Acts only on the first call; later calls keep the existing handle and its registration.
		 */
		private static void createAPI(Context context) {
			if (wxapi == null) {
				String APP_ID;
				String CHANNEL = "us";
				// CHANNEL is fixed to "us", so the second APP_ID is always used.
				if ("cn".equals(CHANNEL)) {
					APP_ID = "YOUR_WEIXIN_CN_APP_ID";
				} else {
					APP_ID = "YOUR_WEIXIN_US_APP_ID";
				}
				wxapi = WXAPIFactory.createWXAPI(context, APP_ID, true);
				wxapi.registerApp(APP_ID);
				Log.w("WeixinUtils", "isSupport:"+wxapi.isWXAppSupportAPI());
			}
		}

		/**
		 * Depends on initUtility having created the handle.
		 */
		public static boolean isInstalled() {
			return wxapi.isWXAppInstalled();
		}
		
		public static void shareURL(String url, ImageMeta thumbnail, int scene) {
			// Nothing is sent for a null thumbnail or when the app is not installed.
			if (thumbnail != null && isInstalled()) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = SHARE_TITLE;
				String description = thumbnail.getDescription();
				// A null or empty description falls back to the default loaded by initUtility.
				if (description == null || "".equals(description)) {
					description = DEFAULT_IMAGE_DESCRIPTION;
				}
				msg.description = description;
				Bitmap thumbImage = null;
				try {
					// Any error while loading the 96 by 96 thumbnail leaves it null, and the
					// message is then sent without a preview.
					thumbImage = FileUtils.getBitmap(String.valueOf(thumbnail.getId()), ConstantUtils.THUMBNAIL, 96, 96);
				} catch (Exception e) {}
				if (thumbImage != null) {
					msg.setThumbImage(thumbImage);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds tags the request.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = scene;
				wxapi.sendReq(req);
			}
		}
	}
}
