/*
 * Covers the customer list search and the row menu. Typed queries narrow the shown list to the
 * expected counts. From the single matching row, the menu opens the customer's ledger and then the
 * first server table. type is shared with other tests to filter the list and wait for the count.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.pick;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;
import ir.welbeto.android.tadarok.view.activity.StatementActivity;
import ir.welbeto.android.tadarok.view.activity.TableViewActivity;

/** Jobs 17 and 19: customer list search, and a customer's ledger and server table from its row menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomerReportsTest {

    /**
     * Sets the search text and waits until G.shownPersons has the expected size. A wrong count
     * makes the wait time out instead of failing an assert.
     */
    static void type(PersonsActivity persons, String text, int expected) {
        ((EditText) persons.findViewById(R.id.edt_search)).setText(text);
        waitFor(() -> G.shownPersons.size() == expected);
    }

    @Test
    public void searchLedgerAndFirstServerTableOfACustomerWithPhone() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        PersonsActivity persons = Steps.customerSearch(main);
        // A query matching nothing must empty the list.
        type(persons, "zzz", 0);
        type(persons, "مارکت", 1); // Persian kaf in the query and in the server's name
        type(persons, "آفتاب", 1);
        RecyclerView list = persons.findViewById(R.id.lst_persons);
        // Lays out the list so that row 0 has a view to click.
        list.layout(0, 0, 480, 800);

        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.root_layout_person));
        // Menu index 0 is the ledger.
        pick(0); // ledger
        StatementActivity statement = next(persons);
        // The ledger screen opened with rows loaded.
        assertTrue(G.statementRows.size() > 0);

        // Waits for the app to be ready before reopening the menu, so the second tap is not lost
        // while the ledger load finishes.
        waitFor(() -> G.isReady);
        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.root_layout_person));
        pick(4); // first server table: index 3 is the call entry for a customer with a phone
        TableViewActivity table = next(persons);
        assertEquals(2, G.tableRows.size()); // header row + the customer's row of table 1
    }
}
