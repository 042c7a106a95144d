/*
 * Walks the app through its real screens under Robolectric. launch starts the launcher screen and
 * follows it to the splash, grants storage and waits for the login dialog. useServerPort rewrites
 * the server settings before login, and typeLogin and next then reach the main screen. Everything
 * runs on the paused main looper, so each step idles it, and waitFor keeps polling while
 * background threads reply. One StandInServer, kept in a static field, is shared by all tests in
 * the JVM.
 */
package ir.welbeto.android.tadarok;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;
import standin.StandInServer;

/** Drives the app as a user does: launcher, storage grant, login dialog, screens it opens. */
public final class AppDriver {
    private static StandInServer server;

    private AppDriver() {
    }

    /** The stand-in company server, started once per test JVM. */
    public static StandInServer server() throws IOException {
        // Port 0 lets the system pick a free port, and port() later reports the one chosen. The
        // server is kept for the JVM's lifetime and never stopped here.
        if (server == null) {
            server = StandInServer.start(0);
        }
        return server;
    }

    /** Runs the main looper until the condition holds (background replies post to it). */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second deadline is counted from the call. The condition is tested before each
        // idle, so one that already holds returns after a single final idle.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their replies before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever was posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the given one opened last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // A one-element array lets the lambda hand the intent out. getNextStartedActivity removes
        // the intent it returns, so each start is consumed once.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // An intent with no component names no class to build, so it is refused.
        if (started[0].getComponent() == null) {
            throw new AssertionError("not a screen: " + started[0]);
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            // setup() takes the new activity through create, start and resume.
            return Robolectric.buildActivity(cls, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the app from the launcher and grants storage when asked; returns the splash screen. */
    public static Activity launch() {
        // The launcher screen only forwards to the splash screen, which next builds.
        Activity first = Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get();
        Activity splash = next(first);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant is made on the shadow application so later permission checks pass. The result
        // is then delivered by hand, using the request code the splash last asked with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        waitFor(() -> loginDialog() != null);
        return splash;
    }

    public static Dialog loginDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog counts as the login dialog only if it holds the btnOk view; any other
        // dialog gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnOk) != null ? dialog : null;
    }

    /** Points the server settings at the stand-in, as the manual server settings save them. */
    public static void useStandIn() throws IOException {
        useServerPort(server().port());
    }

    /** Points the server settings at 127.0.0.1 on the given port. */
    public static void useServerPort(int serverPort) {
        String port = String.valueOf(serverPort);
        DatabaseManager db = DatabaseManager.getInstance();
        // Both directions, sendData and getData, get the same address and port.
        for (String kind : new String[]{"sendData", "getData"}) {
            db.update("setting", new String[]{"settingValue"}, new Object[]{"127.0.0.1"}, "settingName='serverIP_" + kind + "'");
            db.update("setting", new String[]{"settingValue"}, new Object[]{port}, "settingName='serverPort_" + kind + "'");
        }
        // This runs after both updates, so initSettings works from the new rows.
        ir.welbeto.android.tadarok.core.AppUpdateManager.getInstance().initSettings(false);
    }

    /** Types user and password into the login dialog and presses OK. */
    public static void typeLogin(String user, String password) {
        // The login dialog must be showing; otherwise loginDialog gives null and the next line
        // throws.
        Dialog dialog = loginDialog();
        ((EditText) dialog.findViewById(R.id.userName)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        click(dialog.findViewById(R.id.btnOk));
    }

    public static void click(View view) {
        // Idling after the click runs the work the click posted to the main looper.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and logs in through the login dialog; returns the main screen. */
    public static ir.welbeto.android.tadarok.view.activity.MainActivity loginAs(String user, String password) throws IOException {
        Activity splash = launch();
        // The settings are pointed at the server after launch and before the login is sent, so the
        // login request reaches StandInServer.
        useStandIn();
        typeLogin(user, password);
        return next(splash);
    }

    /** The alert dialog shown last (confirmations, messages, list choices), or null. */
    public static android.app.AlertDialog alert() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so the isShowing check makes a closed dialog
        // read as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public static void answer(int which) {
        waitFor(() -> alert() != null);
        // The wait guarantees alert() is non-null here, so getButton is not called on null.
        click(alert().getButton(which));
    }

    /** Runs the action with System.exit blocked; true when the action tried to end the process. */
    @SuppressWarnings("removal")
    public static boolean endsTheProcess(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        boolean[] exited = {false};
        // The replacement manager records any System.exit call and then throws, which unwinds the
        // action instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("the process would end here");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            // The manager is restored in finally, so later tests run under the previous one even
            // if the action throws something else.
            System.setSecurityManager(before);
        }
        return exited[0];
    }

    /** Picks the item at index in the list dialog shown last. */
    public static void pick(int index) {
        // The wait requires a showing alert that has a list, so a plain confirmation is never
        // picked from.
        waitFor(() -> alert() != null && alert().getListView() != null);
        // clickOnItem acts on the list entry, and idling afterwards runs what the choice posted.
        shadowOf(alert()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
