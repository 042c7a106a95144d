/*
 * Checks that a server ID stored between two starts makes the next splash screen replace the
 * stored server addresses with the ones the lookup returns for that ID. The test reads the same
 * lookup answer itself, so the expected ports are not hard-coded, and it compares the setting
 * rows, the combined host and the port list in G.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;

/** Job 3: at start, a stored server ID refreshes the server addresses from the vendor lookup. */
@RunWith(RobolectricTestRunner.class)
public class ServerIdRefreshTest {

    /**
     * Reads one value from the setting table by its settingName.
     */
    private static String setting(String name) {
        return DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", name, "settingValue");
    }

    @Test
    public void nextStartTakesTheAddressesOfTheServerId() throws Exception {
        // Makes sure the local server is running before the app starts.
        AppDriver.server();
        AppDriver.launch();
        // The address the first start stored, which the refresh has to replace.
        assertEquals("192.168.1.1", setting("serverIP_sendData"));
        // Writes the ID straight into the setting table so the next start finds a stored server
        // ID.
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"123456"}, "settingName='serverID'");

        AppDriver.next(Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get()); // the app's next start
        // The refresh runs in the background, so the test waits for the changed address.
        AppDriver.waitFor(() -> setting("serverIP_sendData").equals("127.0.0.1"));

        // what the vendor host answers for this ID (another stand-in may hold port 80)
        JSONObject answer = new JSONObject(new String(new URL("http://api.app-backend.example/index/getData/123456")
                .openStream().readAllBytes(), StandardCharsets.UTF_8));
        // Each saved port and the second IP must equal the lookup's fields for the same ID.
        assertEquals(answer.getString("port1"), setting("serverPort_sendData"));
        assertEquals(answer.getString("ip2"), setting("serverIP_getData"));
        assertEquals(answer.getString("port2"), setting("serverPort_getData"));
        // Servers is a comma-separated value that begins with the send IP and port1.
        assertTrue(setting("Servers").startsWith("127.0.0.1," + answer.getString("port1") + ","));
        // getHost joins the getData IP and port2 with a colon.
        assertEquals("127.0.0.1:" + answer.getString("port2"), AppUtils.getHost());
        assertTrue(G.serverPorts.contains(Integer.parseInt(answer.getString("port2"))));
    }
}
