/*
 * A square user avatar that opens the user's ContactProfileActivity when clicked, unless the host
 * is already that activity. Its progress indicator is never shown, and while the image is missing
 * it shows a male or female default picture chosen from the user's gender.
 */
package com.belritra.photoshare.androidclient.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ContactProfileActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

public class UserAvatarLayout extends RemoteImageLayout {
	
	private UserAvatarConfig config;

	public UserAvatarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserAvatarLayout initView(UserAvatarConfig config) {
		// The config must be stored before super.initView, because a failed read there calls
		// setDefaultImage, which reads config.isMale.
		if(this.config == null || !this.config.equals(config)) {
			this.config = config;
		}
		super.initView(this.config);
		return this;
	}
	
	@Override
	protected void setClickListener() {
		// The check compares the host activity's simple class name, so no listener is set inside a
		// ContactProfileActivity.
		if(!context.getClass().getSimpleName().equals("ContactProfileActivity")) {
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					((Activity) context).startActivityForResult(
							new ArgumentIntent(context, ContactProfileActivity.class, 
									"targetUser", config.user).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 
							ConstantUtils.CONTACT_PROFILE_ACTIVITY);
					
					((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
					
				}
			});
		}
	}
	
	@Override
	protected void setDefaultImage() {
		imageView.setImageResource(config.isMale ? R.drawable.male_avatar : R.drawable.female_avatar);
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.layout_remote_image;
	}
	
	@Override
	protected void setLoadingStatus(boolean show) {
		// The flag is always forced to false, so the bar and text stay gone and hideProgress stays
		// true.
		super.setLoadingStatus(false);
	}
	
	public static class UserAvatarConfig extends RemoteImageConfig {
		
		User user;
		
		boolean isMale;
		
		public UserAvatarConfig(int size, User user) {
			// Square size, fileType USER_AVATAR, one download attempt.
			super(size, size, user, ConstantUtils.USER_AVATAR, 1);
			this.user = user;
			// Only a gender of "1" counts as male; any other value, null included, gives the
			// female default.
			isMale = "1".equals(user.getGender());
		}
		
	}
	
}
