/*
 * Checks the goods refresh tile. Before any refresh, opening the goods list is refused with a
 * prompt to refresh first. Declining the refresh leaves the table untouched. Accepting it replaces
 * the stock table with the server's seven items, shows 100 percent, and puts the tile icon back to
 * its idle state.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.alert;
import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 10: the goods refresh tile asks, shows percent, replaces the stock table and restores its icon. */
@RunWith(RobolectricTestRunner.class)
public class GoodsRefreshTest {

    @Test
    public void refreshTileReplacesTheStockTable() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        // With an empty stock table, the goods list shows the refresh-first alert instead of
        // opening.
        click(main.findViewById(R.id.stockList));
        assertEquals("ابتدا لیست کالاها را بروزرسانی نمائید.", shadowOf(alert()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Planted with ID 99 to show both that a declined refresh keeps it and that a real one
        // removes it.
        DatabaseManager.getInstance().insert("stock", new String[]{"ID", "Name"}, new Object[]{99, "old"});

        click(main.findViewById(R.id.stock_refresh_layout));
        // The negative answer declines the refresh, so the table must still hold only the planted
        // row.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, DatabaseManager.getInstance().countRows("SELECT * FROM stock"));
        click(main.findViewById(R.id.stock_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for the seven items in memory before checking the table and views.
        waitFor(() -> G.stockItems.size() == 7);

        assertEquals(7, DatabaseManager.getInstance().countRows("SELECT * FROM stock"));
        assertEquals("", DatabaseManager.getInstance().getStringValueWhere("stock", "ID", "99", "Name"));
        // The percent text must read 100 when the refresh ends.
        assertEquals("دریافت اطلاعات (%100)", ((TextView) main.findViewById(R.id.txt_percent)).getText().toString());
        ImageView icon = main.findViewById(R.id.stock);
        // The icon must be back to stock_update, with no animation or color filter left from the
        // running state.
        assertEquals(R.drawable.stock_update, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(icon.getAnimation());
        assertNull(icon.getColorFilter());
    }
}
