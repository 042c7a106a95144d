/*
 * Shows the people in G.shownPersons and filters them from G.persons as the user types.
 * setupAdapter binds a PersonAdapter to G.shownPersons and keeps it in G.personAdapter, and the
 * search watcher refills that list and refreshes the adapter on each change. onResume clears the
 * search text, which runs the watcher with empty text and so restores the full list. goBack picks
 * the return screen from G.listCaller, and both the back press and the back icon call it.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionManager;
import app.ui.adapter.PersonAdapter;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Searchable person list. G.persons is the full set and G.shownPersons is what the adapter
 * shows.
 */
public class PersonsActivity extends EnhancedActivity {
    private EditText searchField;
    private ImageView backButton;
    private RecyclerView personsList;
    @Override
    public void onBackPressed() {
        goBack();
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persons);
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to PermissionManager first, then to the default handling.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {

        // Set on every resume, so code that uses G.currentActivity targets this screen again after
        // returning to it.
        G.currentActivity = PersonsActivity.this;
        searchField.setText("");
        super.onResume();
    }

    public void setupAdapter() {
        getSupportActionBar().hide();
        // firstItems is rebuilt as a full copy of persons.
        G.firstItems.clear();
        G.firstItems.addAll(G.persons);


        // The adapter is built on G.shownPersons, the list that the search watcher refills before
        // calling refreshAdapter.
        PersonAdapter adapter = new PersonAdapter(G.shownPersons);
        G.personAdapter = adapter;
        personsList.setAdapter(adapter);

    }

    public void bindViews() {
        searchField = findViewById(R.id.edt_search);
        backButton = findViewById(R.id.btn_back_to_stocks);
        personsList = findViewById(R.id.lst_persons);


        searchField.setTypeface(G.boldTypeface);
        // Focus starts in the search field.
        searchField.requestFocus();

    }

    public void init() {

        bindViews();

        setupAdapter();
        setupListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupListeners() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                G.shownPersons.clear();
                // Persian letters and digits are normalized before matching
                String searchValue = String.valueOf(charSequence)
                        .replace('\u06cc', '\u064a').replace('\u06a9', '\u0643')
                        .replace('\u06f0', '0').replace('\u06f1', '1').replace('\u06f2', '2').replace('\u06f3', '3').replace('\u06f4', '4').replace('\u06f5', '5').replace('\u06f6', '6').replace('\u06f7', '7').replace('\u06f8', '8').replace('\u06f9', '9');
                // Example: "  ab   cd " trims and collapses to "ab cd" and splits into [ab, cd];
                // empty text gives one empty word, which every searchText contains.
                final String[] words = searchValue.trim().replaceAll(" +", " ").split(" ");
                int matchCount = 0;
                int searchTotal = words.length;
                // A person is kept only if every word occurs somewhere in its normalized
                // searchText, in any order; matchCount counts the words found for the current
                // person.
                for (int j = 0; j < G.persons.size(); j++) {

                    for (String value : words) {
                        if (AppUtils.normalizeText(G.persons.get(j).searchText).contains(value)) {
                            matchCount++;
                        }
                    }
                    if (searchTotal == matchCount) {
                        G.shownPersons.add(G.persons.get(j));

                    }

                    // Reset per person so counts do not carry over to the next one.
                    matchCount = 0;
                }
                if (charSequence.length() == 0) {
                    G.shownPersons.clear();
                    G.shownPersons.addAll(G.persons);
                }
                // Runs after every change, empty text included.
                AppUtils.refreshAdapter(G.personAdapter);


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        backButton.setOnClickListener(view -> goBack());

        // Only tints the icon; it returns false, so the click listener above still fires.
        backButton.setOnTouchListener(new View.OnTouchListener() {

            private Rect rect;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return highlightOnTouch(rect, backButton, view, event);
            }
        });

    }

    /**
     * Darkens imageView with a black filter at alpha 150 of 255 on press and clears it on release;
     * it returns false in every case, so the touch is not consumed.
     */
    public boolean highlightOnTouch(Rect rect, ImageView imageView, View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageView.setColorFilter(Color.argb(150, 0, 0, 0));
            rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            imageView.setColorFilter(Color.argb(0, 0, 0, 0));
        }
        return false;
    }

    /**
     * G.listCaller picks the return screen: 0 is main, 1 is settings or accept-stock depending on
     * G.selectClientForSetting, and 2 is stock select. Any other value stays here.
     */
    private void goBack() {
        if (G.listCaller == 0) {
            AppUtils.openActivity(MainActivity.class, 4);
        } else if (G.listCaller == 1) {
            if (G.selectClientForSetting) {
                AppUtils.openActivity(SettingChildActivity.class, 3, new String[]{"SETTING"}, new Object[]{"client"});
                ServiceController.setSelectingClient(false);
            } else {
                AppUtils.openActivity(AcceptStockActivity.class, 3);

            }
        } else if (G.listCaller == 2) {
            AppUtils.openActivity(StockSelectActivity.class, 3);
        }
    }
}
