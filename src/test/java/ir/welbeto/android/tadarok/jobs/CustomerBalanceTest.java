/*
 * Checks the customer list row. It shows the stored balance and the time since the list was
 * fetched, and the row's refresh pulls a new balance from the server. The test backdates every
 * person row in the database and reloads, so the age comes from stored data. It then changes the
 * server's ledger value and taps the refresh. Afterwards it expects the row, the in-memory
 * shownPersons entry and the person table all to carry the new balance.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.server;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;

/** Job 17: the customer list shows each balance and its age; a row's refresh brings the server's balance. */
@RunWith(RobolectricTestRunner.class)
public class CustomerBalanceTest {

    /**
     * Measures and lays the list out at a fixed 480 by 800 so that the RecyclerView binds its
     * rows, then reads a text view from row 0 only. Callers first filter the list down to the row
     * they mean.
     */
    static String rowText(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsBalanceAndAgeAndRefreshesFromTheServer() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        Steps.loadCustomers(main);
        // the list was downloaded two hours ago: the app reads it back from its database at start
        long before = System.currentTimeMillis() - 2 * 3600 * 1000L - 60000;
        // The where clause 1=1 matches every row, so all five customers get the same time.
        DatabaseManager.getInstance().update("person", new String[]{"UpdateTime"}, new Object[]{before}, "1=1");
        DataSyncManager.getInstance().reloadFromDatabase();
        // Waiting for the fifth person's updateTime to equal the stored value shows that the
        // reload read the database.
        waitFor(() -> G.persons.size() == 5 && G.persons.get(4).updateTime == before);

        click(main.findViewById(R.id.personList));
        PersonsActivity persons = next(main);
        CustomerReportsTest.type(persons, "آفتاب", 1);
        RecyclerView list = persons.findViewById(R.id.lst_persons);
        assertEquals("3,200,000 ریال (بد)", rowText(list, R.id.remainder));
        assertEquals("2 hours ago", rowText(list, R.id.updateTime));

        Path ledger = server().dataDir().resolve("ledger.json");
        // The replace only works if the ledger holds the exact text "Curr": 3200000 with that
        // spacing. If it does not match, nothing changes and the wait below times out.
        Files.writeString(ledger, Files.readString(ledger, StandardCharsets.UTF_8).replace("\"Curr\": 3200000", "\"Curr\": 3500000"));
        click(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.refresh_remainder_layout));
        // Waits on the shown entry before reading the view, since the refresh finishes off the
        // test's thread.
        waitFor(() -> G.shownPersons.get(0).remainder == 3500000);
        assertEquals("3,500,000 ریال (بد)", rowText(list, R.id.remainder));
        assertEquals("NOW", rowText(list, R.id.updateTime));
        // The balance is stored as a real number, so it reads back as 3500000.0.
        assertEquals("3500000.0", DatabaseManager.getInstance().getStringValueWhere("person", "ID", "2", "Remainder"));
    }
}
