/*
 * Exercises the row menu of a customer with a phone number and the statement screen's tabs.
 * Calling asks for CALL_PHONE, which the test grants by hand before checking the dial intent. The
 * statement shows invoices with nested lines, and the tabs switch the report type. The second test
 * shows that server refusals, first a company value too old and then a 110, leave the next report
 * able to open. openRowMenu and tab hold the waits each step needs.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.pick;
import static ir.welbeto.android.tadarok.AppDriver.server;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;
import ir.welbeto.android.tadarok.view.activity.StatementActivity;

/** Jobs 18 and 19: a customer's row menu calls the customer; its statement screen switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class CustomerStatementTest {

    /**
     * Waits for readiness first: a tap while a load is running would not open the menu. Then it
     * lays out the list and taps row 0.
     */
    static void openRowMenu(RecyclerView list) {
        waitFor(() -> G.isReady);
        list.layout(0, 0, 480, 800);
        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.root_layout_person));
    }

    /** Taps a tab and waits for the screen shown again with the loaded rows. */
    static StatementActivity tab(StatementActivity statement, int id) {
        // A tab switch brings a new StatementActivity, so the wait is for G.currentActivity to
        // change as well as for readiness.
        click(statement.findViewById(id));
        waitFor(() -> G.currentActivity != statement && G.isReady);
        return (StatementActivity) G.currentActivity;
    }

    @Test
    public void callTheCustomerThenStatementPendingAndLedgerTabs() throws Exception {
        // Seeds one pre-invoice, 5101, for person 1 with one goods line. The pending tab later
        // finds exactly this one.
        Files.writeString(server().dataDir().resolve("orders.json"), "[{\"IDs\": \"1-1\", \"personID\": 1, \"BMode\": \"presell\","
                + " \"BuyID\": 5101, \"Date\": \"1403/02/01\", \"Stocks\": [{\"ID\": 3, \"Count\": \"2\", \"Fi\": \"320000\"}]}]");
        MainActivity main = loginAs("ALI", "1234");
        PersonsActivity persons = Steps.customerSearch(main);
        CustomerReportsTest.type(persons, "امید", 1);
        RecyclerView list = persons.findViewById(R.id.lst_persons);

        openRowMenu(list);
        // Menu index 3 calls the customer.
        pick(3); // call the customer
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(persons).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted on the application, and the result is delivered by calling
        // onRequestPermissionsResult directly, since the shadow does not answer the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        persons.onRequestPermissionsResult(shadowOf(persons).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The call intent is the first one recorded, before the permission screen.
        Intent call = shadowOf(persons).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02133330001", call.getDataString());
        shadowOf(persons).getNextStartedActivity(); // the system's permission screen

        openRowMenu(list);
        pick(1); // statement with invoice lines
        StatementActivity statement = next(persons);
        assertEquals(2, G.statementRows.size()); // invoice 5001 and a receipt
        assertEquals(2, G.factorRows.size()); // the two lines of invoice 5001
        RecyclerView rows = statement.findViewById(R.id.stm_rows);
        rows.layout(0, 0, 480, 800);
        // Each statement row holds its own RecyclerView of invoice lines. Row 1 of that inner list
        // is the second line of invoice 5001.
        RecyclerView lines = rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.stm_factor_row);
        assertEquals("برنج ایرانی ۱۰ کیلویی", ((TextView) lines.getLayoutManager().findViewByPosition(1).findViewById(R.id.stm_vs)).getText().toString());

        // The pending tab sets report type 2 and lists only the pre-invoice.
        statement = tab(statement, R.id.stm_presell);
        assertEquals(2, G.reportType);
        assertEquals(1, G.statementRows.size()); // pre-invoice 5101, pending
        assertEquals(1, ((RecyclerView) statement.findViewById(R.id.stm_rows)).getAdapter().getItemCount());

        // The kol tab returns to report type 0 and to the two rows.
        statement = tab(statement, R.id.stm_kol);
        assertEquals(0, G.reportType);
        assertEquals(2, ((RecyclerView) statement.findViewById(R.id.stm_rows)).getAdapter().getItemCount());
    }

    /** A server too old for the ledger, then a 110 for the pending list: after each message the next report opens. */
    @Test
    public void reportsRefusedByTheServerLeaveTheNextReportOpen() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        PersonsActivity persons = Steps.customerSearch(main);
        CustomerReportsTest.type(persons, "امید", 1);
        RecyclerView list = persons.findViewById(R.id.lst_persons);
        Path company = server().dataDir().resolve("company.json");
        String current = Files.readString(company);

        // The company value is swapped for an older one, so the ledger is refused with the update
        // message. It is restored right after the answer.
        Files.writeString(company, current.replace("\"1403010100\"", "\"1398010100\""));
        openRowMenu(list);
        pick(0); // ledger
        answer(DialogInterface.BUTTON_POSITIVE); // update the app first
        Files.writeString(company, current);

        // The 110 is set before the pending-list request, and cleared with refuse(0) before the
        // last report.
        Steps.refuse(110);
        openRowMenu(list);
        pick(2); // pending pre-invoices
        answer(DialogInterface.BUTTON_POSITIVE); // the 110 message
        waitFor(() -> G.isReady);
        // The row's own progress bar must be hidden again after the refused request.
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.prg_stm).getVisibility());

        Steps.refuse(0);
        openRowMenu(list);
        // Opens the ledger with index 0, now with no refusal, and expects its two rows.
        pick(0);
        next(persons);
        assertEquals(2, G.statementRows.size());
    }
}
