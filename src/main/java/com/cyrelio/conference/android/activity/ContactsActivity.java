/*
 * Shows the user's contacts in one fragment frame and switches between a list fragment and a grid
 * fragment from the action bar. mIsList records which one is showing. The options menu reads
 * mIsList to offer the other layout, and each switch rebuilds the menu. On recreation the fragment
 * manager restores the current fragment, so the mode is read from that fragment instead of adding
 * a new one.
 */
package com.cyrelio.conference.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.fragment.AbstractContactsFragment;
import com.cyrelio.conference.android.fragment.ContactsGridFragment;
import com.cyrelio.conference.android.fragment.ContactsListFragment;
import com.cyrelio.conference.android.widget.FontTypefaceSpan;

public class ContactsActivity extends BaseFragmentActivity {

    /**
     * True while ContactsListFragment is in the frame; any other fragment counts as grid mode.
     */
    private boolean mIsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_frame);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_green));
        FontTypefaceSpan.setActionBarTitle(this, actionBar, R.string.my_contacts_c);

        FragmentManager fm = getSupportFragmentManager();
        // After a rotation the restored fragment is already attached, and adding another one would
        // stack two fragments in the frame.
        Fragment fragment = fm.findFragmentById(R.id.fragment_frame);
        if (fragment != null) {
            // The mode is taken from the class of the restored fragment, so a restored grid keeps
            // the grid.
            mIsList = fragment.getClass().getName().equals(ContactsListFragment.class.getName());
        } else {
            mIsList = true;
            fm.beginTransaction()
                .add(R.id.fragment_frame, new ContactsListFragment())
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers the layout that is not shown: in list mode it inflates contacts_grid.
        int resId = mIsList ? R.menu.contacts_grid : R.menu.contacts_list;
        getSupportMenuInflater().inflate(resId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_contacts_grid:
            case R.id.menu_contacts_list:
                // Both toggle items share this code, and the tapped ID decides the new mode.
                mIsList = item.getItemId() == R.id.menu_contacts_list;
                AbstractContactsFragment fragment = mIsList ? new ContactsListFragment() :
                        new ContactsGridFragment();
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction()
                    .setCustomAnimations(R.anim.contacts_swap_in, R.anim.contacts_swap_out)
                    .replace(R.id.fragment_frame, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
                // Rebuilds the menu so onCreateOptionsMenu reads the new mIsList and the toggle
                // flips.
                supportInvalidateOptionsMenu();
                break;
            default:
                // Other items, including Up, reach BaseFragmentActivity, which finishes the
                // activity with its animation.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
