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
        ProfileAdapter adapter = new ProfileAdapter(G.profileItems);
        G.profileAdapter = adapter;
        profileList.setAdapter(adapter);
        new Thread(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
                Cursor personCursor = G.database.rawQuery("SELECT * FROM person WHERE ID=" + G.factorPerson.personId, null);
                personCursor.moveToNext();
                ProfileItem info = new ProfileItem();

                String address = personCursor.getString(personCursor.getColumnIndex("Addr"));
                // The person's own address is listed only when it is non-empty. It is the one row
                // marked isPerson, and its id is the person id.
                if (!address.equals("")) {
                    info.address = address;
                    info.id = G.factorPerson.personId;
                    info.isPerson = true;
                    G.mainHandler.post(() -> G.profileItems.add(info));
                }
                personCursor.close();

                Cursor profileCursor = G.database
                        .rawQuery("SELECT * FROM profile WHERE personIdTdk=" + "'" + G.factorPerson.personId + "'", null);
                while (profileCursor.moveToNext()) {
                    ProfileItem profileItem = new ProfileItem();
                    // Saved addresses are not isPerson and carry their profileId. So id holds
                    // a person id on the first row and a profile id on the rest.
                    profileItem.address = profileCursor.getString(profileCursor.getColumnIndex("personAddress"));
                    profileItem.id = profileCursor.getInt(profileCursor.getColumnIndex("profileId"));
                    profileItem.isPerson = false;
                    G.mainHandler.post(() -> G.profileItems.add(profileItem));
                }
                profileCursor.close();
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
        titleView = findViewById(R.id.txt_person);
        newProfileInput = findViewById(R.id.edt_new_profile);
        backButton = findViewById(R.id.btn_back_to_accept_stock);
        saveButton = findViewById(R.id.save_new_profile);
        profileList = findViewById(R.id.lst_profile);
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
            ProfileItem item = new ProfileItem();
            // The value returned by insert becomes this row's id. isPerson keeps its
            // default.
            item.id = profileRepo.insert("profile", new String[]{"personIdTdk", "personAddress"}, new Object[]{G.factorPerson.personId, inputText});
            item.address = inputText;
            G.profileItems.add(item);
            G.profileAdapter.notifyDataSetChanged();
            newProfileInput.setText("");
        });
        backButton.setOnClickListener((v) -> AppUtils.openActivity(AcceptStockActivity.class, 1));
    }
}
