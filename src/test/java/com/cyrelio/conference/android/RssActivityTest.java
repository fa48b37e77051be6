/*
 * Tests the RSS screen against a local HttpServer that Java's HTTP proxy properties route requests
 * through, so the feed's host name reaches this server whatever it is. startFeedServer runs before
 * each test and stopFeedServer after it, restoring the proxy properties. The handler records each
 * request URI and replies with the bundled feed resource. Each test opens RssActivity through the
 * home tile, polls until loading ends, then checks either the list rows and the detail screen or
 * the empty list after a failed fetch.
 */
package com.cyrelio.conference.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelio.conference.android.activity.MainActivity;
import com.cyrelio.conference.android.activity.RssActivity;
import com.cyrelio.conference.android.activity.RssDetailActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The feed's host does not exist here: a local server, set as the HTTP proxy, serves the feed.
 */
public class RssActivityTest extends AppTestCase {

    private HttpServer mServer;
    /**
     * Written on the server's handler thread and read on the test thread, so a concurrent list is
     * used.
     */
    private final CopyOnWriteArrayList<String> mRequests = new CopyOnWriteArrayList<String>();

    @Before
    public void startFeedServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Requests sent through a proxy carry the full URL in the request line, so the
                // absolute feed address is what gets recorded.
                mRequests.add(exchange.getRequestURI().toString());
                InputStream in = getClass().getResourceAsStream("/rss/feed.xml");
                byte[] feed = new byte[8192];
                // The reply is whatever a single read returns, up to 8192 bytes, and that count is
                // sent as the fixed body length.
                int length = in.read(feed);
                exchange.sendResponseHeaders(200, length);
                OutputStream out = exchange.getResponseBody();
                out.write(feed, 0, length);
                out.close();
            }
        });
        mServer.start();
        // These properties send plain HTTP connections for any host to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
    }

    @After
    public void stopFeedServer() {
        mServer.stop(0);
        // Cleared so later tests don't route through a proxy whose server has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private RssActivity openFeed() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.rss).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The home tile must start RssActivity, and the test then builds it from that exact
        // intent.
        assertEquals(RssActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RssActivity.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedAndOpensAnItem() throws Exception {
        RssActivity rss = openFeed();
        final ListView list = (ListView) rss.findViewById(R.id.list);
        // Two rows means the bundled feed has been fetched and parsed into the list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The first request must be for the conference channel address.
        assertEquals("http://news.example/rss/channel/conference/", mRequests.get(0));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Speakers\u2019 lounge opens", text(row, R.id.rss_title));
        assertEquals("contributed by Ann Lee", text(row, R.id.rss_author));
        assertEquals("Nov 10, 2026", text(row, R.id.rss_date));

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(rss).getNextStartedActivity();
        RssDetailActivity detail = Robolectric.buildActivity(RssDetailActivity.class, intent).setup().get();
        assertEquals("Speakers\u2019 lounge opens", text(detail.getWindow().getDecorView(), R.id.rss_title));
        assertEquals("contributed by Ann Lee", text(detail.getWindow().getDecorView(), R.id.rss_author));
        assertEquals("Nov 10, 2026", text(detail.getWindow().getDecorView(), R.id.rss_date));
        // The item body is loaded into the WebView as HTML with a base URL; the entity stays
        // escaped inside the page body.
        String html = shadowOf((WebView) detail.findViewById(R.id.rss_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>It&rsquo;s on the 2nd floor</p></body>"));
    }

    @Test
    public void anUnreachableFeedLeavesTheListEmpty() throws Exception {
        // Stopping the server before the activity opens makes the connection through the proxy
        // fail.
        mServer.stop(0);
        RssActivity rss = openFeed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The parse error logged under MainApp.TAG marks the end of the failed load.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainApp.TAG)) {
                    if (item.msg.startsWith("Error parsing feed")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Draining the main looper lets any UI update posted by the load run before the row count
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) rss.findViewById(R.id.list)).getAdapter().getCount());
    }
}
