/*
 * Logs in, waits for the call icon to show and taps it, then grants CALL_PHONE by hand through
 * Robolectric. The test picks the second contact from the list dialog and checks the ACTION_CALL
 * intent the activity started.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.alert;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.pick;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 39: the support call icon asks for CALL_PHONE, offers the login's contacts and dials the one picked. */
@RunWith(RobolectricTestRunner.class)
public class SupportCallTest {

    @Test
    public void callIconDialsThePickedContact() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        // The icon's visibility is waited for rather than checked at once, because it changes
        // after login.
        waitFor(() -> main.findViewById(R.id.call).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.websait).getVisibility()); // the server gives no website

        click(main.findViewById(R.id.call));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric records the permission request but does not answer it, so the result is
        // delivered with the recorded request code.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> alert() != null && alert().getListView() != null);
        assertEquals(2, alert().getListView().getAdapter().getCount());
        // Index 1 is the second of the two contacts; its number becomes the tel: data checked
        // below.
        pick(1);

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02100000002", call.getDataString());
    }
}
