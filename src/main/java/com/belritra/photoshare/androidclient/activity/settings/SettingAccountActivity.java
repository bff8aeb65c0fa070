/*
 * Shows the current user's profile and lets the user edit the avatar image, user name and
 * description, with links to password change and logout. Submitting runs a chain through
 * submitChange: a pending avatar upload starts first, and its success clears the pending path and
 * calls submitChange again. That call sends the text changes if there are any, and their reply
 * calls submitChange once more; when nothing is left to send, the activity goes back. Replies from
 * the HttpRequestTask threads arrive in handleResult, handleProgress and handleError and are told
 * apart by request tag.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.CameraActivity;
import com.belritra.photoshare.androidclient.activity.ImagePickupActivity;
import com.belritra.photoshare.androidclient.activity.LauncherActivity;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

public class SettingAccountActivity extends TransitionActivity {

    /**
     * Request codes for the camera and gallery screens; onActivityResult accepts a result only for
     * these two.
     */
    private static final int TAKE_PHOTO_REQUEST = 0x2000;
    private static final int PICKUP_FROM_GALLERY_REQUEST = 0x2001;

    /**
     * Tags given to each request task and matched in the handle callbacks to tell the replies
     * apart.
     */
    private static final String UPLOAD_USER_AVATAR = "UPLOAD_USER_AVATAR";

    private static final String MODIFY_ACCOUNT_ACTION = "MODIFY_ACCOUNT_ACTION";

    private static final String LOGOUT_ACTION = "LOGOUT_ACTION";

    private UserAvatarLayout userAvatar;

    private ImageView userGender;

    private TextView userName;

    private EditText userNameInput;

    private TextView email;

    /**
     * Path of a newly picked avatar image still waiting to be uploaded; null when there is none.
     * It is cleared by setContent and after a successful upload.
     */
    private String targetImagePath;

    private TextView userAvatarCover;

    private TextView description;

    private EditText descriptionInput;

    private View bEdit;

    private View bSubmitEdit;

    /**
     * Upload retries made since the last submit tap; each tap of the submit button resets it to
     * zero.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_setting_account);
        this.setBackButtonListener();

        this.bEdit = this.findViewById(R.id.bEdit);
        this.bSubmitEdit = this.findViewById(R.id.bSubmitEdit);

        bEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setEditMode(true);
            }
        });

        bSubmitEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes backImmediately false, so when nothing was changed the activity just goes
                // back without setting a result.
                retryCount = 0;
                submitChange(false);
            }
        });

        this.userAvatar = (UserAvatarLayout) this.findViewById(R.id.userAvatar);
        this.userAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        this.userGender = (ImageView) this.findViewById(R.id.userGender);
        this.userName = (TextView) this.findViewById(R.id.userName);
        this.userNameInput = (EditText) this.findViewById(R.id.userNameInput);
        this.email = (TextView) this.findViewById(R.id.email);
        this.userAvatarCover = (TextView) this.findViewById(R.id.userAvatarCover);
        this.description = (TextView) this.findViewById(R.id.description);
        this.descriptionInput = (EditText) this.findViewById(R.id.descriptionInput);

        // Fills the views from the current user and leaves edit mode before the remaining
        // listeners are attached.
        this.setContent();

        this.findViewById(R.id.modifyPassword).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingAccountActivity.this.startActivity(new Intent(SettingAccountActivity.this,
                        ChangePasswordActivity.class));
                SettingAccountActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.stay_in_position);
            }
        });
        this.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The logout reply is handled in handleResult under LOGOUT_ACTION.
                Thread logoutThread = new Thread(new HttpRequestTask(
                        "access/logout.do", HttpRequestTask.PARAM_TYPE, "POST",
                        SettingAccountActivity.this, LOGOUT_ACTION, true));
                logoutThread.start();
            }
        });

        this.userAvatarCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog ignores back and outside touches, so the user must pick camera,
                // gallery or cancel; either source returns its file through onActivityResult.
                new AlertDialog.Builder(SettingAccountActivity.this)
                        .setTitle(R.string.modify_user_avatar)
                        .setIcon(R.drawable.icon_edit_gray)
                        .setMessage(R.string.select_user_avatar_source)
                        .setPositiveButton(R.string.take_photo,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SettingAccountActivity.this
                                                .startActivityForResult(new ArgumentIntent(
                                                        SettingAccountActivity.this,
                                                        CameraActivity.class, "mode",
                                                        CameraActivity.TAKE_USER_AVATAR_ACTION), TAKE_PHOTO_REQUEST);
                                    }
                                })
                        .setNeutralButton(R.string.select_from_gallery,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SettingAccountActivity.this
                                                .startActivityForResult(new ArgumentIntent(
                                                        SettingAccountActivity.this,
                                                        ImagePickupActivity.class, "mode",
                                                        ImagePickupActivity.PICKUP_USER_AVATAR), PICKUP_FROM_GALLERY_REQUEST);
                                    }
                                }).setNegativeButton(R.string.cancel, null).setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads the views from the current user, which also leaves edit mode and drops any
        // avatar that was picked but not yet uploaded.
        this.setContent();
    }

    /**
     * Copies the current user's avatar, gender icon, name, description and email into the display
     * views and the inputs. Gender "1" picks the male icon, and any other value picks the female
     * one.
     */
    private void setContent() {
        this.setEditMode(false);

        LoginUser user = StatusUtils.getCurrentUser();
        String gender = user.getGender();
        this.userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(80), user));
        this.userGender.setImageResource("1".equals(gender) ? R.drawable.male
                : R.drawable.female);
        String userNameText = user.getUserName();
        String descriptionText = user.getDescription();
        this.userName.setText(userNameText);
        this.userNameInput.setText(userNameText);
        this.description.setText(descriptionText);
        this.descriptionInput.setText(descriptionText);
        this.email.setText(user.getEmail());

        this.targetImagePath = null;
    }

    private void submitChange(boolean backImmediately) {
        // Order matters: the text is sent only when no avatar upload was started, so each call
        // starts at most one request. Example: with a new avatar and a new name, the first call
        // uploads the image. The upload reply calls back and sends the name, and the name reply
        // calls back, finds nothing left and goes back with userModified set.
        if (!uploadUserAvatar() && !modifyUserAccount()) {
            // Only the calls made from reply handlers pass true, so the result is set only after
            // something was saved.
            if (backImmediately) {
                this.setResult(RESULT_OK, new Intent().putExtra("userModified", true));
            }
            this.onBackPressed();
        }
    }

    /**
     * Starts a file upload of targetImagePath with its MD5 and returns true, or returns false when
     * no image is pending. The path stays set, so a retry can send it again.
     */
    private boolean uploadUserAvatar() {
        boolean uploading = false;
        if (this.targetImagePath != null) {
            Thread uploadThread = new Thread(new HttpRequestTask(
                    "image/uploadUserAvatar.do", HttpRequestTask.FILE_TYPE, "POST",
                    SettingAccountActivity.this, UPLOAD_USER_AVATAR, true, "path",
                    targetImagePath, "md5", FileUtils.getMD5(targetImagePath)));
            uploadThread.start();
            uploading = true;
        }
        return uploading;
    }

    private boolean modifyUserAccount() {
        boolean uploading = false;
        // Compares the trimmed text of each display view with its input; a request starts if
        // either the name or the description differs.
        if (!(getInputText(this.userName).equals(getInputText(this.userNameInput)) && getInputText(
                this.description).equals(getInputText(this.descriptionInput)))) {
            Thread modifyThread = new Thread(new HttpRequestTask(
                    "access/modifyAccount.do", this, MODIFY_ACCOUNT_ACTION, true,
                    "userName", getInputText(this.userNameInput), "description",
                    getInputText(this.descriptionInput)));
            modifyThread.start();
            uploading = true;
        }
        return uploading;
    }

    /**
     * Trimming means a change to only leading or trailing spaces counts as no change; a null view
     * reads as an empty string.
     */
    private String getInputText(TextView input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Swaps the edit and submit buttons and shows the avatar cover and both inputs only in edit
     * mode.
     */
    private void setEditMode(boolean edit) {
        View hide, show;
        hide = edit ? bEdit : bSubmitEdit;
        show = edit ? bSubmitEdit : bEdit;
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
        int visibility = edit ? View.VISIBLE : View.GONE;
        this.userAvatarCover.setVisibility(visibility);
        this.userNameInput.setVisibility(visibility);
        this.descriptionInput.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleResult(Bundle bundle, String requestTag) {
        if (LOGOUT_ACTION.equals(requestTag)) {
            // Clears the stored login, opens the launcher with CLEAR_TOP so activities above it in
            // the task are removed, then finishes this one.
            StatusUtils.logoutUser();
            this.startActivity(new Intent(SettingAccountActivity.this, LauncherActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            this.finish();
        } else if (UPLOAD_USER_AVATAR.equals(requestTag)) {
            // The uploaded local file is deleted and the path cleared before submitChange runs
            // again, so that call moves on to the text fields instead of uploading again.
            FileUtils.delete(this.targetImagePath);
            this.showProgressBar(this.getString(R.string.image_uploaded));
            this.targetImagePath = null;
            // Also deletes the stored avatar entry keyed by the user id under USER_AVATAR.
            FileUtils
                    .delete(String.valueOf(StatusUtils.getCurrentUser().getId()), ConstantUtils.USER_AVATAR);
            // After half a second the progress bar is hidden and the submit chain continues with
            // backImmediately true.
            this.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SettingAccountActivity.this.hideProgressBar();
                    SettingAccountActivity.this.submitChange(true);
                }
            }, 500);
        } else if (MODIFY_ACCOUNT_ACTION.equals(requestTag)) {
            Map<String, Object> modifiedUser = (Map<String, Object>) bundle
                    .get("meta");
            // The current credential is copied into the returned map before it becomes the current
            // user, so the stored user keeps the credential it held before the call.
            modifiedUser.put("credential", StatusUtils.getCurrentUser().getCredential());
            StatusUtils.setCurrentUser(modifiedUser);
            String userName = (String) modifiedUser.get("userName");
            String description = (String) modifiedUser.get("description");
            // The display views take the saved values; when these match the inputs, the next
            // submitChange sees no text change and goes back.
            this.userName.setText(userName);
            this.description.setText(description);

            // Keeps the local UserRegistry row for this id in step with the saved name and
            // description.
            DatabaseUtils.execute(
                    "update UserRegistry set userName=?,description=? where id=?",
                    new Object[]{userName, description, modifiedUser.get("id")});
            this.submitChange(true);
        }
    }

    @Override
    public void handleProgress(int progress, String requestTag) {
        if (UPLOAD_USER_AVATAR.equals(requestTag)) {
            // Progress 40, for example, shows the uploading text followed by " 40%".
            this.showProgressBar(this.getString(R.string.image_uploading) + " " + progress + "%");
        }
    }

    @Override
    public void handleError(final Bundle bundle, String requestTag) {
        if (UPLOAD_USER_AVATAR.equals(requestTag)) {
            // Allows up to three retries per submit: at retryCount 0, 1 and 2, submitChange
            // uploads again because targetImagePath is still set. A fourth failure shows the
            // failure message for one second.
            if (retryCount < 3) {
                submitChange(false);
                retryCount++;
            } else {
                this.showProgressBar(this.getString(R.string.image_upload_failed));
                this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        SettingAccountActivity.this.hideProgressBar();
                    }
                }, 1000);
            }
        }
        // Every error is logged; errors for the logout and account requests get no other handling.
        Log.e("settings>>>", BundleUtils.getErrorText(bundle));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == RESULT_OK && (requestCode == TAKE_PHOTO_REQUEST || requestCode == PICKUP_FROM_GALLERY_REQUEST)) {
            try {
                // The preview is decoded at 120 by 120 before the path is stored, so if decoding
                // throws, the earlier pending path is kept and the new file is not uploaded.
                userAvatar.setImageBitmap(FileUtils.getBitmap(data.getStringExtra("filePath"), 120, 120));
                this.targetImagePath = data.getStringExtra("filePath");
            } catch (Exception ex) {
                Log.e("setting avatar>>>", "" + ex);
            }
        }
    }
}
