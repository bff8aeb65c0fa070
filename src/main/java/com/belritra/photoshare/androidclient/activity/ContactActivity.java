/*
 * Lists the user's contacts, filtered by a spinner. Each load first fills the list from the local
 * UserRegistry table so something shows at once, then asks the server for the same filter on a
 * background thread. The server reply replaces cachedContacts, caches each user and redraws the
 * list. Results from child screens and new intents trigger the same reload.
 */
package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.DirectSwitchActivity;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ContactActivity extends DirectSwitchActivity {

	private Spinner contactFilter;

	private ListItemRecyclerView contactHolder;

	private static final String LOAD_CONTACT_LIST = "LOAD_CONTACT_LIST";

	private List<User> cachedContacts = null;

	/**
	 * Indexed by spinner position. Position 0 uses "FR" only for the server request, while its
	 * local query instead excludes contactType 'B'.
	 */
	private static final String[] CONTACT_TYPES = new String[] { "FR", "FI", "FE",
			"BL" };

	private ListItemRecyclerView.ContactItemRecyclerAdapter recyclerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		contactFilter = (Spinner) findViewById(R.id.contactFilter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.contact_filter,
				android.R.layout.browser_link_context_header);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactFilter.setAdapter(adapter);
		contactFilter.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View item, int pos, long id) {
				loadLocalContacts(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		setCameraButtonListener();
		setPositionButtonListener();
		setDynamicLayout();
		setEventButtonListener();

		contactHolder = (ListItemRecyclerView) findViewById(R.id.contactHolder);
		contactHolder.setLayoutManager(new LinearLayoutManager(this));
		recyclerAdapter = new ListItemRecyclerView.ContactItemRecyclerAdapter();
		contactHolder.setAdapter(recyclerAdapter);

		loadLocalContacts(contactFilter.getSelectedItemPosition());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadLocalContacts(contactFilter.getSelectedItemPosition());
	}

	private void loadLocalContacts(int position) {
		String additionalQuery = " and contactType <> 'B'"; // default: not black list
		if (position != 0) {
			// For example, position 3 adds " and contactType = 'BL'"; values come only from this
			// fixed array.
			additionalQuery = " and contactType = '" + CONTACT_TYPES[position] + "'";
		}

		// The current user's id is excluded, so a current user must be set before any load.
		cachedContacts = User.parseList(DatabaseUtils.queryForList(
				"select id, gender, userName,contactType from UserRegistry where id<>?" + additionalQuery,
				new String[] { String.valueOf(StatusUtils.getCurrentUser().getId()) }));

		// An empty local result leaves the previous list on screen until the server replies.
		if (cachedContacts != null && cachedContacts.size() > 0) {
			addContactsToView();
		}
		// request contact list from server
		new Thread(new HttpRequestTask("contact/getContactList.do", this, LOAD_CONTACT_LIST, true,
				new Object[] { "filter", CONTACT_TYPES[position] })).start();
	}

	@Override
	public void handleResult(Bundle data, String action) {
		if (action.equals(LOAD_CONTACT_LIST)) { // retrieve contact list
			// The server list fully replaces the local one, and each entry is cached for later
			// lookups.
			cachedContacts = User.parseArray((Map<String, Object>[]) data.get("list"));
			int n = cachedContacts.size();
			for (int i = 0; i < n; i++) {
				CacheUtils.cacheUser(cachedContacts.get(i));
			}
			Log.w("contact>>>", "cachedContacts:" + cachedContacts);
			addContactsToView();
		}
	}

	@Override
	public void handleError(Bundle data, String action) {
		Log.e("load contact>>>", BundleUtils.getErrorText(data));
	}

	private void addContactsToView() {
		if (cachedContacts != null) {
			recyclerAdapter.setData(cachedContacts);
			// After new data is set, the view jumps back to the first row.
			contactHolder.getLayoutManager().scrollToPosition(0);
		} else {
			Log.i("load contact>>>", "empty list");
		}
	}

	/**
	 * Swaps only the first entry whose id matches for the freshly stored local copy; only
	 * cachedContacts is changed.
	 */
	public void updateCacheByFollowStatus(Double userId) {
		if (cachedContacts != null) {
			int n = cachedContacts.size();
			for (int i = 0; i < n; i++) {
				if (userId.equals(cachedContacts.get(i).getId())) {
					cachedContacts.set(i, User.getLocalUser(userId));
					break;
				}
			}
		}
	}

	public void removeFromContactList(Double userId) {
		int position = contactFilter.getSelectedItemPosition();
		// The row is dropped from the adapter only under filter positions 1 to 3; under position 0
		// it stays.
		if (position == 1 || position == 2 || position == 3) {
			recyclerAdapter.remove(userId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the child screen returns RESULT_OK with contactModified=true.
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getBooleanExtra("contactModified", false)) {
			loadLocalContacts(contactFilter.getSelectedItemPosition());
		}
	}

}
