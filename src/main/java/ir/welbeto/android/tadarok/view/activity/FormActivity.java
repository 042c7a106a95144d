/*
 * Turns one Group from G.forms into an input screen and submits it. buildForm reads the FORMINDEX
 * extra, picks the Group and adds one view per Detail according to its mode. Each add method
 * resets detail.input and installs a listener that keeps it current as the user edits. sendForm
 * gathers every Detail's name and input into a JSON body and hands it to submitForm, which posts
 * it and retries on error. The sending flag is set in sendForm and cleared when a response, an
 * error or the final failed retry ends the request, or by the balance callback for ResMode 4 and
 * 1. init must bind views before buildForm, because the field builders add into formLayout and the
 * title goes into titleView.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.Detail;
import app.model.Group;
import app.network.HttpPoster;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its fields at runtime from the Group at position FORMINDEX in G.forms. Each field
 * writes its current value into its Detail's input, and sending posts every input as JSON. While
 * sending is true, leaving the screen and sending again are both refused.
 */
public class FormActivity extends EnhancedActivity {
    /**
     * Container that each field builder appends its inflated row to, so rows appear in the order
     * of form.items.
     */
    private LinearLayout formLayout;
    private ImageView backButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private LinearLayout sendButton;
    private LinearLayout cancelButton;
    /**
     * Stays null when the FORMINDEX extra is absent; then buildForm adds no fields and sendForm
     * returns at once.
     */
    private Group form;
    /**
     * True from the moment sendForm starts a post until response handling, error handling or a
     * balance callback clears it; while true, back, cancel and the back icon only show a toast.
     */
    private boolean sending;
    /**
     * Stays -1 until buildForm parses the extra.
     */
    private int formIndex = -1;
    /**
     * One DataSyncManager shared by showPersonResult and showStockResult; each sets its balance
     * callback on it before starting its fetch.
     */
    private DataSyncManager resultFetcher = new DataSyncManager();
    @Override
    public void onBackPressed() {

        // A post in progress blocks leaving; the cancel and back-icon listeners repeat this same
        // check.
        if (sending) {
            AppUtils.showToast("تا پایان عملیان منتظر بمانید.", false);

        } else {
            AppUtils.openActivity(MainActivity.class, 4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Runs after setContentView so the findViewById calls in bindViews can find the layout's
        // views.
        init();


    }

    public void init() {

        // Order matters: bindViews fills the view fields that buildForm, setListeners and
        // styleButtons all read.
        bindViews();
        buildForm();
        setListeners();
        styleButtons();


    }

    @SuppressLint("InflateParams")
    private void buildForm() {
        // Set before any field is built, because the spinner and auto-complete adapters are
        // created with G.currentActivity as their context.
        G.currentActivity = this;

       getSupportActionBar().hide();
        // A missing extra leaves form null, so the screen shows only its fixed views.
        Object index = AppUtils.getExtra("FORMINDEX");
        if (index != null) {
            // The extra's text is parsed as the position of this form in G.forms.
            formIndex = Integer.parseInt(String.valueOf(index));
            // G.forms.get throws IndexOutOfBoundsException when the parsed index is outside the
            // list, and a non-numeric extra makes parseInt throw before this.
            form = G.forms.get(formIndex);
            titleView.setText(G.forms.get(formIndex).caption);

        }
        if (form != null) {
            for (int i = 0; i < form.items.size(); i++) {


                // Each Detail's mode code picks the field kind. An unknown code adds no field,
                // but that item's input is still sent with whatever it already holds.
                switch (form.items.get(i).mode) {
                    case "s":
                        addStringField(form.items.get(i));
                        break;
                    case "n":
                        addDecimalField(form.items.get(i));
                        break;
                    case "i":
                        addIntegerField(form.items.get(i));
                        break;
                    case "d":
                        addDateField(form.items.get(i));
                        break;
                    case "b":
                        addBooleanField(form.items.get(i));
                        break;
                    case "l":
                        addSpinnerField(form.items.get(i));
                        break;
                    case "e":
                        addAutoCompleteField(form.items.get(i));
                        break;
                }


            }


        }

    }

    private void styleButtons() {
        AppUtils.applyBackground(sendButton, R.drawable.btn_dialog);
        AppUtils.applyBackground(cancelButton, R.drawable.btn_dialog);
    }

    private void setListeners() {
        // sendForm returns early while a post is already running, so repeated taps start only one
        // request.
        sendButton.setOnClickListener(view -> sendForm());
        // Cancel and the back icon repeat onBackPressed's check inline instead of calling it.
        cancelButton.setOnClickListener(view -> {
            if (sending) {
                AppUtils.showToast("تا پایان عملیان منتظر بمانید.", false);
            } else {
                AppUtils.openActivity(MainActivity.class, 4);
            }
        });
        backButton.setOnClickListener(view -> {
            if (sending) {
                AppUtils.showToast("تا پایان عملیان منتظر بمانید.", false);
            } else {
                AppUtils.openActivity(MainActivity.class, 4);
            }
        });
    }

    /**
     * Must run first: every other init step reads these fields.
     */
    private void bindViews() {
        formLayout = findViewById(R.id.form_item_layout);
        backButton = findViewById(R.id.back_to_main_activity);
        progressBar = findViewById(R.id.prg_send_data);
        sendButton = findViewById(R.id.btn_send_form);
        cancelButton = findViewById(R.id.btn_cancel_form);
        titleView = findViewById(R.id.txt_title_form);
    }

    /**
     * Builds the request body from the current inputs and starts the post. Both early returns
     * leave sending unchanged, so a screen with no form can still be left.
     */
    private void sendForm() {
        if (sending) {
            return;
        }
        // opened with no form, there is nothing to send
        if (form == null) {
            return;
        }
        // Set before any network work so a second tap during the post is refused.
        sending = true;

        // Hidden again only by the handlers in submitForm or by the balance callbacks.
        progressBar.setVisibility(View.VISIBLE);
        JSONObject body = new JSONObject();
        try {
            // Example: a form with items a and b whose inputs are "x" and "" gives a body holding
            // Action "form", FormID, a -> "x" and b -> "".
            body.put("Action", "form");
            // FormID carries the form's id, and each item adds name -> input. JSONObject.put
            // overwrites, so if two items share a name, the later item's input is sent.
            body.put("FormID", form.formId);
            for (int j = 0; j < form.items.size(); j++) {
                body.put(form.items.get(j).name, form.items.get(j).input);

            }
            // Reached only when every put succeeded; a JSONException skips the post.
            submitForm(body);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for ResMode 4: fetches the balance of person personId, passing msg along, and its
     * callback hides the progress bar and clears sending once the fetch reports back.
     */
    private void showPersonResult(int personId, String msg) {
        resultFetcher.setBalanceCallback(() -> {
            // The view change is posted to G.mainHandler rather than applied here.
            G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
            sending = false;
        });
        resultFetcher.fetchPersonBalance(personId, msg);
    }



    /**
     * Same pattern as showPersonResult, used for ResMode 1 and fetching the stock with stockId.
     */
    private void showStockResult(int stockId, String msg) {
        resultFetcher.setBalanceCallback(() -> {
            G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
            sending = false;
        });
        resultFetcher.fetchStockById(stockId, msg);
    }


    /**
     * Plain text field; the input starts empty and mirrors the whole EditText text after each
     * change, with no checks.
     */
    private void addStringField(Detail detail) {
        // Detail objects live on in G.forms, so this reset keeps a value typed on an earlier visit
        // from being sent again.
        detail.input = "";
        View view = G.layoutInflater.inflate(R.layout.form_get_string, null);
        TextView title = view.findViewById(R.id.txt_title_string_form);
        title.setText(detail.caption);
        EditText input = view.findViewById(R.id.txt_string_form);
        input.setSelectAllOnFocus(true);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                detail.input = String.valueOf(input.getText());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        formLayout.addView(view);
    }

    /**
     * Decimal field on the string layout; the keyboard is numeric with a decimal point, and the
     * watcher only commits text that parses as a double.
     */
    private void addDecimalField(Detail detail) {
        detail.input = "";

        View view = G.layoutInflater.inflate(R.layout.form_get_string, null);
        TextView title = view.findViewById(R.id.txt_title_string_form);
        title.setText(detail.caption);
        EditText input = view.findViewById(R.id.txt_string_form);
        input.setSelectAllOnFocus(true);
        // Partial text such as "." can still be typed, and Double.parseDouble rejects it, so the
        // watcher checks every change.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);



        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A cleared field empties the input. Otherwise the input changes only when the whole
                // text parses as a double, and keeps its last valid value. Example: after "1.5",
                // typing "." shows the toast and still sends "1.5".
                if (input.getText().length() == 0) {
                    detail.input = "";
                    return;
                }
                try {
                    Double.parseDouble(String.valueOf(input.getText()));
                    detail.input = String.valueOf(input.getText());
                } catch (Exception e) {
                    // The rejected text stays in the field but is selected, so the next keystroke
                    // replaces it.
                    input.requestFocus();
                    input.selectAll();
                    AppUtils.showToast("ورودی معتبر نیست.", false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        formLayout.addView(view);
    }

    /**
     * Whole-number field on the same layout; only text that Long.parseLong accepts reaches
     * detail.input.
     */
    private void addIntegerField(Detail detail) {
        detail.input = "";
        View view = G.layoutInflater.inflate(R.layout.form_get_string, null);
        TextView title = view.findViewById(R.id.txt_title_string_form);
        title.setText(detail.caption);
        EditText input = view.findViewById(R.id.txt_string_form);
        input.setSelectAllOnFocus(true);
        // No signed flag here, so the keyboard offers digits without a minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A cleared field empties the input.
                if (input.getText().length() == 0) {
                    detail.input = "";
                    return;
                }
                try {
                    // Long.parseLong also rejects values that overflow a long, such as a 20-digit
                    // number, and the input keeps the previous number.
                    Long.parseLong(String.valueOf(input.getText()));
                    detail.input = String.valueOf(input.getText());
                } catch (Exception e) {
                    // Same recovery as the decimal field: focus and select the rejected text and
                    // show a toast.
                    input.requestFocus();
                    input.selectAll();
                    AppUtils.showToast("ورودی معتبر نیست.", false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        formLayout.addView(view);
    }

    /**
     * Date field on its own layout; unlike the numeric fields it copies the text in
     * afterTextChanged, so any typed value, empty text included, becomes the input.
     */
    private void addDateField(Detail detail) {
        detail.input = "";
        View view = G.layoutInflater.inflate(R.layout.form_get_date, null);
        TextView title = view.findViewById(R.id.txt_title_date_form);
        EditText input = view.findViewById(R.id.txt_date_form);
        title.setText(detail.caption);
        input.setSelectAllOnFocus(true);

        // Digits and a sign are allowed. The input takes the text as typed, with no further check.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                detail.input = String.valueOf(input.getText());

            }
        });
        formLayout.addView(view);
    }

    /**
     * Checkbox field; the input holds the text "true" or "false" and is "false" until the first
     * click.
     */
    private void addBooleanField(Detail detail) {
        detail.input = "false";
        View view = G.layoutInflater.inflate(R.layout.form_get_boolean, null);
        TextView title = view.findViewById(R.id.txt_title_string_form);
        title.setText(detail.caption);
        CheckBox checkBox = view.findViewById(R.id.chk_form);
        // The click listener runs after the box has toggled, so isChecked gives the new state.
        checkBox.setOnClickListener(clicked -> {
            detail.input = Boolean.valueOf(checkBox.isChecked()).toString();
        });
        formLayout.addView(view);
    }

    /**
     * Drop-down field whose choices come from detail.options; the input holds the text of the
     * selected choice and stays empty until onItemSelected fires.
     */
    private void addSpinnerField(Detail detail) {
        detail.input = "";
        View view = G.layoutInflater.inflate(R.layout.form_get_by_spinner, null);
        TextView title = view.findViewById(R.id.title_spinner_form);
        title.setText(detail.caption + "");
        Spinner spinner = view.findViewById(R.id.spinner_form);
        // Options come from detail.options split on ";". Trailing empty parts are dropped by String.split,
        // so "a;b;" gives two options.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(detail.options.split(";")));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(G.currentActivity, R.layout.spinner_text, items);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);
        spinnerAdapter.notifyDataSetChanged();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes items, the same list the adapter shows, so the stored text is exactly
                // the chosen option.
                detail.input = items.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        formLayout.addView(view);
    }

    /**
     * Free-text field with suggestions from detail.options; the typed text, after the letter
     * swaps, becomes the input whether or not it matches a suggestion.
     */
    private void addAutoCompleteField(Detail detail) {
        detail.input = "";
        View view = G.layoutInflater.inflate(R.layout.form_get_auto_complete, null);
        TextView title = view.findViewById(R.id.title_auto_complete_form);
        ImageView dropDownIcon = view.findViewById(R.id.drop_down_icon_form);
        title.setText(detail.caption + "");
        AutoCompleteTextView input = view.findViewById(R.id.txt_auto_complete_form);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the field empties the input and returns early.
                if (s.length() == 0) {
                    detail.input = "";
                    return;
                } else {

                    // Persian yeh and kaf are replaced by their Arabic forms
                    String text = s.toString();
                    // Only the first occurrence of each letter is swapped here. Editable.replace
                    // calls this watcher again, and that repeats until none are left. Each swap is
                    // one character for one, so the kaf index taken from text still lines up with
                    // s.
                    if (Pattern.matches(".*\u06cc.*", text)) {
                        int index = text.indexOf("\u06cc");
                        s.replace(index, index + 1, "\u064a");
                    }
                    if (Pattern.matches(".*\u06a9.*", text)) {
                        int index = text.indexOf("\u06a9");
                        s.replace(index, index + 1, "\u0643");
                    }
                    // Read from the view after the swaps, so the stored text already has the
                    // replaced letters.
                    detail.input = input.getText().toString();
                }

            }
        });
        // Split on ";" the same way as the spinner's options.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(detail.options.split(";")));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(G.currentActivity, R.layout.spinner_text, items);
        input.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.background_adapter_chat_from));
        input.setThreshold(0);
        dropDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the suggestion list on demand from the icon.
                input.showDropDown();
            }
        });

        input.setAdapter(spinnerAdapter);

        formLayout.addView(view);

    }

    /**
     * Posts body to the server's block path for G.loginToken and turns the reply into the next
     * step. ResMode 4 or 1 hands over to a balance fetch, other successes show a dialog that
     * returns to main, and a non-zero errcode shows the server's FormMsg. Each retry calls this
     * method again with the same body and a new HttpPoster.
     */
    private void submitForm(JSONObject body) {
        HttpPoster httpPoster = new HttpPoster();

        httpPoster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/block/");
        httpPoster.setConnectTimeout(4.0F);
        httpPoster.setReadTimeout(10.0F);
        httpPoster.setBody(body);

        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    AppUtils.log("res: " + response);
                    JSONObject json = new JSONObject(response);
                    // A missing errcode, ResMode, ResID or FormMsg key makes getInt or getString
                    // throw JSONException into the catch below.
                    if (json.getInt("errcode")==0){
                        // For ResMode 4 or 1, sending stays true here and is cleared by the
                        // balance callback.
                        if ( json.getInt("ResMode") == 4) {
                            showPersonResult(json.getInt("ResID"), json.getString("FormMsg"));

                        } else if (json.getInt("ResMode") == 1) {
                            showStockResult(json.getInt("ResID"), json.getString("FormMsg"));
                        }else{
                            G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
                            sending = false;
                            AppUtils.showMessage("عملیات موفق", json.getString("FormMsg"), "تأیید",
                                    (dialogInterface, i) -> {
                                    // The screen is left only on the dialog's confirm button,
                                    // after sending was already cleared.
                                    AppUtils.openActivity(MainActivity.class, 4);
                                    }
                            );
                        }

                } else {
                        G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
                        sending = false;
                        AppUtils.showMessage("خطا در انجام عملیات", json.getString("FormMsg"), "تأیید"
                        );
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // an answer that can't be read ends the sending, so the user can leave or send again
                    G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
                    sending = false;
                }
                // Any response, readable or not, resets the retry counter for the next post.
                G.retryCount = 0;
            }

            @Override
            public void onError(String error) {
                // An "offline" error ends the attempt at once, with no retry.
                if (error.equals("offline")) {
                    AppUtils.showToast("در حالت آفلاین امکان ارسال فرم وجود ندارد.", false);
                    sending = false;
                    G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
                    return;
                }
                // G.retryCount counts retries of the same body: at most 2 retries, so 3 attempts in
                // all. It is reset only on a response or on the final failure.
                if (G.retryCount < 2) {
                    G.retryCount ++;
                    // While retrying, sending stays true and the progress bar stays visible.
                    submitForm(body);
                } else {
                    sending = false;
                    G.retryCount = 0;
                    G.mainHandler.post(() -> progressBar.setVisibility(View.GONE));
                    AppUtils.showToast("عدم ارتباط با سرور", false);
                }
            }
        });
        httpPoster.send();
    }
}
