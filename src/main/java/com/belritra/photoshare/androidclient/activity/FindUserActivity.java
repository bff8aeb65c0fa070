package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.layout.ContactItem;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;

import java.util.Map;

/**
 * Finds a user by the id typed in and shows them in a ContactItem, whose button follows them.
 * RESULT_OK with contactModified is returned once a contact was changed here.
 */
@SuppressLint("HandlerLeak")
public class FindUserActivity extends TransitionActivity {

	private static final String FIND_USER = "FIND_USER";

	private EditText userIdInput;
	private ContactItem contactItem;
	private TextView findResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_user);
		setBackButtonListener();

		userIdInput = (EditText) findViewById(R.id.userIdInput);
		contactItem = (ContactItem) findViewById(R.id.contactItem);
		findResult = (TextView) findViewById(R.id.findResult);
		findViewById(R.id.bFindUser).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findUser();
			}
		});
	}

	private void findUser() {
		Double userId;
		try {
			userId = Double.valueOf(userIdInput.getText().toString().trim());
		} catch (NumberFormatException e) {
			showNotFound();
			return;
		}
		new Thread(new HttpRequestTask("user/getUserDetail.do", this, FIND_USER, true, "id", userId)).start();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleResult(Bundle data, String action) {
		Map<String, Object> user = (Map<String, Object>) data.get("meta");
		// Cached first, because ContactItem writes the new relation to the UserRegistry row.
		CacheUtils.cacheUser(user);
		contactItem.initView(User.getLocalUser((Double) user.get("id")));
		contactItem.setVisibility(View.VISIBLE);
		findResult.setVisibility(View.GONE);
	}

	@Override
	public void handleError(Bundle data, String action) {
		Log.e("find user>>>", BundleUtils.getErrorText(data));
		showNotFound();
	}

	private void showNotFound() {
		contactItem.setVisibility(View.GONE);
		findResult.setText(R.string.text_user_not_found);
		findResult.setVisibility(View.VISIBLE);
	}

	/**
	 * Called by ContactItem once the server has changed the shown user's contact type.
	 */
	public void setContactModified() {
		setResult(RESULT_OK, getResultIntent().putExtra("contactModified", true));
	}
}
