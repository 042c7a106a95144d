package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ProfileAdapter;
import app.database.DatabaseManager;
import app.model.ProfileItem;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class ProfileActivity extends EnhancedActivity {
    private DatabaseManager profileRepo;
    private TextView titleView;
    @SuppressLint("StaticFieldLeak")
    public static EditText newProfileInput;
    private ImageView backButton;
    private LinearLayout saveButton;
    private RecyclerView profileList;


    @Override
    public void onBackPressed() {
        AppUtils.openActivity(AcceptStockActivity.class, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initView();
    }

    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
    }

    /**
     * Clears G.profileItems and shows it through a new adapter. After a 600 ms pause, a background
     * thread reads the person's own address first and then each saved profile address, and adds
     * them to the list on the main thread, where the list is read and changed.
     */
    public void loadProfiles() {
        G.profileItems.clear();
        ProfileAdapter adp = new ProfileAdapter(G.profileItems);
        G.profileAdapter = adp;
        profileList.setAdapter(adp);
        new Thread(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
                Cursor cr = G.database.rawQuery("SELECT * FROM person WHERE ID=" + G.factorPerson.personId, null);
                cr.moveToNext();
                ProfileItem info = new ProfileItem();

                String addr = cr.getString(cr.getColumnIndex("Addr"));
                // The person's own address is listed only when it is non-empty. It is the one row
                // marked isPerson, and its id is the person id.
                if (!addr.equals("")) {
                    info.address = addr;
                    info.id = G.factorPerson.personId;
                    info.isPerson = true;
                    G.mainHandler.post(() -> G.profileItems.add(info));
                }
                cr.close();

                Cursor cursorAdress = G.database
                        .rawQuery("SELECT * FROM profile WHERE personIdTdk=" + "'" + G.factorPerson.personId + "'", null);
                while (cursorAdress.moveToNext()) {
                    ProfileItem infoAdress = new ProfileItem();
                    // Saved addresses are not isPerson and carry their profileId. So id holds
                    // a person id on the first row and a profile id on the rest.
                    infoAdress.address = cursorAdress.getString(cursorAdress.getColumnIndex("personAddress"));
                    infoAdress.id = cursorAdress.getInt(cursorAdress.getColumnIndex("profileId"));
                    infoAdress.isPerson = false;
                    G.mainHandler.post(() -> G.profileItems.add(infoAdress));
                }
                cursorAdress.close();
                AppUtils.refreshAdapter(G.profileAdapter);
        }).start();
    }

    public void refreshView() {
        getSupportActionBar().hide();
        loadProfiles();
        titleView.setText(G.factorPerson.personName);
    }

    public void bindViews() {
        profileRepo = new DatabaseManager(G.database);
        titleView = (TextView) findViewById(R.id.txt_person);
        newProfileInput = (EditText) findViewById(R.id.edt_new_profile);
        backButton = (ImageView) findViewById(R.id.btn_back_to_accept_stock);
        saveButton = (LinearLayout) findViewById(R.id.save_new_profile);
        profileList = (RecyclerView) findViewById(R.id.lst_profile);
        newProfileInput.requestFocus();
    }

    public void initView() {
        // Views must be bound before refreshView runs, because it fills profileList and titleView.
        bindViews();
        refreshView();
        setClickListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setClickListeners() {

        saveButton.setOnClickListener(v -> {
            String inputText = newProfileInput.getText().toString();
            // Empty input is ignored, but whitespace-only text is not.
            if (inputText.equals("")) {
                return;
            }
            // Exact, case-sensitive match against every listed address, including the person's
            // own. A duplicate shows a message and nothing is saved.
            for (ProfileItem info : G.profileItems) {
                if (info.address.equals(inputText)) {
                    AppUtils.showToast("\u0627\u06cc\u0646 \u0622\u062f\u0631\u0633 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f", false);
                    return;
                }
            }
            ProfileItem adp = new ProfileItem();
            // The value returned by insert becomes this row's id. isPerson keeps its
            // default.
            adp.id = profileRepo.insert("profile", new String[]{"personIdTdk", "personAddress"}, new Object[]{G.factorPerson.personId, inputText});
            adp.address = inputText;
            G.profileItems.add(adp);
            G.profileAdapter.notifyDataSetChanged();
            newProfileInput.setText("");
        });
        backButton.setOnClickListener((v) -> AppUtils.openActivity(AcceptStockActivity.class, 1));
    }
}
