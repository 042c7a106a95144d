package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.server;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 11 when the refresh fails: the main screen is usable again and the next refresh loads. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRefreshFailureTest {

    /** The company answers the refresh with 110: after its message the wait ends, and the next refresh loads. */
    @Test
    public void refreshAfterA110AnswerEndsTheWait() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        Steps.refuse(110);
        click(main.findViewById(R.id.person_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE); // the 110 message
        waitFor(() -> G.isReady);
        assertEquals(View.GONE, main.findViewById(R.id.prg_wait).getVisibility());
        assertNull(((ImageView) main.findViewById(R.id.person)).getAnimation());

        Steps.refuse(0);
        Steps.loadCustomers(main);
    }

    /** A customer sent without a name fails the refresh; the person table is usable and the next refresh loads. */
    @Test
    public void refreshWithANamelessCustomerLeavesThePersonTableUsable() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        Path customers = server().dataDir().resolve("customers.json");
        String all = Files.readString(customers);
        Files.writeString(customers, all.replaceFirst("\\]\\s*$", ", {\"ID\": 6, \"Code\": \"1006\"}]"));
        click(main.findViewById(R.id.person_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> G.isReady);

        Files.writeString(customers, all);
        Steps.loadCustomers(main);
        assertEquals(5, DatabaseManager.getInstance().countRows("SELECT * FROM person"));
    }
}
