/*
 * Drives the app under Robolectric as a user would, through the new-order tile, the price-list
 * dialog, the cart and the stock search, and checks the shared state in G and the cart's summary
 * text after each step. Clicks, screen changes and dialog answers go through AppDriver, while
 * dialogs, list rows and typing go through OrderSteps. Tests run in name order because the app's
 * database persists between tests. The licence-refusal test sorts after the cart test, so it runs
 * last and cannot block the new-order tile for the cart test.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

/** Jobs 1-2: the new-order tile with a price list, building the cart from the search, and leaving it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's database outlives a test: the licence refusal comes last
public class NewOrderCartTest {

    @Test
    public void newOrderAsksPriceListThenCartTakesGoodsInUnits() throws Exception {
        // Starts from a logged-in main screen with goods and customers downloaded and the licence
        // answer held back, so the new-order tile accepts the tap.
        MainActivity main = OrderSteps.mainWithGoodsAndCustomers();
        AppDriver.click(main.findViewById(R.id.new_factor));
        Dialog fee = OrderSteps.dialogWith(R.id.Rdio1);
        AppDriver.click(fee.findViewById(R.id.Rdio1));
        AppDriver.click(fee.findViewById(R.id.btnOk));
        // Picking the second radio button sets G.sellFeeMode to 1, the price list whose prices the
        // expected totals below use.
        assertEquals(1, G.sellFeeMode);
        // AppDriver.next returns the activity the previous one started, here the cart screen.
        StockSelectActivity cart = AppDriver.next(main);

        // an empty cart goes no further
        AppDriver.click(cart.findViewById(R.id.btn_accept));
        assertEquals("کالایی انتخاب نشده است.", ShadowToast.getTextOfLatestToast());

        // two cartons of oil (6 each), with a note and as a reward
        AppDriver.click(cart.findViewById(R.id.btn_add_stock));
        StockSearchActivity search = AppDriver.next(cart);
        AppDriver.click(OrderSteps.row(search.findViewById(R.id.lst_stock_search), "روغن"));
        Dialog qty = OrderSteps.dialogWith(R.id.edt_value);
        Spinner units = qty.findViewById(R.id.spinner);
        // Oil offers two units, and position 1 is the six-per-carton unit, so typing 2 stores 2 ×
        // 6 = 12 base units in selectedQuantity.
        assertEquals(2, units.getCount());
        units.setSelection(1);
        // Lets the spinner's selection callback run on the main looper before the count is typed;
        // otherwise the count could be read in the old unit.
        OrderSteps.idle();
        OrderSteps.type(qty, R.id.edt_value, "2");
        OrderSteps.type(qty, R.id.stockDescription, "سریع");
        // btnOkAndContinue adds the line but keeps the search screen open for the next pick.
        AppDriver.click(qty.findViewById(R.id.btnOkAndContinue));
        assertEquals(1, G.cartItems.size());
        assertEquals(12f, G.cartItems.get(0).selectedQuantity, 0f);
        assertEquals("سریع", G.cartItems.get(0).description);

        // oil again, in the unit used last, as a reward: the repeat is confirmed
        AppDriver.click(OrderSteps.row(search.findViewById(R.id.lst_stock_search), "روغن"));
        // No unit is chosen this time, so the dialog reuses the last one and 3 becomes 3 × 6 = 18
        // base units.
        qty = OrderSteps.dialogWith(R.id.edt_value);
        OrderSteps.type(qty, R.id.edt_value, "3");
        AppDriver.click(qty.findViewById(R.id.checkBox_off));
        AppDriver.click(qty.findViewById(R.id.btnOkAndContinue));
        // Adding goods already in the cart asks for confirmation, and the positive answer keeps
        // the repeat as a separate second line.
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, G.cartItems.size());
        assertEquals(18f, G.cartItems.get(1).selectedQuantity, 0f);
        assertTrue(G.cartItems.get(1).reward);

        // rice (one unit only), 4 bags, back to the cart
        AppDriver.click(OrderSteps.row(search.findViewById(R.id.lst_stock_search), "برنج"));
        qty = OrderSteps.dialogWith(R.id.edt_value);
        // With a single unit the spinner is disabled, and 4 stays 4 base units.
        assertFalse(qty.findViewById(R.id.spinner).isEnabled());
        OrderSteps.type(qty, R.id.edt_value, "4");
        AppDriver.click(qty.findViewById(R.id.btnOk));
        // btnOk, unlike btnOkAndContinue, closes the search and returns to the cart.
        cart = AppDriver.next(search);
        RecyclerView lines = cart.findViewById(R.id.recycler_stock_select);
        // Expected summary: count 12 + 4 = 16 with the 18 reward units left out, and amount 12 ×
        // 145000 + 4 × 440000 = 3,500,000.
        TextView summary = cart.findViewById(R.id.txt_summary);
        // price list 1: oil 145000, rice 440000; the reward line is not summed
        assertEquals(total(16, 12 * 145000 + 4 * 440000), summary.getText().toString());

        // +1 on rice, -1 and zero on the reward line, then 7 typed for rice
        AppDriver.click(OrderSteps.rowAt(lines, 2).findViewById(R.id.layout_root));
        assertEquals(5f, G.cartItems.get(2).selectedQuantity, 0f);
        // btn_less takes one unit off the reward line, so 18 becomes 17.
        AppDriver.click(OrderSteps.rowAt(lines, 1).findViewById(R.id.btn_less));
        assertEquals(17f, G.cartItems.get(1).selectedQuantity, 0f);
        // btn_zero removes the reward line entirely, so rice moves from position 2 to position 1.
        AppDriver.click(OrderSteps.rowAt(lines, 1).findViewById(R.id.btn_zero));
        assertEquals(2, G.cartItems.size());
        // Tapping the quantity text opens the quantity dialog for that line, and the typed 7
        // replaces the 5 instead of adding to it.
        AppDriver.click(OrderSteps.rowAt(lines, 1).findViewById(R.id.txt_Ntt));
        qty = OrderSteps.dialogWith(R.id.edt_value);
        OrderSteps.type(qty, R.id.edt_value, "7");
        AppDriver.click(qty.findViewById(R.id.btnOk));
        assertEquals(7f, G.cartItems.get(1).selectedQuantity, 0f);
        // Now 12 + 7 = 19 items and 12 × 145000 + 7 × 440000 = 4,820,000.
        assertEquals(total(19, 12 * 145000 + 7 * 440000), summary.getText().toString());

        // 0 typed for oil: its row leaves the cart and the totals
        AppDriver.click(OrderSteps.rowAt(lines, 0).findViewById(R.id.txt_Ntt));
        qty = OrderSteps.dialogWith(R.id.edt_value);
        OrderSteps.type(qty, R.id.edt_value, "0");
        AppDriver.click(qty.findViewById(R.id.btnOk));
        // Lays the list out, lets the pending removal run on the looper, then lays it out again,
        // so getChildCount sees only the remaining row.
        OrderSteps.rowAt(lines, 0);
        OrderSteps.idle();
        OrderSteps.rowAt(lines, 0);
        assertEquals(1, lines.getChildCount());
        assertEquals(1, G.cartItems.size());
        // Only rice remains: 7 items and 7 × 440000 = 3,080,000.
        assertEquals(total(7, 7 * 440000), summary.getText().toString());

        // leaving the cart, confirmed, drops it and goes back to the main screen
        cart.onBackPressed();
        // Confirming the leave question clears G.cartItems and shows the main screen again.
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(G.cartItems.isEmpty());
        assertTrue(AppDriver.next(cart) instanceof MainActivity);
    }

    @Test
    public void onceTheLicenceAnswerHasArrivedTheNewOrderTileRefuses() throws Exception {
        // Clears the default proxy selector that earlier tests set through
        // licenceAnswerNotYetArrived, so the client-info request goes direct and its answer
        // arrives.
        java.net.ProxySelector.setDefault(null); // no proxy: the vendor's client-info answer (validUser -1) arrives
        android.app.Activity splash = AppDriver.launch();
        // the client info goes to /index/info/<server ID>: a server ID stored as the server lookup stores it
        app.database.DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"123456"}, "settingName='serverID'");
        AppDriver.useStandIn();
        AppDriver.typeLogin("ALI", "1234");
        MainActivity main = AppDriver.next(splash);
        // Waits until G.flagSeven turns false, the state in which the answer has been applied,
        // before tapping the tile.
        AppDriver.waitFor(() -> !G.flagSeven);
        AppDriver.click(main.findViewById(R.id.new_factor));
        assertEquals("امکان ثبت فاکتور جدید وجود ندارد.\n\nبا پشتیبان نرم افزار تماس بگیرید.", OrderSteps.message());
    }

    /**
     * Rebuilds the cart's summary text: a label, the item count, a separator, then the amount
     * formatted by AppUtils.formatNumber and the currency label. For example, total(7, 3080000) is
     * the text expected once only rice is left.
     */
    private static String total(int count, double amount) {
        return "جمع اقلام: " + count + "  <>  " + AppUtils.formatNumber(amount) + " ریال";
    }
}
