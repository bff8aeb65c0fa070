/*
 * Shows the logged-in user's profile (gender mark, avatar, name, description, email) and wires the
 * profile entries to other screens. Every value is read once, in onViewCreated, from
 * StatusUtils.getCurrentUser. The click listeners capture that same currentUser object, so the
 * album screens receive the user as it was when the view was built. The avatar holder opens
 * account settings for a result through the fragment itself, while the settings entry goes through
 * the host activity.
 */
package com.belritra.photoshare.androidclient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ContactAlbumActivity;
import com.belritra.photoshare.androidclient.activity.ViewHistoryActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingAccountActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DrawableUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

public class AccountFragment extends HandlerFragment {

    private static final String TAG = "AccountFragment";

    /**
     * Used with the fragment's own startActivityForResult, so the result comes back to the
     * fragment. It fits in the lower 16 bits, which the support library requires for fragment
     * request codes.
     */
    private static final int SETTING_ACCOUNT_REQUEST = 0x1000;

    private UserAvatarLayout userAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();

        userAvatar = (UserAvatarLayout) view.findViewById(R.id.userAvatar);

        // Assumed non-null: the log line below dereferences it at once, so a missing login user
        // throws here.
        final LoginUser currentUser = StatusUtils.getCurrentUser();
        Log.w(TAG, "name:" + currentUser.getUserName() + ",id:" + currentUser.getId() + ","
                + currentUser);

        ((ImageView) view.findViewById(R.id.userGender)).setImageResource(DrawableUtils
                .getGenderMark(currentUser.getGender()));

        // The avatar is configured at 80 units, scaled through ConstantUtils.getScaledSize,
        // together with the same user object.
        userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(80),
                currentUser));

        ((TextView) view.findViewById(R.id.userName)).setText(currentUser.getUserName());
        ((TextView) view.findViewById(R.id.description)).setText(currentUser.getDescription());
        ((TextView) view.findViewById(R.id.email)).setText(currentUser.getEmail());

        view.findViewById(R.id.userAvatarHolder)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivityForResult(
                                new Intent(activity, SettingAccountActivity.class),
                                SETTING_ACCOUNT_REQUEST);
                    }

                });

        view.findViewById(R.id.bPersonalAlbum)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Both album entries open ContactAlbumActivity with the current user and
                        // differ only in the "mode" extra ("personal" here, "share" below).
                        // Passing LoginUser as an extra requires it to be Serializable or
                        // Parcelable.
                        startActivity(new Intent(activity, ContactAlbumActivity.class)
                                .putExtra("mode", "personal")
                                .putExtra("targetUser", currentUser));
                    }

                });

        view.findViewById(R.id.bSharedImages)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        startActivity(new Intent(activity, ContactAlbumActivity.class)
                                .putExtra("mode", "share")
                                .putExtra("targetUser", currentUser));
                    }

                });

        view.findViewById(R.id.bViewedImages)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Starts the history screen with no extras.
                        startActivity(new Intent(activity, ViewHistoryActivity.class));
                    }

                });

        view.findViewById(R.id.bSettings)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Started from the host activity rather than the fragment, so the result
                        // for request code SETTINGS_ACTIVITY goes to the activity's onActivityResult,
                        // not to this fragment.
                        activity.startActivityForResult(new Intent(activity, SettingsActivity.class),
                                ConstantUtils.SETTINGS_ACTIVITY);
                    }

                });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is null on a first creation and holds the saved state on a restore.
        Log.w(TAG, "savedInstanceState:" + savedInstanceState);
    }

}
