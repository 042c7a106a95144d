package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

/** Jobs 3, 4 and 7: customer pick, review and save, background sending to /buy. */
@RunWith(RobolectricTestRunner.class)
public class OrderSaveSendTest {

    @Test
    public void twoOrdersForTwoCustomersReachTheServerOnceEachWithTheirQuantities() throws Exception {
        MainActivity main = OrderSteps.mainWithGoodsAndCustomers();
        main = order(main, "فروشگاه امید", R.id.btn_save_by_time, "روغن", "2", "چای", "5");
        OrderSteps.sendUntil(() -> count("factorSaved") == 1);
        main = order(main, "سوپرمارکت آفتاب", R.id.btn_save_by_time, "برنج", "3");
        OrderSteps.sendUntil(() -> count("factorSaved") == 2);
        // a draft ("save to DB") stays on the phone
        order(main, "هایپر نور", R.id.btn_save_to_db, "چای", "1");
        assertEquals(1, count("factorWait"));

        JSONArray orders = OrderSteps.orders();
        assertEquals(2, orders.length());
        JSONObject first = orders.getJSONObject(0);
        assertEquals(1, first.getInt("personID"));
        // lines gives ID:Count pairs in line order: goods 1 twice and goods 3 five times.
        assertEquals("1:2,3:5", lines(first));
        // Fi carries the unit price as a zero-padded string, here 150000 padded to nine digits.
        assertEquals("000150000", first.getJSONArray("Stocks").getJSONObject(0).getString("Fi"));
        assertEquals(2, orders.getJSONObject(1).getInt("personID"));
        assertEquals("2:3", lines(orders.getJSONObject(1)));
        assertEquals(first.getInt("BuyID"), DatabaseManager.getInstance().getIntValue("factorSaved", "personIdTdk=1", "factorTdkId"));
    }

    /** New order with the default price list, goods by name and count, the customer, then a save button. */
    static MainActivity order(MainActivity main, String customer, int save, String... goods) {
        AcceptStockActivity accept = toReview(main, customer, goods);
        AppDriver.click(accept.findViewById(save));
        return AppDriver.next(accept);
    }

    /** New order up to the review screen. */
    static AcceptStockActivity toReview(MainActivity main, String customer, String... goods) {
        // The price-list dialog is accepted with its default choice, and Rdio0 only marks that
        // dialog as the one on screen.
        AppDriver.click(main.findViewById(R.id.new_factor));
        Dialog fee = OrderSteps.dialogWith(R.id.Rdio0);
        AppDriver.click(fee.findViewById(R.id.btnOk));
        StockSelectActivity cart = AppDriver.next(main);
        AppDriver.click(cart.findViewById(R.id.btn_add_stock));
        Activity screen = AppDriver.next(cart);
        // goods alternates names and counts, so i steps by 2; with four arguments the first pick
        // uses btnOkAndContinue because 2 < 4, and the last uses btnOk, which returns to the cart.
        for (int i = 0; i < goods.length; i += 2) {
            AppDriver.click(OrderSteps.row(screen.findViewById(R.id.lst_stock_search), goods[i]));
            Dialog qty = OrderSteps.dialogWith(R.id.edt_value);
            OrderSteps.type(qty, R.id.edt_value, goods[i + 1]);
            AppDriver.click(qty.findViewById(i + 2 < goods.length ? R.id.btnOkAndContinue : R.id.btnOk));
        }
        // After the last btnOk the search screen has started the cart again.
        cart = AppDriver.next(screen);
        AppDriver.click(cart.findViewById(R.id.btn_select_person));
        PersonsActivity persons = AppDriver.next(cart);
        AppDriver.click(OrderSteps.row(persons.findViewById(R.id.lst_persons), customer).findViewById(R.id.root_layout_person));
        cart = AppDriver.next(persons);
        // With goods and a customer chosen, btn_accept opens the review screen.
        AppDriver.click(cart.findViewById(R.id.btn_accept));
        return AppDriver.next(cart);
    }

    static int count(String table) {
        // The table name is concatenated into the SQL, so callers pass fixed table names; the
        // cursor is closed before returning.
        android.database.Cursor c = G.database.rawQuery("SELECT * FROM " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Joins each Stocks entry as ID:Count with commas, e.g. "2:3" for a single line of three of
     * goods 2.
     */
    private static String lines(JSONObject order) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray stocks = order.getJSONArray("Stocks");
        for (int i = 0; i < stocks.length(); i++) {
            b.append(i > 0 ? "," : "").append(stocks.getJSONObject(i).getInt("ID")).append(':').append(stocks.getJSONObject(i).getString("Count"));
        }
        return b.toString();
    }
}
