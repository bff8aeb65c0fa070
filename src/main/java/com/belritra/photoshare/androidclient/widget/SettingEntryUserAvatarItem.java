/*
 * A settings row whose layout puts a UserAvatarLayout where the base row has its icon, with the
 * same label attribute. applyAttributes reads only the label, skipping the base version's icon and
 * hide flag. It runs during the super constructor, so it cannot use the attrs or userAvatar
 * fields, which are assigned afterwards. setUser draws the avatar at a scaled size of 32.
 */
package com.belritra.photoshare.androidclient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

public class SettingEntryUserAvatarItem extends SettingEntryItem{
	
	private UserAvatarLayout userAvatar;
	private AttributeSet attrs;
	
	public SettingEntryUserAvatarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attrs = attrs;
		userAvatar = (UserAvatarLayout)getChildAt(0);
	}
	
	@Override
	protected void applyAttributes(AttributeSet attrs){
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingEntryItem);
		
		int id = array.getResourceId(1, 0);
		
		String itemText = id > 0 ? getResources().getString(id) : array.getString(1);
		ViewGroup holder = (ViewGroup)getChildAt(1);
		((TextView)holder.getChildAt(0)).setText(itemText);
		
		array.recycle();
	}
	
	@Override
	protected int getLayoutResource(){
		return R.layout.widget_setting_entry_user_avatar_item;
	}
	
	public void setUser(User user){
		Log.d("set user>>>", "attrs:" + attrs);
		
		userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(32), user));
	}
}
