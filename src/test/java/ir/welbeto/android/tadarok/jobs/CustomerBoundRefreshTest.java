/*
 * Logs in as a user bound to a single customer. It checks that the person refresh runs by itself
 * after login and stores only that customer, in memory and in the person table. It also checks
 * that the refresh tile ends up invisible, since there is nothing left to tap.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 11 for a customer-bound login: the person refresh runs by itself and brings that customer only. */
@RunWith(RobolectricTestRunner.class)
public class CustomerBoundRefreshTest {

    @Test
    public void customerBoundUserGetsItsOwnRowWithoutTapping() throws Exception {
        MainActivity main = loginAs("OMID", "1111");
        assertEquals(1, G.idp);
        // No click comes first: the refresh must start from login alone.
        waitFor(() -> G.persons.size() == 1);

        assertEquals(1, DatabaseManager.getInstance().countRows("SELECT * FROM person"));
        assertEquals("فروشگاه امید", G.persons.get(0).personName);
        // The tile may hide after the data arrives, so its visibility is waited for rather than
        // checked once.
        waitFor(() -> main.findViewById(R.id.person_refresh_layout).getVisibility() == View.INVISIBLE);
    }
}
