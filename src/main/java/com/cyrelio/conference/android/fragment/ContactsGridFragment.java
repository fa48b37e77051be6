/*
 * Grid version of the contacts list. Each cell shows the contact's photo from loadContactPhoto,
 * and a long press shows the contact's name in a toast.
 */
package com.cyrelio.conference.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrelio.conference.android.R;

public class ContactsGridFragment extends AbstractContactsFragment {
	
	@Override
	int getLayoutId() {
		return R.layout.contacts_grid;
	}
	
	@Override
	int getAdapterViewId() {
		return R.id.contacts_gridview;
	}
	
	@Override
	View newAdapterView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.contacts_grid_item, parent, false);
	}
	
	@Override
	void bindAdapterView(View view, Context context, Cursor cursor) {
		// The root of contacts_grid_item must be an ImageView for this cast to work.
		ImageView imageView = (ImageView) view;
		
		imageView.setImageBitmap(loadContactPhoto(getActivity(), cursor.getLong(CURSOR_IDX_CONTACT_ID),
												  cursor.getLong(CURSOR_IDX_PHOTO_ID)));
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> list, View view, int which, long id)
	{
		Cursor c = mContactsAdapterView.getAdapter().getCursor();
		c.moveToPosition(which);
		
		String name = c.getString(CURSOR_IDX_NAME);
	
		Toast.makeText(getActivity(), name, Toast.LENGTH_SHORT).show();
		// Returning true consumes the long press, so onItemClick doesn't also fire.
		return true;
	}
}
