/*
 * A Robolectric test of the goods search's options menu, with items picked by id through the
 * latest PopupMenu. Each option is checked by the first row's text, by its value in the local
 * setting table, or by the dialog it opens. The options are applied in turn on one screen, so each
 * later check runs with the earlier ones still in force: side unit on, the first price list
 * chosen, negative stock shown, then side unit as default.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Job 13: the goods list's options menu: negative stock, side unit, price list, default unit. */
@RunWith(RobolectricTestRunner.class)
public class StockSearchMenuTest {

    /**
     * Opens the menu by tapping layout_menu and fires the item with that id, as a tap on it would.
     */
    static void choose(StockSearchActivity search, int id) {
        click(search.findViewById(R.id.layout_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }

    /**
     * Lays the list out at 800 pixels so row 0 exists, then reads one of its text views;
     * GoodsSearchTest uses it too.
     */
    static String rowText(RecyclerView list, int id) {
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(id)).getText().toString();
    }

    static String setting(String name) {
        return DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", name, "settingValue");
    }

    @Test
    public void optionsChangeTheGoodsList() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);
        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_menu).getVisibility());
        assertEquals("90 عدد", rowText(list, R.id.ntt));

        choose(search, 6); // show side unit: 90 pieces are 15 cartons of 6
        assertEquals("90 عدد | 15 کارتن", rowText(list, R.id.ntt));
        assertEquals("1", setting("showSideUnit1OnStockSearchActivity"));

        // Kept from before the price list change so the two prices can be compared after it.
        String regular = rowText(list, R.id.sellFee);
        choose(search, 3); // price list: the login's TitlePrices "#عمده#همکار#"
        Dialog prices = ShadowDialog.getLatestDialog();
        assertEquals("عمده", ((TextView) prices.findViewById(R.id.Rdio1)).getText().toString());
        click(prices.findViewById(R.id.Rdio1));
        click(prices.findViewById(R.id.btnOk));
        assertEquals("150,000", regular);
        assertEquals("145,000", rowText(list, R.id.sellFee));
        choose(search, 3); // the price list again, OK without a new pick: the list chosen stays
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertEquals("145,000", rowText(list, R.id.sellFee));

        // With negative stock hidden, the query finds nothing.
        GoodsSearchTest.type(search, "شكلاتي", 0); // at -3
        choose(search, 1); // show negative stock: the next search lists goods at or below zero
        assertEquals("1", setting("showMinusNtt"));
        GoodsSearchTest.type(search, "شكلاتي ", 1);
        // The empty query now gives all seven loaded goods, two more than without this option.
        GoodsSearchTest.type(search, "", 7);

        choose(search, 4); // side unit as the default unit: the quantity dialog starts on it
        assertEquals("1", setting("ReplaceUnitFirstBySecond"));
        G.listCaller = 1; // the list as the cart's "add goods" opens it
        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.layout_root));
        // The quantity dialog's unit spinner starts on the carton, the side unit, because of the
        // setting saved above.
        assertEquals("کارتن", ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner)).getSelectedItem());
    }
}
