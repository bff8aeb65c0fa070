/*
 * Maps gender values and display states to drawable resource ids, so callers can pick icons
 * without choosing resources themselves.
 */
package com.belritra.photoshare.androidclient.util;

import com.belritra.photoshare.R;

public class DrawableUtils {
	/**
	 * Only the string "1" counts as male; null and every other value give the female resources,
	 * both here and in getGenderAvatar(String).
	 */
	public static int getGenderMark(String gender) {
		return "1".equals(gender) ? R.drawable.male : R.drawable.female;
	}
	
	public static int getGenderAvatar(String gender) {
		return getGenderAvatar("1".equals(gender));
	}

	public static int getDefaultAvatar() {
		return R.drawable.default_avatar;
	}
	
	public static int getGenderAvatar(boolean isMale) {
		return isMale ? R.drawable.male_avatar : R.drawable.female_avatar;
	}

	public static int getLoadingImage() {
		return R.drawable.load_image;
	}

	public static int getMyLocationDrawable(boolean showMyLocation) {
		return showMyLocation ? R.drawable.ic_my_location_blue_24dp : R.drawable.ic_my_location_gray_24dp;
	}
}
