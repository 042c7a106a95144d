/*
 * Checks that the default uncaught-exception handler set at launch is a CrashHandler. The handler
 * is called directly, as the runtime would call it, and must end the process. Afterwards exactly
 * one .stacktrace file must be in G.errDir, and the trace must have been posted into the server's
 * crashes.json.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** An uncaught exception: its trace is written under Err and posted to the crash URL before the process ends. */
    @Test
    public void uncaughtExceptionIsSavedAndPostedBeforeExit() throws Exception {
        AppDriver.launch();
        // The app is pointed at the local server before the crash, so the post lands in that
        // server's crashes.json.
        AppDriver.useStandIn(); // the stand-in also answers the crash URL
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        RuntimeException thrown = new IllegalStateException("a screen failed");
        // as the runtime does for an uncaught exception
        assertTrue(AppDriver.endsTheProcess(() -> handler.uncaughtException(Thread.currentThread(), thrown)));

        // listFiles returns null if G.errDir does not exist, so a missing folder fails here with
        // NullPointerException, not with a count.
        File[] traces = new File(G.errDir).listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, traces.length);
        assertTrue(Files.readString(traces[0].toPath()).contains("IllegalStateException"));
        JSONArray posted = new JSONArray(Files.readString(AppDriver.server().dataDir().resolve("crashes.json")));
        // Only the first posted entry is read, and its message field must carry the exception's
        // class name.
        assertTrue(posted.getJSONObject(0).getString("message").contains("IllegalStateException"));
    }
}
