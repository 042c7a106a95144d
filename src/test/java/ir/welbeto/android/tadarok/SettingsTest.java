/*
 * Walks the settings screens after login and checks what each one stores. open taps a row and
 * returns the screen it started, typed by the caller's variable. enterWith enters settings through
 * the password prompt and returns null when nothing was started. The customers are refreshed first
 * because the visitor is picked from that list. The settings password is saved as a SHA-1 hash and
 * later gates entry. Six taps on the action bar open the developer screen, whose timers go to
 * shared preferences.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.crypto.Sha1Hasher;
import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;
import ir.welbeto.android.tadarok.view.activity.SettingActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;

/** Jobs 34-38: settings entry (with its password), password, client (visitor picked from the customers), user and developer timers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String setting(String name) {
        return DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", name, "settingValue");
    }

    /**
     * T is inferred from the assignment, so a different started screen fails with a
     * ClassCastException there.
     */
    private static <T extends Activity> T open(Activity from, int row) {
        AppDriver.click(from.findViewById(row));
        return AppDriver.next(from);
    }

    /**
     * Fills the password and its confirmation with the same text, so the save passes the match
     * check.
     */
    private static void typeBoth(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.password)).setText(text);
        ((EditText) screen.findViewById(R.id.password_confirm)).setText(text);
    }

    /**
     * Menu item 1 asks for the settings password. peekNextStartedActivity returns null when the
     * password was refused, and nothing is then consumed.
     */
    private static SettingActivity enterWith(MainActivity main, String password) {
        shadowOf(main).clickMenuItem(1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edt_value)).setText(password);
        AppDriver.click(ask.findViewById(R.id.btnOk));
        return shadowOf(main).peekNextStartedActivity() == null ? null : AppDriver.next(main);
    }

    @Test
    public void settingsScreensSaveWhatTheyShow() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        // Refreshes the customers and confirms, then waits for all five to load.
        AppDriver.click(main.findViewById(R.id.person_refresh_layout)); // the customers, to pick the visitor from
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> G.persons.size() == 5 && G.isReady);

        shadowOf(main).clickMenuItem(1); // no password yet: straight in
        SettingActivity settings = AppDriver.next(main);

        SettingChildActivity child = open(settings, R.id.paaword_setting);
        AppDriver.click(child.findViewById(R.id.fab_save)); // untouched: nothing stored
        // Saving the untouched form leaves the stored password empty.
        assertEquals("", setting("passwordSetting"));
        settings = AppDriver.next(child);
        child = open(settings, R.id.paaword_setting);
        typeBoth(child, "4321");
        AppDriver.click(child.findViewById(R.id.fab_save));
        // The password is stored as its SHA-1 hash, not as typed.
        assertEquals(Sha1Hasher.sha1("4321"), setting("passwordSetting"));
        settings = AppDriver.next(child);

        child = open(settings, R.id.tablet_setting);
        // The client ID field is filled from the stored clientID.
        assertEquals(setting("clientID"), ((EditText) child.findViewById(R.id.edt_client_id)).getText().toString());
        AppDriver.click(child.findViewById(R.id.edt_visitor)); // the visitor: picked in the customer list
        PersonsActivity persons = AppDriver.next(child);
        // Opens the customer row matched by the given name and picks it as visitor.
        AppDriver.click(OrderSteps.row(persons.findViewById(R.id.lst_persons), "آفتاب").findViewById(R.id.root_layout_person));
        child = AppDriver.next(persons);
        assertEquals("سوپرمارکت آفتاب", ((EditText) child.findViewById(R.id.edt_visitor)).getText().toString());
        AppDriver.click(child.findViewById(R.id.layout_checkbox_save_mode)); // presell -> sell
        AppDriver.click(child.findViewById(R.id.fab_save));
        assertEquals("sell", setting("factorSaveMode"));
        // The picked customer's ID, 2, is stored as factorVisitorID.
        assertEquals("2", setting("factorVisitorID"));
        settings = AppDriver.next(child);

        child = open(settings, R.id.user_setting);
        assertEquals(View.GONE, child.findViewById(R.id.btn_change_password).getVisibility()); // a visitor (IDP -1)
        AppDriver.click(child.findViewById(R.id.btn_change_account));
        assertNotNull(AppDriver.loginDialog());
        // Confirms the reopened login dialog, which starts the main screen again.
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.btnOk));
        main = AppDriver.next(child); // logged in again: the main screen as a fresh task

        // A wrong password starts no activity, and an alert with the expected title appears
        // instead.
        assertEquals(null, enterWith(main, "1111"));
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("ورودی نا معتبر !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The hash of the saved password matches, so settings open.
        assertTrue(enterWith(main, "4321") instanceof SettingActivity);

        // Six taps on the action bar's custom view open the developer screen.
        for (int tap = 0; tap < 6; tap++) {
            AppDriver.click(main.getSupportActionBar().getCustomView());
        }
        child = AppDriver.next(main);
        ((EditText) child.findViewById(R.id.getMessageTimer)).setText("30");
        ((EditText) child.findViewById(R.id.checkMessageTimer)).setText("900");
        AppDriver.click(child.findViewById(R.id.developerSave));
        // The timers are ints in the TADAROK shared preferences, not rows in the setting table.
        SharedPreferences prefs = G.appContext.getSharedPreferences("TADAROK", 0);
        assertEquals(30, prefs.getInt("getMessageTimer", 0));
        assertEquals(900, prefs.getInt("checkMessageTimer", 0));
        // Saving the developer settings returns to the main screen.
        assertTrue(AppDriver.next(child) instanceof MainActivity);
    }
}
