/*
 * Drives a login whose server user record carries error code 110 and checks that the app walks
 * through the forced update. The flow is the offer dialog, then the download, then the install
 * offer, and it ends with the app out of online mode. It edits users.json before launching and
 * reuses UpdateTest's download shadow and its two helpers. completeDownload must run before
 * acceptInstall, because acceptInstall clicks the dialog that completeDownload waited for.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ir.welbeto.android.tadarok.base.G;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.DownloadedMimeType.class)
public class UpdateOn110Test {

    /** The company answers 110 at login: the app offers the update, downloads it and offers its install. */
    @Test
    public void loginError110OffersTheDownload() throws Exception {
        // Only the first user record gets the code. The file is rewritten before launch so that
        // this login already meets it.
        Path users = AppDriver.server().dataDir().resolve("users.json");
        JSONArray all = new JSONArray(Files.readString(users));
        all.getJSONObject(0).put("Errcode", 110);
        Files.writeString(users, all.toString());
        Activity splash = AppDriver.launch();
        AppDriver.useStandIn();
        AppDriver.typeLogin("ALI", "1234");
        // A one-element array lets the wait's lambda keep the dialog it found, since a lambda can
        // only capture effectively final locals.
        AlertDialog[] offer = new AlertDialog[1];
        AppDriver.waitFor(() -> (offer[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && shadowOf(offer[0]).getMessage().toString().startsWith("برای ورود به نرم افزار بروزرسانی ضروریست")
                && G.currentAppName != null && G.currentAppName.startsWith("http"));
        AppDriver.click(offer[0].getButton(DialogInterface.BUTTON_POSITIVE));

        UpdateTest.completeDownload();
        UpdateTest.acceptInstall(splash);
        assertEquals(false, G.onlineMode);
    }
}
