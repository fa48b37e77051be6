/*
 * Shows contacts in a list by filling the row hooks of AbstractContactsFragment, using cursor
 * column indexes it inherits. newAdapterView inflates a row once and keeps its three child views
 * in a ViewHolder tag. bindAdapterView then refills a row from the current cursor position with
 * the name, the first line of the contact's note and a photo. Each bind runs its own Data query
 * for the note.
 */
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

        // bindAdapterView casts this tag back, so every view it binds must have been created here.
        view.setTag(holder);

        return view;
    }

    @Override
    void bindAdapterView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(cursor.getString(CURSOR_IDX_NAME));
        // The raw contact id, because getNote filters on Data.RAW_CONTACT_ID rather than the
        // aggregate contact id.
        holder.job.setText(getNote(context, cursor.getLong(CURSOR_IDX_RAW_CONTACT_ID)));

        holder.photo.setImageBitmap(loadContactPhoto(getActivity(),
                cursor.getLong(CURSOR_IDX_LOOKUP_KEY), cursor.getLong(CURSOR_IDX_PHOTO_ID)));
    }

    /**
     * Reads the first Data row of this raw contact with the note MIME type and returns only the
     * text before its first newline. A note "CTO\nLikes chess" gives "CTO". It returns null when
     * there is no such row or its note is null.
     */
    private String getNote(Context c, long rawContactId) {
        String notes = null;

        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Note.NOTE };
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] { Long.toString(rawContactId),
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

        Cursor contacts = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                selection, selectionArgs, null);

        // With several note rows, only the first one in the unsorted result is used.
        if (contacts.moveToFirst()) {
            notes = contacts.getString(0);
        }
        contacts.close();

        if (notes != null) {
            final String split[] = notes.split("\n");
            // A note made only of newlines splits into an empty array, so this check returns such
            // a note unchanged.
            if (split.length > 0) {
                notes = split[0];
            }
        }

        return notes;
    }

    /**
     * Child views of one row, looked up once per inflated view rather than on every bind.
     */
    private static class ViewHolder {
        TextView name;
        TextView job;
        ImageView photo;
    }
}
