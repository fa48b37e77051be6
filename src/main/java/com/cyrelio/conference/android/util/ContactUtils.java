package com.cyrelio.conference.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.cyrelio.conference.android.MainApp;
import com.cyrelio.conference.android.model.User;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Saves bumped users as phone contacts in the group named by Constants.CONTACT_GROUP.
 */
public class ContactUtils {

    private ContactUtils() {
    }

    public static void InsertContact(ContentResolver contentResolver, User user) {
        long groupId = getContactGroupId(contentResolver);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        addData(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, user.name);
        // The job is the note, whose first line the contacts list shows.
        addData(ops, Note.CONTENT_ITEM_TYPE, Note.NOTE, user.job);
        addData(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, user.phone);
        addData(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, user.email);
        addData(ops, Website.CONTENT_ITEM_TYPE, Website.URL, user.twitter);
        addData(ops, Website.CONTENT_ITEM_TYPE, Website.URL, user.facebook);
        addData(ops, Website.CONTENT_ITEM_TYPE, Website.URL, user.linkedIn);
        if (user.pictureBitmap != null) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            user.pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, photo);
            addData(ops, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo.toByteArray());
        }
        addData(ops, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId);

        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(MainApp.TAG, "Error saving contact " + user.name, e);
        }
    }

    /**
     * Adds a data row for the raw contact inserted first in the batch; null values add nothing.
     */
    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType,
                                String column, Object value) {
        if (value != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, mimeType)
                    .withValue(column, value)
                    .build());
        }
    }

    /**
     * Finds the contact group by its title, creating it when missing.
     */
    private static long getContactGroupId(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(Groups.CONTENT_URI, new String[] { Groups._ID },
                Groups.TITLE + " = ?", new String[] { Constants.CONTACT_GROUP }, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, Constants.CONTACT_GROUP);
        values.put(Groups.GROUP_VISIBLE, 1);
        return ContentUris.parseId(contentResolver.insert(Groups.CONTENT_URI, values));
    }
}
