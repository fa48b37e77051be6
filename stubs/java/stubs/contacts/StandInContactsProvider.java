/*
 * Stand-in for the phone's contacts provider, which Robolectric lacks (a query on ContactsContract
 * URIs gives null there). A test registers it as a phone has it:
 * Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY).
 * It answers just what the app asks, from SQLite: groups (query, insert), raw contacts and data
 * rows (insert, also through applyBatch with back references), data rows joined with the contact's
 * name, photo id and visibility, a photo row by data id, and a contact's photo. As a phone's does,
 * it tells the cursors it gave out when anything is inserted.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class StandInContactsProvider extends ContentProvider {

    private static final int GROUPS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int CONTACT_PHOTO = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " group_visible INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)");
        // Each raw contact is its own contact here.
        mDb.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1,"
                + " d.data15 AS data15, 'lookup-' || d.raw_contact_id AS lookup,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " (SELECT p._id FROM data p WHERE p.raw_contact_id = d.raw_contact_id"
                + " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
                + " EXISTS (SELECT 1 FROM data m JOIN groups g ON g._id = m.data1"
                + " WHERE m.raw_contact_id = d.raw_contact_id"
                + " AND m.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "'"
                + " AND g.group_visible = 1) AS in_visible_group"
                + " FROM data d");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = select(uri, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
                          String sortOrder) {
        switch (MATCHER.match(uri)) {
            case GROUPS:
                return mDb.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return mDb.query("view_data", projection, "_id = ?",
                        new String[] { uri.getLastPathSegment() }, null, null, null);
            case CONTACT_PHOTO:
                return mDb.query("view_data", projection, "contact_id = ? AND mimetype = ?",
                        new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE },
                        null, null, null);
            // A URI outside these four cases, such as a query on contacts or raw contacts, throws
            // IllegalArgumentException here, where the phone's provider answers such queries.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case GROUPS:
                table = "groups";
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Uri inserted = ContentUris.withAppendedId(uri, mDb.insertOrThrow(table, "_id", values));
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * This gives null for every URI, unlike the phone's provider, which returns a MIME type for
     * its contacts, groups and data URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
