/*
 * Runs a local web server on port 80 that answers every path with a sign-in HTML page, stores a
 * server ID and starts the splash screen again. It counts requests whose path contains getData,
 * waits for the app's lookup plus a pause, then checks that the process did not end, that no crash
 * trace was written and that the stored address did not change.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;

/**
 * Job 3 on a network that answers every web address with its sign-in page: the server-ID lookup at
 * start gets that page. Its own class, as it takes port 80 where the stand-in answers the vendor URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerIdSignInPageTest {

    @Test
    public void aSignInPageForTheLookupKeepsTheServers() throws Exception {
        // Binds port 80 on all interfaces and shares it with nothing else in this class.
        HttpServer network = HttpServer.create(new InetSocketAddress(80), 0);
        AtomicInteger lookups = new AtomicInteger();
        network.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body, so the lookup succeeds at the HTTP level but gets no
            // JSON.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            // Counted after the response is closed, so a count of 1 means the app already has the
            // whole page.
            if (exchange.getRequestURI().getPath().contains("getData")) lookups.incrementAndGet();
        });
        network.start();
        try {
            AppDriver.launch();
            DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"123456"}, "settingName='serverID'");
            // endsTheProcess reports whether the block ended the process; here it must not.
            assertFalse(AppDriver.endsTheProcess(() -> {
                AppDriver.next(Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get()); // the next start
                AppDriver.waitFor(() -> lookups.get() == 1);
                // A fixed 1.5-second pause gives the app time to handle the page once it has
                // arrived.
                long handled = System.currentTimeMillis() + 1500; // the app reads the page meanwhile
                AppDriver.waitFor(() -> System.currentTimeMillis() > handled);
            }));
            // No .stacktrace file in G.errDir means no crash was recorded while handling the page.
            assertEquals(0, new File(G.errDir).listFiles((dir, name) -> name.endsWith(".stacktrace")).length);
            assertEquals("192.168.1.1", DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverIP_sendData", "settingValue"));
        } finally {
            // Stopping with no delay frees port 80 even when an assertion failed.
            network.stop(0);
        }
    }
}
