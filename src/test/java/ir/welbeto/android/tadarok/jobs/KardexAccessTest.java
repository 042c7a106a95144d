/*
 * Logs in as REZA, whose kardex access the server refuses, and taps the first goods row. The test
 * expects a refusal toast, no started activity and the five-row list unchanged.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Job 16: a login whose kardex right the server denies (REZA, Access[118]) gets no kardex. */
@RunWith(RobolectricTestRunner.class)
public class KardexAccessTest {

    @Test
    public void kardexDeniedByTheKardexRight() throws Exception {
        MainActivity main = loginAs("REZA", "5678");
        StockSearchActivity search = Steps.goodsSearch(main);
        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        // An 800-pixel-high layout gives position 0 a bound row view to click.
        list.layout(0, 0, 480, 800);

        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.layout_root));
        waitFor(() -> "دسترسی به کاردکس کالا مجاز نیست.".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started from the search screen, so the refusal came before any kardex screen
        // opened.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(5, G.foundStocks.size());
    }
}
