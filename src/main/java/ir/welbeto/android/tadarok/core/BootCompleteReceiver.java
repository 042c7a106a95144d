/*
 * Polls the get-data server for new private messages in the background and rearms itself with an
 * exact alarm each time it runs. onReceive first calls scheduleCheck, which also sets prefs and
 * activityManager for the later steps. It then skips the poll while a process is in the
 * foreground; otherwise loadPrefs and checkMessages run. A message Ref newer than the stored
 * lastRef posts a notification and, while an activity is shown, starts a chat sync. The alarm's
 * PendingIntent targets this class, which keeps the cycle going.
 */
package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.network.HttpPoster;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * زمان‌بندی و چک کردن دوره‌ای پیام‌های جدید سرور.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * Server address, port and login path segment, read from SharedPreferences by loadPrefs.
     */
    private String serverIp = "";
    private String serverPort = "";
    private String loginInfo = "";
    private SharedPreferences prefs;
    /**
     * Failed attempts of the current poll; at most two retries follow a first failure.
     */
    private int triesCount=0;
    /**
     * Seconds between polls, kept within 10 to 3600 by scheduleCheck.
     */
    private int checkTimeInterval=600;//seconds
    private ActivityManager activityManager;
    private NotificationManager notificationManager;
    private static BootCompleteReceiver instance;

    /**
     * prefs must already have been set by scheduleCheck.
     */
    private void loadPrefs() {
        serverIp = prefs.getString("serverIP_getData", "192.168.1.1");
        serverPort = prefs.getString("serverPort_getData", "91");
        loginInfo = prefs.getString("loginInfo", "XXX");
    }

    /**
     * Lazily creates one shared instance on first call.
     */
    public static BootCompleteReceiver getInstance() {
        if (instance == null) {
            instance = new BootCompleteReceiver();
        }
        return instance;
    }

    /**
     * Posts Action pms to the messages endpoint built from the loaded server, port and login info.
     */
    private void checkMessages(final Context context) {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("Action", "pms");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster api = new HttpPoster();
        api.setUrl("http://" + serverIp + ":" + serverPort + "/json/" + loginInfo + "/block/");
        api.setConnectTimeout(4.0f);
        api.setReadTimeout(4.0f);
        api.setOnlineCheck(true);
        api.setBody(messageJson);
        api.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        JSONArray pms = jsonObject.getJSONArray("PMS");
                        if (pms.length() > 0) {
                            // Only the last entry's Ref is compared with the stored lastRef, which
                            // is 0 when none is stored. With lastRef 40 and a last Ref of 42, one
                            // notification is shown and 42 is stored, so the next poll with the
                            // same list shows nothing.
                            if (prefs.getInt("lastRef", 0) < pms.getJSONObject(pms.length() - 1).getInt("Ref")) {
                                showNotification("New Message", context);

                                prefs.edit()
                                        .putInt("lastRef", pms.getJSONObject(pms.length() - 1).getInt("Ref"))
                                        .apply();

                                // sync only after a new message was found
                                try {
                                    // The sync runs only while an activity is shown, and any
                                    // exception from it is swallowed, so lastRef stays saved.
                                    if (G.currentActivity != null) {
                                        ChatSyncManager.getInstance().fetchNewMessages();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any reply, even one that fails to parse or has a nonzero errcode, ends the retry
                // cycle.
                triesCount = 0;
            }

            @Override
            public void onError(String message) {
                // Up to two retries follow, each after a 2-second sleep on the thread that
                // delivers the error; then the counter resets until the next alarm.
                if (triesCount < 2) {
                    triesCount++;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkMessages(context);
                } else {
                    triesCount = 0;
                }
            }
        });
        api.send();
    }

    /**
     * اجرای تسک چک کردن پیام‌های سرور با فاصله زمانی تنظیم‌شده.
     *
     * @param context  context برنامه
     */
    public void scheduleCheck(Context context) {
        // Also initializes activityManager and prefs, which onReceive and loadPrefs rely on.
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        prefs = context.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);

        try {
            // A stored interval under 10 is replaced by 600 and one over 3600 by 3600, and the
            // corrected value is written back, so 5 becomes 600 and 7200 becomes 3600.
            checkTimeInterval = prefs.getInt("checkMessageTimer", 600);
            if (checkTimeInterval < 10) {
                checkTimeInterval = 600;
                prefs.edit()
                        .putInt("checkMessageTimer", 600)
                        .apply();
            } else if (checkTimeInterval > 3600) {
                checkTimeInterval = 3600;
                prefs.edit()
                        .putInt("checkMessageTimer", 3600)
                        .apply();
            }
        } catch (Exception e) {
            checkTimeInterval = 600;
        }

        // The same intent, request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent each
        // time, so AlarmManager replaces the pending alarm instead of adding one. The alarm fires
        // the interval plus 2 seconds from now and wakes the device.
        Calendar nextTime = Calendar.getInstance();
        //Add timer interval seconds
        nextTime.add(Calendar.SECOND, checkTimeInterval);

        //AlarmIntent
        Intent sendIntent = new Intent(context, BootCompleteReceiver.class);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //PendingIntent
        PendingIntent pendAlarmIntent = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //AlarmManager
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Alarm Exact
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis() + 2000, pendAlarmIntent);
    }

    /**
     * @param message متنی که باید در notification نمایش داده شود
     * @param context context برنامه
     */
    public void showNotification(String message, Context context) {
        NotificationCompat.Builder builder;

        // The manager is looked up once and kept for later notifications.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Tadarok Message";
            String channelName = "Messages";
            // On Android O and later the channel is created only if it is missing; older versions
            // set high priority on the builder instead.
            if(notificationManager.getNotificationChannel(channelId) == null){
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Sample Message");
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(context, channelId);
            Intent openAppIntent;
            // Tapping opens MainActivity while an activity is shown, otherwise the splash
            // activity.
            if (G.currentActivity != null) {
                openAppIntent = new Intent(context, MainActivity.class);
            } else {
                openAppIntent = new Intent(context, SplashDelayTableActivity.class);
            }
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingOpenAppIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentText(message)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingOpenAppIntent)
                    .setTicker(message);
        } else {
            builder = new NotificationCompat.Builder(context);
            Intent openAppIntent;
            if (G.currentActivity != null) {
                openAppIntent = new Intent(context, MainActivity.class);
            } else {
                openAppIntent = new Intent(context, SplashDelayTableActivity.class);
            }
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingOpenAppIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentText(message)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingOpenAppIntent)
                    .setTicker(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        Notification notification = builder.build();

        // The fixed id 1002 makes a new message notification replace the previous one.
        notificationManager.notify(1002, notification);
    }

    @SuppressLint({"UnsafeProtectedBroadcastReceiver", "CommitPrefEdits"})
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Scheduling comes first so the next alarm is set even when this poll is skipped.
        scheduleCheck(context);

        // Any process reported as foreground skips the poll.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return;
            }
        }

        // Prefs are reread on each poll, so changed server settings take effect at the next alarm.
        loadPrefs();
        checkMessages(context);
    }
}
