/*
 * Reads the device's contact groups in onCreate and writes each group's ID and title to the debug
 * log. The rows are not bound to any view.
 */
package com.cyrelio.conference.android.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.cyrelio.conference.android.MainApp;
import com.cyrelio.conference.android.R;

public class GroupListingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list);
		Cursor groupCursor = getContentResolver().query(
				Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE}, null, null, null);

		// Column indexes follow the projection: 0 is _ID and 1 is TITLE.
		while (groupCursor.moveToNext()) {
			Log.d(MainApp.TAG, "Group name is " + groupCursor.getString(1)
					+ " And group id number is: " + groupCursor.getString(0));
		}
		groupCursor.close();
	}

}
