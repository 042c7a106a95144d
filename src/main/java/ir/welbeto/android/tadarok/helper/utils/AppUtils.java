/*
 * Collects the static helpers the screens call: opening and recreating activities, dialogs and
 * toasts, small view animations, number, date and text formatting, server addresses and URLs,
 * stored-value encoding, hashing, device information and file moves. Most UI helpers act on
 * G.currentActivity, which setActivityState sets, and hand their work to runOnUiThread or
 * G.mainHandler, so callers may invoke them from worker threads such as HttpPoster's. Dialog
 * helpers take the callback interfaces declared here and pass the Dialog back, so the caller
 * decides when it closes. servers is the one piece of static state, rebuilt by parseServerList.
 */
package ir.welbeto.android.tadarok.helper.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.crypto.Sha1Hasher;
import app.model.StyleConfig;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/**
 * Static helpers for the screens: dialogs, toasts, opening screens, formatting, the server
 * addresses and the stored login encoding.
 */
public class AppUtils {

    /**
     * One action per row of showListDialog, run when that row is tapped.
     */
    public interface ItemAction {
        void run();
    }

    /**
     * checked is false from the negative button and true from the positive one; the dialog is
     * passed so the listener can dismiss it.
     */
    public interface ChoiceListener {
        void onChoice(boolean checked, Dialog dialog);
    }

    /**
     * showInputDialog only ever calls onSubmit, always with isChecked false and a dialog that is
     * already dismissed.
     */
    public interface TextDialogCallback {
        void onSubmit(String text, boolean isChecked, Dialog dialog);

        void onSubmitValues(String text, String amount, boolean isSale, Dialog dialog);
    }

    /**
     * showValueDialog passes the quantity text, the description text (confirm only) and the offer
     * box state as manual.
     */
    public interface ValueDialogCallback {
        void onConfirm(String input, String extra, boolean manual, Dialog dialog);

        void onCancel(String input, boolean manual, Dialog dialog);
    }

    /** Servers from the "Servers" setting, each {ip, port, save}. */
    public static final ArrayList<String[]> servers = new ArrayList<>();

    // ---- time ----

    public static long now() {
        // Wall-clock milliseconds since the epoch; getDate adds its day offsets to this.
        return System.currentTimeMillis();
    }

    // ---- screens ----

    /**
     * Opens cls from the current activity. mode: 2 and 3 open it on top of the current screen;
     * 0, 1, 4 and 5 (back to / jump to a screen) also finish the current one.
     */
    public static void openActivity(Class<?> cls, int mode) {
        openActivity(cls, mode, null, null);
    }

