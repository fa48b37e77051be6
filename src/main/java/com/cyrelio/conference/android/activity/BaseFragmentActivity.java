/*
 * Fragment-based counterpart of BaseActivity with the same paired transitions. Here back always
 * animates, because there is no hook to disable it.
 */
package com.cyrelio.conference.android.activity;

import android.content.Intent;
import android.os.Build;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.cyrelio.conference.android.R;

public abstract class BaseFragmentActivity extends RoboSherlockFragmentActivity {

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Custom transitions are skipped before Honeycomb, where the platform default plays
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Up finishes the activity with the reverse animation that back also uses.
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
		super.onBackPressed();
		// Called after super so the animation applies to the exit that super started.
		overridePendingTransition(R.anim.zoom_in, R.anim.slide_out);
	}

	public void startActivityAnimated(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.zoom_out);
	}

}
