/*
 * Base for the app's plain activities. Forward navigation plays slide-in/zoom-out, and back or Up
 * plays zoom-in/slide-out. Subclasses can turn off the back animation through
 * shouldAnimateBackPressed.
 */
package com.cyrelio.conference.android.activity;

import android.content.Intent;
import android.os.Build;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.cyrelio.conference.android.R;

public abstract class BaseActivity extends RoboSherlockActivity {

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Below Honeycomb the request is dropped, so those devices use the default transitions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Up acts like back: it finishes the activity and plays the same reverse animation.
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// The custom transition must follow finishing so that it applies to this exit.
		super.onBackPressed();
		if (shouldAnimateBackPressed()) {
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out);
		}
	}

	public void startActivityAnimated(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.zoom_out);
	}

	protected boolean shouldAnimateBackPressed() {
		return true;
	}

}
