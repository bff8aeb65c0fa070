/*
 * Base screen whose back navigation, by the system key or the bBack view, finishes with a
 * slide-out-to-right animation.
 */
package com.belritra.photoshare.androidclient.activity.common;

import android.view.View;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.HandlerActivity;

public abstract class TransitionActivity extends HandlerActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super finishes the activity, so the override applies to this closing
		// transition.
		doBackTransition();
	}

	protected void doBackTransition() {
		overridePendingTransition(R.anim.stay_in_position, R.anim.out_to_right);
	}

	protected void setBackButtonListener() {
		findViewById(R.id.bBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so subclass overrides and the animation also apply.
				onBackPressed();
			}
		});
	}
}
