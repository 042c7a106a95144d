/*
 * Lets the user edit one group of stored settings, picked by the SETTING extra read in onCreate:
 * login options, server addresses, client defaults, a password or two developer timers. Each setup
 * method inflates its own layout, binds the shared view fields and writes its values as
 * settingValue rows of the setting table keyed by settingName, or into shared preferences for the
 * timers. In server mode the user either types both address pairs or enters a server ID. The ID
 * path calls fetchServerSettings, whose success fills the fields and then runs the completion
 * callback that saves them and starts autoLogin. The static settingMode chosen at creation also
 * decides where onBackPressed navigates.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.database.DatabaseManager;
import app.model.UserData;
import app.crypto.Sha1Hasher;
import app.network.HttpPoster;
import ir.welbeto.android.tadarok.helper.utils.RandomStringGenerator;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.ServerClient;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one setup method runs per instance, so the shared view fields always hold widgets of a
 * single layout at a time.
 */
public class SettingChildActivity extends EnhancedActivity
{
    /**
     * Static, so it outlives the instance: onBackPressed reads it, and if a later launch lacks the
     * SETTING extra the earlier mode stays set.
     */
    public static String settingMode = "";

    private Intent intent;
    private Bundle extras;
    /**
     * The view fields below are bound anew by whichever setup method runs, so each holds a
     * different widget per mode; for example firstEdit is the client ID in client mode, the new
     * password in password mode and the first server IP in server mode.
     */
    private FloatingActionButton saveButton;
    // server ip edit Text
    private EditText firstEdit;
    // server port edit Text
    private EditText secondEdit;
    // server ip 2 edit Text
    private EditText serverIp2Edit;
    // server port 2 edit Text
    private EditText serverPort2Edit;
    // server ID edit Text
    private EditText serverIdEdit;
    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private CheckBox saveModeCheck;
    private CheckBox fiModeCheck;
    private TextView firstView;
    private TextView secondView;
    /**
     * Connect and read timeout for fetchServerSettings; it is reset to 3 whenever a fetch starts
     * with G.retryCount at 0 and raised by 0.75 per retry, so the starting 2 only applies if a
     * fetch begins with the count above 0.
     */
    private float timeOut = 2f;

    /**
     * Assigned only by setupServerView; fetchServerSettings runs it after filling the address
     * fields, and the save button runs it directly for server ID 0. It stays null in every other
     * mode, hence the null checks before each call.
     */
    private Completion completion;

    /**
     * Returns true for any non-empty text, whitespace included; on empty text it shows a message
     * dialog and returns false, and dismissing the dialog focuses and selects the field. Callers
     * chain it with &&, so only the first empty field gets a dialog.
     */
    private boolean validateNotEmpty(EditText editText)
    {
        if (editText.getText().toString().equals("") || editText.getText().toString().isEmpty()) {
            AppUtils.showMessage("\u0648\u0631\u0648\u062f\u06cc \u0646\u0627 \u0645\u0639\u062a\u0628\u0631 !",
                "\u0627\u06cc\u0646 \u0641\u06cc\u0644\u062f \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u062e\u0627\u0644\u06cc \u0628\u0627\u0634\u062f.",
                "\u062a\u0627\u06cc\u06cc\u062f", (dialog, which) -> {
                    editText.requestFocus();
                    editText.selectAll();
                });
            return false;
        }

        return true;
    }

    /**
     * Runs saveLogo on a new thread so its work stays off the main thread; it is started right
     * after fetchServerSettings and neither waits for the other.
     */
    private void startLogoSave(String serverID)
    {
        new Thread(() -> ServerClient.getInstance().saveLogo(serverID)).start();
    }

