/*
 * Collects an email, user name, password and optional details, checks them locally and posts them
 * to the server as a registration. Requests run on background threads through HttpRequestTask and
 * report back by tag to handleResult or handleError. A successful registration triggers a login
 * with the same credentials. A successful login stores the current user and opens the map screen.
 * The register button is enabled only while the EULA box is ticked, and the gender picker and the
 * optional section each keep their own small state inside their listeners.
 */
package com.belritra.photoshare.androidclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.activity.map.MapActivity;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.HashMap;

public class RegisterActivity extends TransitionActivity {

	/**
	 * Tags given to each HttpRequestTask and passed back to handleResult and handleError to tell
	 * the two requests apart.
	 */
	protected static final String REGISTER_ACTION = "REGISTER_ACTION";
	protected static final String LOGIN_ACTION = "LOGIN";
	private EditText emailInput;
	private EditText userNameInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	/**
	 * Index into genders, the gender_list string array; 0 is what shows before any choice.
	 */
	private int userGender = 0;
	private TextView bGender;
	private Button bRegister;
	String[] genders = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		genders = getResources().getStringArray(R.array.gender_list);

		setBackButtonListener();

		emailInput = (EditText) findViewById(R.id.email);
		userNameInput = (EditText) findViewById(R.id.userName);
		passwordInput = (EditText) findViewById(R.id.password);
		confirmPasswordInput = (EditText) findViewById(R.id.confirmPassword);