    public static void openActivity(Class<?> cls, int mode, String[] keys, Object[] values) {
        // G.currentActivity must already be set by setActivityState, or the intent and the UI post
        // fail on a null activity.
        Activity activity = G.currentActivity;
        Intent intent = new Intent(activity, cls);
        // CLEAR_TOP: when cls is already in the back stack, the screens above it are closed and it
        // comes forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (keys != null) {
            // keys and values are matched by index, so values must be at least as long as keys.
            for (int i = 0; i < keys.length; i++) putExtra(intent, keys[i], values[i]);
        }
        // Start, transition and finish run together on the UI thread, so the fade applies to this
        // switch and finish follows the start.
        activity.runOnUiThread(() -> {
            activity.startActivity(intent);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Example: mode 2 keeps the current screen under the new one, while mode 4 finishes
            // it, so Back does not return there.
            if (mode != 2 && mode != 3) activity.finish();
        });
    }

    private static void putExtra(Intent intent, String key, Object value) {
        // Tested in this order, so String and each boxed primitive keep their exact extra type;
        // other Serializable values such as StyleConfig or UserData go as Serializable, anything
        // else as its toString text, and null adds nothing.
        if (value instanceof String) intent.putExtra(key, (String) value);
        else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        else if (value instanceof Byte) intent.putExtra(key, (Byte) value);
        else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        else if (value instanceof Long) intent.putExtra(key, (Long) value);
        else if (value instanceof Float) intent.putExtra(key, (Float) value);
        else if (value instanceof Double) intent.putExtra(key, (Double) value);
        else if (value instanceof java.io.Serializable) intent.putExtra(key, (java.io.Serializable) value);
        else if (value != null) intent.putExtra(key, String.valueOf(value));
    }

    /** An extra of the current activity's intent, or null. */
    public static Object getExtra(String key) {
        Intent intent = G.currentActivity.getIntent();
        // getExtras() is null when the intent has no extras, which then gives null just as a
        // missing key does.
        return intent.getExtras() == null ? null : intent.getExtras().get(key);
    }

    /** Shows the current report screen again with the rows just loaded (its onResume rebuilds the list). */
    public static void reloadReport() {
        recreateActivity();
    }

    /** Main screen as a fresh task. */
    public static void openMainScreen() {
        Activity activity = G.currentActivity;
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every screen in the task, so Back from the main screen
        // leaves the app rather than returning to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }

    public static void recreateActivity() {
        Activity activity = G.currentActivity;
        // recreate must run on the UI thread; the activity is rebuilt with its current intent.
        activity.runOnUiThread(activity::recreate);
    }

    public static void exitApp() {
        // Moves the task to the background first so the screen leaves the foreground, then ends
        // the process; nothing after this call runs.
        G.currentActivity.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /** Called before super.onCreate, so the screen being created is the current one from the start. */
    public static void setActivityState(Activity activity, int state) {
        // Every later dialog, screen switch and getExtra call targets the activity set here.
        G.currentActivity = activity;
    }

    /** No request is tracked in this app: pendingRequest stays -1, so there is nothing to cancel. */
    public static void cancelRequest(byte requestId) {
    }

    public static boolean isActive(Activity activity) {
        // false for null, finishing or destroyed activities, so a late callback can check before
        // touching the screen.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Title shown as a custom TextView, so screens can read it back with getCustomView(). */
    public static void setupActionBar(ActionBar actionBar) {
        // A screen without an action bar passes null and nothing changes.
        if (actionBar == null) return;
        TextView title = new TextView(actionBar.getThemedContext());
        // Copies the title already set, so set it before this call; with the built-in title
        // disabled, a later setTitle does not show.
        title.setText(actionBar.getTitle());
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Falls back to the default typeface when G.boldTypeface is not loaded.
        if (G.boldTypeface != null) title.setTypeface(G.boldTypeface);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(title);
    }

    // ---- dialogs and toasts ----

    public static void showMessage(String title, String message, String button) {
        showMessage(title, message, button, null);
    }

    /** One-button dialog; the listener (may be null) runs on the button. */
    public static void showMessage(String title, String message, String button, DialogInterface.OnClickListener listener) {
        Activity activity = G.currentActivity;
        // Built and shown on the UI thread, so it may be called from a worker thread; only the
        // button closes it, and a null listener just closes it.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, listener)
                .show());
    }

    /** Two-button dialog. */
    public static void showConfirmDialog(String title, String message, String negative, String positive,
                                         DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive) {
        Activity activity = G.currentActivity;
        // Either button runs its listener and then closes the dialog; Back and taps outside do
        // nothing.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negative, onNegative)
                .setPositiveButton(positive, onPositive)
                .show());
    }

    /** Two-button dialog that stays open until a listener cancels it. */
    public static void showChoiceDialog(String title, String message, String negative, String positive,
                                        ChoiceListener onNegative, ChoiceListener onPositive) {
        Activity activity = G.currentActivity;
        activity.runOnUiThread(() -> {
            // Builder listeners always dismiss, so the buttons are added with null and given their
            // real listeners below.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(negative, null)
                    .setPositiveButton(positive, null)
                    .show();
            // getButton returns the views only after show(), which is why the listeners are set
            // here; these never dismiss, so the dialog stays until a ChoiceListener closes it.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> onNegative.onChoice(false, dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onPositive.onChoice(true, dialog));
        });
    }

    public static void showListDialog(String[] items, ItemAction[] actions) {
        Activity activity = G.currentActivity;
        // which is the tapped row's index, so actions needs an entry for every item; the dialog
        // closes after the tap.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setItems(items, (dialog, which) -> actions[which].run())
                .show());
    }

    /** Text prompt (layout with edt_value, txt_description, btnOk, btnCancel); OK hands the text to onSubmit. */
    public static void showInputDialog(String title, int layout, TextDialogCallback onOk, TextDialogCallback onOther) {
        Activity activity = G.currentActivity;
        activity.runOnUiThread(() -> {
            // The layout must contain edt_value, txt_description, btnOk and btnCancel, or the
            // lookups return null and setup fails.
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            EditText input = dialog.findViewById(R.id.edt_value);
            TextView titleView = dialog.findViewById(R.id.txt_description);
            Button ok = dialog.findViewById(R.id.btnOk);
            Button cancel = dialog.findViewById(R.id.btnCancel);
            titleView.setText(title);
            ok.setOnClickListener(v -> {
                // Dismissed before onSubmit, so the callback receives a closed dialog;
                // String.valueOf turns the Editable into plain text.
                dialog.dismiss();
                onOk.onSubmit(String.valueOf(input.getText()), false, dialog);
            });
            // Cancel only closes the dialog; no callback is told.
            cancel.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        });
    }

    /**
     * Quantity dialog for a stock item (layout get_value_by_dialog): quantity, description and the
     * offer box (shown when G.activeOffer). OK goes to onOk, OK-and-continue to onOkAndContinue;
     * they close the dialog themselves. Cancel closes it and tells onOk.
     */
    public static void showValueDialog(StyleConfig item, int layout, ValueDialogCallback onOk, ValueDialogCallback onOkAndContinue) {
        Activity activity = G.currentActivity;
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            EditText input = dialog.findViewById(R.id.edt_value);
            EditText description = dialog.findViewById(R.id.stockDescription);
            TextView title = dialog.findViewById(R.id.txt_description);
            View offLayout = dialog.findViewById(R.id.layout_off);
            CheckBox offBox = dialog.findViewById(R.id.checkBox_off);
            Button ok = dialog.findViewById(R.id.btnOk);
            Button okAndContinue = dialog.findViewById(R.id.btnOkAndContinue);
            Button cancel = dialog.findViewById(R.id.btnCancel);
            // INVISIBLE rather than GONE keeps the offer row's space, so the layout keeps its
            // height.
            if (!G.activeOffer) offLayout.setVisibility(View.INVISIBLE);
            title.setText(item.name + " :");
            // units of the stock row: base unit (ratio 1) and side units; the pick sets selectedUnitRatio
            ArrayList<String> units = new ArrayList<>();
            ArrayList<Float> ratios = new ArrayList<>();
            // The stock id is bound as a query parameter; the read runs on the UI thread inside
            // this post.
            Cursor row = G.database.rawQuery("SELECT * FROM stock WHERE ID=?", new String[]{String.valueOf(item.stockId)});
            if (row.moveToNext()) {
                // Each pair is a unit column and its ratio column; the base unit has no ratio
                // column and counts 1. Null or empty unit names are skipped, so list positions
                // need not match side unit numbers.
                for (String[] unit : new String[][]{{"UnitName", null}, {"SideUnit1", "Ratio1"}, {"SideUnit2", "Ratio2"}, {"SideUnit3", "Ratio3"}}) {
                    String label = row.getString(row.getColumnIndex(unit[0]));
                    if (label == null || label.isEmpty()) continue;
                    // parseNumber gives 0 for a null or unreadable ratio.
                    float ratio = unit[1] == null ? 1f : parseNumber(row.getString(row.getColumnIndex(unit[1])));
                    units.add(label);
                    // A negative ratio stands for a divisor: -4 becomes 1/4 = 0.25, while 4 stays
                    // 4 and 0 stays 0.
                    ratios.add(ratio < 0 ? 1 / -ratio : ratio);
                }
            }
            // Closed before the dialog shows; everything needed was copied into units and ratios.
            row.close();
            Spinner spinner = dialog.findViewById(R.id.spinner);
            ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(activity, R.layout.spinner_text, units);
            unitAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinner.setAdapter(unitAdapter);
            // With one unit or none the spinner is disabled, since there is nothing to choose.
            spinner.setEnabled(units.size() > 1);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Writes straight into item, so the pick stays on the caller's object even
                    // when the dialog is cancelled.
                    item.selectedUnitIndex = position;
                    item.selectedUnitRatio = ratios.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // the menu's "side unit as default" (replaceUnitFirstBySecond) starts the pick on side unit 1
            if (item.selectedUnitIndex < units.size()) spinner.setSelection(G.replaceUnitFirstBySecond && units.size() > 1 ? 1 : item.selectedUnitIndex);
            // OK and OK-and-continue do not dismiss; their callbacks decide whether the dialog
            // closes.
            ok.setOnClickListener(v -> onOk.onConfirm(String.valueOf(input.getText()), String.valueOf(description.getText()), offBox.isChecked(), dialog));
            okAndContinue.setOnClickListener(v -> onOkAndContinue.onConfirm(String.valueOf(input.getText()), String.valueOf(description.getText()), offBox.isChecked(), dialog));
            cancel.setOnClickListener(v -> {
                // Dismissed first; the first callback's onCancel then gets the typed text and the
                // offer state.
                dialog.dismiss();
                onOk.onCancel(String.valueOf(input.getText()), offBox.isChecked(), dialog);
            });
            // Focus goes to the quantity field before the dialog is shown.
            input.requestFocus();
            dialog.show();
        });
    }

    public static void showToast(String message, boolean longDuration) {
        // Posted through G.mainHandler with G.appContext, so a toast works from any thread and
        // without a current activity.
        G.mainHandler.post(() -> Toast.makeText(G.appContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    // ---- views ----

    public static void applyBackground(View view, int drawable) {
        view.setBackgroundResource(drawable);
    }

    /** Fades the view in over ms milliseconds. */
    public static void show(View view, int ms) {
        // Alpha is zeroed before the view becomes visible, so it does not flash fully opaque for a
        // frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ms).start();
    }

    /** Fades the view out over ms milliseconds, then hides it. */
    public static void hide(View view, int ms) {
        // GONE is set only when the fade ends, so the view keeps its space meanwhile; a fade
        // cancelled by another animate() call skips that end action.
        view.animate().alpha(0f).setDuration(ms).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /** Endless rotation, until stopRotation. */
    public static void startRotation(View view) {
        view.startAnimation(rotation(Animation.INFINITE));
    }

    public static void stopRotation(View view) {
        view.clearAnimation();
    }

    /** One turn. */
    public static void animateRefresh(View view) {
        // Repeat count 0 plays the one-second turn once.
        view.startAnimation(rotation(0));
    }

    private static Animation rotation(int repeatCount) {
        // Pivot at half the view's width and height, so it spins about its centre: 360 degrees per
        // second at a constant speed.
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(repeatCount);
        return animation;
    }

    public static void setupRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        // Vertical list, with the current activity as context.
        recyclerView.setLayoutManager(new LinearLayoutManager(G.currentActivity));
        recyclerView.setAdapter(adapter);
    }

    /** Scrolls to the last item. */
    public static void scrollList(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        // Skipped for an empty list, where count - 1 would be -1.
        if (adapter.getItemCount() > 0) recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /** notifyDataSetChanged on the UI thread; a null adapter (screen not open) is skipped. */
    public static void refreshAdapter(RecyclerView.Adapter<?> adapter) {
        if (adapter == null) return;
        // Posted, not called, so the refresh runs on the main thread even when the data changed on
        // a worker thread.
        G.mainHandler.post(adapter::notifyDataSetChanged);
    }

    /** Sets the text, and hides the view when the text is empty. */
    public static void setDescription(TextView view, String text) {
        view.setText(text);
        // Whitespace-only text also hides the view, though the text is still set.
        view.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static int getScreenWidth() {
        return G.appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, then 28.
        return Math.round(dp * G.appContext.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(float px) {
        // No rounding, so the result may be fractional.
        return px / G.appContext.getResources().getDisplayMetrics().density;
    }

    /** Draws the person line, the item list and the total into one image and offers it to share. */
    public static void shareFactor(TextView person, RecyclerView list, TextView total) {
        // Width comes from the list and height stacks all three views; all must be laid out, since
        // a zero width or height makes createBitmap throw.
        int width = list.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, person.getHeight() + list.getHeight() + total.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill first, because the views may have transparent backgrounds and JPEG has no
        // alpha.
        canvas.drawColor(Color.WHITE);
        person.draw(canvas);
        // Each translate moves the origin down by the height just drawn, stacking person, list and
        // total.
        canvas.translate(0, person.getHeight());
        list.draw(canvas);
        canvas.translate(0, list.getHeight());
        total.draw(canvas);
        // Same file name on every call, so each share overwrites the previous image.
        File file = new File(G.otherDir, "factor.jpg");
        saveBitmap(bitmap, file);
        // The file is offered through a FileProvider content URI; G.otherDir must be among the
        // provider's configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(G.appContext, "ir.welbeto.android.TadarokApp.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with the system's default heading.
        G.currentActivity.startActivity(Intent.createChooser(intent, null));
    }

    // ---- formatting and parsing ----

    /** Grouped number with at most two decimals, e.g. 1234567.5 gives "1,234,567.5". */
    public static String formatNumber(double value) {
        // US symbols fix the separators to ',' and '.' whatever the device locale; trailing zeros
        // drop, so 2.50 gives "2.5", and rounding is half-even, so 0.125 gives "0.12".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatNumber(String value) {
        // Text that is not a number throws NumberFormatException; null throws
        // NullPointerException.
        return formatNumber(Double.parseDouble(value));
    }

    /** Number, then the unit when one is given. */
    public static String formatPrice(float value, String unit) {
        // A null unit gives the number alone, with no trailing space.
        return formatNumber(value) + (unit == null ? "" : " " + unit);
    }

    /** Jalali date yyyy-MM-dd. */
    public static String formatDate(long millis) {
        // Calendar uses the device time zone, so the day is the local day of millis.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        JalaliDate date = new JalaliDate();
        // Calendar months run 0 to 11, hence + 1 to pass the month as 1 to 12.
        date.setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        return date.toString();
    }

    /** Jalali date of today plus dayOffset days. */
    public static String getDate(int dayOffset) {
        // A day is 86,400,000 ms; the L suffix makes the product long, so -1 gives yesterday and
        // large offsets do not overflow int.
        return formatDate(now() + dayOffset * 86400000L);
    }

    /** Time of day with the pattern, HH:mm:ss when the pattern is null. */
    public static String formatTime(long millis, String pattern) {
        // A new formatter on each call; Locale.US keeps ASCII digits, so 13:05:09 prints that way
        // under the default pattern.
        return new SimpleDateFormat(pattern == null ? "HH:mm:ss" : pattern, Locale.US).format(new Date(millis));
    }

    /** Jalali date, a space, then the time (formatTime). */
    public static String formatDateTime(long millis, String pattern) {
        return formatDate(millis) + " " + formatTime(millis, pattern);
    }

    /** Persian ye/kaf to their Arabic forms and Persian digits to ASCII, as the stored data uses. */
    public static String normalizeText(String text) {
        text = text.replace('\u06cc', '\u064a').replace('\u06a9', '\u0643');
        // Walks the ten Persian digit code points; each becomes '0' plus its distance from the
        // first, so the fourth becomes '3'.
        for (char d = '\u06f0'; d <= '\u06f9'; d++) text = text.replace(d, (char) ('0' + (d - '\u06f0')));
        return text;
    }

    /** 0 when the text is not a number. */
    public static int parseInt(String text) {
        try {
            // trim lets " 12 " parse; null, empty text, decimals such as "1.5" and values outside
            // the int range all give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 0 when the text is not a number. */
    public static float parseNumber(String text) {
        try {
            // Accepts decimals and exponents such as "1e3"; null or bad text gives 0, so a real 0
            // and a failure look the same.
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    /** The digits of a version string as one number, e.g. "1399.02.03.98" gives 1399020398. */
    public static long parseVersion(String version) {
        // Only the digit sequence counts: "2.10" and "21.0" both give 210; more than 18 digits can
        // exceed the long range and make parseLong throw.
        String digits = version.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static boolean isFilled(String text) {
        // Whitespace-only text counts as empty.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isValidUrl(String text) {
        // matches() needs the whole text to be a URL, not just contain one.
        return text != null && Patterns.WEB_URL.matcher(text).matches();
    }

    // ---- server ----

    /** "ip:port" of the server data is sent to (settings serverIP_sendData / serverPort_sendData). */
    public static String getServerAddress() {
        return G.sendServerIp + ":" + G.sendServerPort;
    }

    /** "ip:port" of the server data is fetched from (settings serverIP_getData / serverPort_getData). */
    public static String getHost() {
        return G.dataServerIp + ":" + G.dataServerPort;
    }

    /**
     * http(s)://host + path; the first field list goes to "?fields=", a second one to "&ids=",
     * each comma separated.
     */
    public static String buildUrl(boolean https, String host, String path, String[]... fieldSets) {
        // Example: buildUrl(false, "h:80", "/p", {"a","b"}, {"1"}) gives the host and path
        // followed by ?fields=a,b&ids=1; field sets past the second are ignored and values are not
        // URL-encoded.
        StringBuilder url = new StringBuilder(https ? "https://" : "http://").append(host).append(path);
        String[] names = {"fields", "ids"};
        for (int i = 0; i < fieldSets.length && i < names.length; i++) {
            url.append(i == 0 ? '?' : '&').append(names[i]).append('=').append(String.join(",", fieldSets[i]));
        }
        return url.toString();
    }

    /** The value as text, "" when the key is missing. */
    public static String getJsonString(JSONObject json, String key) {
        // Numbers and booleans come back as their text, so 5 gives "5".
        return json.optString(key, "");
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        // null when the key is missing or its value is not an array.
        return json.optJSONArray(key);
    }

    /** Stored login values are kept as Base64 of their UTF-8 bytes. */
    public static String encodeValue(String value) {
        // NO_WRAP keeps the result on one line; decodeValue reverses it exactly.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeValue(String value) {
        // Text that is not valid Base64 throws IllegalArgumentException.
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** Hex SHA-1 (lower case) of the UTF-8 text; used for the login token. */
    public static String hash(String text) {
        try {
            return Sha1Hasher.sha1(text);
        } catch (Exception e) {
            // SHA-1 and UTF-8 always exist on the platform, so Sha1Hasher's checked exceptions are
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Hex SHA-1 (lower case) of the app's first signing certificate, "" when none is found. */
    public static String signatureOf(PackageInfo packageInfo) {
        try {
            // The package is looked up again with GET_SIGNATURES, because the PackageInfo passed
            // in need not carry signatures.
            Signature[] signatures = G.appContext.getPackageManager()
                    .getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return "";
            // Only the first certificate is hashed, over the encoded bytes toByteArray returns.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown package name, also gives "".
            return "";
        }
    }

    // ---- device ----

    public static String getVersionName(PackageInfo packageInfo) {
        return packageInfo.versionName;
    }

    public static String getVersionCode(PackageInfo packageInfo) {
        // The int versionCode turned into text.
        return String.valueOf(packageInfo.versionCode);
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getIpAddress(WifiManager wifiManager) {
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    // ---- files ----

    public static void createDirectory(String path) {
        // Creates missing parent folders as well; an existing folder is left as it is.
        new File(path).mkdirs();
    }

    /** Moves fromDir + name to toDir + name (name starts with "/"), if it exists. */
    public static void transferFile(String fromDir, String name, String toDir) {
        File from = new File(fromDir + name);
        // Example: fromDir "/a", name "/x.db", toDir "/b" moves /a/x.db to /b/x.db; a missing
        // source does nothing.
        if (from.exists()) from.renameTo(new File(toDir + name));
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; try-with-resources closes the stream, and errors are printed
            // rather than thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Parses the "Servers" setting "ip,port,save-ip,port,save-..." into servers. */
    public static void parseServerList(String list) {
        // Cleared first, so a null or empty setting leaves no servers.
        servers.clear();
        if (list == null || list.isEmpty()) return;
        // Example: "a,1,x-b,2,y" gives {a, 1, x} and {b, 2, y}; a part with fewer commas gives a
        // shorter array.
        for (String server : list.split("-")) servers.add(server.split(","));
    }

    // ---- log ----

    public static void log(Object message) {
        // String.valueOf lets a null message log as "null".
        Log.d("Tadarok", String.valueOf(message));
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
