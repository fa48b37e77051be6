package com.cyrelio.conference.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cyrelio.conference.android.activity.MainActivity;
import com.cyrelio.conference.android.activity.WebViewActivity;
import com.cyrelio.conference.android.model.User;
import com.cyrelio.conference.android.parallax.ObservableScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    private static final int[] TILES = { R.id.surveys, R.id.twitter, R.id.speakers, R.id.maps,
            R.id.information, R.id.schedules, R.id.networking, R.id.rss, R.id.ink_from_chase,
            R.id.willowtree };

    @Test
    public void startsWithAllTilesAndTheStoredConnectionCount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        datastore().addConnection("a");
        datastore().addConnection("b");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        for (int tile : TILES) {
            assertTrue(activity.findViewById(tile).isShown());
        }
        assertEquals("2", ((TextView) activity.findViewById(R.id.networking_bump_count)).getText().toString());
    }

    @Test
    public void datastoreValuesRoundTripEncrypted() {
        User user = new User();
        user.objectID = "id1";
        user.name = "Plain Name";
        datastore().persistUser(user);
        datastore().persistVersion(7);
        datastore().setHasFinishedTutorial(true);

        assertEquals("Plain Name", datastore().getUser().name);
        assertEquals(7, datastore().getVersion());
        assertTrue(datastore().getHasFinishedTutorial());
        assertFalse(datastore().getIsConnectedToLinkedIn());
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("EncryptedPreferences", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored.contains("UserJson"));
        assertFalse(stored.contains("Plain Name"));
        assertFalse(stored.contains("true"));
    }

    @Test
    public void webTileOpensItsPageWithItsActionBar() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.twitter).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://m.twitter.com/exampleconf",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Twitter", page.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void informationMenuOpensTheMakersPageInTheSameWebView() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.information).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://conferences.example/people/contacts/", shadowOf(webView).getLastLoadedUrl());

        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertTrue(page.onOptionsItemSelected(menu.findItem(R.id.menu_willowtree)));
        assertEquals(MainActivity.WILLOWTREE_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkATileOnlyToasts() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        main.findViewById(R.id.maps).performClick();

        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scrollingMovesTheHeaderAndDarkensTheHeroUntilRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ObservableScrollView scrollView = (ObservableScrollView) main.findViewById(R.id.scroll_view);
        Drawable hero = main.findViewById(R.id.hero_container).getBackground();
        int headerHeight = main.getResources().getDimensionPixelSize(R.dimen.header_image_height);
        assertEquals(0, hero.getAlpha());

        scrollView.scrollTo(0, headerHeight / 2);
        assertEquals(-headerHeight / 4, main.findViewById(R.id.header_image).getTop());
        assertEquals(102, hero.getAlpha());
        scrollView.scrollTo(0, headerHeight * 2);
        assertEquals(204, hero.getAlpha());

        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(controller.get());
        assertEquals(headerHeight * 2,
                ((ObservableScrollView) controller.get().findViewById(R.id.scroll_view)).getScrollY());
    }
}
