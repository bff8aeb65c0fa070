/*
 * Shows one of two lists read from the local database, user events or view history, chosen with a
 * spinner, and offers a menu dialog that deletes either or both tables. onCreate wires the
 * buttons, spinner, popup menu and recycler view, then calls loadContentList, which attaches the
 * adapter matching contentType and fills it through loadUserEvent or loadViewHistory. Because
 * contentType is static, the last chosen list persists across instances of this activity within
 * the process. After a delete, the event count is refreshed when user events were cleared, and the
 * shown list is reloaded only if its own table was emptied.
 */
package com.belritra.photoshare.androidclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.DirectSwitchActivity;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import java.util.List;

public class EventActivity extends DirectSwitchActivity {

	// view filter
	private static final int CONTENT_NEW_EVENT = 0;
	private static final int CONTENT_VIEW_HISTORY = 1;

	/**
	 * Holds a spinner position, so it must match the order of the event_content_filter array: 0
	 * for user events, 1 for view history.
	 */
	private static int contentType = CONTENT_NEW_EVENT;

	private Spinner contentFilter;
	private ListItemRecyclerView eventHolder;

	private ListItemRecyclerView.ImageItemRecyclerAdapter imageRecyclerAdapter;
	private ListItemRecyclerView.EventItemRecyclerAdapter eventRecyclerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event);

		setCameraButtonListener();
		setPositionButtonListener();
		setContactButtonListener();

		setDynamicLayout();

		// set event filter pop-up list
		contentFilter = (Spinner) findViewById(R.id.contentFilter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.event_content_filter,
						android.R.layout.browser_link_context_header);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contentFilter.setAdapter(adapter);

		// set event filter selection listener
		contentFilter
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Reloads only on a real change of list, so selecting the entry already
						// shown does not query the database again.
						if (position != contentType) {
							contentType = position;
							loadContentList();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// set option menu click listener
		setOptionMenuListener(findViewById(R.id.bOptionMenu),
				R.menu.menu_event, new PopupMenu.OnMenuItemClickListener() {

					// clear selection
					private boolean[] clearItemCheck = new boolean[2];

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean handled = false;
						switch (item.getItemId()) {
						case R.id.mClearData:
							new AlertDialog.Builder(EventActivity.this)
									.setTitle(R.string.menu_event_empty)
									.setMultiChoiceItems(
											R.array.event_content_filter, null,
											new DialogInterface.OnMultiChoiceClickListener() {

												// record selection
												@Override
												public void onClick(
														DialogInterface dialog,
														int which,
														boolean isChecked) {
													clearItemCheck[which] = isChecked;
												}
											})
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Reads the spinner's current position, so a delete
													// reloads only the visible list; for example, with
													// history shown (1) and only user events checked,
													// nothing is reloaded.
													int position = contentFilter
															.getSelectedItemPosition();
													// delete user events
													if (clearItemCheck[CONTENT_NEW_EVENT]) {
														DatabaseUtils
																.execute("delete from UserEvent");
														// update event count
														setEventCount();
													}
													// delete view history
													if (clearItemCheck[CONTENT_VIEW_HISTORY]) {
														DatabaseUtils
																.execute("delete from ViewHistory");
													}
													// reload currently displayed list
													if (position == CONTENT_NEW_EVENT
															&& clearItemCheck[CONTENT_NEW_EVENT]) {
														loadUserEvent();
													} else if (position == CONTENT_VIEW_HISTORY
															&& clearItemCheck[CONTENT_VIEW_HISTORY]) {
														loadViewHistory();
													}
													// Resetting after both OK and cancel keeps the array
													// in step with the dialog, which always opens with
													// no item checked; setCancelable(false) makes sure
													// one of these two handlers runs.
													resetCheckItems();
												}
											})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													resetCheckItems();
												}
											}).setCancelable(false).show();
							handled = true;
							break;
						}
						return handled;
					}

					// reset selection
					private void resetCheckItems() {
						clearItemCheck = new boolean[2];
					}
				});

		// set list holder
		eventHolder = (ListItemRecyclerView) findViewById(R.id.eventHolder);
		eventHolder.setLayoutManager(new LinearLayoutManager(this));
		// Both adapters are built once and kept, so switching lists swaps adapters instead of
		// recreating them.
		imageRecyclerAdapter = new ListItemRecyclerView.ImageItemRecyclerAdapter();
		eventRecyclerAdapter = new ListItemRecyclerView.EventItemRecyclerAdapter();

		loadContentList();
	}

	// load list
	private void loadContentList() {
		Log.v("load event content>>>", "contentType:"
				+ contentType);
		switch (contentType) {
		// new events
		case CONTENT_NEW_EVENT:
			// The adapter is attached before loading so that setData fills the adapter the view is
			// actually showing.
			eventHolder.setAdapter(eventRecyclerAdapter);
			loadUserEvent();
			break;
		// view history
		case CONTENT_VIEW_HISTORY:
			eventHolder.setAdapter(imageRecyclerAdapter);
			loadViewHistory();
			break;
		}
	}

	// load view history
	private void loadViewHistory() {
		// This query's result is only logged; the list is built from the second query.
		Log.v("view history>>>", "db records:"
				+ DatabaseUtils.queryForList("SELECT i.id as id,userId,createDateTime,description from (select id FROM VIEWHISTORY ORDER BY VIEWDATETIME DESC) v left outer join IMAGEPROFILE i on v.id=i.id"));

		// The subquery sorts viewed ids newest first, and the left outer join keeps history ids
		// that have no IMAGEPROFILE row, with null image columns.
		List<ImageMeta> metas = ImageMeta.parseList(DatabaseUtils
				.queryForList("SELECT i.* from (select id as hid FROM VIEWHISTORY ORDER BY VIEWDATETIME DESC) v left outer join IMAGEPROFILE i on v.hid=i.id"));

		Log.w("view history>>>", "" + metas.size() + " "
				+ metas.toString());

		imageRecyclerAdapter.setData(metas);
	}

	// load new events
	private void loadUserEvent() {
		// No ORDER BY is given, so events appear in whatever order the database returns them.
		List<EventBrief> metas = EventBrief.parseList(DatabaseUtils
				.queryForList("SELECT id, userId, imageId, eventType, eventDateTime, eventText from UserEvent"));
		Log.w("user event>>>", "" + metas.size() + " "
				+ metas.toString());
		eventRecyclerAdapter.setData(metas);
	}

}
