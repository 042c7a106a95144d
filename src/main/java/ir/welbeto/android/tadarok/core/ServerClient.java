/*
 * Runs the server login flow and its dialogs. The login dialog turns typed credentials into a
 * token and posts to a sysinfo endpoint, then to an options endpoint. The two JSON replies decide
 * between user-not-found, update-required and success, and success copies server settings, forms,
 * extra fields and access flags into the local settings database and the globals in G. The
 * change-password dialog posts to a block endpoint and then rebuilds the token, while the database
 * dialog keeps five named slots in shared preferences. One instance owns the dialog, progress bar
 * and message view fields, and every request retries through the shared retryScale and
 * G.retryCount.
 */
package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.database.DatabaseManager;
import app.network.HttpPoster;
import app.model.Detail;
import app.model.Group;
import app.model.RecordInfo;
import app.model.TitledEntry;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; all dialogs and requests go through the one instance, so the status
 * fields always point at the most recently built dialog.
 */
public class ServerClient {
    /**
     * The singleton keeps references to a Dialog and its views, which belong to an activity, so
     * the lint warning about a static field holding them is silenced.
     */
    @SuppressLint("StaticFieldLeak")
    private static ServerClient instance;

    /**
     * Outcomes of a login attempt. handleLoginResponse calls exactly one of the first three,
     * chosen by the sysinfo errcode, and the final retry failure in loginRequest calls
     * onConnectionError.
     */
    interface LoginCallback {
        void onUpdateRequired();

        /**
         * Both arguments are raw response bodies: the first from the sysinfo request, the second
         * from the options request.
         */
        void onLoginSuccess(String sysInfoJson, String loginInfoJson);

        void onConnectionError();

        void onUserNotFound();
    }

