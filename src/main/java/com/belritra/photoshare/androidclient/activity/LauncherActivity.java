package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.map.MapActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

/**
 *
 * The launcher activity will provide two functionalities once it is started.
 *
 * 1, As the default entry point. When the application is started for the very
 * first time, it will present a welcome page to the user. By clicking the Start
 * button, the welcome page will not be displayed again in the future.
 *
 * 2, As the login activity. If the welcome page has been displayed in the past,
 * the welcome page will not be displayed again. Instead, the login view will be
 * displayed. The user will be able to login so that he/she will have access to
 * the content of the application. User may also be directed to the register
 * page once the register button is clicked.
 *
 */

@SuppressLint("HandlerLeak")
public class LauncherActivity extends HandlerActivity {

	private static final String LOGIN_ACTION = "LOGIN";

	private EditText passwordInput;
	private AutoCompleteTextView emailInput;
	private Button bSignIn;
	private ImageView userAvatar;

	/**
	 * Initialize screen width. The smaller of the display's width and height
	 * is saved in {@link StatusUtils} if no screen width has been stored yet.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StatusUtils.getScreenWidth() == 0) {
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			@SuppressWarnings("deprecation")
			int height = display.getHeight();
			StatusUtils.setScreenHeight(width > height ? width : height);
			width = width < height ? width : height;
			StatusUtils.setScreenWidth(width);
		}
	}

	/**
	 * Load the login layout if it is after the welcome page. Basic components
	 * are initialized. A text watcher restricts the sign in button: if either
	 * the email text or the password text is not valid, the login button will
	 * be disabled and will be enabled otherwise.
	 */
	private void loadLoginLayout() {
		setContentView(R.layout.activity_login);
		userAvatar = (ImageView) findViewById(R.id.userAvatar);
		passwordInput = (EditText) findViewById(R.id.password);
		emailInput = (AutoCompleteTextView) findViewById(R.id.email);
		bSignIn = (Button) findViewById(R.id.bSignIn);
		bSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doLogin();
			}
		});
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean enabled = isPasswordValid() && isEmailValid();
				bSignIn.setEnabled(enabled);
				bSignIn.setBackgroundResource(enabled ? R.drawable.blue_button
						: R.drawable.blue_button_disabled);
			}
		};
		emailInput.addTextChangedListener(watcher);
		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setUserAvatar(LoginUser.getLoginUser(getEmail()));
				}
			}
		});
		passwordInput.addTextChangedListener(watcher);
		String email = StatusUtils.getCurrentUser().getEmail();
		if (!email.isEmpty()) {
			emailInput.setText(email);
			setUserAvatar(StatusUtils.getCurrentUser());
		}
		findViewById(R.id.bGotoRegister).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(LauncherActivity.this,
								RegisterActivity.class));
						overridePendingTransition(R.anim.in_from_right,
								R.anim.stay_in_position);
					}
				});
	}

	/**
	 * Update user avatar in the login activity.
	 */
	private void setUserAvatar(User user) {
		if (user != null) {
			String userId = String.valueOf(user.getId());
			try {
				int edge = ConstantUtils.getScaledSize(96);
				userAvatar.setImageBitmap(FileUtils.getBitmap(userId, ConstantUtils.USER_AVATAR, edge,
						edge));
			} catch (Exception e) {
				userAvatar.setImageResource("1".equals(user.getGender()) ? R.drawable.male_avatar
						: R.drawable.female_avatar);
			}
		} else {
			userAvatar.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * Check if the password pattern is valid. It is not a strict rule.
	 */
	private boolean isPasswordValid() {
		String password = getPassword();
		return password.length() > 5 && password.length() < 13;
	}

	/**
	 * Check if the email pattern is valid. It is not a strict rule.
	 */
	private boolean isEmailValid() {
		String email = getEmail();
		return email.length() > 4 && email.indexOf("@") > 0
				&& email.lastIndexOf(".") > email.indexOf("@");
	}

	/**
	 * Hide the progress bar and start the map activity, clearing the activities
	 * above it.
	 */
	private void loadMapActivity() {
		hideProgressBar();
		startActivity(new ArgumentIntent(this, MapActivity.getMapActivityClass(), "fromLaunch", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Load the welcome page. Only one listener should be included. The listener is an action
	 * listen for user to click on the start button. Once it is clicked, the welcome page is
	 * marked as shown and the next view is displayed.
	 */
	private void loadWelcomeLayout() {
		setContentView(R.layout.activity_welcome);
		findViewById(R.id.bStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StatusUtils.postWelcome();
				postWelcome();
			}
		});
	}

	/**
	 * Show the login layout if a login is required, otherwise the map activity.
	 */
	protected void postWelcome() {
		if(StatusUtils.getLoginStatus() == StatusUtils.BEFORE_LOGIN){
			loadLoginLayout();
		} else {
			application.pollingUserEvent();
			loadMapActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(StatusUtils.getLoginStatus() == StatusUtils.SHOW_WELCOME){
			loadWelcomeLayout();
		} else {
			postWelcome();
		}
	}

	/**
	 * This function is used to verify user login. The email input is trimmed to remove
	 * all blank characters at beginning and end. The password is not required to be
	 * trimmed. If either email verification or password verification has failed, the
	 * focus will be set on the wrong input and the process procedure will be ended.
	 *
	 * If validation passed, the login request will be sent to the server.
	 */
	public void doLogin() {
		emailInput.setError(null);
		passwordInput.setError(null);
		boolean cancel = false;
		View focusView = null;
		if (!isPasswordValid()) {
			passwordInput.setError(getString(R.string.error_invalid_password));
			focusView = passwordInput;
			cancel = true;
		} else if (!isEmailValid()) {
			emailInput.setError(getString(R.string.error_invalid_email));
			focusView = emailInput;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			showProgressBar(getString(R.string.process_login));
			new Thread(new HttpRequestTask("access/login.do",
					HttpRequestTask.PARAM_TYPE, "POST", this, LOGIN_ACTION, false, "email",
					getEmail(), "password",
					FileUtils.getMD5(getPassword().getBytes()))).start();
		}
	}

	private String getEmail() {
		return getInputText(emailInput).trim();
	}

	private String getPassword() {
		return getInputText(passwordInput);
	}

	/**
	 * Obtain the text of the input. If it is null, return empty.
	 */
	private String getInputText(EditText input) {
		return input == null ? "" : input.getText().toString();
	}

	/**
	 * Handle a successful login result. In such case, a valid user account
	 * meta information will be returned, and will be saved in the global
	 * {@link StatusUtils} as the current active user account. User event
	 * polling is started. A login success prompt will be shown on screen for
	 * one sec and it will be switched to the next activity.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handleResult(Bundle data, String action) {
		if (LOGIN_ACTION.equals(action)) {
			StatusUtils.setCurrentUser((Map<String, Object>) data.get("meta"));
			application.pollingUserEvent();
			showProgressBar(getString(R.string.login_success));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMapActivity();
				}
			}, 1000);
		}
	}

	/**
	 * Show a message for a failed login for one second, chosen by the error
	 * text returned from the server.
	 */
	@Override
	public void handleError(Bundle data, String action) {
		String errorText = BundleUtils.getErrorText(data);
		int errorTextResourceId = R.string.error_unknown;
		if(errorText.contains("Incorrect password")){
			errorTextResourceId = R.string.error_incorrect_password;
		} else if(errorText.contains("User not exist")){
			errorTextResourceId = R.string.error_user_not_exist;
		}
		showProgressBar(getString(errorTextResourceId));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		}, 1000);
	}

}
