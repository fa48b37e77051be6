package com.cyrelio.conference.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelio.conference.android.activity.ContactsActivity;
import com.cyrelio.conference.android.activity.MyProfileActivity;
import com.cyrelio.conference.android.activity.NetworkingActivity;
import com.cyrelio.conference.android.activity.WebViewActivity;
import com.cyrelio.conference.android.bump.BumpRelayService;
import com.cyrelio.conference.android.model.User;
import com.bump.api.BumpAPIService;
import com.google.gson.Gson;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.contacts.StandInContactsProvider;

/**
 * Needs the stand-in Parse backend (stubs/parse-server/start.sh). The test plays the other phone
 * through the Bump stand-in's broadcasts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkingTest extends AppTestCase {

    private Application mApp;
    private BumpAPIService mBump;
    private ServiceController<BumpRelayService> mRelay;
    private long mTime = 1000000000L;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HttpURLConnection purge = (HttpURLConnection) new URL("http://localhost:1337/parse/purge/Person").openConnection();
        purge.setRequestMethod("DELETE");
        purge.setRequestProperty("X-Parse-Application-Id", "conference");
        purge.setRequestProperty("X-Parse-Master-Key", "conference-master-key");
        assertEquals(200, purge.getResponseCode());
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // A phone binds these services for the app; Robolectric is handed their binders.
        mBump = Robolectric.buildService(BumpAPIService.class).create().get();
        Intent bumpIntent = new Intent("com.bump.api.IBumpAPI").setPackage(mApp.getPackageName());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bumpIntent,
                new ComponentName(mApp, BumpAPIService.class), mBump.onBind(bumpIntent));
        mRelay = Robolectric.buildService(BumpRelayService.class);
        Intent relayIntent = new Intent(mApp, BumpRelayService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(relayIntent,
                new ComponentName(mApp, BumpRelayService.class), mRelay.get().onBind(relayIntent));
    }

    private static User person(String name, String id) throws Exception {
        User user = new User();
        user.name = name;
        user.job = name + "'s job";
        user.objectID = id;
        if (id == null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("name", user.name);
            params.put("job", user.job);
            user.objectID = ParseCloud.callFunction("create", params);
        }
        return user;
    }

    private static ParseObject server(User user) throws Exception {
        return ParseQuery.getQuery("Person").get(user.objectID);
    }

    private static void set(User user, String key, int value) throws Exception {
        ParseObject person = server(user);
        person.put(key, value);
        person.save();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<User> leaderboard(NetworkingActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        android.widget.ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<User> users = new java.util.ArrayList<User>();
        for (int i = 0; i < adapter.getCount(); i++) {
            users.add((User) adapter.getItem(i));
        }
        return users;
    }

    /** Opens the game for the stored user, past the tutorial, and waits for the leaderboard. */
    private ActivityController<NetworkingActivity> play(User me) throws Exception {
        datastore().persistUser(me);
        datastore().setHasFinishedTutorial(true);
        ActivityController<NetworkingActivity> controller = Robolectric.buildActivity(NetworkingActivity.class).setup();
        waitForLeaderboard(controller.get());
        return controller;
    }

    /** The loading footer goes when the leaderboard has arrived. */
    private static void waitForLeaderboard(NetworkingActivity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getFooterViewsCount() == 1;
            }
        });
    }

    /** The Bump service is created once the game has bound the relay, as BIND_AUTO_CREATE does. */
    private void waitUntilReadyToBump(final NetworkingActivity activity) throws Exception {
        assertEquals(activity.getString(R.string.connecting), text(activity.getWindow().getDecorView(), R.id.bump_progress_message));
        mRelay.create();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.ready_to_bump).equals(
                        text(activity.getWindow().getDecorView(), R.id.bump_progress_message));
            }
        });
    }

    private void accelerate(float x) {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).setTimestamp(mTime).build());
        mTime += 5000000L;
    }

    /** A first reading, then a second later a fast change: the bump. */
    private void bumpPhone() {
        accelerate(0);
        mTime += 1000000000L;
        accelerate(0);
        accelerate(9);
    }

    private void fromOtherPhone(String json) {
        mApp.sendBroadcast(new Intent("com.bumptech.api.dataReceived")
                .putExtra("channelID", 1L).putExtra("data", json.getBytes()));
        idle();
    }

    private List<String> sentToOtherPhone(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mBump.getSent(1).size() == count;
            }
        });
        List<String> sent = new java.util.ArrayList<String>();
        for (byte[] data : mBump.getSent(1)) {
            sent.add(new String(data));
        }
        return sent;
    }

    private int contactsNamed(String name) {
        Cursor cursor = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void theTutorialLeadsToTheLeaderboard() throws Exception {
        User me = person("Ann", null);
        User leader = person("Lea", null);
        set(leader, "points", 300);
        User friend = person("Bob", null);
        ParseCloud.callFunction("bump", new HashMap<String, Object>() {{
            put("objectIDOne", me.objectID);
            put("objectIDTwo", friend.objectID);
        }});
        datastore().persistUser(me);
        datastore().setConnections(new TreeSet<String>(Collections.singleton("stale")));

        NetworkingActivity activity = Robolectric.setupActivity(NetworkingActivity.class);
        View frame = activity.findViewById(R.id.fragment_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        frame.findViewById(R.id.tutorial_next).performClick();
        idle();
        frame.findViewById(R.id.tutorial_back).performClick();
        idle();
        frame.findViewById(R.id.tutorial_next).performClick();
        idle();
        frame.findViewById(R.id.tutorial_next).performClick();
        idle();
        frame.findViewById(R.id.tutorial_play).performClick();
        idle();

        assertTrue(datastore().getHasFinishedTutorial());
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        waitForLeaderboard(activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<User> rows = leaderboard(activity);
        assertEquals(3, rows.size());
        assertEquals("Lea", rows.get(0).name);
        assertEquals(300, rows.get(0).points);
        assertEquals("100", text(activity.getWindow().getDecorView(), R.id.score_view));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.bumps_count));
        assertTrue(datastore().hasConnection(friend.objectID));
        assertFalse(datastore().hasConnection("stale"));

        android.widget.ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int mine = rows.get(1).name.equals("Ann") ? 1 : 2;
        View myRow = adapter.getView(mine, null, list);
        View friendRow = adapter.getView(3 - mine, null, list);
        assertEquals(activity.getResources().getColor(R.color.green),
                ((TextView) myRow.findViewById(R.id.profile_name)).getCurrentTextColor());
        assertEquals("Ann's job", text(myRow, R.id.profile_job));
        assertEquals("100", text(myRow, R.id.profile_score));
        assertEquals("1", text(friendRow, R.id.profile_bumps));
        assertEquals(View.VISIBLE, friendRow.findViewById(R.id.profile_connected).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getView(0, null, list).findViewById(R.id.profile_connected).getVisibility());
    }

    @Test
    public void aLeaderboardThatFailsToLoadKeepsTheGameLoading() throws Exception {
        // A stored profile whose record the server no longer has.
        datastore().persistUser(person("Ann", "unknownId"));
        datastore().setHasFinishedTutorial(true);
        NetworkingActivity activity = Robolectric.setupActivity(NetworkingActivity.class);
        final CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                loaded.countDown();
            }
        });
        loaded.await();
        idle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getFooterViewsCount());
        assertEquals(activity.getString(R.string.connecting), text(activity.getWindow().getDecorView(), R.id.bump_progress_message));
    }

    @Test
    public void waitingAndFinishedGamesShowTheirDialogs() throws Exception {
        User me = person("Ann", null);
        set(me, "gameEnabled", 0);
        NetworkingActivity activity = play(me).get();
        assertEquals(activity.getString(R.string.waiting_for_game), text(activity.getWindow().getDecorView(), R.id.bump_progress_message));
        assertEquals(activity.getString(R.string.coming_soon_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(leaderboard(activity).isEmpty());

        set(me, "gameEnabled", 2);
        activity = play(me).get();
        assertEquals(activity.getString(R.string.game_over), text(activity.getWindow().getDecorView(), R.id.bump_progress_message));
        assertEquals(activity.getString(R.string.game_over_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, leaderboard(activity).size());
    }

    @Test
    public void headerButtonsOpenProfileContactsAndHelp() throws Exception {
        ActivityController<NetworkingActivity> controller = play(person("Ann", null));
        NetworkingActivity activity = controller.get();
        activity.findViewById(R.id.my_profile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertFalse(profile.hasExtra(MyProfileActivity.EXTRA_IS_CREATE_MODE));
        activity.findViewById(R.id.contacts).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.bump_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivityForResult().intent;
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        page.finish();
        controller.pause();
        shadowOf(activity).receiveResult(help, shadowOf(page).getResultCode(), null);
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_frame).getVisibility());
        // The tutorial was finished before, so back completes it.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_frame).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWholeBumpConnectsBothOnTheServerAndSavesTheContact() throws Exception {
        User one = person("Ann", null);
        User two = person("Bob", null);
        // The phone with the greater id records the bump on the server.
        User me = one.objectID.compareTo(two.objectID) > 0 ? one : two;
        final User other = me == one ? two : one;
        User leader = person("Lea", null);
        set(leader, "points", 50);
        final NetworkingActivity activity = play(me).get();
        assertEquals("Lea", leaderboard(activity).get(0).name);
        waitUntilReadyToBump(activity);

        bumpPhone();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.searching), text(searching.getWindow().getDecorView(), R.id.progress_message));
        assertEquals(200, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(new Gson().toJson(datastore().getUser()), sentToOtherPhone(1).get(0));

        fromOtherPhone(new Gson().toJson(other));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(searching.isShowing());
        assertEquals(other.name, text(confirm.getWindow().getDecorView(), R.id.profile_name));
        assertEquals(other.job, text(confirm.getWindow().getDecorView(), R.id.profile_job));
        confirm.findViewById(R.id.save_contact).performClick();
        assertEquals("{\"confirmed\":true}", sentToOtherPhone(2).get(1));
        assertEquals(activity.getString(R.string.connecting),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.progress_message));

        fromOtherPhone("{\"confirmed\":true}");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return datastore().hasConnection(other.objectID) && contactsNamed(other.name) == 1;
            }
        });
        assertEquals(100, server(me).getInt("points"));
        assertEquals(1, server(other).getInt("worth"));
        assertEquals(other.objectID, server(me).getJSONArray("connections").getJSONArray(0).getString(0));
        List<User> rows = leaderboard(activity);
        assertEquals(me.objectID, rows.get(0).objectID);
        assertEquals(100, rows.get(0).points);
        assertEquals(1, rows.get(0).worth);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "100".equals(text(activity.getWindow().getDecorView(), R.id.score_view))
                        && "1".equals(text(activity.getWindow().getDecorView(), R.id.bumps_count));
            }
        });
    }

    @Test
    public void onlySendersWithThisAppsSignatureReachTheBumpReceivers() throws Exception {
        NetworkingActivity activity = play(person("Ann", null)).get();
        waitUntilReadyToBump(activity);
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(mApp).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.bumptech.api.matched")) {
                assertEquals(PermissionInfo.PROTECTION_SIGNATURE, mApp.getPackageManager()
                        .getPermissionInfo(String.valueOf(receiver.broadcastPermission), 0).protectionLevel);
                receivers++;
            }
        }
        assertEquals(2, receivers);
    }

    @Test
    public void theirConfirmationFirstAndTheSmallerIdOnlyStores() throws Exception {
        User one = person("Ann", null);
        User two = person("Bob", null);
        User me = one.objectID.compareTo(two.objectID) < 0 ? one : two;
        final User other = me == one ? two : one;
        NetworkingActivity activity = play(me).get();
        waitUntilReadyToBump(activity);

        fromOtherPhone(new Gson().toJson(other));
        fromOtherPhone("{\"confirmed\":true}");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_contact).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return datastore().hasConnection(other.objectID) && contactsNamed(other.name) == 1;
            }
        });
        assertEquals(0, server(me).getInt("points"));
        assertEquals(0, server(other).getInt("points"));
    }

    @Test
    public void declinesMissesAndRepeatsEndTheBump() throws Exception {
        User me = person("Ann", null);
        User other = person("Bob", null);
        NetworkingActivity activity = play(me).get();
        waitUntilReadyToBump(activity);
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        bumpPhone();
        sentToOtherPhone(1);

        fromOtherPhone(new Gson().toJson(other));
        assertFalse(shadowOf(sensors).hasListener(activity));
        ShadowDialog.getLatestDialog().findViewById(R.id.save_contact).performClick();
        fromOtherPhone("{\"confirmed\":false}");
        assertEquals("Bump canceled by other party.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(sensors).hasListener(activity));
        assertFalse(datastore().hasConnection(other.objectID));

        mApp.sendBroadcast(new Intent("com.bumptech.api.notMatched"));
        idle();
        assertEquals(activity.getString(R.string.no_matches_found), ShadowToast.getTextOfLatestToast());

        datastore().addConnection(other.objectID);
        fromOtherPhone(new Gson().toJson(other));
        Dialog already = ShadowDialog.getLatestDialog();
        assertNull(already.findViewById(R.id.save_contact));
        already.findViewById(R.id.try_again).performClick();
        assertFalse(already.isShowing());
        assertTrue(shadowOf(sensors).hasListener(activity));
        assertEquals(2, sentToOtherPhone(2).size());
    }

    @Test
    public void onlyAFastChangeAtLeastASecondAfterTheLastBumpIsABump() throws Exception {
        NetworkingActivity activity = play(person("Ann", null)).get();
        waitUntilReadyToBump(activity);

        accelerate(0);
        mTime += 1000000000L;
        accelerate(0);
        accelerate(2); // 400 per second: under the threshold
        assertNull(ShadowDialog.getLatestDialog());
        accelerate(6);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.dismiss();
        idle();
        accelerate(0);
        assertTrue(ShadowDialog.getLatestDialog() == first);
        bumpPhone();
        assertTrue(ShadowDialog.getLatestDialog() != first);
    }

    @Test
    public void usersSortByDescendingPoints() {
        User low = new User();
        User high = new User();
        high.points = 100;
        assertTrue(high.compareTo(low) < 0);
        assertTrue(low.compareTo(high) > 0);
        low.points = 100;
        assertEquals(0, low.compareTo(high));
    }
}
