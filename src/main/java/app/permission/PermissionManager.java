/*
 * Runs runtime permission requests one at a time from a queue shared by all instances. An instance
 * only adds Request entries through chained register() calls, each tied to that instance's
 * activity. requestNext() takes the head and either runs onGranted at once or asks the system,
 * keeping the request in current until the activity forwards its result. Each call handles one
 * entry, so the next one starts only when something calls requestNext() again, typically from a
 * callback. lastGranted keeps the latest outcome for dispatchResults().
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Queues runtime permission requests. requestNext() runs onGranted at once for a permission
 * already held, else asks the system; the result (forwarded by the activity to
 * onRequestPermissionsResult) runs onGranted, onShowRationale (denied, may ask again) or
 * onPermanentlyDenied. dispatchResults() reports the outcome to the static listener.
 */
public class PermissionManager {
    /**
     * Results carrying any other code belong to other requests and are ignored.
     */
    private static final int REQUEST_CODE = 1001;

    public interface PermissionListener {
        void onGranted();

        void onDenied();
    }

    /**
     * Static, so it is shared by every instance; null makes dispatchResults do nothing.
     */
    public static PermissionListener listener;

    /**
     * Static, so requests registered from different activities share one first-in, first-out order
     * and outlive the instance that added them.
     */
    private static final ArrayList<Request> queue = new ArrayList<>();
    /**
     * The request waiting for a system answer; null when none is pending, which also makes a
     * result with nothing pending be ignored.
     */
    private static Request current;
    /**
     * Outcome of the most recently finished request only; it starts false, so dispatchResults
     * reports denied before any request has ended.
     */
    private static boolean lastGranted;

    private final Activity activity;

    private static class Request {
        /**
         * Kept per request because the queue is static; the permission check, the system prompt
         * and the rationale check all use the activity that registered it.
         */
        Activity activity;
        String permission;
        Runnable onGranted;
        Runnable onShowRationale;
        Runnable onPermanentlyDenied;
    }

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds to the end of the queue without asking yet; all three callbacks are run without null
     * checks, so each must be non-null.
     */
    public PermissionManager register(String permission, Runnable onGranted, Runnable onShowRationale, Runnable onPermanentlyDenied) {
        Request request = new Request();
        request.activity = activity;
        request.permission = permission;
        request.onGranted = onGranted;
        request.onShowRationale = onShowRationale;
        request.onPermanentlyDenied = onPermanentlyDenied;
        queue.add(request);
        return this;
    }

    public static void requestNext() {
        // An empty queue runs nothing and leaves lastGranted as it was.
        if (queue.isEmpty()) return;
        current = queue.remove(0);
        if (ContextCompat.checkSelfPermission(current.activity, current.permission) == PackageManager.PERMISSION_GRANTED) {
            lastGranted = true;
            // current is cleared before onGranted runs, so a callback that calls requestNext()
            // starts the next request without leftover state.
            Request done = current;
            current = null;
            done.onGranted.run();
        } else {
            // Asks for one permission; the answer arrives later in the activity's
            // onRequestPermissionsResult, which must pass it on to this class.
            ActivityCompat.requestPermissions(current.activity, new String[]{current.permission}, REQUEST_CODE);
        }
    }

    public static void dispatchResults() {
        if (listener == null) return;
        if (lastGranted) listener.onGranted();
        else listener.onDenied();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || current == null) return;
        Request done = current;
        // Cleared before any callback, so a callback may call requestNext() for the next queued
        // permission.
        current = null;
        // An empty grantResults, which the platform delivers when the prompt is interrupted,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            lastGranted = true;
            done.onGranted.run();
        } else {
            lastGranted = false;
            // shouldShowRequestPermissionRationale is true after a plain denial and false after
            // "don't ask again", which selects between the two denial callbacks.
            if (ActivityCompat.shouldShowRequestPermissionRationale(done.activity, done.permission)) {
                done.onShowRationale.run();
            } else {
                done.onPermanentlyDenied.run();
            }
        }
    }
}
