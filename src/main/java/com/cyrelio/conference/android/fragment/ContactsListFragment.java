package com.cyrelio.conference.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelio.conference.android.R;

public class ContactsListFragment extends AbstractContactsFragment {

    @Override
    int getLayoutId() {
        return R.layout.list;
    }

    @Override
    int getAdapterViewId() {
        return R.id.list;
    }

    @Override
    View newAdapterView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.contacts_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.contact_name);
        holder.job = (TextView) view.findViewById(R.id.contact_job);
        holder.photo = (ImageView) view.findViewById(R.id.contact_picture);

        view.setTag(holder);

        return view;
    }

    @Override
    void bindAdapterView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Column 2 is read as the display name; the cursor projection is defined by the base
        // class, so these indices must match its column order.
        holder.name.setText(cursor.getString(2));
        // Column 6 is passed as a raw contact id, because getNote filters on Data.RAW_CONTACT_ID
        // rather than the aggregate contact id.
        holder.job.setText(getNote(context, cursor.getLong(6)));

        holder.photo.setImageBitmap(loadContactPhoto(getActivity(),
                cursor.getLong(1), cursor.getLong(5)));
    }

    /**
     * Returns only the first line of the raw contact's first note row, or null when it has no note
     * or the note value is null.
     */
    private String getNote(Context c, long contactId) {
        String notes = null;

        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Note.NOTE };
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] { Long.toString(contactId),
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

        Cursor contacts = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                selection, selectionArgs, null);

        // With no matching note row, moveToFirst is false and notes stays null.
        if (contacts.moveToFirst()) {
            notes = contacts.getString(0);
        }
        contacts.close();

        if (notes != null) {
            // split never returns an empty array for a non-empty string, so for "CEO\nAcme" this
            // yields "CEO".
            final String split[] = notes.split("\n");
            if (split.length > 0) {
                notes = split[0];
            }
        }

        return notes;
    }

    /**
     * Caches the row's child views in the view tag so binding skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView name;
        TextView job;
        ImageView photo;
    }
}
