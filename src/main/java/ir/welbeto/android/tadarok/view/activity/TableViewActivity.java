/*
 * Hosts TableFragment in R.id.table_container with the action bar hidden; back always opens
 * MainActivity instead of returning to the previous screen.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;

import app.ui.table.TableFragment;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Shows a server table report (a person's table or a general report) through TableFragment.
 * DataSyncManager fills G.tableRows before opening it: row 0 holds the headers, the rest the
 * data.
 */
public class TableViewActivity extends EnhancedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_view);
        getSupportActionBar().hide();

        // Runs on every onCreate, including recreation, where replace swaps any restored fragment
        // for a new one instead of stacking two.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.table_container, new TableFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(MainActivity.class, 4);
    }
}
