/*
 * Starts the splash screen and delivers two storage-permission denials as the system would. The
 * first allows a rationale, so the app explains and asks again, and the second forbids one, so the
 * app shows the final message and then an exit dialog. deny clears the pending request, sets
 * whether a rationale may be shown, calls the result callback and returns the alert that opens.
 * The database is never prepared, and the exit button ends the process.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;

/** Job 2, denial: the app explains, asks again, and on a final denial offers only the exit. */
@RunWith(RobolectricTestRunner.class)
public class StorageDeniedTest {
    /**
     * The only permission asked for, passed back in each result.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Delivers a denial as the system does (which also ends the pending request). */
    private static AlertDialog deny(Activity splash, boolean mayAskAgain) throws ReflectiveOperationException {
        // Clears the activity's private pending-request flag so the app's next request counts as a
        // new one and not as overlapping the first.
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(splash, false);
        // Decides the branch: true leads to the explanation and a new request, false to the
        // final-denial message.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, mayAskAgain);
        // Reuses the last request's code so the activity matches the result to its own request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, ASKED,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Waits until an alert exists and is showing, as it may open after queued work runs.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void denialExplainsAsksAgainAndEndsInTheExitDialog() throws Exception {
        Activity splash = AppDriver.next(Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get());

        AlertDialog rationale = deny(splash, true);
        assertEquals("اخطار !", shadowOf(rationale).getTitle().toString());
        Object asked = shadowOf(splash).getLastRequestedPermission();
        AppDriver.click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        // A new request object means the app asked for the permission again.
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission()); // the system asks again

        AlertDialog refused = deny(splash, false);
        assertTrue(String.valueOf(shadowOf(refused).getMessage()), shadowOf(refused).getMessage().toString().startsWith("مجوز حافظه"));
        AppDriver.click(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        // Runs delayed work for 500 ms so the exit dialog that follows the refusal can open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(refused, exit);
        assertEquals("خروج", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // G.database is still null, since setup needs the permission.
        assertNull(G.database); // nothing was prepared
        // Only the exit button is offered, and pressing it must end the process.
        assertTrue(AppDriver.endsTheProcess(() -> AppDriver.click(exit.getButton(DialogInterface.BUTTON_POSITIVE))));
    }
}
