/*
 * Robolectric tests of opening a kardex from the first goods row. With ALI's rights the tap opens
 * KardexActivity and fills G.kardexRows. When the server answers with error 110, the message is
 * confirmed and the row's progress view hides. After Steps.refuse(0), the next tap opens the
 * kardex. The refusal is a change to users.json, so it must be undone before the second tap.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.KardexActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Job 16: a goods row opens its kardex for a login with the kardex right. */
@RunWith(RobolectricTestRunner.class)
public class KardexTest {

    @Test
    public void goodsRowOpensItsKardex() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);
        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        // Lays out the list so findViewByPosition(0) returns a row instead of null.
        list.layout(0, 0, 480, 800);

        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.layout_root));
        KardexActivity kardex = next(search);
        assertEquals(2, G.kardexRows.size());
        assertEquals(true, ((TextView) kardex.findViewById(R.id.k_stock_name)).getText().toString().contains("2001"));
    }

    /** The company answers the kardex with 110: after its message the row's wait ends and the next tap opens the kardex. */
    @Test
    public void kardexAfterA110AnswerOpensOnTheNextTap() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);
        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        list.layout(0, 0, 480, 800);
        // The same row view is kept for both taps so its k_prg progress view can be checked after
        // the failed one.
        View row = list.getLayoutManager().findViewByPosition(0);

        Steps.refuse(110);
        click(row.findViewById(R.id.layout_root));
        answer(DialogInterface.BUTTON_POSITIVE);
        // G.isReady turning true marks the end of the failed request.
        waitFor(() -> G.isReady);
        assertEquals(View.GONE, row.findViewById(R.id.k_prg).getVisibility());

        Steps.refuse(0);
        click(row.findViewById(R.id.layout_root));
        next(search);
        assertEquals(2, G.kardexRows.size());
    }
}
