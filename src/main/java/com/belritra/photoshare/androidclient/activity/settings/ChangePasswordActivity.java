/*
 * Lets the signed-in user change their password. The three fields are checked locally, then a
 * background HttpRequestTask posts the email with MD5 hashes of the current and new passwords, and
 * the reply returns through handleResult or handleError under CHANGE_PASSWORD_ACTION. One shared
 * TextWatcher keeps the submit button enabled only while every field has an allowed length. The
 * requesting flag stops taps from starting a second request while one is pending, until an error
 * clears it.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

public class ChangePasswordActivity extends TransitionActivity {

    /**
     * Set when a request thread is started and cleared only in handleError; while it is true, taps
     * on the button send nothing.
     */
    private boolean requesting = false;

    /**
     * Tag given to the request task and matched in handleResult to recognise this request's reply.
     */
    private static final String CHANGE_PASSWORD_ACTION = "CHANGE_PASSWORD_ACTION";

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    private View bChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        setBackButtonListener();

        this.currentPassword = (EditText) this.findViewById(R.id.currentPassword);
        this.newPassword = (EditText) this.findViewById(R.id.newPassword);
        this.confirmPassword = (EditText) this.findViewById(R.id.confirmPassword);

        this.bChangePassword = findViewById(R.id.bChangePassword);

        this.bChangePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mismatch check runs before the requesting check, so a mismatch is flagged on
                // the confirm field even while a request is pending.
                if (!validateConfirmPassword()) {
                    return;
                }
                if (!requesting) {
                    // Only hashes are sent: the current and new passwords each go as the MD5 of
                    // their string bytes. The confirm field is not sent, and the email comes from
                    // the current user.
                    Thread modifyPasswordThread = new Thread(new HttpRequestTask(
                            "access/changePassword.do", HttpRequestTask.PARAM_TYPE, "POST",
                            ChangePasswordActivity.this, CHANGE_PASSWORD_ACTION, true, "email",
                            StatusUtils.getCurrentUser().getEmail(), "password",
                            FileUtils.getMD5(getInputText(currentPassword).getBytes()),
                            "newPassword", FileUtils.getMD5(getInputText(newPassword).getBytes())));
                    modifyPasswordThread.start();
                    // Set after start(); the reply is handled through the activity's callbacks,
                    // not here.
                    requesting = true;
                }
            }
        });

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit in any of the three fields, so the button state reflects
                // all three together.
                boolean enabled = validatePasswordsLength();
                bChangePassword.setEnabled(enabled);
                bChangePassword
                        .setBackgroundResource(enabled ? R.drawable.blue_button : R.drawable.blue_button_disabled);
            }
        };
        currentPassword.addTextChangedListener(watcher);
        newPassword.addTextChangedListener(watcher);
        confirmPassword.addTextChangedListener(watcher);
    }

    private String getInputText(EditText input) {
        return input == null ? null : input.getText().toString();
    }

    private boolean validateConfirmPassword() {
        boolean isValid = false;
        // Compares the untrimmed text exactly; on a mismatch the error is shown on the confirm
        // field and that field takes focus.
        if (!getInputText(newPassword).equals(getInputText(confirmPassword))) {
            confirmPassword.setError(getString(R.string.error_passwords_not_match));
            confirmPassword.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    private boolean validatePasswordsLength() {
        return isPasswordLengthValid(currentPassword) && isPasswordLengthValid(newPassword)
                && isPasswordLengthValid(confirmPassword);
    }

    private boolean isPasswordLengthValid(EditText input) {
        int length = getInputText(input).length();
        // Accepts 6 to 12 characters: lengths 5 and 13 fail, while 6 and 12 pass.
        return length > 5 && length < 13;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleResult(Bundle bundle, String requestTag) {
        if (CHANGE_PASSWORD_ACTION.equals(requestTag)) {
            // The reply's meta entry replaces the stored current user before the success message
            // is shown.
            StatusUtils.setCurrentUser((Map<String, Object>) bundle
                    .getParcelable("meta"));
            this.application.pollingUserEvent();
            this.showProgressBar(this.getString(R.string.change_password_success));
            // The activity closes one second later, so the success message stays visible briefly.
            this.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ChangePasswordActivity.this.finish();
                }
            }, 1000);
        }
    }

    @Override
    public void handleError(Bundle bundle, String requestTag) {
        String error = BundleUtils.getErrorText(bundle);
        int errorId = R.string.error_unknown;
        // The first two tests pass when the returned text occurs inside the known message, and the
        // third needs an exact match; any other text keeps error_unknown.
        if ("Incorrect password".contains(error)) {
            errorId = R.string.error_incorrect_password;
        } else if ("User not exist".contains(error)) {
            errorId = R.string.error_user_not_exist;
        } else if ("New password is same as the old one".equals(error)) {
            errorId = R.string.error_same_password;
        }

        // Clearing the flag lets the user submit again; the failure message is hidden after one
        // second.
        this.requesting = false;
        this.showProgressBar(this.getString(R.string.change_password_failed) + " "
                + this.getString(errorId));
        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ChangePasswordActivity.this.hideProgressBar();
            }
        }, 1000);
    }
}
