/*
 * Shows the images the user has viewed as a list of image rows, read from the local database by
 * joining VIEWHISTORY to IMAGEPROFILE and ordering by view time, newest first. onCreate attaches
 * the layout manager and adapter before the first load, and onActivityResult reloads the list when
 * a child screen returns RESULT_OK.
 */
package com.belritra.photoshare.androidclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

/**
 * The images the user has viewed, newest first; each row opens the image.
 */
public class ViewHistoryActivity extends TransitionActivity {

	private ListItemRecyclerView.ImageItemRecyclerAdapter historyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_history);
		setBackButtonListener();

		ListItemRecyclerView historyHolder = (ListItemRecyclerView) findViewById(R.id.historyHolder);
		historyHolder.setLayoutManager(new LinearLayoutManager(this));
		historyAdapter = new ListItemRecyclerView.ImageItemRecyclerAdapter();
		historyHolder.setAdapter(historyAdapter);
		loadViewHistory();
	}

	private void loadViewHistory() {
		// With a left outer join, a history row whose id has no IMAGEPROFILE row still yields a
		// result row, with every image column null. setData then replaces the adapter's rows with
		// the parsed list.
		historyAdapter.setData(ImageMeta.parseList(DatabaseUtils
				.queryForList("SELECT i.* from VIEWHISTORY v left outer join IMAGEPROFILE i on v.id=i.id ORDER BY v.VIEWDATETIME DESC")));
	}

	/**
	 * Only resultCode is checked, so a RESULT_OK from any request code triggers a reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An image opened from here may have been edited or deleted.
		if (resultCode == RESULT_OK) {
			loadViewHistory();
		}
	}
}
