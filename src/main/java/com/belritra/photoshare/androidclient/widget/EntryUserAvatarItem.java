/*
 * An entry row whose layout puts an avatar view at child 0, the slot EntryItem uses as its icon,
 * and setUser fills it from a User.
 */
package com.belritra.photoshare.androidclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

public class EntryUserAvatarItem extends EntryItem {

    private UserAvatarLayout userAvatar;

    /**
     * Kept only so setUser can log it.
     */
    private AttributeSet attrs;

    public EntryUserAvatarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        this.userAvatar = (UserAvatarLayout) getChildAt(0);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.widget_entry_user_avatar_item;
    }

    public void setUser(User user) {
        Log.d("set user>>>", "attrs:" + attrs);
        // The config pairs the user with the size that ConstantUtils.getScaledSize(32) returns.
        userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(32), user));
    }
}
