/*
 * Logs in, reopens the login dialog from the account icon and cancels to go offline. It then
 * backdates the LastLoginTime setting past G.allowedOfflineHours and checks that the dialog no
 * longer offers Cancel. The test rewrites the setting row directly instead of waiting out the
 * hours.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 5: "Cancel" enters offline only within the allowed offline hours since the last login. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEntryTest {

    @Test
    public void cancelGoesOfflineOnlyWithinTheAllowedHours() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        ImageView account = main.findViewById(R.id.account);

        AppDriver.click(account); // the account icon reopens the login dialog
        View cancel = AppDriver.loginDialog().findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        AppDriver.click(cancel);
        assertFalse(G.onlineMode);
        // The icon switches to the account_off drawable asynchronously, so the test polls for it
        // instead of asserting at once.
        AppDriver.waitFor(() -> shadowOf(account.getDrawable()).getCreatedFromResId() == R.drawable.account_off);

        // One hour beyond the allowed window, in milliseconds; with 24 allowed hours this is now
        // minus 25 × 3600000.
        long lastLogin = AppUtils.now() - (G.allowedOfflineHours + 1) * 3600000L;
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{lastLogin}, "settingName='LastLoginTime'");
        AppDriver.click(account);
        // Outside the window Cancel is hidden, so logging in is the only way past the dialog.
        assertEquals(View.GONE, AppDriver.loginDialog().findViewById(R.id.btnCancel).getVisibility());
    }
}
