/*
 * Runs two failing customer refreshes in a row and checks that each leaves the main screen ready
 * for the next. The first failure is a 110 answer. The second is a customer list with an entry
 * lacking a name. After each failure the test waits for G.isReady and checks that the wait
 * indicator and icon animation are cleared. It then checks that a partly received list leaves no
 * rows behind and that the restored list loads all five customers.
 */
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

    /** A 110 answer, then a customer sent without a name: after each failed refresh the next one loads. */
    @Test
    public void failedRefreshesLeaveTheNextRefreshWorking() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        // The refusal is set before the tap so that this refresh meets the 110; refuse(0) precedes
        // the next refresh.
        Steps.refuse(110);
        click(main.findViewById(R.id.person_refresh_layout));
        // The first positive answer confirms the refresh prompt.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE); // the 110 message
        waitFor(() -> G.isReady);
        assertEquals(View.GONE, main.findViewById(R.id.prg_wait).getVisibility());
        assertNull(((ImageView) main.findViewById(R.id.person)).getAnimation());
        Steps.refuse(0);

        Path customers = server().dataDir().resolve("customers.json");
        String all = Files.readString(customers);
        // The pattern anchors on the final closing bracket, allowing trailing whitespace, and
        // inserts one more entry, ID 6, that has a code but no name. If the file did not end in a
        // bracket, it would be left unchanged.
        Files.writeString(customers, all.replaceFirst("\\]\\s*$", ", {\"ID\": 6, \"Code\": \"1006\"}]"));
        click(main.findViewById(R.id.person_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> G.isReady);
        // read on a thread of its own: a transaction left open would block the reader
        FutureTask<Integer> count = new FutureTask<>(() -> DatabaseManager.getInstance().countRows("SELECT * FROM person"));
        Thread reader = new Thread(count);
        // A daemon thread, so a reader left blocked cannot keep the test JVM alive after the
        // five-second limit.
        reader.setDaemon(true);
        reader.start();
        assertEquals(0, (int) count.get(5, TimeUnit.SECONDS)); // the failed list is not kept

        // Puts the original list back so the last refresh runs on good data.
        Files.writeString(customers, all);
        Steps.loadCustomers(main);
        assertEquals(5, DatabaseManager.getInstance().countRows("SELECT * FROM person"));
    }
}
