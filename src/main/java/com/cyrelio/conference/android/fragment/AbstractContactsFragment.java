/*
 * Base for fragments that show device contacts belonging to groups whose title matches
 * Constants.CONTACT_GROUP. Loading takes two steps. onActivityCreated attaches an empty adapter
 * and starts the group query. That query's row IDs fill groupIds and restart the contact query
 * over Data rows in those groups, whose cursor is then swapped into the adapter. Subclasses supply
 * the layout, the adapter view's ID, and how each item is built and bound; ContactsCursorAdapter
 * delegates to these. A click opens the contact in the system viewer, and loadContactPhoto gives
 * subclasses a photo with fallbacks.
 */
package com.cyrelio.conference.android.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.cyrelio.conference.android.MainApp;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public abstract class AbstractContactsFragment	extends RoboSherlockFragment 
												implements 	AdapterView.OnItemClickListener,
														    AdapterView.OnItemLongClickListener,
														    LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Column positions in CONTACT_PROJECTION (0 _ID, 1 LOOKUP_KEY, 2 name, 3 group row ID, 4
	 * contact ID, 5 photo ID, 6 raw contact ID); if the projection is reordered, these must
	 * follow.
	 */
	protected static final int 		CURSOR_IDX_LOOKUP_KEY 		= 1;
	protected static final int		CURSOR_IDX_NAME				= 2;
	protected static final int		CURSOR_IDX_CONTACT_ID 		= 4;
	protected static final int 		CURSOR_IDX_PHOTO_ID			= 5;
	protected static final int 		CURSOR_IDX_RAW_CONTACT_ID	= 6;
	
	/**
	 * The name column is picked once, when the class loads, by the device's SDK level; the
	 * suppressed lint check covers constants compiled in from newer API levels.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] CONTACT_PROJECTION = new String[] {
		Contacts._ID,
		Contacts.LOOKUP_KEY,
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
						Contacts.DISPLAY_NAME_PRIMARY :
						Contacts.DISPLAY_NAME,
		CommonDataKinds.GroupMembership.GROUP_ROW_ID,
		ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
		CommonDataKinds.StructuredName.PHOTO_ID,
		CommonDataKinds.GroupMembership.RAW_CONTACT_ID
	};
	
	// Defines the text expression for selecting a group by its title
    @SuppressLint("InlinedApi")
	private static final String GROUP_SELECTION =
	            ContactsContract.Groups.TITLE  + " LIKE ? ";

	/**
	 * Only the group row ID is read, as column 0 in onLoadFinished.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] GROUP_PROJECTION = new String[] {
	            ContactsContract.Groups._ID
	    };
	
	/**
	 * Loader IDs that onCreateLoader, onLoadFinished and onLoaderReset switch on to tell the two
	 * queries apart.
	 */
	private static final int GROUP_LOADER_INDEX = 1;
	private static final int CONTACT_LOADER_INDEX = 2;
	
	
	private Uri mContactsUri = ContactsContract.Data.CONTENT_URI;
	private Uri mGroupUri = ContactsContract.Groups.CONTENT_URI;
	protected AdapterView<ContactsCursorAdapter> mContactsAdapterView;
	private String mGroupSearchString = Constants.CONTACT_GROUP;
	/**
	 * Null until the group query finishes, so the contact loader must not be created before then.
	 */
	private String groupIds[];
	/**
	 * Binds the single ? in GROUP_SELECTION; with no % or _ in the value, LIKE matches the title
	 * as a whole.
	 */
	private String[] mGroupSelectionArgs = { mGroupSearchString };
	private ContactsCursorAdapter mCursorAdapter;
	
	// Defines the text expression for selecting visible members of the groups; %s takes one
	// placeholder per group
    @SuppressLint("InlinedApi")
	private static final String CONTACT_SELECTION =
            "(( " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 )" +
            " AND ( " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " IN (%s) ))";

	/**
	 * Hooks each subclass fills in: its layout, the ID of the AdapterView in it, and how a row
	 * view is made and then filled from the cursor's current row.
	 */
	abstract int getLayoutId();
	abstract int getAdapterViewId();
	abstract View newAdapterView( Context context, Cursor cursor, ViewGroup parent);
	abstract void bindAdapterView( View view, Context context, Cursor cursor );
	

	@Override
	public View onCreateView(	LayoutInflater inflater, 
			 					ViewGroup container,
			 					Bundle savedInstanceState ) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Unchecked cast: the view found by getAdapterViewId must be an AdapterView, or this
		// throws ClassCastException.
		mContactsAdapterView = (AdapterView<ContactsCursorAdapter>) 
									view.findViewById(getAdapterViewId());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Create a CursorAdapter to bind the contacts to the adapter view
		mCursorAdapter = new ContactsCursorAdapter(getActivity(), null, false);
		
		// The adapter starts with no cursor and shows nothing until the contact query delivers
		// one.
		mContactsAdapterView.setAdapter(mCursorAdapter);
		mContactsAdapterView.setOnItemClickListener(this);
		mContactsAdapterView.setOnItemLongClickListener(this);
		
		// initLoader reuses an existing group loader, for example after a configuration change,
		// instead of querying again.
		getLoaderManager().initLoader(GROUP_LOADER_INDEX, null, this);
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
        // For three group IDs the contact selection ends in IN (?, ?, ?), with the three IDs bound
        // in order as selection arguments.
        if ( id == GROUP_LOADER_INDEX )
        {
        	return new CursorLoader(
	            	getActivity(),
	                mGroupUri,
	                GROUP_PROJECTION,
	                GROUP_SELECTION,
	                mGroupSelectionArgs,
	                null);
        }
        else
        {
        	// groupIds is filled by the group loader first, and each gets its placeholder.
        	return new CursorLoader(
	            	getActivity(),
	                mContactsUri,
	                CONTACT_PROJECTION,
	                String.format(CONTACT_SELECTION,
	                		TextUtils.join(", ", Collections.nCopies(groupIds.length, "?"))),
	                groupIds,
	                null);
        }
    }
	
	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor c )
	{
		switch( loader.getId() )
		{
			case GROUP_LOADER_INDEX:
				ArrayList<String> tempList = new ArrayList<String>();
				while (c.moveToNext()) 
				{
		            // Column 0 is Groups._ID from GROUP_PROJECTION.
		            tempList.add(c.getString(0));
		        }
				groupIds = tempList.toArray(new String[tempList.size()]);
				
				for(String s : groupIds)
					Log.d(MainApp.TAG, "1st Loader - String is: " + s );
				
				// Each group result reruns the contact query with the new IDs.
				getLoaderManager().restartLoader(CONTACT_LOADER_INDEX, null, this);
				
				break;
				
			case CONTACT_LOADER_INDEX:
				// The loader keeps ownership of the cursor; swapCursor does not close the one it
				// replaces.
				mCursorAdapter.swapCursor(c); // swap the new cursor in.
				
				// Logs each row's display name, then all column names; the adapter positions the
				// cursor itself when it binds views.
				while( c.moveToNext() )
				{
					Log.d(MainApp.TAG, "2nd Loader - The item is:" + c.getString(CURSOR_IDX_NAME) );
					
					for(int i = 0; i < c.getColumnNames().length; ++i)
						Log.d(MainApp.TAG, "-- " + c.getColumnNames()[i] );
					
				}
				
				Log.d(MainApp.TAG, "Swapping cursor" );
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Only the contact cursor is held by the adapter; the group cursor is read once and never
		// kept.
		if( loader.getId() == CONTACT_LOADER_INDEX )
			mCursorAdapter.swapCursor(null); // clear out the old cursor
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int which, long id) 
	{
		Intent viewContact = new Intent(Intent.ACTION_VIEW);
		
		Cursor c = mContactsAdapterView.getAdapter().getCursor();
		// which is the adapter position, so it indexes the contact cursor directly.
		c.moveToPosition(which);
		
		int contactId = c.getInt(CURSOR_IDX_CONTACT_ID);
		
		// Contact ID 42, for example, gives Contacts.CONTENT_URI with "/42" appended.
		Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, Integer.toString(contactId));
		viewContact.setData(contactUri);
		startActivity(viewContact);
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> list, View view, int which, long id)
	{
		// Returns false so the long click goes unhandled; subclasses can override this.
		return false;
	}
	
	/**
	 * Delegates view creation and binding to the fragment's abstract hooks, so one adapter class
	 * serves every subclass.
	 */
	protected class ContactsCursorAdapter extends CursorAdapter
	{
		public ContactsCursorAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return newAdapterView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindAdapterView(view, context, cursor);
		}
	}
	
	/**
	 * Tries the contact's photo stream first, then the PHOTO blob in the Data row with photoId,
	 * then the avatar drawable.
	 */
	protected static Bitmap loadContactPhoto(Context context, long contactId, long photoId) 
	{
		ContentResolver contentResolver = context.getContentResolver();
		Bitmap bitmap = null;
		
		final Uri contactUri = ContentUris.withAppendedId(
												ContactsContract.Contacts.CONTENT_URI, 
										  	    contactId);

		InputStream input =
				ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
		
		if (input != null) 
		{
			bitmap = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				// the photo is already decoded
			}
		}
		else {
			byte[] photoBytes = null;
			
			// Fall back to loading the photo from the data provider
			final Uri photoUri = ContentUris.withAppendedId(
									ContactsContract.Data.CONTENT_URI, 
									photoId);

			final Cursor photoCursor = contentResolver.query(	photoUri, 
															new String [] {ContactsContract.CommonDataKinds.Photo.PHOTO }, 
															null, null, null);
			try {
				// When no Data row has photoId the cursor is empty, photoBytes stays null, and the
				// avatar is used.
				if (photoCursor.moveToFirst()) {
					photoBytes = photoCursor.getBlob(0);
				} 
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally {
				photoCursor.close();
			}

			if (photoBytes != null) 
			{
				bitmap = BitmapFactory.decodeByteArray(photoBytes,0,photoBytes.length);
			}
			else {
				// No photo for this contact either:
				// display a default photo instead
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
			}
		}
		
		return bitmap;
	}
	
}
