package com.cyrelio.conference.android;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyrelio.conference.android.activity.MainActivity;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void startsWithTheConnectionCount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("0", ((TextView) activity.findViewById(R.id.networking_bump_count)).getText().toString());
    }
}
