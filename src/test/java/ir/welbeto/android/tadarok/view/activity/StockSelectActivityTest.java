/*
 * Fills G's cart and customer statics, starts StockSelectActivity and checks its header, summary
 * line and list size, then clears the statics for other tests.
 */
package ir.welbeto.android.tadarok.view.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.StyleConfig;
import app.model.UserData;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;

@RunWith(RobolectricTestRunner.class)
public class StockSelectActivityTest {

    /** A cart line as StockSearchAdapter.addToBasket appends it (a copy of a stock row). */
    private static StyleConfig line(String name, int sellPrice, int altSellPrice, float amount, boolean reward) {
        StyleConfig stock = new StyleConfig();
        stock.name = name;
        stock.storeName = "store";
        stock.extraField = "";
        stock.sellPrice = sellPrice;
        stock.altSellPrice = altSellPrice;
        // The cart fields are set on the object built from the stock row, not on the row itself.
        StyleConfig copy = new StyleConfig(stock);
        copy.selectedQuantity = amount;
        copy.reward = reward;
        // line is called before each add, so the three lines get indexes 0, 1 and 2.
        copy.lineIndex = G.cartItems.size();
        copy.description = "";
        return copy;
    }

    @Test
    public void cartShowsItsLinesAndTotalsAtTheCustomersPrice() {
        G.sellFeeMode = 0;
        G.factorPerson = new UserData();
        G.factorPerson.personName = "Hasan";
        G.factorPerson.useAltPrice = true;
        G.cartItems.clear();
        G.cartItems.add(line("tea", 1200, 1000, 2f, false));
        G.cartItems.add(line("rice", 900, 800, 1.5f, false));
        G.cartItems.add(line("gift", 500, 500, 1f, true));

        StockSelectActivity activity = Robolectric.buildActivity(StockSelectActivity.class).setup().get();

        assertEquals("Hasan", ((TextView) activity.findViewById(R.id.txt_person)).getText().toString());
        // Quantities 2 + 1.5 + 1 give 3.5. The total uses the alternate prices, since useAltPrice
        // is set, and leaves out the reward line: 2 × 1000 + 1.5 × 800 = 3,200, where the regular
        // prices would give 3,750.
        assertEquals("جمع اقلام: 3.5  <>  3,200 ریال", ((TextView) activity.findViewById(R.id.txt_summary)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_stock_select);
        assertEquals(3, list.getAdapter().getItemCount());
        G.factorPerson = null;
        G.cartItems.clear();
    }
}
