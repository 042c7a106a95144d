package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.FactorsActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Review and save: prices and stock re-read from the server first, the offline draft, its conflict mark in the waiting list. */
@RunWith(RobolectricTestRunner.class)
public class OrderReviewTest {

    @Test
    public void reviewRereadsPricesAndStockOfflineSavesADraftThatIsMarkedWhenPricesDiffer() throws Exception {
        OrderSteps.edit("users.json", 0, "Ticks", "0100000000000000"); // ALI may not sell beyond stock (scantNtt)
        MainActivity main = OrderSteps.mainWithGoodsAndCustomers();
        AcceptStockActivity accept = OrderSaveSendTest.toReview(main, "فروشگاه امید", "شکر", "2");
        // Stock cut to 1 while 2 are ordered triggers the shortage refusal, because this user may
        // not sell beyond stock.
        OrderSteps.edit("goods.json", 4, "Ntt", 1);
        AppDriver.click(accept.findViewById(R.id.btn_save_to_db));
        assertEquals("موجودی تعدادی از کالاها کافی نیست.\n\nابتدا کنترل نمائید.", OrderSteps.message());
        // Dismissing the refusal leaves the review screen open for another try.
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        // stock back, new price: declined nothing is saved; a newer price confirmed is saved
        OrderSteps.edit("goods.json", 4, "Ntt", 75);
        OrderSteps.edit("goods.json", 4, "SellFee", 61000);
        AppDriver.click(accept.findViewById(R.id.btn_save_to_db));
        assertEquals("قیمت تعدادی از کالاها تغییر یافته است.\n\nآیا ادامه می دهید؟", OrderSteps.message());
        // Declining the price question saves nothing, so factorWait stays empty.
        AppDriver.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, OrderSaveSendTest.count("factorWait"));
        OrderSteps.edit("goods.json", 4, "SellFee", 62000);
        AppDriver.click(accept.findViewById(R.id.btn_save_to_db));
        // Confirming saves at the price read at that moment, 62000, not the 61000 seen on the
        // declined try.
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        main = AppDriver.next(accept);
        assertEquals(62000, DatabaseManager.getInstance().getIntValue("detailFactor", "ID=5", "sellFee"));

        // offline (login dialog's cancel): the order is saved as a draft at the prices on the phone
        AppDriver.click(main.findViewById(R.id.account));
        // Cancel in the reopened login dialog switches to offline mode, as the last login is
        // within the allowed hours.
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.btnCancel));
        accept = OrderSaveSendTest.toReview(main, "سوپرمارکت آفتاب", "شکر", "1");
        AppDriver.click(accept.findViewById(R.id.btn_save_by_time));
        // Offline, save-by-time only warns that a draft is stored; prices are not re-read.
        assertTrue(OrderSteps.message().startsWith("در حالت آفلاین فاکتور بصورت پیش نویس ذخیره می شود"));
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        main = AppDriver.next(accept);
        // Both drafts are in factorWait: the confirmed one and the offline one.
        assertEquals(2, OrderSaveSendTest.count("factorWait"));

        // back online, now allowed beyond stock: the new price marks the draft (not the shortage)
        OrderSteps.edit("goods.json", 4, "SellFee", 63000);
        OrderSteps.edit("goods.json", 4, "Ntt", 0);
        OrderSteps.edit("users.json", 0, "Ticks", "0000000000000000");
        AppDriver.click(main.findViewById(R.id.account));
        AppDriver.typeLogin("ALI", "1234");
        // Logging in again reloads the user's rights, so sell-beyond-stock becomes true and the
        // zero stock no longer blocks.
        AppDriver.waitFor(() -> G.onlineMode && AppConfig.instance.getSellBeyondStock());
        // personIdTdk 2 is the second customer's offline draft; sending is driven until the price
        // change marks it.
        OrderSteps.sendUntil(() -> DatabaseManager.getInstance().getIntValue("factorWait", "personIdTdk=2", "factorConflict") == 1);
        FactorsActivity list = OrderListsTest.open(main, R.id.waiting_send, 2);
        // The row is found by part of the customer's name, and its error icon explains why the
        // draft was held back.
        AppDriver.click(OrderSteps.row(list.findViewById(R.id.lst_factors), "آفتاب").findViewById(R.id.img_err));
        assertTrue(OrderSteps.message().startsWith("این فاکتور به دلیل مغایرت قیمت برخی اقلام به سرور ارسال نشده است."));
    }
}
