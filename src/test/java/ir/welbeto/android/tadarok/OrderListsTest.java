package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.FactorsActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

/** Jobs 8 and 9 (and 7's failed answer): the waiting, sent and failed lists and stored orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    @Test
    public void waitingOrderIsEditedUnderItsIdSentIsReadOnlyFailedIsDeleted() throws Exception {
        MainActivity main = OrderSteps.mainWithGoodsAndCustomers();
        // btn_save_by_time queues the order for sending, and sendUntil keeps the sync thread busy
        // until the order lands in factorSaved.
        main = OrderSaveSendTest.order(main, "فروشگاه امید", R.id.btn_save_by_time, "روغن", "1");
        OrderSteps.sendUntil(() -> OrderSaveSendTest.count("factorSaved") == 1);
        // the server no longer knows this customer: its answer is not 100, the order goes to the failed list
        Path customers = AppDriver.server().dataDir().resolve("customers.json");
        JSONArray all = new JSONArray(Files.readString(customers));
        all.remove(2);
        Files.writeString(customers, all.toString());
        main = OrderSaveSendTest.order(main, "هایپر نور", R.id.btn_save_by_time, "چای", "1");
        // A rejected order also moves into factorSaved, so the count still reaches 2; it is the
        // row the failed list shows later.
        OrderSteps.sendUntil(() -> OrderSaveSendTest.count("factorSaved") == 2);
        // btn_save_to_db keeps this order as a draft in factorWait; the goods arguments come as
        // name and count pairs.
        main = OrderSaveSendTest.order(main, "سوپرمارکت آفتاب", R.id.btn_save_to_db, "برنج", "1", "چای", "2");

        // waiting: the draft opens editable; Edit goes back to the cart, where tea becomes 3 as a reward
        FactorsActivity list = open(main, R.id.waiting_send, 1);
        // Keeps the draft's id to check later that editing and re-saving reuse it instead of
        // creating a new order.
        int id = G.factors.get(0).factorId;
        AppDriver.click(OrderSteps.rowAt(list.findViewById(R.id.lst_factors), 0));
        AcceptStockActivity accept = AppDriver.next(list);
        AppDriver.click(accept.findViewById(R.id.btn_edit_factor));
        StockSelectActivity cart = AppDriver.next(accept);
        // Row 1 is tea, the second pair given when the draft was made.
        AppDriver.click(OrderSteps.rowAt(cart.findViewById(R.id.recycler_stock_select), 1).findViewById(R.id.txt_Ntt));
        Dialog qty = OrderSteps.dialogWith(R.id.edt_value);
        OrderSteps.type(qty, R.id.edt_value, "3");
        // Checking checkBox_off marks the tea line as a reward, which is stored below with
        // DiscountPercent 100.
        AppDriver.click(qty.findViewById(R.id.checkBox_off));
        AppDriver.click(qty.findViewById(R.id.btnOk));
        assertEquals(3f, G.cartItems.get(1).selectedQuantity, 0f);
        AppDriver.click(cart.findViewById(R.id.btn_accept));
        accept = AppDriver.next(cart);
        AppDriver.click(accept.findViewById(R.id.btn_save_to_db));
        main = AppDriver.next(accept);

        // reopened, the reward is not summed; saved again under the same id, keeping its delivery time, then sent
        G.database.execSQL("UPDATE factorWait SET factorDeliveryTime=? WHERE factorId=?", new Object[]{1700000000000L, id});
        list = open(main, R.id.waiting_send, 1);
        AppDriver.click(OrderSteps.rowAt(list.findViewById(R.id.lst_factors), 0));
        accept = AppDriver.next(list);
        assertEquals(View.VISIBLE, accept.findViewById(R.id.btn_save_by_time).getVisibility());
        // Only rice is summed: 1 item for 450000, while the 3 reward teas add neither to the count
        // nor to the amount.
        assertEquals("جمع اقلام: 1  <>  " + AppUtils.formatNumber(450000) + " ریال", ((TextView) accept.findViewById(R.id.txt_sum)).getText().toString());
        AppDriver.click(accept.findViewById(R.id.btn_save_by_time));
        main = AppDriver.next(accept);
        OrderSteps.sendUntil(() -> OrderSaveSendTest.count("factorSaved") == 3);
        JSONArray orders = OrderSteps.orders();
        assertEquals(2, orders.length());
        assertEquals(id, orders.getJSONObject(1).getInt("ID"));
        assertEquals("1700000000000", DatabaseManager.getInstance().getStringValue("factorSaved", "factorId=" + id, "factorDeliveryTime"));
        // ID 3 is tea, the line marked as a reward in the cart.
        assertEquals(100, DatabaseManager.getInstance().getIntValue("detailFactor", "factorId=" + id + " AND ID=3", "DiscountPercent"));
        // the re-saves wrote the refreshed prices into the goods entries of rice and tea alone
        assertEquals(150000, G.stockItems.get(0).sellPrice);
        assertEquals(90, G.stockItems.get(0).stockQuantity, 0);

        // sent: the order sent eight days ago is past the last-seven-days filter; the other is read-only
        G.database.execSQL("UPDATE factorSaved SET factorSendTime=? WHERE factorId=?", new Object[]{System.currentTimeMillis() - 8 * 86400000L, id});
        list = open(main, R.id.sended, 1);
        AppDriver.click(OrderSteps.rowAt(list.findViewById(R.id.lst_factors), 0));
        accept = AppDriver.next(list);
        // A sent order opens without the save-by-time button, so it cannot be saved again.
        assertEquals(View.GONE, accept.findViewById(R.id.btn_save_by_time).getVisibility());
        AppDriver.click(accept.findViewById(R.id.btn_back_to_stocks));
        AppDriver.next(accept);

        // failed: one; select all and delete
        list = open(main, R.id.error_send, 1);
        AppDriver.click(list.findViewById(R.id.select_all));
        AppDriver.click(list.findViewById(R.id.remove_selected));
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, OrderSaveSendTest.count("factorSaved"));
    }

    /**
     * Taps a main-screen tile, waits until G.factors holds exactly rows entries, then lays the
     * list out so row 0 exists before the caller clicks it.
     */
    static FactorsActivity open(MainActivity main, int tile, int rows) {
        AppDriver.click(main.findViewById(tile));
        FactorsActivity list = AppDriver.next(main);
        AppDriver.waitFor(() -> G.factors.size() == rows);
        RecyclerView view = list.findViewById(R.id.lst_factors);
        OrderSteps.rowAt(view, 0);
        return list;
    }
}
