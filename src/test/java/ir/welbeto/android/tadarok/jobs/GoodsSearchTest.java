/*
 * Robolectric tests that log in, load goods through Steps.goodsSearch and then drive the goods
 * search screen. Typed queries are checked by the size of G.foundStocks, the jump buttons by the
 * layout manager's visible positions, and a row's refresh button by a count changed in the
 * server's goods.json. The second test writes Ticks into the first user of users.json before
 * logging in, so the server data directory and the static G lists are state shared with the other
 * tests in the run.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.server;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Job 12: goods list and search, jumps, one row refreshed. */
@RunWith(RobolectricTestRunner.class)
public class GoodsSearchTest {

    /**
     * Sets the query and waits until G.foundStocks holds exactly expected entries, so the next
     * assertion sees the finished search; StockSearchMenuTest reuses it.
     */
    static void type(StockSearchActivity search, String text, int expected) {
        ((EditText) search.findViewById(R.id.edt_search_stock)).setText(text);
        waitFor(() -> G.foundStocks.size() == expected);
    }

    @Test
    public void searchJumpAndRowRefresh() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);
        assertEquals(5, G.foundStocks.size()); // no zero or negative stock

        // Persian kaf and digits in the query match the server's Arabic forms and ASCII digits
        type(search, "کرمدار  ۲۰۰", 1);
        assertEquals("6260001234567", G.foundStocks.get(0).code);
        type(search, "کیک", 0);
        type(search, "لیتری ۱.۵", 1); // the server's name has Persian ye and digits: both sides are normalised
        type(search, "", 5);

        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        click(search.findViewById(R.id.img_to_end));
        // The jump only moves the scroll position. Laying out a 300-pixel-high window places the
        // rows so the visible positions can be read; with five rows, a last visible position of 4
        // means the end was reached.
        list.layout(0, 0, 480, 300);
        assertEquals(4, layout.findLastVisibleItemPosition());
        click(search.findViewById(R.id.img_to_home));
        list.layout(0, 0, 480, 300);
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // the stand-in's count of the first row changes; its refresh button brings it in
        Path goods = server().dataDir().resolve("goods.json");
        // The replace needs the exact text "Ntt": 90, in the file. Otherwise nothing changes, and
        // the wait below for 77 is never met.
        Files.writeString(goods, Files.readString(goods, StandardCharsets.UTF_8).replace("\"Ntt\": 90,", "\"Ntt\": 77,"));
        click(layout.findViewByPosition(0).findViewById(R.id.layout_refresh));
        waitFor(() -> G.foundStocks.get(0).stockQuantity == 77);
        // The refreshed count is also written to the local stock table, in the row whose ID is 1.
        assertEquals("77", DatabaseManager.getInstance().getStringValueWhere("stock", "ID", "1", "Ntt"));
    }

    /** A user who may not list goods at or below zero (Ticks[11]) gets no list options, and still sees the counts. */
    @Test
    public void withoutTheNegativeStockRightTheMenuHidesAndCountsShow() throws Exception {
        Path users = server().dataDir().resolve("users.json");
        JSONArray rows = new JSONArray(Files.readString(users));
        // Sets a 1 only at index 11 of the sixteen-character Ticks string.
        rows.getJSONObject(0).put("Ticks", "0000000000010000");
        Files.writeString(users, rows.toString());
        StockSearchActivity search = Steps.goodsSearch(loginAs("ALI", "1234"));
        assertEquals(View.GONE, search.findViewById(R.id.layout_menu).getVisibility());
        assertTrue(StockSearchMenuTest.rowText(search.findViewById(R.id.lst_stock_search), R.id.ntt).endsWith(" عدد"));
        // Removing Ticks returns the user's rights for later logins in this run.
        rows.getJSONObject(0).remove("Ticks");
        Files.writeString(users, rows.toString());
    }
}
