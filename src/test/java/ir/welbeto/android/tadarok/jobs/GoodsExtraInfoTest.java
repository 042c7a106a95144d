/*
 * Checks goods images and the extra-info dialog. After login and a goods search, the test advances
 * the main looper in steps until the image for goods 2001 is saved under G.stockImagesDir. Tapping
 * a row's image must then open a dialog with the goods name and the server's extra fields, each
 * shown as a title and a value.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Jobs 12 (images) and 15: goods images come from StockImageUrl; a goods image opens its extra fields. */
@RunWith(RobolectricTestRunner.class)
public class GoodsExtraInfoTest {

    /**
     * Advances the main looper's clock by ms and returns true, so it can sit inside a waitFor
     * condition and move time on each try.
     */
    static boolean idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Reads a text view from the given row of an already laid-out list.
     */
    static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    @Test
    public void imageIsSavedAndImageTapShowsTheServerFields() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the system creates it at process start
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);
        // Picasso batches its replies 200 ms apart on the test's clock, which moves only when told
        waitFor(() -> idleFor(250) && new File(G.stockImagesDir, "2001.jpg").length() > 0); // the stand-in has img/2001.jpg

        RecyclerView list = search.findViewById(R.id.lst_stock_search);
        list.layout(0, 0, 480, 800);
        // The tap goes to the image view, not the row.
        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.stockImageAdapter));
        // Waits for a dialog that has the extra-fields list, since the latest dialog may at first
        // be a different one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rec_extra_stock) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("روغن مایع ۱.۵ لیتری", ((TextView) dialog.findViewById(R.id.txt_extra_stock_name)).getText().toString());
        RecyclerView rows = dialog.findViewById(R.id.rec_extra_stock);
        rows.layout(0, 0, 480, 800);
        // Titles end in a space and colon, and values start with a space: the dialog shows both
        // parts as given.
        assertEquals("برند :", text(rows, 0, R.id.txt_extra_title));
        assertEquals(" لادن", text(rows, 0, R.id.txt_extra_value));
        assertEquals("محل در انبار :", text(rows, 1, R.id.txt_extra_title));
        assertEquals(" A-1", text(rows, 1, R.id.txt_extra_value));
    }
}