    /**
     * dialog, progressBar and messageView are reassigned by openChangePassword and
     * showServerLoginDialog; updateStatus acts on whichever dialog set them last, so status calls
     * need one of those dialogs to have been built first.
     */
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Shared by saveAccess and saveUserMessage, each of which closes it before returning.
     */
    private Cursor cursor;
    /**
     * Replaced on every loginRequest call, including each retry; handleLoginResponse and the retry
     * failure path read it.
     */
    private LoginCallback listener;
    /**
     * Created once when the instance is built. Several methods put values into this one editor, so
     * values queued on one path are written by whichever apply or commit runs next.
     */
    private SharedPreferences.Editor prefsEditor = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE).edit();
    /**
     * Multiplier handed to HttpPoster for both timeouts. It starts at 1 and each retry adds 0.75,
     * so the three attempts use 1, 1.75 and 2.5; success or final failure sets it back to 1.
     */
    private float retryScale = 1f;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    /**
     * Any edit clears the status text, so a validation or server error disappears as soon as the
     * user starts correcting the field.
     */
    private void clearErrorOnType(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showMessage("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Passes hideDialog=true, which resets the views and dismisses the current dialog; cancel
     * buttons and successful requests use it to close the dialog.
     */
    private void hideProgress() {
        updateStatus(true, false, null);
    }

    private void showMessage(String message) {
        updateStatus(false, false, message);
    }

    /**
     * Posts all view changes to G.currentActivity's UI thread, so network listeners can call it as
     * well. With hideDialog set, the other two arguments are ignored. Otherwise showProgress
     * decides whether the progress bar or the message view is visible, and the message text is set
     * in both cases.
     */
    private void updateStatus(boolean hideDialog, boolean showProgress, String message) {
        G.currentActivity.runOnUiThread(() -> {
            if (hideDialog) {
                progressBar.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText("");
                dialog.dismiss();
                return;
            }
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
            }
            // When showProgress is true, the message view is hidden but still receives the text;
            // showProgress passes an empty string here.
            messageView.setText(message);
        });
    }

    /**
     * Builds the change-password dialog and points the shared progressBar and messageView at its
     * views, so status updates from the request below land in this dialog.
     */
    private void openChangePassword() {
        dialog = new Dialog(G.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_password_dialog);

        EditText oldPassword = (EditText) dialog.findViewById(R.id.old_password);
        EditText newPassword = (EditText) dialog.findViewById(R.id.new_password);
        EditText reNewPassword = (EditText) dialog.findViewById(R.id.re_new_password);

        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

        AppUtils.applyBackground(okButton, R.drawable.btn_dialog);
        AppUtils.applyBackground(cancelButton, R.drawable.btn_dialog);

        progressBar = (ProgressBar) dialog.findViewById(R.id.prg_save_to_db);
        messageView = (TextView) dialog.findViewById(R.id.msg);

        // Starts with the message view visible and empty, replacing any text left over from
        // earlier use of the shared views.
        showMessage("");

        clearErrorOnType(oldPassword);
        clearErrorOnType(newPassword);
        clearErrorOnType(reNewPassword);

        oldPassword.requestFocus();

        // Pressing Done on the confirmation field submits just like OK. Returning false leaves the
        // editor's default handling in place.
        reNewPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validatePasswordChange(oldPassword, newPassword, reNewPassword);
            }
            return false;
        });

        okButton.setOnClickListener(v -> validatePasswordChange(oldPassword, newPassword, reNewPassword));

        // Cancel goes through hideProgress, which dismisses the dialog.
        cancelButton.setOnClickListener(v -> hideProgress());

        // Back and outside taps do not close it, so OK and Cancel are the only ways out.
        dialog.setCancelable(false);
        // Clearing these window flags and asking for a visible soft input state makes the keyboard
        // appear for the dialog's text fields as soon as it opens.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Shows progress at once, then checks the fields in order: old, new, confirmation, then new
     * equal to confirmation. The first failure replaces the progress with a message and focuses
     * the offending field. For example, new "b" with confirmation "c" shows the mismatch message
     * and selects the confirmation text. Only when every check passes is the request body built
     * and sent.
     */
    private void validatePasswordChange(EditText oldPassword, EditText newPassword, EditText reNewPassword) {
        showProgress();
        if (oldPassword.getText().toString().isEmpty()) {
            oldPassword.requestFocus();
            showMessage("رمز قبلی را وارد نمائید.");
            return;
        }
        if (newPassword.getText().toString().isEmpty()) {
            newPassword.requestFocus();
            showMessage("رمز جدید را وارد نمائید.");
            return;
        }
        if (reNewPassword.getText().toString().isEmpty()) {
            reNewPassword.requestFocus();
            showMessage("تاییدیه رمز جدید را وارد نمائید.");
            return;
        }
        if (!newPassword.getText().toString().equals(reNewPassword.getText().toString())) {
            showMessage("تأییدیه رمز اشتباه است.");
            reNewPassword.requestFocus();
            reNewPassword.selectAll();
            return;
        }
        // Refocusing and selecting the old password means that, if the server rejects it, the user
        // can type over it straight away.
        oldPassword.requestFocus();
        oldPassword.selectAll();
        // IDP is the value that loginRequest stores in the setting table after a successful login,
        // so a change made before any login sends whatever that row holds.
        String idp = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "IDP", "settingValue");
        JSONObject body = new JSONObject();
        try {
            body.put("Action", "change password");
            body.put("Old", oldPassword.getText().toString());
            body.put("new", newPassword.getText().toString());
            body.put("idp", idp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPasswordChange(body);
    }

    /**
     * The URL embeds the current G.loginToken, so the token built at login must still be in place.
     * Timeouts use retryScale, so a resend from onError waits longer than the attempt before it.
     */
    private void sendPasswordChange(JSONObject body) {
        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(retryScale);
        poster.setReadTimeout(retryScale);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Reset before parsing, so the next request of any kind starts with normal
                // timeouts.
                retryScale = 1f;
                try {
                    int errCode = new JSONObject(response).getInt("errcode");
                    // On errcode 0, the new password is stored encoded as passLogin.
                    // buildLoginInfo(null, null) then reloads the user and this new password from
                    // the setting table, so the token matches the new credentials before the
                    // dialog closes.
                    if (errCode == 0) {
                        AppUtils.showToast("رمز عبور با موفقیت تغییر یافت.", true);
                        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.encodeValue(String.valueOf(body.get("new")))}, "settingName='passLogin'");
                        buildLoginInfo(null, null);
                        hideProgress();
                    } else {
                        // Nonzero codes only change the message. Code 110 also starts the update
                        // download, and codes with no case here leave the dialog as it is.
                        switch (errCode) {
                            case 307:
                                showMessage("رمز عبور قبلی اشتباه است.");
                                break;
                            case 101:
                                showMessage("نام کاربری یافت نشد");
                                break;
                            case 110:
                                showMessage(G.appContext.getResources().getString(R.string.err_110));
                                AppUpdateManager.getInstance().downloadUpdate();
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // G.retryCount is global and is also used by the login requests, so it goes back
                // to zero after any completed reply.
                G.retryCount = 0;
            }

            @Override
            public void onError(String errorCode) {
                // Resends up to twice, for three attempts in all. For example, two failures resend
                // with scale 1.75 and then 2.5, and a third failure reports the error.
                if (G.retryCount < 2) {
                    retryScale += 0.75f;
                    ++G.retryCount;
                    sendPasswordChange(body);
                    return;
                }
                retryScale = 1f;
                G.retryCount = 0;
                // After the last failure, the "offline" error code from HttpPoster gets its own
                // message; every other code gets the generic connection message.
                if (errorCode.equals("offline")) {
                    showMessage("در حالت آفلاین امکان تغییر رمز وجود ندارد.");
                } else {
                    showMessage("برقراری ارتباط با سرور مقدور نیست.");
                }
            }
        });
        poster.send();
    }

    /**
     * Dialog for choosing one of five database slots. Each slot has a radio button and a name
     * field. Names and the chosen slot live in shared preferences, and dbNameView is the label in
     * the login dialog that OK updates.
     */
    private void showDatabaseDialog(TextView dbNameView) {
        Dialog dbNameDialog = new Dialog(G.currentActivity);
        dbNameDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dbNameDialog.setContentView(R.layout.databases);

        RadioGroup radioGroup = (RadioGroup) dbNameDialog.findViewById(R.id.RdioGroup);
        RadioButton radio1 = (RadioButton) dbNameDialog.findViewById(R.id.Rdio1);
        RadioButton radio2 = (RadioButton) dbNameDialog.findViewById(R.id.Rdio2);
        RadioButton radio3 = (RadioButton) dbNameDialog.findViewById(R.id.Rdio3);
        RadioButton radio4 = (RadioButton) dbNameDialog.findViewById(R.id.Rdio4);
        RadioButton radio5 = (RadioButton) dbNameDialog.findViewById(R.id.Rdio5);

        EditText db1Name = (EditText) dbNameDialog.findViewById(R.id.DB1);
        EditText db2Name = (EditText) dbNameDialog.findViewById(R.id.DB2);
        EditText db3Name = (EditText) dbNameDialog.findViewById(R.id.DB3);
        EditText db4Name = (EditText) dbNameDialog.findViewById(R.id.DB4);
        EditText db5Name = (EditText) dbNameDialog.findViewById(R.id.DB5);

        Button okButton = (Button) dbNameDialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dbNameDialog.findViewById(R.id.btnCancel);

        AppUtils.applyBackground(okButton, R.drawable.btn_dialog);
        AppUtils.applyBackground(cancelButton, R.drawable.btn_dialog);

        // setButtonTintList exists only from Lollipop on, so older devices keep the default radio
        // look. The two colors apply to the unchecked and checked states in that order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
            int[] colors = new int[]{Color.parseColor("#5D4037"), Color.parseColor("#bcaaa4")};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            radio1.setButtonTintList(colorStateList);
            radio2.setButtonTintList(colorStateList);
            radio3.setButtonTintList(colorStateList);
            radio4.setButtonTintList(colorStateList);
            radio5.setButtonTintList(colorStateList);
            radio1.invalidate();
            radio2.invalidate();
            radio3.invalidate();
            radio4.invalidate();
            radio5.invalidate();
        }

        // The slot names are read fresh each time the dialog opens, so they show the last values
        // saved with OK.
        SharedPreferences preferences = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);
        db1Name.setText(preferences.getString("db1Name", ""));
        db2Name.setText(preferences.getString("db2Name", ""));
        db3Name.setText(preferences.getString("db3Name", ""));
        db4Name.setText(preferences.getString("db4Name", ""));
        db5Name.setText(preferences.getString("db5Name", ""));

        // Mutable holder shared by the lambdas and the group listener; onDatabaseSelected in this
        // class sets it to 1–5 from the checked radio id. It starts at 0.
        AtomicInteger selected = new AtomicInteger();
        radioGroup.setOnCheckedChangeListener(new RadioCheckListener(this, db1Name, selected, db2Name, db3Name, db4Name, db5Name));

        // Focusing a slot's name field checks its radio, so editing a name also selects that slot.
        db1Name.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radio1.setChecked(true);
            }
        });
        db2Name.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radio2.setChecked(true);
            }
        });
        db3Name.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radio3.setChecked(true);
            }
        });
        db4Name.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radio4.setChecked(true);
            }
        });
        db5Name.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radio5.setChecked(true);
            }
        });

        // Restores the saved slot, defaulting to 1. These setChecked calls happen after the group
        // listener is attached, so that listener also sees the initial selection; a saved value
        // outside 1–5 checks nothing.
        int oldDb = preferences.getInt("dbSelected", 1);
        switch (oldDb) {
            case 1:
                radio1.setChecked(true);
                break;
            case 2:
                radio2.setChecked(true);
                break;
            case 3:
                radio3.setChecked(true);
                break;
            case 4:
                radio4.setChecked(true);
                break;
            case 5:
                radio5.setChecked(true);
                break;
        }

        // OK saves the chosen slot and points logoDbDir at that slot's folder: slot n gives
        // G.dbDir + "/db" + n + "/Logo", for example 3 gives "/db3/Logo". Slot 0 uses the db1
        // folder with an empty label.
        okButton.setOnClickListener(view -> {
            prefsEditor.putInt("dbSelected", selected.get());
            switch (selected.get()) {
                case 0:
                    dbNameView.setText("");
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db1/Logo");
                    break;
                case 1:
                    dbNameView.setText(db1Name.getText().toString());
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db1/Logo");
                    break;
                case 2:
                    dbNameView.setText(db2Name.getText().toString());
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db2/Logo");
                    break;
                case 3:
                    dbNameView.setText(db3Name.getText().toString());
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db3/Logo");
                    break;
                case 4:
                    dbNameView.setText(db4Name.getText().toString());
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db4/Logo");
                    break;
                case 5:
                    dbNameView.setText(db5Name.getText().toString());
                    prefsEditor.putString("logoDbDir", G.dbDir + "/db5/Logo");
                    break;
            }
            // All five names are saved whichever slot is chosen, so renaming other slots is kept
            // too.
            prefsEditor.putString("db1Name", db1Name.getText().toString());
            prefsEditor.putString("db2Name", db2Name.getText().toString());
            prefsEditor.putString("db3Name", db3Name.getText().toString());
            prefsEditor.putString("db4Name", db4Name.getText().toString());
            prefsEditor.putString("db5Name", db5Name.getText().toString());
            prefsEditor.apply();
            prefsEditor.commit();
            dbNameDialog.dismiss();
            // The database is reopened only when the slot changed. G.database is dropped first,
            // reopened through G.instance, and the activity is recreated so its screens read the
            // new data. For example, old 2 and new 2 does nothing here.
            if (selected.get() != oldDb) {
                G.database = null;
                G.instance.openDatabase();
                AppUtils.recreateActivity();
            }
        });
        cancelButton.setOnClickListener(v -> dbNameDialog.dismiss());
        dbNameDialog.show();
        // The size is set after show() so the dialog fills the screen.
        dbNameDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows progress, then rejects an empty user name before an empty password, focusing the first
     * empty field. When both are filled, it selects the user name text (so a failed login can be
     * retyped over) and starts the sysinfo request.
     */
    private void validateLogin(EditText userName, EditText password) {
        showProgress();
        if (userName.getText().toString().isEmpty()) {
            userName.requestFocus();
            showMessage("نام کاربر وارد نشده است.");
            return;
        }
        if (password.getText().toString().isEmpty()) {
            password.requestFocus();
            showMessage("کلمه عبور وارد نشده است.");
            return;
        }
        userName.requestFocus();
        userName.selectAll();
        fetchSysInfo(userName.getText().toString(), password.getText().toString());
    }

    /**
     * Insert-or-update on accessUser. Every row is scanned; the first one whose accessName matches
     * is updated and the method returns. With no match, a new row is inserted. Both paths close
     * the shared cursor.
     */
    private void saveAccess(String accessName, String accessValue) {
        cursor = G.database.rawQuery("SELECT * FROM accessUser", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("accessName")).equals(accessName)) {
                DatabaseManager.getInstance().update("accessUser", new String[]{"accessValue"}, new Object[]{accessValue}, "accessName='" + accessName + "'");
                cursor.close();
                return;
            }
        }
        DatabaseManager.getInstance().insert("accessUser", new String[]{"accessName", "accessValue"}, new Object[]{accessName, accessValue});
        cursor.close();
    }

    /**
     * Second login step, run once sysinfo has answered. It installs the listener that applies the
     * outcome, then posts to the options endpoint and passes both bodies to handleLoginResponse.
     */
    private void loginRequest(String sysInfoJson, String userName, String password) {
        listener = new LoginCallback() {
            @Override
            public void onLoginSuccess(String sysInfoJson, String loginInfoJson) {
                // When the stored user differs from the one just logged in, userChat is emptied,
                // so chat rows of the previous user are not kept under the new one.
                G.onlineMode = true;
                String oldUser = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue"));
                if (!oldUser.equals(userName)) {
                    DatabaseManager.getInstance().deleteAll("userChat");
                }
                DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.encodeValue(userName)}, "settingName='userLogin'");
                DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.encodeValue(password)}, "settingName='passLogin'");
                // The token built in buildLoginInfo is kept in preferences under loginInfo.
                prefsEditor.putString("loginInfo", G.loginToken);

                // The host is expected as address:port; the two halves are trimmed and stored as
                // separate preferences.
                String[] parts = AppUtils.getHost().split(":");
                prefsEditor.putString("serverIP_getData", parts[0].trim());
                prefsEditor.putString("serverPort_getData", parts[1].trim());

                prefsEditor.apply();

                // Stores the login time that showServerLoginDialog compares with the allowed
                // offline hours to decide whether offline entry is still offered.
                DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.now()}, "settingName='LastLoginTime'");

                try {
                    // Reads serial number, account count and IDP from sysinfo. IDP is also stored
                    // in the setting table, where the change-password request reads it.
                    JSONObject json = new JSONObject(sysInfoJson);
                    G.serialNumber = json.getInt("SerialNumber");
                    G.accountCount = json.getInt("Accounts");
                    G.idp = json.getInt("IDP");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.idp}, "settingName='IDP'");
                    try {
                        // Clamps Sys_54 into 1–240 hours; a missing or non-integer value gives 72.
                        // For example, 500 becomes 240 and 0 becomes 1. The result is persisted as
                        // timeAllowedOffline.
                        G.allowedOfflineHours = json.getInt("Sys_54");
                        if (G.allowedOfflineHours > 240) {
                            G.allowedOfflineHours = 240;
                        } else if (G.allowedOfflineHours < 1) {
                            G.allowedOfflineHours = 1;
                        }
                    } catch (Exception e) {
                        G.allowedOfflineHours = 72;
                        e.printStackTrace();
                    }
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.allowedOfflineHours}, "settingName='timeAllowedOffline'");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Copies options fields into G and into setting rows. Several setting names
                    // differ from the JSON keys (Web is stored as websait, ExStockField as
                    // ExStockField1, and so on), and the values are stored as the helper returns
                    // them.
                    JSONObject json = new JSONObject(loginInfoJson);
                    G.dbName = AppUtils.getJsonString(json, "database");
                    int activeOffer = AppUtils.parseInt(AppUtils.getJsonString(json, "offer"));
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{activeOffer}, "settingName='activeOffer'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallNo1")}, "settingName='CallNo1'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallName1")}, "settingName='CallName1'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallNo2")}, "settingName='CallNo2'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallName2")}, "settingName='CallName2'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallNo3")}, "settingName='CallNo3'");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{AppUtils.getJsonString(json, "CallName3")}, "settingName='CallName3'");
                    G.website = AppUtils.getJsonString(json, "Web");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.website}, "settingName='websait'");
                    G.exStockField = AppUtils.getJsonString(json, "ExStockField");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.exStockField}, "settingName='ExStockField1'");
                    G.exStockFieldName = AppUtils.getJsonString(json, "ExStockFieldName");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.exStockFieldName}, "settingName='ExStockFieldName1'");
                    G.exStockPre = AppUtils.getJsonString(json, "ExStockPre");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.exStockPre}, "settingName='ExStockPre1'");
                    G.exStockPost = AppUtils.getJsonString(json, "ExStockPost");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.exStockPost}, "settingName='ExStockPost1'");
                    G.stockImageUrl = AppUtils.getJsonString(json, "StockImageUrl");
                    G.sysMsg1 = AppUtils.getJsonString(json, "SysMsg1");
                    G.sysMsg2 = AppUtils.getJsonString(json, "SysMsg2");
                    G.sysMsg3 = AppUtils.getJsonString(json, "SysMsg3");
                    G.invoiceLockMsg = AppUtils.getJsonString(json, "invoiceLockMsg");
                    G.titlePrices = AppUtils.getJsonString(json, "TitlePrices");
                    // Strips one leading and one trailing '#'; for example "#a#b#" becomes "a#b".
                    // SellPriceHelper.loadFeeOptions is called only after this cleaned value is in
                    // G and in the setting table.
                    G.titlePrices = G.titlePrices.replaceAll("^\\#|\\#$", "");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.titlePrices}, "settingName='TitlePrices'");
                    SellPriceHelper.loadFeeOptions();

                    // Appends Table1…TableN and Tablex1…TablexN to the global lists. The lists are
                    // cleared only in showServerLoginDialog, so each login dialog starts from
                    // empty lists.
                    int tableCount = AppUtils.parseInt(AppUtils.getJsonString(json, "TableCount"));
                    for (int i = 1; i <= tableCount; i++) {
                        String tableName = AppUtils.getJsonString(json, "Table" + i);
                        G.tableNames.add(tableName);
                    }
                    int tablexCount = AppUtils.parseInt(AppUtils.getJsonString(json, "TablexCount"));
                    for (int i = 1; i <= tablexCount; i++) {
                        String tablexName = AppUtils.getJsonString(json, "Tablex" + i);
                        G.tablexNames.add(tablexName);
                    }

                    // Forms is optional. When it is present, G.forms is replaced: each form
                    // becomes a Group, and each of its Items becomes a Detail whose Info is stored
                    // as options.
                    JSONArray forms = AppUtils.getJsonArray(json, "Forms");
                    if (forms != null) {
                        G.forms.clear();
                        for (int i = 0; i < forms.length(); i++) {
                            JSONObject formJson = forms.getJSONObject(i);
                            Group group = new Group();
                            group.caption = AppUtils.getJsonString(formJson, "Caption");
                            group.formId = AppUtils.getJsonString(formJson, "FormID");
                            JSONArray items = AppUtils.getJsonArray(formJson, "Items");
                            for (int j = 0; j < items.length(); j++) {
                                Detail detail = new Detail();
                                detail.name = AppUtils.getJsonString(items.getJSONObject(j), "Name");
                                detail.caption = AppUtils.getJsonString(items.getJSONObject(j), "Caption");
                                detail.mode = AppUtils.getJsonString(items.getJSONObject(j), "Mode");
                                detail.options = AppUtils.getJsonString(items.getJSONObject(j), "Info");
                                group.items.add(detail);
                            }
                            G.forms.add(group);
                        }
                    }

                    // ExFlds is read with getJSONArray, so a missing key throws and skips
                    // everything after this point in the block, including the title and the access
                    // flags.
                    JSONArray fields = json.getJSONArray("ExFlds");
                    int userMsgCount = AppUtils.parseInt(AppUtils.getJsonString(json, "UserMsgCount"));
                    // Every userMsg row is marked invalid first. Each user listed by the server is
                    // then inserted or updated with userValid 1, so only the server's current list
                    // counts as valid. Chat users are reloaded only when that list is non-empty.
                    DatabaseManager.getInstance().updateColumn("UserMsg", "userValid", "0");
                    if (userMsgCount > 0) {
                        for (int i = 1; i <= userMsgCount; i++) {
                            String userMsgName = AppUtils.getJsonString(json, "UserMsg" + i);
                            String userMsgTitle = AppUtils.getJsonString(json, "UserMsgName" + i);
                            saveUserMessage(userMsgName, userMsgTitle);
                        }
                        loadUserMessages();
                    }
                    String title = AppUtils.getJsonString(json, "Name");
                    DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{title}, "settingName='title'");

                    // Ticks and Access are strings of single-character flags, read by position
                    // below.
                    char[] ticks = json.getString("Ticks").toCharArray();
                    char[] access = json.getString("Access").toCharArray();

                    // Invert each access flag: '0' becomes '1', anything else becomes '0'
                    for (int i = 0; i < access.length; i++) {
                        if (access[i] == '0') {
                            access[i] = '1';
                        } else {
                            access[i] = '0';
                        }
                    }

                    // Stores chosen positions under named accessUser rows: Ticks characters as
                    // received, Access characters after the inversion above. For example, an
                    // Access string with '0' at index 9 stores "1" for sell. Access needs at least
                    // 204 characters and Ticks at least 12; a shorter string throws, and the
                    // remaining saves in this block are skipped.
                    saveAccess("scantNtt", String.valueOf(ticks[1]));
                    saveAccess("sell", String.valueOf(access[9]));
                    saveAccess("statement", String.valueOf(access[117]));
                    saveAccess("kardex", String.valueOf(access[118]));
                    saveAccess("showNtt", String.valueOf(access[23]));
                    saveAccess("showReminder", String.valueOf(access[203]));
                    saveAccess("showNttMinusSearchList", String.valueOf(ticks[11]));

                    // Runs after the flags are stored, because the AppConfig source built there
                    // reads them back from accessUser.
                    loadAccessRights(fields);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when parsing above failed: closes the dialog, reports online mode and
                // sends client info.
                hideProgress();
                AppUtils.showToast("آنلاین", false);
                AppUpdateManager.getInstance().sendClientInfo();
                // Outside MainActivity, the settings child in userTitle mode goes to the main
                // screen; every other case, including a failure reading settingMode, opens
                // MainActivity with request code 5.
                if (!G.currentActivity.getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
                    try {
                        if (SettingChildActivity.settingMode.equals("userTitle")) {
                            AppUtils.openMainScreen();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppUtils.openActivity(MainActivity.class, 5);
                }
            }

            // Each failure callback shows its message in the still-open dialog and sends client
            // info; the dialog stays open for another attempt.
            @Override
            public void onConnectionError() {
                showMessage("برقراری ارتباط با سرور مقدور نیست.");
                AppUpdateManager.getInstance().sendClientInfo();
            }

            @Override
            public void onUserNotFound() {
                showMessage(G.appContext.getResources().getString(R.string.err_101));
                AppUpdateManager.getInstance().sendClientInfo();
            }

            @Override
            public void onUpdateRequired() {
                showMessage(G.appContext.getResources().getString(R.string.err_110));
                AppUpdateManager.getInstance().sendClientInfo();
                // The negative button does nothing; the positive one starts the update download.
                AppUtils.showConfirmDialog("بروزرسانی !", "برای ورود به نرم افزار بروزرسانی ضروریست.\nآیا بروزرسانی انجام شود؟", "خیر", "بله", (dialogInterface, i) ->
                {
                }, (dialogInterface, i) -> AppUpdateManager.getInstance().downloadUpdate());
            }
        };

        // Posts to the options endpoint with an online check and the same retryScale timeouts as
        // the sysinfo request.
        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/options/");
        poster.setConnectTimeout(retryScale);
        poster.setReadTimeout(retryScale);
        poster.setOnlineCheck(true);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String body) {
                retryScale = 1f;
                handleLoginResponse(sysInfoJson, body);
                G.retryCount = 0;
            }

            @Override
            public void onError(String errorCode) {
                // Same retry scheme as the other requests: two resends with longer timeouts, then
                // onConnectionError.
                if (G.retryCount < 2) {
                    retryScale += 0.75f;
                    ++G.retryCount;
                    loginRequest(sysInfoJson, userName, password);
                    return;
                }
                retryScale = 1f;
                G.retryCount = 0;
                if (listener != null) {
                    listener.onConnectionError();
                }
            }
        });
        poster.send();
    }

    /**
     * The outcome is decided from the sysinfo body, not the options body: errcode 101 means user
     * not found, 110 means update required, and anything else means success. If sysinfo is not
     * JSON or has no errcode, it is also treated as success. For example, {"errcode":0} leads to
     * onLoginSuccess with both bodies.
     */
    private void handleLoginResponse(String sysInfoJson, String optionsJson) {
        try {
            int code = new JSONObject(sysInfoJson).getInt("errcode");
            if (code == 101) {
                if (listener != null) {
                    listener.onUserNotFound();
                }
            } else if (code == 110) {
                if (listener != null) {
                    listener.onUpdateRequired();
                }
            } else if (listener != null) {
                listener.onLoginSuccess(sysInfoJson, optionsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onLoginSuccess(sysInfoJson, optionsJson);
            }
        }
    }

    /**
     * Rebuilds G.extraFields from ExFlds entries (N id, L name, F description), skipping any
     * malformed entry on its own. A null array, as on the offline path, just clears the list. It
     * then builds an AppConfig whose source reads each flag from accessUser every time it is
     * asked, so later flag changes are seen without rebuilding.
     */
    private void loadAccessRights(final JSONArray fields) {
        G.extraFields.clear();
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                try {
                    RecordInfo record = new RecordInfo();
                    record.fieldId = fields.getJSONObject(i).getInt("N");
                    record.fieldName = fields.getJSONObject(i).getString("L");
                    record.description = fields.getJSONObject(i).getString("F");
                    record.value = "";
                    G.extraFields.add(record);
                } catch (JSONException ignored) {
                }
            }
        }
        new AppConfig(new AppConfig.ConfigSource() {
            @Override
            public boolean getListOutOfStock() {
                String value = DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "showNttMinusSearchList", "accessValue");
                return value.equals("0");
            }

            @Override
            public String getSellMode() {
                String value = DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "sell", "accessValue");
                if (value.equals("0")) {
                    return "presell";
                }
                return "sell";
            }

            @Override
            public String getUserLogin() {
                return AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue"));
            }

            @Override
            public boolean getShowStockCount() {
                return DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "showNtt", "accessValue").equals("1");
            }

            @Override
            public boolean getSellBeyondStock() {
                return DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "scantNtt", "accessValue").equals("0");
            }

            @Override
            public boolean getShowPersonReports() {
                return DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "statement", "accessValue").equals("1");
            }

            @Override
            public boolean getShowRemainder() {
                return DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "showReminder", "accessValue").equals("1");
            }

            @Override
            public boolean getShowKardex() {
                return DatabaseManager.getInstance().getStringValueWhere("accessUser", "accessName", "kardex", "accessValue").equals("1");
            }
        });
    }

    /**
     * Reads the whole response into memory in 8 KB chunks and returns the bytes. It returns null
     * on a bad URL or any I/O error, which saveLogo treats as no logo.
     */
    private byte[] downloadLogo(String imageUrl) {
        try {
            URL url = new URL("http://logo-service.example/index/getLogo/" + imageUrl);
            try (InputStream is = (InputStream) url.getContent()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((bytesRead = is.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                return output.toByteArray();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps the checked radio id to slot 1–5, then focuses that slot's name field and selects its
     * text. An unknown id leaves selected unchanged. The apply writes anything already queued on
     * the shared editor; this method adds nothing to it.
     */
    public void onDatabaseSelected(EditText db1Name, AtomicInteger selected, EditText db2Name, EditText db3Name, EditText db4Name, EditText db5Name, RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.Rdio1:
                db1Name.requestFocus();
                db1Name.selectAll();
                selected.set(1);
                break;
            case R.id.Rdio2:
                db2Name.requestFocus();
                db2Name.selectAll();
                selected.set(2);
                break;
            case R.id.Rdio3:
                db3Name.requestFocus();
                db3Name.selectAll();
                selected.set(3);
                break;
            case R.id.Rdio4:
                db4Name.requestFocus();
                db4Name.selectAll();
                selected.set(4);
                break;
            case R.id.Rdio5:
                db5Name.requestFocus();
                db5Name.selectAll();
                selected.set(5);
                break;
        }
        prefsEditor.apply();
    }

    /**
     * Downloads the logo and writes it as LOGO.png in the logoDbDir chosen in the database dialog.
     * A failed download returns before any file is touched, and write errors are only printed.
     */
    public void saveLogo(String logo) {
        SharedPreferences preferences = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);
        String logoDbDir = preferences.getString("logoDbDir", "");
        byte[] bytes = downloadLogo(logo);
        if (bytes == null) {
            return;
        }
        File logoFile = new File(logoDbDir + "/LOGO.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(logoFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null userName means the credentials come from the setting table, which is how the
     * change-password path rebuilds the token. userLogin joins each hash's length and value with
     * "vx" and upper-cases the result: if the hashes were "ab" and "cd", it is "2ABVX2CD". The
     * token is "X", then the lowercase hex of the signature's UTF-8 bytes, then "X", then the
     * uppercase hex of userLogin's bytes, here "3241425658324344".
     */
    private void buildLoginInfo(String userName, String password) {
        if (userName == null) {
            userName = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue"));
            password = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "passLogin", "settingValue"));
        }
        String userHash = AppUtils.hash(userName);
        String passHash = AppUtils.hash(password);
        String userLogin = (userHash.length() + userHash + "vx" + passHash.length() + passHash).toUpperCase();
        G.loginToken = "X" + String.format("%x", new BigInteger(1, AppUtils.signatureOf(G.packageInfo).getBytes(StandardCharsets.UTF_8))) + "X" + String.format("%x", new BigInteger(1, userLogin.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        AppUtils.logInfo("LoginInfo", "loginInfo updated");
    }

    /**
     * Shows the progress bar with an empty, hidden message; validation replaces it with a message
     * on the first failed check.
     */
    private void showProgress() {
        updateStatus(false, true, "");
    }

    /**
     * First network step of a login. The token is rebuilt from the typed credentials before the
     * URL is built, because the URL carries it. A retry calls this method again and rebuilds the
     * same token; success passes the sysinfo body on to loginRequest.
     */
    private void fetchSysInfo(String userName, String password) {
        buildLoginInfo(userName, password);
        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/sysinfo/");
        poster.setConnectTimeout(retryScale);
        poster.setReadTimeout(retryScale);
        poster.setOnlineCheck(true);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String body) {
                retryScale = 1f;
                loginRequest(body, userName, password);
                G.retryCount = 0;
            }

            @Override
            public void onError(String errorCode) {
                if (G.retryCount < 2) {
                    retryScale += 0.75f;
                    ++G.retryCount;
                    fetchSysInfo(userName, password);
                    return;
                }
                showMessage("برقراری ارتباط با سرور مقدور نیست.");
                retryScale = 1f;
                G.retryCount = 0;
            }
        });
        poster.send();
    }

    /**
     * Insert-or-update keyed on userName. The scan checks every row without stopping early, and
     * either path sets userValid to 1. Single quotes in the name are doubled in the update
     * condition.
     */
    private void saveUserMessage(String user, String title) {
        cursor = G.database.rawQuery("SELECT * FROM userMsg", null);
        boolean found = false;
        int valid = 1;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("userName")).equals(user)) {
                found = true;
            }
        }
        if (!found) {
            DatabaseManager.getInstance().insert("userMsg", new String[]{"userName", "userTitle", "userValid"}, new Object[]{user, title, valid});
        } else {
            DatabaseManager.getInstance().update("userMsg", new String[]{"userTitle", "userValid"}, new Object[]{title, valid}, "userName='" + user.replace("'", "''") + "'");
        }
        cursor.close();
    }

    /**
     * Rebuilds G.chatUsers from valid userMsg rows, leaving out G.chatSelf. chatSelf is set to the
     * stored login in upper case only when G.idp is -1; otherwise its current value is kept.
     */
    private void loadUserMessages() {
        G.chatUsers.clear();

        if (G.idp == -1) {
            G.chatSelf = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue")).toUpperCase();
        }
        Cursor cursor = G.database.rawQuery("SELECT * FROM userMsg WHERE userValid=1", null);

        while (cursor.moveToNext()) {
            TitledEntry entry = new TitledEntry();
            entry.userName = cursor.getString(cursor.getColumnIndex("userName"));
            if (!entry.userName.equals(G.chatSelf)) {
                entry.userTitle = cursor.getString(cursor.getColumnIndex("userTitle"));
                G.chatUsers.add(entry);
            }
        }
        cursor.close();
    }

    /**
     * Builds the login dialog and points the shared status views at it. The table lists are
     * cleared first, so a new login fills them from scratch. The Cancel button lets the user
     * continue offline with stored data.
     */
    private void showServerLoginDialog(String user, String password) {
        G.tableNames.clear();
        G.tablexNames.clear();

        dialog = new Dialog(G.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.server_login_dialog);
        TextView dbName = (TextView) dialog.findViewById(R.id.dbName);
        EditText userName = (EditText) dialog.findViewById(R.id.userName);
        EditText userPassword = (EditText) dialog.findViewById(R.id.password);
        LinearLayout changeServer = (LinearLayout) dialog.findViewById(R.id.changeServer);
        LinearLayout changeDatabase = (LinearLayout) dialog.findViewById(R.id.ChangeDatabase);
        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnExit = (Button) dialog.findViewById(R.id.exit);

        AppUtils.applyBackground(okButton, R.drawable.btn_dialog);
        AppUtils.applyBackground(btnCancel, R.drawable.btn_dialog);
        AppUtils.applyBackground(btnExit, R.drawable.btn_dialog);
        AppUtils.applyBackground(changeDatabase, R.drawable.database);

        progressBar = (ProgressBar) dialog.findViewById(R.id.prg_save_to_db);
        messageView = (TextView) dialog.findViewById(R.id.msg);
        String selectedDbName = "";
        showMessage("");

        // LastLoginTime must hold a number, with -1 meaning no login yet. Cancel is hidden when
        // there has been no login or the allowance has run out. Times are in milliseconds: 72
        // hours gives 259,200,000, and the 240-hour cap gives 864,000,000, which still fits in an
        // int.
        long lastLogin = Long.parseLong(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "LastLoginTime", "settingValue"));
        if ((lastLogin == -1) || ((AppUtils.now() - lastLogin) > (G.allowedOfflineHours * 3600000))) {
            btnCancel.setVisibility(View.GONE);
        }

        clearErrorOnType(userName);
        clearErrorOnType(userPassword);

        // The fields are prefilled from the arguments; autoLogin passes stored credentials, or
        // empty strings after a fresh install.
        userName.setText(user);
        userPassword.setText(password);

        userName.requestFocus();
        userPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateLogin(userName, userPassword);
            }
            return false;
        });
        // Writes multiDB true and commits it before the preference check below, so that check
        // reads true.
        prefsEditor.putBoolean("multiDB", true);
        prefsEditor.apply();
        prefsEditor.commit();
        okButton.setOnClickListener(view -> validateLogin(userName, userPassword));

        // Offline entry: moves to MainActivity if needed and rebuilds the access config from
        // stored flags with no extra fields. It clears server-only state (stock image URL, forms),
        // marks offline mode and closes the dialog.
        btnCancel.setOnClickListener(view -> {
            if (!G.currentActivity.getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
                AppUtils.openActivity(MainActivity.class, 5);
            }
            AppUtils.showToast("آفلاین", true);
            loadAccessRights(null);
            G.stockImageUrl = "";
            G.onlineMode = false;
            G.forms.clear();
            hideProgress();
        });

        btnExit.setOnClickListener(view -> AppUtils.exitApp());

        // Closes this dialog and opens the server settings screen, unless that activity is already
        // in front.
        changeServer.setOnClickListener(view -> {
            boolean activityExists = G.currentActivity.getClass().getSimpleName().equals(SettingChildActivity.class.getSimpleName());
            hideProgress();
            if (!activityExists) {
                AppUtils.openActivity(SettingChildActivity.class, 2, new String[]{"SETTING"}, new Object[]{"server"});
            }
        });

        SharedPreferences preferences = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);
        if (preferences.getBoolean("multiDB", false)) {
            changeDatabase.setVisibility(View.VISIBLE);
        } else {
            changeDatabase.setVisibility(View.INVISIBLE);
        }

        // Here an unset dbSelected defaults to 0, which matches no slot. An empty or missing slot
        // name falls back to the title saved from the last successful login.
        switch (preferences.getInt("dbSelected", 0)) {
            case 1:
                selectedDbName = preferences.getString("db1Name", "");
                break;
            case 2:
                selectedDbName = preferences.getString("db2Name", "");
                break;
            case 3:
                selectedDbName = preferences.getString("db3Name", "");
                break;
            case 4:
                selectedDbName = preferences.getString("db4Name", "");
                break;
            case 5:
                selectedDbName = preferences.getString("db5Name", "");
                break;
        }
        dbName.setText(selectedDbName.isEmpty() ? DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "title", "settingValue") : selectedDbName);

        // The database dialog is given this label, so the OK button there can show the newly
        // chosen slot's name.
        changeDatabase.setOnClickListener(view -> showDatabaseDialog(dbName));

        dialog.setCancelable(false);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Public entry for the change-password dialog; a login must already have set G.loginToken and
     * the IDP setting.
     */
    public void openChangePasswordDialog() {
        openChangePassword();
    }

    /**
     * Loads settings, then shows the login dialog. The first time after install it clears that
     * flag and opens with empty fields; otherwise it prefills the decoded stored credentials. The
     * user still has to submit before any request is sent.
     */
    public void autoLogin() {
        AppUpdateManager.getInstance().initSettings(true);
        if (G.firstLoginAfterInstall) {
            DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"0"}, "settingName='firstLoginAfterInstall'");
            showServerLoginDialog("", "");
        } else {
            String userLogin = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue"));
            String passLogin = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "passLogin", "settingValue"));
            showServerLoginDialog(userLogin, passLogin);
        }
    }
}
