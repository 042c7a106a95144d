/*
 * Checks the customer refresh tile. After a confirmed refresh, the person table holds exactly the
 * server's five customers and a row planted beforehand is gone. The tile's icon is also back to
 * its idle image, with no animation and no color filter left on.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 11: the customer refresh tile replaces the person table with the server's customers. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRefreshTest {

    /**
     * Counts every row of the person table.
     */
    private static int persons() {
        return DatabaseManager.getInstance().countRows("SELECT * FROM person");
    }

    @Test
    public void refreshTileLoadsEveryCustomerIntoThePersonTable() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        // A fresh login starts with an empty person table.
        assertEquals(0, persons());
        // Planted with ID 99 so the refresh can be shown to replace the table rather than add to
        // it.
        DatabaseManager.getInstance().insert("person", new String[]{"ID", "NameLName"}, new Object[]{99, "old"});

        click(main.findViewById(R.id.person_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> G.persons.size() == 5);

        assertEquals(5, persons());
        // A missing row reads back as an empty string, so this shows row 99 was removed.
        assertEquals("", DatabaseManager.getInstance().getStringValueWhere("person", "ID", "99", "NameLName"));
        assertEquals("سوپرمارکت آفتاب", DatabaseManager.getInstance().getStringValueWhere("person", "ID", "2", "NameLName"));
        ImageView icon = main.findViewById(R.id.person);
        // The icon must be back to person_update, with no leftover animation or color filter from
        // the running state.
        assertEquals(R.drawable.person_update, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(icon.getAnimation());
        assertNull(icon.getColorFilter());
    }
}
