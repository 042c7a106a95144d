/*
 * Form tests built on four helpers. openForm logs in, taps the forms tile and picks an entry from
 * the list dialog. field returns the n-th child of the form layout. answer waits for a showing
 * alert with a message and returns its text. entries counts the entries the server stored in
 * form_entries.json. Index 0 is the new-customer form, 1 the stock count and 2 the visit report.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.FormActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /** Logs in as ALI, taps the forms tile and picks the form at the given place in the login's list. */
    private static FormActivity openForm(int index) throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        AppDriver.click(main.findViewById(R.id.forms));
        // clickOnItem works on the latest alert dialog, so the forms list must be the last dialog
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        return AppDriver.next(main);
    }

    private static View field(FormActivity form, int i) {
        return ((ViewGroup) form.findViewById(R.id.form_item_layout)).getChildAt(i);
    }

    private static String answer() {
        // The one-element array lets the lambda store the dialog it found. Requiring a message
        // skips dialogs that show only a title or are already dismissed.
        AlertDialog[] d = new AlertDialog[1];
        AppDriver.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && shadowOf(d[0]).getMessage() != null);
        return shadowOf(d[0]).getMessage().toString();
    }

    private static int entries() throws Exception {
        java.nio.file.Path p = AppDriver.server().dataDir().resolve("form_entries.json");
        // A missing file counts as 0, so the count works before anything was ever posted.
        return Files.exists(p) ? new JSONArray(Files.readString(p)).length() : 0;
    }

    /** A form of every kind of field (e, l, b, s) is built from its definition and posted with the typed values. */
    @Test
    public void visitReportIsBuiltPostedAndAnswered() throws Exception {
        FormActivity form = openForm(2);
        assertEquals("گزارش ویزیت", ((TextView) form.findViewById(R.id.txt_title_form)).getText().toString());
        // One child per field of the definition, in definition order, which the field indexes
        // below rely on.
        assertEquals(4, ((ViewGroup) form.findViewById(R.id.form_item_layout)).getChildCount());
        ((AutoCompleteTextView) field(form, 0).findViewById(R.id.txt_auto_complete_form)).setText("هایپر نور");
        ((Spinner) field(form, 1).findViewById(R.id.spinner_form)).setSelection(1);
        // Checking the box is posted as the string "true".
        AppDriver.click(field(form, 2).findViewById(R.id.chk_form));
        ((EditText) field(form, 3).findViewById(R.id.txt_string_form)).setText("سفارش هفته بعد");
        AppDriver.click(form.findViewById(R.id.btn_send_form));

        assertTrue(answer().startsWith("فرم با شماره 1"));
        assertEquals(1, entries());
        JSONObject values = new JSONArray(Files.readString(AppDriver.server().dataDir().resolve("form_entries.json")))
                .getJSONObject(0).getJSONObject("Values");
        // The expected text differs from the typed text in one letter form, so the posted Customer
        // is not simply the raw typed text.
        assertEquals("هايپر نور", values.getString("Customer"));
        assertEquals("سفارش نداد", values.getString("Result"));
        assertEquals("true", values.getString("Followup"));
        assertEquals("سفارش هفته بعد", values.getString("Note"));
    }

    /** ResMode 4: the new customer's row is fetched into the person table before the answer shows. */
    @Test
    public void newCustomerAnswerRefreshesThePersonRow() throws Exception {
        FormActivity form = openForm(0);
        ((EditText) field(form, 0).findViewById(R.id.txt_string_form)).setText("فروشگاه ستاره");
        ((EditText) field(form, 1).findViewById(R.id.txt_date_form)).setText("02155551234");
        AppDriver.click(form.findViewById(R.id.btn_send_form));

        assertTrue(answer().contains("فروشگاه ستاره"));
        // The refreshed person row is found by the typed phone number, and its name must be the
        // one sent.
        assertEquals("فروشگاه ستاره", DatabaseManager.getInstance()
                .getStringValue("person", "Tel='02155551234'", "NameLName"));
    }

    /** ResMode 1: the counted good's stock row is fetched again with the new count. */
    @Test
    public void stockCountAnswerRefreshesTheGoodsRow() throws Exception {
        FormActivity form = openForm(1);
        ((EditText) field(form, 0).findViewById(R.id.txt_string_form)).setText("2");
        ((EditText) field(form, 1).findViewById(R.id.txt_string_form)).setText("77");
        AppDriver.click(form.findViewById(R.id.btn_send_form));

        assertTrue(answer().contains("به روز شد"));
        // The local stock row with ID 2 must hold the newly counted value 77.
        assertEquals("77", DatabaseManager.getInstance().getStringValue("stock", "ID=2", "Ntt"));
    }

    /** Gone offline from the login dialog, the forms tile refuses and opens no form. */
    @Test
    public void formsTileOfflineIsRefused() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        AppDriver.click(G.accountIcon);
        // btnCancel in the login dialog leaves online mode, which the next line asserts.
        AppDriver.click(AppDriver.loginDialog().findViewById(R.id.btnCancel));
        assertTrue(!G.onlineMode);
        AppDriver.click(main.findViewById(R.id.forms));
        assertEquals("در حالت آفلاین امکان ارسال فرم وجود ندارد.", answer());
        // A null next activity means the refusal started no form screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Opened with no form index, the screen shows an empty form. */
    @Test
    public void formScreenWithoutAnIndexIsEmpty() throws Exception {
        AppDriver.loginAs("ALI", "1234");
        // Built directly, with no intent extras, the screen gets no form index.
        FormActivity form = org.robolectric.Robolectric.buildActivity(FormActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) form.findViewById(R.id.form_item_layout)).getChildCount());
    }

    /** A customer typed and then cleared is sent empty. */
    @Test
    public void clearedChoiceIsSentEmpty() throws Exception {
        FormActivity form = openForm(2);
        AutoCompleteTextView customer = field(form, 0).findViewById(R.id.txt_auto_complete_form);
        customer.setText("هایپر نور");
        // Clearing after typing checks that a choice once typed is not kept for the send.
        customer.setText("");
        AppDriver.click(form.findViewById(R.id.btn_send_form));
        answer();
        // The last stored entry is read, the one this send produced.
        assertEquals("", new JSONArray(Files.readString(AppDriver.server().dataDir().resolve("form_entries.json")))
                .getJSONObject(entries() - 1).getJSONObject("Values").getString("Customer"));
    }

    /** An answer that is not JSON ends the sending: the bar hides, so the form can be sent again or left. */
    @Test
    public void unreadableAnswerEndsTheSending() throws Exception {
        FormActivity form = openForm(2);
        // Port 0 picks a free port, and every path gets status 200 with an HTML body, which the
        // app cannot parse as JSON.
        com.sun.net.httpserver.HttpServer proxy = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", x -> {
            byte[] page = "<html>busy</html>".getBytes();
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        proxy.start();
        AppDriver.useServerPort(proxy.getAddress().getPort());
        AppDriver.click(form.findViewById(R.id.btn_send_form));
        // The progress bar turning GONE shows the send ended despite the parse failure.
        AppDriver.waitFor(() -> form.findViewById(R.id.prg_send_data).getVisibility() == View.GONE);
        proxy.stop(0);
        AppDriver.click(form.findViewById(R.id.back_to_main_activity));
        assertTrue(AppDriver.next(form) instanceof MainActivity);
    }

    /** A count typed and then cleared is not sent: the good keeps its stock. */
    @Test
    public void clearedCountIsNotSent() throws Exception {
        FormActivity form = openForm(1);
        java.nio.file.Path goods = AppDriver.server().dataDir().resolve("goods.json");
        // Kept as Object, so the final equals compares whatever JSON type Ntt has.
        Object before = new JSONArray(Files.readString(goods)).getJSONObject(1).get("Ntt");
        ((EditText) field(form, 0).findViewById(R.id.txt_string_form)).setText("2");
        EditText count = field(form, 1).findViewById(R.id.txt_string_form);
        count.setText("55");
        count.setText("");
        AppDriver.click(form.findViewById(R.id.btn_send_form));
        assertTrue(answer().contains("به روز شد"));
        // goods.json row 1 is unchanged, so the emptied count was left out of the send while the
        // answer still came.
        assertEquals(before, new JSONArray(Files.readString(goods)).getJSONObject(1).get("Ntt"));
    }
}
