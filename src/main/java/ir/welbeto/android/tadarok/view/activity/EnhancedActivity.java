/*
 * Base activity for these screens. onCreate installs a CrashHandler as the default
 * uncaught-exception handler unless one is already set, locks the screen to portrait and sets a VM
 * policy. It then fills public fields that subclasses use directly: the action bar and the
 * AppUpdateManager, ServerClient and DatabaseManager singletons. onPause cancels the request in
 * the static pendingRequest and resets it to -1. onResume records the activity in
 * G.currentActivity.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseManager;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppUpdateManager;
import ir.welbeto.android.tadarok.core.ServerClient;
import ir.welbeto.android.tadarok.helper.utils.CrashHandler;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class EnhancedActivity extends AppCompatActivity {
    public ActionBar actionBar;
    public ServerClient connectionManager;
    public AppUpdateManager updateManager;

    public DatabaseManager database;

    /**
     * Static, so one pending request id is shared by every subclass. -1 means nothing is pending,
     * and a byte limits ids to -128..127.
     */
    public static byte pendingRequest = -1;

    /** Called when the activity is first created. */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        //setting up exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            // The instanceof check means the handler is set only once per process, rather than
            // wrapped again for every new activity.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(G.errDir,
                            "http://crashreports.example/index/errLog/"));
        }

        AppUtils.setActivityState(this, 0);
        // Portrait is requested before super.onCreate runs.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // initializing the update manager and the server client
        updateManager = AppUpdateManager.getInstance();
        connectionManager = ServerClient.getInstance();

        actionBar = getSupportActionBar();

        // setup the action bar
        AppUtils.setupActionBar(actionBar);

        // initializing the local database
        database = DatabaseManager.getInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels first and resets afterwards, so the id passed in is the pending one. The reset
        // to -1 keeps the same id from being cancelled on the next pause.
        AppUtils.cancelRequest(pendingRequest);
        pendingRequest = -1;
    }

    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
    }
}
