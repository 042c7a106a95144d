package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.DescriptionActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.ProfileActivity;

/** Jobs 5 and 6: the order descriptions library and the delivery addresses, sent with the order. */
@RunWith(RobolectricTestRunner.class)
public class OrderNoteAddressTest {

    @Test
    public void pickedNoteAndAddressGoWithTheOrder() throws Exception {
        MainActivity main = OrderSteps.mainWithGoodsAndCustomers();
        AcceptStockActivity accept = OrderSaveSendTest.toReview(main, "فروشگاه امید", "چای", "2");

        // descriptions: add two, delete the first, pick the second
        accept = note(accept, "تحویل صبح");
        accept = note(accept, "پرداخت نقد");
        AppDriver.click(accept.findViewById(R.id.txt_desc));
        DescriptionActivity notes = AppDriver.next(accept);
        RecyclerView list = notes.findViewById(R.id.lst_desc);
        AppDriver.click(OrderSteps.row(list, "تحویل صبح").findViewById(R.id.img_delete));
        // The row's delete icon removes the note from the descriptionsFactor table, leaving one
        // stored note.
        assertEquals(1, OrderSaveSendTest.count("descriptionsFactor"));
        // Tapping the row itself, rather than its icon, picks the note and returns to review.
        AppDriver.click(OrderSteps.row(list, "پرداخت نقد"));
        accept = AppDriver.next(notes);
        assertEquals("پرداخت نقد", ((TextView) accept.findViewById(R.id.txt_desc)).getText().toString());

        // addresses: the customer's own, add one, a duplicate is refused, edit, add and swipe-delete, pick
        AppDriver.click(accept.findViewById(R.id.btn_courier));
        ProfileActivity addresses = AppDriver.next(accept);
        // The list starts with one entry, the customer's own address, which loads asynchronously.
        AppDriver.waitFor(() -> G.profileItems.size() == 1);
        addAddress(addresses, "انبار دوم");
        addAddress(addresses, "انبار دوم");
        // The identical second add is refused with a toast, so the list stays at the customer's
        // address plus one.
        assertEquals("این آدرس در لیست وجود دارد", ShadowToast.getTextOfLatestToast());
        assertEquals(2, G.profileItems.size());
        list = addresses.findViewById(R.id.lst_profile);
        AppDriver.click(OrderSteps.row(list, "انبار دوم").findViewById(R.id.btn_edit_profile));
        // Editing replaces the entry's text in place, so the list still holds two entries.
        Dialog edit = OrderSteps.dialogWith(R.id.edt_profile);
        OrderSteps.type(edit, R.id.edt_profile, "انبار سوم");
        AppDriver.click(edit.findViewById(R.id.btnOk));
        addAddress(addresses, "انبار چهارم");
        // The swipe layout of the row just added deletes it, bringing the list back to two.
        AppDriver.click(OrderSteps.row(list, "انبار چهارم").findViewById(R.id.layout_root_img_swipe));
        assertEquals(2, G.profileItems.size());
        // G.profileItems holds two entries while the profile table holds one row, so the
        // customer's own address is not a row of that table.
        assertEquals(1, OrderSaveSendTest.count("profile"));
        AppDriver.click(OrderSteps.row(list, "انبار سوم").findViewById(R.id.layout_root_profile));
        accept = AppDriver.next(addresses);
        assertEquals("انبار سوم", ((TextView) accept.findViewById(R.id.txt_profile)).getText().toString());

        AppDriver.click(accept.findViewById(R.id.btn_save_by_time));
        AppDriver.next(accept);
        OrderSteps.sendUntil(() -> OrderSaveSendTest.count("factorSaved") == 1);
        JSONObject sent = OrderSteps.orders().getJSONObject(0);
        assertEquals("پرداخت نقد", sent.getString("Comment"));
        assertEquals("انبار سوم", sent.getString("sdAddr"));
    }

    /**
     * Opens the library from the review screen, types the text, saves it, and returns the review
     * screen shown after the save.
     */
    private static AcceptStockActivity note(AcceptStockActivity accept, String text) {
        AppDriver.click(accept.findViewById(R.id.txt_desc));
        DescriptionActivity notes = AppDriver.next(accept);
        ((EditText) notes.findViewById(R.id.edt_new_desc)).setText(text);
        AppDriver.click(notes.findViewById(R.id.img_save_new_desc));
        return AppDriver.next(notes);
    }

    /**
     * Types the text and taps save without leaving the address screen, so the caller checks for a
     * refusal toast or a new row.
     */
    private static void addAddress(ProfileActivity addresses, String text) {
        ((EditText) addresses.findViewById(R.id.edt_new_profile)).setText(text);
        AppDriver.click(addresses.findViewById(R.id.save_new_profile));
    }
}