    /**
     * Builds the settings address from serverID: an integer from 100 to 9999 selects the per-ID
     * JSON file, while any other integer, or a non-numeric ID caught as NumberFormatException,
     * selects the getData endpoint. For example 250 uses the first form, while 42 and abc use the
     * second.
     */
    private void fetchServerSettings(String serverID)
    {
        String settingsUrl;
        try {
            int id = Integer.parseInt(serverID);
            if (id > 99 && id < 10000) {
                settingsUrl = "http://www.vendor-config.example/clientapp" + serverID + ".json";
            }
            else {
                settingsUrl = "http://api.vendor.example/index/getData/" + serverID;
            }

        }
        catch (NumberFormatException e) {
            settingsUrl = "http://api.vendor.example/index/getData/" + serverID;
        }
        // A fresh fetch starts at 3; retries skip this because G.retryCount is above 0 by then, so
        // they keep the raised timeout.
        if (G.retryCount == 0) {
            timeOut = 3f;
        }

        HttpPoster poster = new HttpPoster();
        poster.setUrl(settingsUrl);
        poster.setConnectTimeout(timeOut);
        poster.setReadTimeout(timeOut);
        poster.setSilent(true);
        poster.setOnlineCheck(true);
        poster.setListener(new HttpPoster.ResponseListener() {

            @Override
            public void onSuccess(String response)
            {
                // Widget changes in these callbacks go through runOnUiThread so they run on the
                // main thread whatever thread delivers the response.
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply whose ID is -1 is treated as a failure: the stored serverID is reset
                    // to 0 and dismissing the dialog puts 0 in the ID field. getString throws
                    // JSONException when a key is absent or the reply is not JSON, which lands in
                    // the catch below.
                    if (json.getString("ID").equals("-1")) {
                        database.update("setting", new String[] {"settingValue"},
                            new Object[] {0}, "settingName='serverID'");
                        AppUtils.showMessage("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc !",
                            "\u0634\u0646\u0627\u0633\u0647 \u06cc \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.",
                            "\u062a\u0623\u06cc\u06cc\u062f", (dialog, which) -> {
                                G.currentActivity.runOnUiThread(() -> serverIdEdit.setText("0"));
                            });
                        G.retryCount = 0;
                        return;
                    }
                    // All four keys must be present; a missing one throws before any field is
                    // changed, so the form is never left half filled.
                    String ip1 = json.getString("ip1");
                    String port1 = json.getString("port1");
                    String ip2 = json.getString("ip2");
                    String port2 = json.getString("port2");

                    // Posted before completion posts its own runnable, so the main thread fills
                    // the fields first and completion's emptiness checks see the fetched values.
                    G.currentActivity.runOnUiThread(() -> {
                            firstEdit.setText(ip1);
                            secondEdit.setText(port1);
                            serverIp2Edit.setText(ip2);
                            serverPort2Edit.setText(port2);
                        });

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showMessage("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc !",
                        "\u0634\u0646\u0627\u0633\u0647 \u06cc \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.",
                        "\u062a\u0623\u06cc\u06cc\u062f");
                    G.retryCount = 0;
                    return;
                }
                try {

                    // Exceptions from completion are caught and printed so that G.retryCount is
                    // still reset below.
                    if (completion != null) {
                        completion.complete();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Reset on every final outcome, so the next fetch starts fresh at a timeout of 3.
                G.retryCount = 0;
            }

            @Override
            public void onError(String error)
            {
                // A 404 reported as the exact string false : 404 is not retried; the stored
                // serverID is reset to 0 so a bad ID is not kept.
                if (error != null && error.equals("false : 404")) {
                    AppUtils.showMessage("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc !",
                            "\u0634\u0646\u0627\u0633\u0647 \u06cc \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.",
                            "\u062a\u0623\u06cc\u06cc\u062f");
                    database.update("setting", new String[]{"settingValue"},
                            new Object[]{0}, "settingName='serverID'");
                    G.retryCount = 0;
                    return;
                }
                // retry with a longer timeout, at most twice
                if (G.retryCount < 2) {
                    // Trace from a fresh fetch: attempt one at 3 fails with the count at 0, giving
                    // 3.75 and count 1; attempt two fails, giving 4.5 and count 2; attempt three
                    // fails with count 2, so the dialog below shows and the count returns to 0.
                    // That is three attempts in all.
                    timeOut = timeOut + 0.75f;
                    G.retryCount++;
                    // Each retry builds a new HttpPoster with the same listener logic and starts
                    // from inside this callback rather than blocking.
                    fetchServerSettings(serverID);
                }
                else {
                    // After the last attempt the stored serverID is left as it was, unlike the 404
                    // and -1 cases.
                    AppUtils.showMessage("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc !",
                        "\u0627\u0645\u06a9\u0627\u0646 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0645\u0642\u062f\u0648\u0631 \u0646\u06cc\u0633\u062a.\n\n\u0648\u0636\u0639\u06cc\u062a \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u06a9\u0646\u062a\u0631\u0644 \u0646\u0645\u0627\u0626\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0639\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f \u0648 \u06cc\u0627 \u0628\u0635\u0648\u0631\u062a \u062f\u0633\u062a\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0633\u0631\u0648\u0631 \u0631\u0627 \u062a\u0646\u0638\u06cc\u0645 \u0646\u0645\u0627\u06cc\u06cc\u062f.",
                        "\u062a\u0623\u06cc\u06cc\u062f");
                    G.retryCount = 0;
                }
            }
        });
        poster.send();
    }

    /**
     * Does not call super, so back never simply closes the screen. The route follows settingMode:
     * developer returns to MainActivity, server starts autoLogin, and every other mode, an empty
     * one included, clears client selection and returns to SettingActivity.
     */
    @Override
    public void onBackPressed()
    {
        if (settingMode.equals("developer")) {
            AppUtils.openActivity(MainActivity.class, 5);
        }
        else if (settingMode.equals("server")) {
            ServerClient.getInstance().autoLogin();
        }
        else {
            ServiceController.setSelectingClient(false);
            AppUtils.openActivity(SettingActivity.class, 4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the setup methods, all of which read or write settings through
        // database.
        database = new DatabaseManager(G.database);

        intent = getIntent();
        // Without the SETTING extra no layout is set and settingMode keeps its earlier value; an
        // unknown value likewise falls through the switch with no layout.
        if (intent.hasExtra("SETTING")) {
            extras = intent.getExtras();
            settingMode = extras.getString("SETTING");
            switch (settingMode) {
            case "userTitle":
                    setupLoginView();
                    break;

            case "server":
                    setupServerView();
                    break;

            case "client":
                setupClientView();
                    break;

            case "password":
                    setupPasswordView();
                    break;

                case "developer":
                    setupDeveloperView();
                    break;
            }
        }
    }

    /**
     * Both text fields are made non-focusable: the client ID is shown read-only and the visitor
     * field acts as a button that opens PersonsActivity. Picking a person sets the G flag and
     * brings this screen back, which then shows G.settingClientName.
     */
    private void setupClientView()
    {
        setContentView(R.layout.activity_setting_client);

        saveButton = findViewById(R.id.fab_save);
        firstEdit = findViewById(R.id.edt_client_id);
        secondEdit = findViewById(R.id.edt_visitor);
        firstEdit.setFocusable(false);
        secondEdit.setFocusable(false);
        firstLayout = findViewById(R.id.layout_checkbox_save_mode);
        saveModeCheck = findViewById(R.id.checkBox_save_mode);
        secondLayout = findViewById(R.id.layout_checkbox_fi_mode);
        fiModeCheck = findViewById(R.id.checkBox_fi_mode);

        firstEdit.setText(database.getStringValueWhere("setting", "settingName", "clientID", "settingValue"));

        // On a normal open the visitor name is found by comparing factorVisitorID with each
        // person's personId as a string; if none matches, G.settingClientName is shown instead.
        // After a pick the flag is set, so the picked name is shown and the flag is cleared so the
        // next open does the lookup again.
        if (!G.selectClientForSetting) {

            String visitorID = database.getStringValueWhere("setting", "settingName", "factorVisitorID",
                    "settingValue");
            boolean found = false;
            for (UserData user : G.persons) {
                if (String.valueOf(user.personId).equals(visitorID)) {

                    found = true;
                    secondEdit.setText(user.personName);
                }
                if (found)
                    break;
            }
            if (!found) {

                secondEdit.setText(G.settingClientName);
            }
        }
        else {
            secondEdit.setText(G.settingClientName);
            G.selectClientForSetting = false;
        }

        String saveMode = database.getStringValueWhere("setting", "settingName", "factorSaveMode", "settingValue");

        // Any stored value other than presell leaves the box unchecked, and saving then writes
        // sell, so a value outside these two is replaced on save.
        if (saveMode.equals("presell")) {
            saveModeCheck.setChecked(true);
        }
        else {
            saveModeCheck.setChecked(false);
        }

        String fiMode = database.getStringValueWhere("setting", "settingName", "factorFiMode", "settingValue");

        // Only the value 1 checks the box; saving writes 1 or 0 back as an int.
        if (fiMode.equals("1")) {
            fiModeCheck.setChecked(true);
        }
        else {
            fiModeCheck.setChecked(false);
        }

        // The flag is set before opening the list so that, when this screen is built again,
        // setupClientView takes the branch that shows the picked name.
        secondEdit.setOnClickListener(view -> {
                G.selectClientForSetting = true;
                G.listCaller = 1;
                AppUtils.openActivity(PersonsActivity.class, 1);
            });

        // The whole row toggles its checkbox, so a tap anywhere on it flips the mode.
        firstLayout.setOnClickListener(view -> {
                saveModeCheck.setChecked(!saveModeCheck.isChecked());
            });

        secondLayout.setOnClickListener(view -> {
                fiModeCheck.setChecked(!fiModeCheck.isChecked());
            });

        saveButton.setOnClickListener(view -> {
                String factorSaveMode = saveModeCheck.isChecked() ? "presell" : "sell";
                int factorFiMode = fiModeCheck.isChecked() ? 1 : 0;

                // Nothing is written unless the client ID is non-empty; the four updates then run
                // in order, and the move to SettingActivity happens only after all of them.
                if (validateNotEmpty(firstEdit)) {
                    database.update("setting",
                        new String[] {"settingValue"},
                        new Object[] {firstEdit.getText().toString()},
                        "settingName='clientID'");

                    database.update("setting",
                        new String[] {"settingValue"},
                        new Object[] {factorSaveMode},
                        "settingName='factorSaveMode'");

                    database.update("setting",
                        new String[] {"settingValue"},
                        new Object[] {factorFiMode},
                        "settingName='factorFiMode'");

                    // When no person was picked, G.settingClientId is null and G.factorVisitorId
                    // is written in its place.
                    if (G.settingClientId == null) {
                        G.settingClientId = G.factorVisitorId;
                    }
                    database.update("setting",
                        new String[] {"settingValue"},
                        new Object[] {G.settingClientId},
                        "settingName='factorVisitorID'");

                    ServiceController.setSelectingClient(false);
                    AppUtils.openActivity(SettingActivity.class, 4);
                }
            });
    }

    /**
     * Edits two integer timers kept in shared preferences rather than in the setting table. A
     * stored 0 is shown as its default, 60 for getMessageTimer and 600 for checkMessageTimer, so
     * saving 0 amounts to choosing the default.
     */
    private void setupDeveloperView()
    {
        setContentView(R.layout.activity_developer);

        EditText getMessageTimerEditText = findViewById(R.id.getMessageTimer);
        EditText checkMessageTimerEditText = findViewById(R.id.checkMessageTimer);
        Button saveBtn = findViewById(R.id.developerSave);
        Button cancelBtn = findViewById(R.id.developerExit);

        final SharedPreferences prefs = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);

        AppUtils.applyBackground(saveBtn, R.drawable.btn_dialog);
        AppUtils.applyBackground(cancelBtn, R.drawable.btn_dialog);

        int getMessageSeconds = prefs.getInt("getMessageTimer", 60);
        getMessageSeconds = getMessageSeconds == 0 ? 60 : getMessageSeconds;
        int checkMessageSeconds = prefs.getInt("checkMessageTimer", 600);
        checkMessageSeconds = checkMessageSeconds == 0 ? 600 : checkMessageSeconds;

        getMessageTimerEditText.setText(getMessageSeconds + "");
        checkMessageTimerEditText.setText(checkMessageSeconds + "");

        getMessageTimerEditText.requestFocus();

        saveBtn.setOnClickListener(view -> {
            try {
                // An empty field is turned into 0, which is saved and read back later as the
                // default. Values from 1 to 9 are refused with a dialog naming the minimum of 10,
                // and the field is selected for correction; 10 and above are saved as typed.
                // Example: 5 is refused, empty or 0 saves 0, 45 saves 45.
                if (getMessageTimerEditText.getText().toString().length() == 0) {
                    getMessageTimerEditText.setText("0");
                }
                else if (Integer.parseInt(getMessageTimerEditText.getText().toString()) < 10 &&
                    Integer.parseInt(getMessageTimerEditText.getText().toString()) > 0) {
                    AppUtils.showMessage("\u067e\u06cc\u0627\u0645 !",
                        "\u062d\u062f\u0627\u0642\u0644 \u0632\u0645\u0627\u0646 \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u06cc\u0627\u0645\u0647\u0627 "
                            + AppUtils.formatNumber("10")
                            + " \u062b\u0627\u0646\u06cc\u0647 \u0645\u06cc \u0628\u0627\u0634\u062f.\n\n\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0628\u0635\u0648\u0631\u062a \u067e\u06cc\u0634\u0641\u0631\u0636 \u0639\u062f\u062f "
                            + AppUtils.formatNumber("0") + " \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f.",
                        "\u062a\u0623\u06cc\u06cc\u062f");
                    getMessageTimerEditText.requestFocus();
                    getMessageTimerEditText.selectAll();
                    return;
                }
                // The same rule applies to the second timer; a refused first value returns before
                // this one is checked.
                if (checkMessageTimerEditText.getText().toString().length() == 0) {
                    checkMessageTimerEditText.setText("0");
                }
                else if (Integer.parseInt(checkMessageTimerEditText.getText().toString()) < 10 &&
                    Integer.parseInt(checkMessageTimerEditText.getText().toString()) > 0) {
                    AppUtils.showMessage("\u067e\u06cc\u0627\u0645 !",
                        "\u062d\u062f\u0627\u0642\u0644 \u0632\u0645\u0627\u0646 \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u06a9\u0646\u062a\u0631\u0644 \u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f "
                            + AppUtils.formatNumber("10")
                            + " \u062b\u0627\u0646\u06cc\u0647 \u0645\u06cc \u0628\u0627\u0634\u062f.\n\n\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0628\u0635\u0648\u0631\u062a \u067e\u06cc\u0634\u0641\u0631\u0636 \u0639\u062f\u062f "
                            + AppUtils.formatNumber("0") + " \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f.",
                        "\u062a\u0623\u06cc\u06cc\u062f");
                    checkMessageTimerEditText.requestFocus();
                    checkMessageTimerEditText.selectAll();
                    return;
                }
                // Both values are parsed again here; the checks above ensure they parse, and both
                // are written before MainActivity opens.
                prefs.edit().putInt("getMessageTimer", Integer.parseInt(getMessageTimerEditText.getText().toString())).apply();
                prefs.edit().putInt("checkMessageTimer", Integer.parseInt(checkMessageTimerEditText.getText().toString())).apply();
                AppUtils.openActivity(MainActivity.class, 5);
            }
            catch (NumberFormatException e) {
                // a number too large for an int is refused like any other invalid input
                AppUtils.showToast("\u0648\u0631\u0648\u062f\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.", false);
            }
            });

        // Leaves without saving, so the stored timers stay as they were.
        cancelBtn.setOnClickListener(view -> {
                AppUtils.openActivity(MainActivity.class, 5);
            });
    }

    /**
     * Both fields start filled with the same random 8-character string, so saving untouched fields
     * matches the placeholder and is taken as no change.
     */
    private void setupPasswordView()
    {
        setContentView(R.layout.activity_setting_password);

        saveButton = findViewById(R.id.fab_save);
        firstEdit = findViewById(R.id.password);
        secondEdit = findViewById(R.id.password_confirm);

        // for avoiding from changing password if not needed
        final String randomPass = new RandomStringGenerator(8).generate();

        firstEdit.setText(randomPass);
        secondEdit.setText(randomPass);

        saveButton.setOnClickListener(view -> {
                // Mismatched fields show a dialog that selects the confirmation field; matching
                // fields equal to the placeholder leave without writing anything.
                if (firstEdit.getText().toString().equals(secondEdit.getText().toString())) {

                    // for avoiding from changing password if not needed
                    if (firstEdit.getText().toString().equals(randomPass)) {
                        ServiceController.setSelectingClient(false);
                        AppUtils.openActivity(SettingActivity.class, 4);
                        return;
                    }

                    String pass;
                    try {
                        // The new password goes through Sha1Hasher.sha1 before being written to
                        // the passwordSetting row.
                        pass = Sha1Hasher.sha1(firstEdit.getText().toString());
                    }
                    catch (NoSuchAlgorithmException e) {
                        pass = firstEdit.getText().toString();
                        e.printStackTrace();
                    }
                    catch (UnsupportedEncodingException e) {
                        pass = firstEdit.getText().toString();
                        e.printStackTrace();
                    }
                    database.update("setting",
                        new String[] {"settingValue"},
                        new Object[] {pass},
                        "settingName='passwordSetting'");

                    ServiceController.setSelectingClient(false);
                    AppUtils.openActivity(SettingActivity.class, 4);
                }
                else {
                    AppUtils.showMessage("\u062e\u0637\u0627 !",
                        "\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0628\u0627 \u062a\u0627\u06cc\u06cc\u062f\u06cc\u0647 \u0631\u0645\u0632 \u0647\u0645\u062e\u0648\u0627\u0646\u06cc \u0646\u062f\u0627\u0631\u062f.",
                        "\u062a\u0627\u06cc\u06cc\u062f",
                        (dialog, which) -> {
                            secondEdit.selectAll();
                        });
                }
            });
    }

    /**
     * Shows two tabs: firstView with the server ID layout, open at start, and secondView with the
     * two IP and port pairs. All five fields are loaded from the setting table, so saving without
     * edits writes the same values back.
     */
    private void setupServerView()
    {
        setContentView(R.layout.activity_setting_server);
        firstView = findViewById(R.id.automatic);
        secondView = findViewById(R.id.manual);

        firstLayout = findViewById(R.id.server_id_layout);
        secondLayout = findViewById(R.id.server_ip_layput);

        saveButton = findViewById(R.id.fab_save);
        firstEdit = findViewById(R.id.edt_server_ip_1);
        secondEdit = findViewById(R.id.edt_server_port_1);
        serverIp2Edit = findViewById(R.id.edt_server_ip_2);
        serverPort2Edit = findViewById(R.id.edt_server_port_2);
        serverIdEdit = findViewById(R.id.edt_server_id);

        firstEdit.setText(database.getStringValueWhere("setting", "settingName", "serverIP_sendData", "settingValue"));
        secondEdit.setText(database.getStringValueWhere("setting", "settingName", "serverPort_sendData",
                "settingValue"));
        serverIp2Edit.setText(database.getStringValueWhere("setting", "settingName", "serverIP_getData", "settingValue"));
        serverPort2Edit.setText(database.getStringValueWhere("setting", "settingName", "serverPort_getData", "settingValue"));
        serverIdEdit.setText(database.getStringValueWhere("setting", "settingName", "serverID", "settingValue"));

        firstView.setTextColor(G.appContext.getResources().getColor(R.color.white));
        secondView.setTextColor(G.appContext.getResources().getColor(R.color.brown_lighten_3));
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        // secondLayout is both hidden and scaled to 0 so that a tab switch can animate its scale
        // back to 1.
        firstLayout.setScaleY(1);
        secondLayout.setScaleY(0);

        // Each tab click swaps colors, backgrounds and visibility, collapses the other layout to
        // scale 0 at once and animates its own layout to full height over 200 ms.
        firstView.setOnClickListener(view -> {
                serverIdEdit.requestFocus();
                serverIdEdit.selectAll();
                firstView.setTextColor(G.appContext.getResources().getColor(R.color.white));
                firstView.setBackgroundResource(R.drawable.backgrand_server_setting_select);
                secondView.setTextColor(G.appContext.getResources().getColor(R.color.brown_lighten_2));
                secondView.setBackgroundResource(R.drawable.backgrand_stock_select);
                firstLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
                secondLayout.setScaleY(0);
                firstLayout.animate().scaleY(1).setDuration(200).start();
            });

            secondView.setOnClickListener(view -> {
                firstEdit.requestFocus();
                firstEdit.selectAll();
                firstView.setTextColor(G.appContext.getResources().getColor(R.color.brown_lighten_2));
                firstView.setBackgroundResource(R.drawable.backgrand_stock_select);
                secondView.setTextColor(G.appContext.getResources().getColor(R.color.white));
                secondView.setBackgroundResource(R.drawable.backgrand_server_setting_select);
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                firstLayout.setScaleY(0);
                secondLayout.animate().scaleY(1).setDuration(200).start();
            });

        // switches to the manual view and saves the server fields once they are filled
        completion = (() -> G.currentActivity.runOnUiThread(() -> {
                    // The manual-tab switch runs first, so the user ends on the address fields
                    // whether or not saving succeeds. Then the same checks as the manual save
                    // follow: an unfilled first or second IP only moves focus, any other empty
                    // field gets a dialog, and when all pass the five rows, server ID included,
                    // are written and autoLogin starts.
                    try {
                        firstEdit.requestFocus();
                        firstEdit.selectAll();
                        firstView.setTextColor(G.appContext.getResources().getColor(R.color.brown_lighten_2));
                        firstView.setBackgroundResource(R.drawable.backgrand_stock_select);
                        secondView.setTextColor(G.appContext.getResources().getColor(R.color.white));
                        secondView.setBackgroundResource(R.drawable.backgrand_server_setting_select);
                        firstLayout.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.VISIBLE);
                        firstLayout.setScaleY(0);
                        secondLayout.animate().scaleY(1).setDuration(200).start();

                        if (!AppUtils.isFilled(firstEdit.getText().toString())) {
                            firstEdit.requestFocus();
                            return;
                        }

                        if (!AppUtils.isFilled(serverIp2Edit.getText().toString())) {
                            serverIp2Edit.requestFocus();
                            return;
                        }

                        if (validateNotEmpty(firstEdit) && validateNotEmpty(secondEdit) &&
                            validateNotEmpty(serverIp2Edit) && validateNotEmpty(serverPort2Edit)) {
                            database.update("setting",
                                new String[] {"settingValue"},
                                new Object[] {firstEdit.getText().toString()},
                                "settingName='serverIP_sendData'");

                            database.update("setting", new String[] {"settingValue"},
                                new Object[] {secondEdit.getText().toString()},
                                "settingName='serverPort_sendData'");

                            database.update("setting", new String[] {"settingValue"},
                                new Object[] {serverIp2Edit.getText().toString()},
                                "settingName='serverIP_getData'");

                            database.update("setting", new String[] {"settingValue"},
                                new Object[] {serverPort2Edit.getText().toString()},
                                "settingName='serverPort_getData'");

                            database.update("setting", new String[] {"settingValue"},
                                new Object[] {serverIdEdit.getText().toString()},
                                "settingName='serverID'");

                            ServiceController.setSelectingClient(false);

                            ServerClient.getInstance().autoLogin();
                        }
                    }
                    catch (Exception e) {
                        // Any exception in the tab switch or the writes is printed and dropped.
                        e.printStackTrace();
                    }
            }));

        saveButton.setOnClickListener(view -> {
                // An empty server ID becomes 0 before anything else, so in the automatic tab it
                // never reaches the empty-field dialog.
                if (serverIdEdit.getText().toString().equals("")) {
                    serverIdEdit.setText("0");
                }
                // The visible layout decides the path. In the automatic tab, ID 0 skips the
                // network and runs completion, which saves only if the address fields are already
                // filled; any other ID starts the settings fetch and the logo save together, for
                // example ID 250 queries the per-ID file while its logo is saved.
                if (firstLayout.getVisibility() == View.VISIBLE) {
                    if (validateNotEmpty(serverIdEdit)) {
                        if (serverIdEdit.getText().toString().equals("0")) {
                            if (completion != null)
                            {
                                completion.complete();
                            }

                            return;
                        }

                        fetchServerSettings(serverIdEdit.getText().toString());
                        startLogoSave(serverIdEdit.getText().toString());
                    }
                }
                else {
                    // The manual tab repeats completion's checks and writes without the tab
                    // switch; serverID is also saved as it stands in its field.
                    if (!AppUtils.isFilled(firstEdit.getText().toString())) {
                        firstEdit.requestFocus();
                        return;
                    }

                    if (!AppUtils.isFilled(serverIp2Edit.getText().toString())) {
                        serverIp2Edit.requestFocus();
                        return;
                    }

                    if (validateNotEmpty(firstEdit) && validateNotEmpty(secondEdit) &&
                        validateNotEmpty(serverIp2Edit) && validateNotEmpty(serverPort2Edit)) {

                        database.update("setting",
                            new String[] {"settingValue"},
                            new Object[] {firstEdit.getText().toString()},
                            "settingName='serverIP_sendData'");

                        database.update("setting",
                            new String[] {"settingValue"},
                            new Object[] {secondEdit.getText().toString()},
                            "settingName='serverPort_sendData'");

                        database.update("setting", new String[] {"settingValue"},
                            new Object[] {serverIp2Edit.getText().toString()},
                            "settingName='serverIP_getData'");

                        database.update("setting", new String[] {"settingValue"},
                            new Object[] {serverPort2Edit.getText().toString()},
                            "settingName='serverPort_getData'");

                        database.update("setting", new String[] {"settingValue"},
                            new Object[] {serverIdEdit.getText().toString()},
                            "settingName='serverID'");

                        ServiceController.setSelectingClient(false);
                        ServerClient.getInstance().autoLogin();
                    }
                }
            });
    }

    /**
     * Offers account change, which starts autoLogin directly, and password change. The password
     * button is hidden when the stored IDP is -1, and when shown it refuses to open the change
     * dialog while G.onlineMode is false.
     */
    private void setupLoginView()
    {
        setContentView(R.layout.activity_setting_login);

        firstView = findViewById(R.id.btn_change_account);
        secondView = findViewById(R.id.btn_change_password);

        if (database.getStringValueWhere("setting", "settingName", "IDP", "settingValue").equals("-1")) {
            secondView.setVisibility(View.GONE);
        }

        firstView.setOnClickListener(view -> {
                ServerClient.getInstance().autoLogin();
            });

        secondView.setOnClickListener(view -> {
                if (!G.onlineMode) {
                    AppUtils.showMessage("\u067e\u06cc\u0627\u0645",
                        "\u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0627\u0645\u06a9\u0627\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u0631\u0645\u0632 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.\n\n\u0627\u0628\u062a\u062f\u0627 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u0648\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0639\u06cc \u0646\u0645\u0627\u0626\u06cc\u062f.",
                        "\u062a\u0623\u06cc\u06cc\u062f");
                    return;
                }
                ServerClient.getInstance().openChangePasswordDialog();
            });
    }

    /**
     * Callback run once server addresses are available; setupServerView assigns the only
     * implementation, whose body posts its work to the main thread itself, so it can be called
     * from any thread.
     */
    public interface Completion {

        void complete();
    }
}
