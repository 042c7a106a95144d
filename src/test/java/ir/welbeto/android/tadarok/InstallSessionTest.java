/*
 * Drives InstallApkSessionApi under Robolectric. The install tap must open exactly one
 * PackageInstaller session, which the test marks as succeeding. The test then fires the receiver
 * the screen registered for commit with a success status, and takes the started intent. That
 * intent is handed back to the same screen through newIntent, which must show the success toast.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.InstallApkSessionApi;

@RunWith(RobolectricTestRunner.class)
public class InstallSessionTest {

    /** The bundled APK goes into an installer session; the installer's answer comes back to the same screen and is shown. */
    @Test
    public void bundledApkIsCommittedAndTheResultShown() throws Exception {
        ActivityController<InstallApkSessionApi> screen = Robolectric.buildActivity(InstallApkSessionApi.class,
                new Intent(RuntimeEnvironment.getApplication(), InstallApkSessionApi.class)).setup();
        InstallApkSessionApi activity = screen.get();
        AppDriver.click(activity.findViewById(R.id.install));

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // setSessionSucceeds is the Robolectric shadow's hook for telling the fake installer how
        // the session ends.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        // the installer answers through the status receiver given to commit, filling in the status
        PendingIntent receiver = PendingIntent.getActivity(activity, 0, new Intent(activity, InstallApkSessionApi.class)
                .setAction("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED"), PendingIntent.FLAG_NO_CREATE);
        // The intent passed to send is filled into the stored one, so the started activity intent
        // carries EXTRA_STATUS.
        receiver.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Intent answer = shadowOf(activity).getNextStartedActivity();
        // -9 is only a default, so a missing extra makes the assertion fail.
        assertEquals(PackageInstaller.STATUS_SUCCESS, answer.getIntExtra(PackageInstaller.EXTRA_STATUS, -9));

        // the screen is singleTop, so the system hands the answer to the one on top
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, InstallApkSessionApi.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        // newIntent delivers the answer the way the system does for a singleTop screen already on
        // top, without creating a new one.
        screen.newIntent(answer);
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
    }
}
