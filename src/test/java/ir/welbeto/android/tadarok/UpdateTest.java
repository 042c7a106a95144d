/*
 * Tests the app's download-and-install path with Robolectric's DownloadManager shadow standing in
 * for the system. completeDownload does the system's part: it fetches the queued request's URL,
 * marks the request done, broadcasts the completion and waits for the install offer. acceptInstall
 * then clicks that offer and checks the started install intent. UpdateOn110Test reuses both
 * helpers. The failure test instead marks requests failed and checks that the bar can start a
 * fresh request each time.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.DownloadedMimeType.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // G keeps the first test's folders: the install test comes first
public class UpdateTest {

    /** Robolectric's DownloadManager has no media-type column; the system answers the type the server sent. */
    @Implements(DownloadManager.class)
    public static class DownloadedMimeType extends ShadowDownloadManager {
        /**
         * Written by completeDownload from the fetched connection's content type, and returned for
         * any id.
         */
        static String served;

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return served;
        }
    }

    /** The system's part: fetch the request's URL into its destination, mark it done and broadcast the completion. */
    static File completeDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // The shadow stores requests by id, and the first id is not assumed to be 0. The loop
        // therefore scans upward to the first stored request. The wait above guarantees that one
        // exists, so the scan ends.
        AppDriver.waitFor(() -> sdm.getRequestCount() == 1);
        long id = 0;
        while (sdm.getRequest(id) == null) id++;
        DownloadManager.Request request = sdm.getRequest(id);
        ShadowDownloadManager.ShadowRequest req = shadowOf(request);
        File to = new File(req.getDestination().getPath());
        // Creates the destination's folders so that Files.write below has a directory to write
        // into.
        to.getParentFile().mkdirs();
        // Fetches the request's own URL, so the test checks whatever URL the app built, not a
        // fixed one.
        URLConnection c = new URL(req.getUri().toString()).openConnection();
        Files.write(to.toPath(), c.getInputStream().readAllBytes());
        // The type and the successful status are set before the broadcast, so they are in place
        // when the app handles the completion.
        DownloadedMimeType.served = c.getContentType();
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The offer must be the latest dialog, because acceptInstall takes the latest dialog
        // without checking its text.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("نسخه جدید دانلود شد"));
        return to;
    }

    /** Accepts the install offer and returns the install request the app started. */
    static Intent acceptInstall(Activity current) {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // Takes the next intent recorded as started by current. current must be the activity that
        // showed the offer.
        Intent install = shadowOf(current).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install must go through a content URI under the provider authority, never a file
        // path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("ir.welbeto.android.TadarokApp.provider", install.getData().getAuthority());
        return install;
    }

    /** A newer version on the vendor site: the bar shows, its tap downloads the APK, and the install is offered through the FileProvider. */
    @Test
    public void newVersionBarDownloadsAndOffersTheInstall() throws Exception {
        // Version 99 with MinVersion 1 makes the server report a newer version. Apk names the file
        // the server holds in its data directory.
        Files.writeString(AppDriver.server().dataDir().resolve("version.json"), "{\"Version\": 99, \"MinVersion\": 1, \"Apk\": \"SampleApp.apk\"}");
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        AppDriver.waitFor(() -> G.newVersionAvailable);
        // The expected URL puts the version before the extension: SampleApp.apk with version 99
        // gives SampleApp99.apk.
        assertEquals("http://www.app-vendor.example/SampleApp99.apk", G.currentAppName);

        AppDriver.click(G.newVersionLayout);
        File apk = completeDownload();
        // Byte equality shows that the downloaded file is the server's SampleApp.apk and that it
        // landed where the request said.
        assertArrayEquals(Files.readAllBytes(AppDriver.server().dataDir().resolve("SampleApp.apk")), Files.readAllBytes(apk.toPath()));
        Intent install = acceptInstall(main);
        assertTrue(install.getData().getPath().endsWith("SampleApp.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the install is started, the main screen is expected to be finishing.
        assertTrue(main.isFinishing());
    }

    /** A failed download offers no install, and the next tap on the bar downloads again. */
    @Test
    public void onAFailedDownloadTheBarTriesAgain() throws Exception {
        Files.writeString(AppDriver.server().dataDir().resolve("version.json"), "{\"Version\": 99, \"MinVersion\": 1, \"Apk\": \"SampleApp.apk\"}");
        AppDriver.loginAs("ALI", "1234");
        AppDriver.waitFor(() -> G.newVersionAvailable);
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager sdm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int tries = 1; tries <= 2; tries++) { // twice: here the first download's id is 0, which the app reads as none
            AppDriver.click(G.newVersionLayout);
            // Copied into an effectively final local so the wait lambda can read it.
            int requests = tries;
            AppDriver.waitFor(() -> sdm.getRequestCount() == requests);
            long id = 0;
            while (sdm.getRequest(id) == null || shadowOf(sdm.getRequest(id)).getStatus() == DownloadManager.STATUS_FAILED) id++;
            shadowOf(sdm.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // The condition holds at once; the call only passes through AppDriver.waitFor before
            // the checks.
            AppDriver.waitFor(() -> true);
            // A failed download must show no dialog, only the failure toast.
            assertNull(AppDriver.alert());
            assertEquals("دریافت نسخه جدید انجام نشد.", ShadowToast.getTextOfLatestToast());
        }
        // A third tap after two failures must queue a third request, which shows the bar was not
        // left stuck.
        AppDriver.click(G.newVersionLayout);
        AppDriver.waitFor(() -> sdm.getRequestCount() == 3);
    }
}
