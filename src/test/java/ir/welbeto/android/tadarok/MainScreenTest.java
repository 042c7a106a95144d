/*
 * Checks the main screen after a visitor login. The tiles appear or hide by the login's data, the
 * version label is shown and the badges are empty. The test then changes the company checksum in
 * the server's company.json and logs in again, then leaves for settings and comes back. On
 * resuming, the main screen must ask twice and wipe the local person rows. Finally going offline
 * hides the forms tile.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SettingActivity;

/** Job 8: the main screen's tiles and badges, and the local-data guard when the server's database changed. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Waits until the latest alert dialog has the given title, then presses its positive button.
     * The title check keeps an older dialog from being answered.
     */
    private static void accept(String title) {
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void tilesFollowTheLoginAndTheGuardWipesChangedData() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");

        // The version label is "V_" followed by the package's version name.
        assertEquals("V_" + AppUtils.getVersionName(G.packageInfo), ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, visibility(main, R.id.call));          // CallNo1/2 set
        assertEquals(View.GONE, visibility(main, R.id.websait));          // no web address
        assertEquals(View.VISIBLE, visibility(main, R.id.message));       // other users to write to
        assertEquals(View.VISIBLE, visibility(main, R.id.reports_layout)); // Tablex reports
        assertEquals(View.VISIBLE, visibility(main, R.id.forms));
        assertEquals(View.GONE, visibility(main, R.id.badge_message));    // no unread messages
        // Polled rather than checked at once, because the badge settles some time after the screen
        // opens.
        AppDriver.waitFor(() -> visibility(main, R.id.badge) == View.INVISIBLE); // no waiting orders
        assertEquals("SampleCo1403", DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "dbCheckSum", "settingValue"));

        // local data exists, then the company's database changes on the server
        DatabaseManager.getInstance().insert("person", new String[]{"ID", "Code", "NameLName"}, new Object[]{7, "C7", "Customer"});
        Path company = AppDriver.server().dataDir().resolve("company.json");
        Files.writeString(company, Files.readString(company).replace("SampleCo1403", "SampleCo1404"));
        AppDriver.click(main.findViewById(R.id.account));
        // Logging in again reads the changed checksum, which shows up as the new G.dbName.
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.btnOk));
        AppDriver.waitFor(() -> "SampleCo1404".equals(G.dbName));

        shadowOf(main).clickMenuItem(1); // Settings (no password set)
        SettingActivity settings = AppDriver.next(main);
        // Back from settings resumes the main screen, and the resumed screen raises the guard's
        // dialogs.
        settings.onBackPressed();
        MainActivity again = AppDriver.next(settings); // the main screen resumes

        accept("هشدار !"); // "the database has changed": enter
        accept("اخطار !"); // confirm the wipe
        // After the wipe the person table is empty and the stored checksum is the new one.
        assertEquals(0, DatabaseManager.getInstance().countRows("SELECT * FROM person"));
        assertEquals("SampleCo1404", DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "dbCheckSum", "settingValue"));

        // offline from the new main screen: its forms tile follows
        AppDriver.click(again.findViewById(R.id.account));
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.btnCancel));
        // The forms tile becomes INVISIBLE, not GONE, so it keeps its place in the layout.
        AppDriver.waitFor(() -> visibility(again, R.id.forms) == View.INVISIBLE);
    }
}
