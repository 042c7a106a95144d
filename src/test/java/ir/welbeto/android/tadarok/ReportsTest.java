/*
 * Logs in, opens the first general report from the reports tile and checks the table screen's grid
 * contents and its corner scroll menu. The menu is a ScrollMenu popup whose item 0 jumps to the
 * top and item 1 to the end, each hidden when the grid is already there. After each jump, lay runs
 * pending work and lays the grid out at a fixed size so the scroll handler can report which rows
 * are visible.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.ui.menu.ScrollMenu;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.TableViewActivity;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** Reports tile: pick the first general report; the grid shows its header and rows, the corner menu jumps. */
    @Test
    public void reportPickShowsTheGridAndTheCornerMenuJumps() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        // Login has loaded two table names from the server.
        assertEquals(2, G.tablexNames.size());

        // The tile is tapped only once G.isReady is set, so the report list is built from finished
        // data.
        AppDriver.waitFor(() -> G.isReady);
        AppDriver.click(main.findViewById(R.id.reports_layout));
        // Item 0 of the report pick list is the first general report.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TableViewActivity table = AppDriver.next(main);

        TableView grid = table.findViewById(R.id.my_TableView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, table.findViewById(R.id.progressBar).getVisibility());
        // The report has 26 rows, so both menu jumps have somewhere to go.
        assertEquals(26, G.tableRows.size());
        assertEquals("تاریخ", ((TextView) grid.findViewById(R.id.column_header_textView)).getText().toString());
        assertEquals("1", ((TextView) grid.findViewById(R.id.row_header_textview)).getText().toString());
        assertEquals("1403/01/01", ((TextView) grid.findViewById(R.id.cell_data)).getText().toString());

        // at the top the menu offers only "to the end"
        AppDriver.click(grid.findViewById(R.id.tableViewMenu));
        ScrollMenu menu = (ScrollMenu) ShadowPopupMenu.getLatestPopupMenu();
        // At the top the first item is hidden; item 1 jumps to the end.
        assertFalse(menu.getMenu().getItem(0).isVisible());
        menu.onMenuItemClick(menu.getMenu().getItem(1));
        lay(grid);
        // After the jump the grid ends on row 24 and no longer starts at row 0.
        assertEquals(24, grid.getScrollHandler().getLastVisibleRow());
        assertTrue(grid.getScrollHandler().getFirstVisibleRow() > 0);

        AppDriver.click(grid.findViewById(R.id.tableViewMenu));
        menu = (ScrollMenu) ShadowPopupMenu.getLatestPopupMenu();
        MenuItem toEnd = menu.getMenu().getItem(1);
        assertFalse(toEnd.isVisible());
        // At the end the second item is hidden, so item 0 jumps back to the top.
        menu.onMenuItemClick(menu.getMenu().getItem(0));
        lay(grid);
        assertEquals(0, grid.getScrollHandler().getFirstVisibleRow());
    }

    /**
     * Idles the main looper so the posted scroll runs, then measures and lays out at 480 by 800 so
     * the visible rows come from one fixed viewport.
     */
    private static void lay(View grid) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }
}
