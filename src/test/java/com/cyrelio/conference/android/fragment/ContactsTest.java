package com.cyrelio.conference.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cyrelio.conference.android.AppTestCase;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.activity.ContactsActivity;
import com.cyrelio.conference.android.activity.GroupListingActivity;
import com.cyrelio.conference.android.model.User;
import com.cyrelio.conference.android.util.Constants;
import com.cyrelio.conference.android.util.ContactUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.contacts.StandInContactsProvider;

/**
 * Native graphics keep real bitmap sizes, so the widths of the pictures shown can be read back and
 * compared.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTestCase {

    private ContentResolver mResolver;

    @Before
    public void setUpContacts() {
        // This must run before any activity starts, or the screens would query a provider that is
        // not yet registered.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void bumpWith(String name, String job, Bitmap photo) {
        User user = new User();
        user.name = name;
        user.job = job;
        user.phone = "5551234567";
        user.email = name.toLowerCase() + "@acme.org";
        user.twitter = "@" + name.toLowerCase();
        user.pictureBitmap = photo;
        ContactUtils.InsertContact(mResolver, user);
    }

    /**
     * The 10 by 10 size differs from the 96-pixel avatar, so a width of 10 shows that this photo
     * was the one displayed.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        return photo;
    }

    private long insertContactOutsideTheGroup() {
        Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Outsider");
        mResolver.insert(ContactsContract.Data.CONTENT_URI, name);
        return ContentUris.parseId(raw);
    }

    /**
     * Passes only when the count is exactly equal. The null check covers the time before a screen
     * has set its adapter.
     */
    private static void waitForRows(final AdapterView<?> view, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getAdapter() != null && view.getAdapter().getCount() == count;
            }
        });
    }

    /**
     * This throws ClassCastException if the view holds anything other than a BitmapDrawable.
     */
    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * The outsider is inserted first and takes raw id 1, so Ann gets 2 and Bob gets 3. The list
     * must hold just the two group members.
     */
    @Test
    public void listShowsTheGroupsContactsAndTogglesToTheGrid() throws Exception {
        insertContactOutsideTheGroup();
        bumpWith("Ann", "CEO\nAcme Inc.", photo());
        bumpWith("Bob", "CTO", null);
        ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);

        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list);
        waitForRows(list, 2);
        View ann = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.contact_name)).getText().toString());
        // The job was "CEO\nAcme Inc.", and the row shows only its first line.
        assertEquals("CEO", ((TextView) ann.findViewById(R.id.contact_job)).getText().toString());
        assertEquals(10, width((ImageView) ann.findViewById(R.id.contact_picture)));
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals("CTO", ((TextView) bob.findViewById(R.id.contact_job)).getText().toString());
        // Bob has no photo, so his row falls back to the 96-pixel avatar.
        assertEquals(96, width((ImageView) bob.findViewById(R.id.contact_picture)));
        list.performItemClick(ann, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The id here is 2, not 1, because the outsider took id 1.
        assertEquals("content://com.android.contacts/contacts/2", open.getDataString());

        // An ActionBarSherlock MenuBuilder stands in for the activity's menu. It is filled through
        // onCreateOptionsMenu so that the grid item can be found and selected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_contacts_grid));
        idle();
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.contacts_gridview);
        waitForRows(grid, 2);
        // Position 1 is Bob. The whole grid cell is the ImageView, which shows his 96-pixel
        // avatar.
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(96, width((ImageView) cell));
        // A long press toasts the contact's name, and a plain click opens that contact, here id 3.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 1, 0);
        assertEquals("Bob", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(cell, 1, 0);
        assertEquals("content://com.android.contacts/contacts/3",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The menu is rebuilt after the switch and then offers the list item.
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_contacts_list));
    }

    @Test
    public void theListFollowsGroupsMadeWhileItShowsAndSeveralGroupsOfTheTitle() throws Exception {
        ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list);
        // The first bump makes the group.
        bumpWith("Ann", "CEO", null);
        waitForRows(list, 1);

        // A second group of the same title, as another account may bring.
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, Constants.CONTACT_GROUP);
        group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        ContentValues member = new ContentValues();
        member.put(ContactsContract.Data.RAW_CONTACT_ID, insertContactOutsideTheGroup());
        member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        member.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                ContentUris.parseId(mResolver.insert(ContactsContract.Groups.CONTENT_URI, group)));
        mResolver.insert(ContactsContract.Data.CONTENT_URI, member);
        // Two rows show that the list takes in members of every group with the title, not only the
        // one group the app created.
        waitForRows(list, 2);
    }

    @Test
    public void theGroupIsCreatedOnceAndListed() {
        bumpWith("Ann", "CEO", null);
        bumpWith("Bob", "CTO", null);
        Cursor groups = mResolver.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
        // Two bumps must leave exactly one group row.
        assertEquals(1, groups.getCount());
        groups.close();

        Robolectric.setupActivity(GroupListingActivity.class);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("inc500")) {
            // The check passes if any logged line under the tag matches. The id is 1 because the
            // group is the first row of a fresh table.
            logged |= item.msg.equals("Group name is inc500 And group id number is: 1");
        }
        assertTrue(logged);
    }

    @Test
    public void contactPhotosFallBackFromContactToDataRowToAvatar() {
        bumpWith("Ann", "CEO", photo());
        long outsider = insertContactOutsideTheGroup();
        Cursor ann = mResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.PHOTO_ID },
                ContactsContract.Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
        ann.moveToFirst();
        long contactId = ann.getLong(0);
        long photoId = ann.getLong(1);
        ann.close();

        // Ann's contact id with photo id 0 gives her 10-pixel photo.
        assertEquals(10, AbstractContactsFragment.loadContactPhoto(RuntimeEnvironment.getApplication(), contactId, 0).getWidth());
        // The outsider has no photo, yet still gets 10 pixels when handed Ann's photo id, so the
        // id is read as a data row.
        assertEquals(10, AbstractContactsFragment.loadContactPhoto(RuntimeEnvironment.getApplication(), outsider, photoId).getWidth());
        // With neither a photo nor a photo id, the 96-pixel avatar comes back.
        assertEquals(96, AbstractContactsFragment.loadContactPhoto(RuntimeEnvironment.getApplication(), outsider, 0).getWidth());
    }
}