		bRegister = (Button) findViewById(R.id.bRegister);
		bRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a form that passes every check is sent. The password goes out as its MD5
				// hash, and the reply arrives tagged REGISTER_ACTION.
				if (checkInputFields()) {
					showProgressBar(getString(R.string.action_register));
					new Thread(new HttpRequestTask("user/register.do", HttpRequestTask.PARAM_TYPE,
							"POST", RegisterActivity.this,
							REGISTER_ACTION, false, new Object[] { "email", getEmail(), "password",
							FileUtils.getMD5(getPassword().getBytes()),
							"userName", getUserName(), "zip",
							getInputText((EditText) findViewById(R.id.zip))
									.trim(), "gender", userGender })).start();
				}
			}
		});

		bGender = (TextView) findViewById(R.id.gender);
		setUserGenderText();
		bGender.setOnClickListener(new View.OnClickListener() {

			// Pending choice, kept in the listener so it lasts between taps; OK copies it to
			// userGender, and Cancel resets it.
			private int selectedGender = userGender;

			@Override
			public void onClick(View v) {
				// The dialog opens with the current userGender checked and can be closed only by
				// OK or Cancel.
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.hint_select_gender)
						.setSingleChoiceItems(R.array.gender_list, userGender,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										selectedGender = which;
									}
								}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										userGender = selectedGender;
										setUserGenderText();
									}
								}).setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												selectedGender = userGender;
											}
										}).setCancelable(false).show();
			}

		});

		((CheckBox) findViewById(R.id.acceptEULA))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The register button works only while the EULA box is ticked.
						bRegister.setEnabled(isChecked);
						bRegister
								.setBackgroundResource(isChecked ? R.drawable.blue_button
										: R.drawable.blue_button_disabled);
					}
				});

		findViewById(R.id.eula_link).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebView wv = new WebView(RegisterActivity.this);
						String language = "cn";
						String eulaPath = language.equals("us") ? "cn/eula_cn_zh"
								: "us/eula_us_en";
						wv.loadUrl(new StringBuilder("file:///android_asset/html/")
								.append(eulaPath).append(".html")
								.toString());
						// Links followed inside the EULA load in the same WebView, so the user
						// stays in the dialog.
						wv.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(
									WebView view, String url) {
								view.loadUrl(url);
								return true;
							}
						});
						new AlertDialog.Builder(RegisterActivity.this)
								.setTitle(R.string.text_eula).setView(wv)
								.setNegativeButton(R.string.close, null)
								.setCancelable(false).show();
					}
				});

		final LinearLayout llOptional = (LinearLayout) findViewById(R.id.llOptional);
		final TextView tvOptional = (TextView) findViewById(R.id.tvOptional);
		// The optional inputs start hidden; each tap on tvOptional flips their visibility and
		// swaps the arrow icon.
		findViewById(R.id.llOptional).setVisibility(View.GONE);
		tvOptional.setOnClickListener(new View.OnClickListener() {
			private boolean showOptionalInputs = false;

			@Override
			public void onClick(View v) {
				showOptionalInputs = !showOptionalInputs;
				Drawable d = getResources().getDrawable(
						showOptionalInputs ? R.drawable.triangle_blue_down
								: R.drawable.triangle_blue_left);
				llOptional.setVisibility(showOptionalInputs ? View.VISIBLE
						: View.GONE);
				// setCompoundDrawables draws with the bounds already set, so they must be set
				// before the drawable is attached.
				d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
				tvOptional.setCompoundDrawables(d, null, null, null);
			}
		});
	}

	private void setUserGenderText() {
		bGender.setText(genders[userGender]);
	}

	/**
	 * Checks run in order and only the first failure is shown. For example, the email "ab" fails
	 * the '@' check before the user name is looked at. A 13-character password fails as too long
	 * even if the confirmation matches, since a valid password has 6 to 12 characters.
	 */
	private boolean checkInputFields() {
		String email = getEmail();
		String userName = getUserName();
		String password = getPassword();
		String confirmPassword = getConfirmPassword();
		// -1 stands for "no error found" and decides the return value.
		int errorTextID = -1;
		if (email.isEmpty()) {
			errorTextID = R.string.error_empty_email;
		} else if (!email.contains("@")) {
			errorTextID = R.string.error_invalid_email;
		} else if (userName.isEmpty()) {
			errorTextID = R.string.error_empty_username;
		} else if (password.isEmpty()) {
			errorTextID = R.string.error_empty_password;
		} else if (password.length() < 6) {
			errorTextID = R.string.error_invalid_password_short;
		} else if (password.length() > 12) {
			errorTextID = R.string.error_invalid_password_long;
		} else if (!password.equals(confirmPassword)) {
			errorTextID = R.string.error_incorrect_confirm;
		}
		if (errorTextID != -1)
			Toast.makeText(this, errorTextID, Toast.LENGTH_SHORT).show();
		return errorTextID == -1;
	}

	private String getEmail() {
		return getInputText(emailInput).trim();
	}

	private String getUserName() {
		return getInputText(userNameInput).trim();
	}

	/**
	 * Unlike the email and user name, the password is not trimmed, so spaces count toward its
	 * length and must match the confirmation.
	 */
	private String getPassword() {
		return getInputText(passwordInput);
	}

	private String getConfirmPassword() {
		return getInputText(confirmPasswordInput);
	}

	/**
	 * A null field reads as an empty string instead of throwing.
	 */
	private String getInputText(EditText input) {
		return input == null ? "" : input.getText().toString();
	}

	@Override
	public void handleResult(Bundle data, String tag) {
		if (REGISTER_ACTION.equals(tag)) {
			new Thread(new HttpRequestTask("access/login.do", HttpRequestTask.PARAM_TYPE,
					"POST", this, LOGIN_ACTION, false, new Object[] { "email",
					getEmail(), "password",
					FileUtils.getMD5(getPassword().getBytes()) })).start();
		} else if (LOGIN_ACTION.equals(tag)) {
			StatusUtils.setCurrentUser((HashMap<String, Object>) data.get("meta"));
			application.pollingUserEvent();
			loadMapActivity();
		}
	}

	@Override
	public void handleError(Bundle data, String tag) {
		// Only an already-used email during registration and any login failure get their own
		// messages; every other error shows the unknown-error text.
		String errorText = BundleUtils.getErrorText(data);
		Log.e("load contact>>>", errorText + ",action:" + tag);
		int errorTextId = R.string.error_unknown;
		if (REGISTER_ACTION.equals(tag)) {
			if (errorText.indexOf("Email is already used") != -1) {
				errorTextId = R.string.error_email_already_used;
			}
		}
		else if(LOGIN_ACTION.equals(tag)) {
			errorTextId = R.string.error_failed_to_login;
		}
		// The message appears in the progress bar for half a second and is then hidden.
		showProgressBar(getString(errorTextId));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		}, 500L);
	}
	
	protected void loadMapActivity() {
		hideProgressBar();
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of the map
		// activity in the task, bringing that map to the front.
		startActivity(new Intent(this, MapActivity.getMapActivityClass())
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
