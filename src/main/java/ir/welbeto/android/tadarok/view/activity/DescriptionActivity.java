/*
 * Shows G.descriptions and lets the user pick or type a description. Saving looks for an entry
 * with exactly the same text. If there is none and the input is not empty, it inserts the text
 * into descriptionsFactor and adds it to the shared list. Any non-empty input is then stored in
 * G.factorDescription and the screen returns to AcceptStockActivity. The adapter is published in
 * G.descriptionAdapter and refreshed on every resume.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.DescriptionAdapter;
import app.database.DatabaseManager;
import app.model.NamedCount;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Lets the user pick or add a description. The chosen text goes to G.factorDescription and the
 * screen returns to AcceptStockActivity.
 */
public class DescriptionActivity extends EnhancedActivity {

    /**
     * Wraps G.database and is used here only to insert new descriptions.
     */
    private DatabaseManager descriptionDb;

    /**
     * Set back to true on every save click before the scan, so a result from an earlier click
     * never carries over.
     */
    private boolean isNewDescription;

    // views :
    private ImageView backButton;
    private EditText descriptionInput;
    private LinearLayout saveButton;
    private RecyclerView descriptionList;

    /**
     * Darkens the image with a black filter at alpha 150 on ACTION_DOWN and clears it on
     * ACTION_UP. It returns false in every case, so the touch is never consumed and the click
     * listener still runs.
     */
    public boolean highlightOnTouch(Rect outRect, ImageView img, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            img.setColorFilter(Color.argb(150, 0, 0, 0));
            outRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            img.setColorFilter(Color.argb(0, 0, 0, 0));
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(AcceptStockActivity.class, 1);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);

        // -------- bind the views :
        descriptionList = findViewById(R.id.lst_desc);
        backButton = findViewById(R.id.btn_back_to_accept_stock);
        saveButton = findViewById(R.id.img_save_new_desc);
        descriptionInput = findViewById(R.id.edt_new_desc);

        // Focuses the input field so the user can type straight away.
        descriptionInput.requestFocus();

        descriptionDb = new DatabaseManager(G.database);

        // use the adapter :
        DescriptionAdapter adapter = new DescriptionAdapter(G.descriptions);
        // Kept in descriptionAdapter so both the save handler and onResume can notify the same
        // adapter.
        G.descriptionAdapter = adapter;
        descriptionList.setAdapter(adapter);

        saveButton.setOnClickListener(view -> {
            isNewDescription = true;

            // The comparison is exact and case-sensitive, so "Tea" and "tea" are stored as
            // separate entries.
            for(NamedCount existing : G.descriptions) {
                if(existing.text.equals(String.valueOf(descriptionInput.getText()))) {
                    isNewDescription = false;
                    break;
                }
            }

            //if new :
            if(isNewDescription && !descriptionInput.getText().toString().isEmpty()) {
                NamedCount description = new NamedCount();

                // Concatenating with "" turns the Editable into a String.
                description.text =  "" + descriptionInput.getText();
                // id holds the inserted row id.
                description.id = descriptionDb.insert("descriptionsFactor",
                        new String[]{"description"},
                        new Object[]{description.text});

                G.descriptions.add(description);
                G.descriptionAdapter.notifyDataSetChanged();
            }

            // A duplicate text is still chosen and returns to the previous screen, just without a
            // new row. Empty input does nothing and the screen stays open.
            if(!descriptionInput.getText().toString().isEmpty()) {
                G.factorDescription = "" + descriptionInput.getText();
                AppUtils.openActivity(AcceptStockActivity.class, 1);
            }
        });

        backButton.setOnClickListener(view -> {
            AppUtils.openActivity(AcceptStockActivity.class, 1);
        });

        // Only changes the tint, and returns false, so the click listener above still handles the
        // navigation.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            Rect outRect;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return highlightOnTouch(outRect, backButton , v, event);
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshes the shared adapter so entries added elsewhere show up when the screen comes
        // back.
        G.currentActivity = this;
        G.descriptionAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
