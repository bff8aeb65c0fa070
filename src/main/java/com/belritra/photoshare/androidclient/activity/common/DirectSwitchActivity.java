/*
 * Base screen for activities with shortcut controls: each setter wires one view to open the
 * camera, the map, the event list or the contacts, and the subclass calls the setters it needs
 * once its layout is inflated. setDynamicLayout spaces the event module from the screen width and
 * fills the event badge, and onRestart refreshes that badge whenever the screen comes back from
 * the background.
 */
package com.belritra.photoshare.androidclient.activity.common;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.CameraActivity;
import com.belritra.photoshare.androidclient.activity.ContactActivity;
import com.belritra.photoshare.androidclient.activity.EventActivity;
import com.belritra.photoshare.androidclient.activity.HandlerActivity;
import com.belritra.photoshare.androidclient.activity.map.MapActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.util.StatusUtils;

public abstract class DirectSwitchActivity extends HandlerActivity {

	protected void setDynamicLayout() {

		RelativeLayout.LayoutParams params;

		// set modules margin
		{
			FrameLayout eventLayout = findViewById(R.id.eventLayout);
			params = (RelativeLayout.LayoutParams) eventLayout.getLayoutParams();
			// The space left after four module widths is split three ways; for example, a 1080 px
			// screen and 200 px modules leave 280 px, giving a 93 px left margin in portrait.
			int remain = StatusUtils.getScreenWidth() - params.width * 4;
			if (isVertical()) {
				params.leftMargin = remain / 3;
			} else {
				// In landscape the content view's current height is taken off first, so this needs
				// the window already laid out; before layout the height is 0.
				int contentHeight = getWindow().findViewById(android.R.id.content)
						.getHeight();
				params.topMargin = (remain - contentHeight) / 3;
			}
			eventLayout.setLayoutParams(params);
			
			// Count is filled here so the badge is right on first show, not only after a restart.
			setEventCount();
		}
	}
	
	protected void setEventCount() {
		int eventCount = StatusUtils.getEventCount();

		TextView eventCountHolder = findViewById(R.id.eventCount);
		// Zero or a negative count hides the badge entirely rather than showing "0".
		if(eventCount > 0) {
			eventCountHolder.setText(String.valueOf(eventCount));
			eventCountHolder.setVisibility(View.VISIBLE);
		} else {
			eventCountHolder.setVisibility(View.GONE);
		}
	}

	protected void setCameraButtonListener() {
		findViewById(R.id.bCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new ArgumentIntent(DirectSwitchActivity.this,
						CameraActivity.class, "mode", CameraActivity.TAKE_PHOTO_ACTION));
			}
		});
	}

	protected void setPositionButtonListener() {
		findViewById(R.id.bPosition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP reuses an existing map screen in the task and finishes every activity
				// stacked above it.
				startActivity(new Intent(DirectSwitchActivity.this,
						MapActivity.getMapActivityClass()).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	protected void setEventButtonListener() {
		findViewById(R.id.eventLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing event screen forward without finishing the
				// activities above it.
				startActivity(new Intent(DirectSwitchActivity.this,
						EventActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
	}

	protected void setContactButtonListener() {
		findViewById(R.id.bContact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DirectSwitchActivity.this,
						ContactActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	@Override
	protected void onRestart() {
		// The badge is refreshed because events may have changed while this screen was stopped.
		super.onRestart();
		
		setEventCount();
	}
}
