/*
 * Follows the server settings screen opened from the login dialog, first by server ID and then by
 * hand-typed addresses, and ends with a login to the local server. An unknown ID shows an alert,
 * leaves serverID at 0 and keeps the login dialog closed. A known ID saves the lookup's addresses,
 * downloads the logo and reopens the dialog. A manual save stores the typed addresses at once.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;

/** Job 7: server settings from the login dialog, by server ID or by hand; the login dialog reopens. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    private static String setting(String name) {
        return DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", name, "settingValue");
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void serverIdThenManualAddressThenLogin() throws Exception {
        // The local server's port, typed into both manual port fields later.
        String port = String.valueOf(AppDriver.server().port());
        Activity splash = AppDriver.launch();
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.changeServer));
        SettingChildActivity settings = AppDriver.next(splash);
        // The login dialog stays closed while the settings screen is open.
        assertNull(AppDriver.loginDialog());

        // The lookup for 999 fails, so the save shows an alert and keeps serverID at 0.
        type(settings, R.id.edt_server_id, "999"); // unknown to the vendor
        AppDriver.click(settings.findViewById(R.id.fab_save));
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("0", setting("serverID"));
        assertNull(AppDriver.loginDialog());

        type(settings, R.id.edt_server_id, "1234");
        AppDriver.click(settings.findViewById(R.id.fab_save));
        // A successful lookup saves and reopens the login dialog, which is what the wait watches
        // for.
        AppDriver.waitFor(() -> AppDriver.loginDialog() != null);
        // The expected addresses come from the same lookup the app used.
        JSONObject answer = new JSONObject(new String(new URL("http://www.vendor-config.example/clientapp1234.json")
                .openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("1234", setting("serverID"));
        assertEquals(answer.getString("ip1") + ":" + answer.getString("port1"), AppUtils.getServerAddress());
        assertEquals(answer.getString("ip2") + ":" + answer.getString("port2"), AppUtils.getHost());
        // The logo download finishes after the dialog reopens, so the test waits for a non-empty
        // file.
        AppDriver.waitFor(() -> new File(G.dbDir1 + "/Logo/LOGO.png").length() > 0);

        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.changeServer)); // back to the settings screen
        AppDriver.click(settings.findViewById(R.id.manual));
        type(settings, R.id.edt_server_ip_1, "127.0.0.1");
        type(settings, R.id.edt_server_port_1, port);
        type(settings, R.id.edt_server_ip_2, "127.0.0.1");
        type(settings, R.id.edt_server_port_2, port);
        AppDriver.click(settings.findViewById(R.id.fab_save));
        // A manual save is checked without waiting, since it stores the typed addresses directly.
        assertEquals("127.0.0.1:" + port, AppUtils.getServerAddress());
        assertEquals(port, setting("serverPort_getData"));

        AppDriver.typeLogin("ALI", "1234");
        AppDriver.next(settings);
        // Login against the local server lands on the main screen in online mode.
        assertTrue(G.currentActivity instanceof MainActivity);
        assertTrue(G.onlineMode);
    }
}
