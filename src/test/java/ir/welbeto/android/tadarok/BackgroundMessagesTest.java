/*
 * Follows a new chat message through the background path. After login, the main screen has
 * scheduled an alarm whose PendingIntent targets BootCompleteReceiver. The test then makes the
 * app's process look cached, has a new message waiting for the logged-in user and fires the alarm.
 * It expects exactly one notification, whose tap starts MainActivity.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ir.welbeto.android.tadarok.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMessagesTest {

    /** Main schedules the alarm; with the app behind, the alarm's check finds REZA's new message and notifies; the tap opens the app. */
    @Test
    public void alarmWhileInBackgroundNotifiesANewMessage() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        // Waiting for the first poll's record lets the main screen finish its start-up work before
        // the alarm is read.
        AppDriver.waitFor(() -> !ChatTest.chat("msg", "ref=1").isEmpty()); // the foreground poll
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm takes the alarm off the shadow's list, which the check after the
        // notification depends on.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ir.welbeto.android.tadarok.core.BootCompleteReceiver", fired.getComponent().getClassName());

        // The shadow's process list is replaced by one entry for this package marked
        // IMPORTANCE_CACHED, so a check of running processes finds the app in the background.
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(behind));
        ChatTest.asReza(new JSONObject().put("Action", "pm").put("Text", "کجایی؟").put("To", "ALI").put("BlockTag", "9"));

        // Sending the PendingIntent delivers the saved broadcast just as the alarm would.
        alarm.operation.send();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New Message", shadowOf(n).getContentText().toString());
        // The first alarm was consumed above, so a non-null result here means handling the alarm
        // scheduled another.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        // Sending the content intent acts as the user's tap; the activity it starts is read from
        // the shadow application.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
