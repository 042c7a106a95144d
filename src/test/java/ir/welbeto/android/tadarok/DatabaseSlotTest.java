/*
 * Checks the database slot picker of the login dialog. A title is written into slot one's setting
 * table, and the slot dialog must show slot one checked. Slot three is then named, chosen and
 * confirmed. The test checks the stored preferences, the recreated login dialog showing the new
 * name, and that G.database now lies under G.dbDir3 without slot one's title.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;

/** Job 6: the login dialog's database icon picks one of five local slots, names it and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSlotTest {

    @Test
    public void pickingSlotThreeStoresItAndReopensTheLogin() {
        AppDriver.launch();
        Dialog login = AppDriver.loginDialog();
        // This title row exists only in slot one's database. The last check uses it to show that
        // the chosen slot is a different file.
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"Slot one"}, "settingName='title'");
        AppDriver.click(login.findViewById(R.id.ChangeDatabase));
        Dialog slots = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) slots.findViewById(R.id.Rdio1)).isChecked());

        ((EditText) slots.findViewById(R.id.DB3)).setText("Branch 3");
        AppDriver.click(slots.findViewById(R.id.Rdio3));
        AppDriver.click(slots.findViewById(R.id.btnOk));

        SharedPreferences prefs = G.appContext.getSharedPreferences("TADAROK", 0);
        // dbSelected is 0 when missing, so 3 shows the choice was stored. The logo folder follows
        // the slot as dbDir3 plus /Logo.
        assertEquals(3, prefs.getInt("dbSelected", 0));
        assertEquals("Branch 3", prefs.getString("db3Name", ""));
        assertEquals(G.dbDir3 + "/Logo", prefs.getString("logoDbDir", ""));
        // the screen is recreated and its login dialog shows the chosen slot's name
        AppDriver.waitFor(() -> AppDriver.loginDialog() != null && AppDriver.loginDialog() != login);
        assertEquals("Branch 3", ((TextView) AppDriver.loginDialog().findViewById(R.id.dbName)).getText().toString());
        // and the app works in the chosen slot's database from now on
        assertTrue(G.database.getPath().startsWith(G.dbDir3 + "/"));
        // The empty result shows that slot one's title row is absent from slot three's database.
        assertEquals("", DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "title", "settingValue"));
    }
}
