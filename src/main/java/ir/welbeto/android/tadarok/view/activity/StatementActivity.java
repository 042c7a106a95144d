package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.StatementAdapter2;
import app.model.UserData;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Shows statement rows for the person passed in the extras. Three tabs choose the report type,
 * stored in G.reportType as 0, 1 or 2.
 */
public class StatementActivity extends EnhancedActivity {

    private LinearLayout kolLayout;
    private LinearLayout moeinLayout;
    private LinearLayout presellLayout;
    private RecyclerView rowsList;
    private TextView personNameView;
    private ProgressBar progressBar;

    private UserData selectedPerson;

    /**
     * All three tabs start red. A tab click turns the other two plain, and onResume turns all three
     * plain and the active one red.
     */
    private void applyButtonStyles() {
        AppUtils.applyBackground(kolLayout, R.drawable.btn_dialog_red);
        AppUtils.applyBackground(moeinLayout, R.drawable.btn_dialog_red);
        AppUtils.applyBackground(presellLayout, R.drawable.btn_dialog_red);
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(MainActivity.class, 4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are re-read on every resume. A missing PERSON extra throws here.
        personNameView.setText(AppUtils.getExtra("PERSON").toString());
        selectedPerson = (UserData) AppUtils.getExtra("PERSON_SELECTED");

        // The adapter is also kept in G.statementAdapter, because the tab click handlers clear rows
        // through that field.
        G.statementAdapter = new StatementAdapter2(G.statementRows, G.reportType);
        rowsList.setAdapter(G.statementAdapter);
        AppUtils.setupRecyclerView(rowsList, G.statementAdapter);

        LinearLayout activeLayout = null;
        // Any value other than 0 or 1 selects the presell tab, so activeLayout is never null.
        switch (G.reportType) {
            case 0:
                activeLayout = kolLayout;
                break;
            case 1:
                activeLayout = moeinLayout;
                break;
            default:
                activeLayout = presellLayout;
                break;
        }
        kolLayout.setBackgroundResource(R.drawable.btn_dialog);
        moeinLayout.setBackgroundResource(R.drawable.btn_dialog);
        presellLayout.setBackgroundResource(R.drawable.btn_dialog);
        activeLayout.setBackgroundResource(R.drawable.btn_dialog_red);
    }

    public void initToolbar() {
        getSupportActionBar().hide();
    }

    public void bindViews() {
        kolLayout = findViewById(R.id.stm_kol);
        moeinLayout = findViewById(R.id.stm_moein);
        presellLayout = findViewById(R.id.stm_presell);
        rowsList = findViewById(R.id.stm_rows);
        progressBar = findViewById(R.id.prg_stm);
        personNameView = findViewById(R.id.stm_person_name);
    }

    public void init() {
        bindViews();
        initToolbar();
        setClickListeners();
        applyButtonStyles();
    }

    public void setClickListeners() {
        personNameView.setOnClickListener(v -> {
            // G.listCaller is 0 when going to the person list and 1 after a tab click.
            G.listCaller = 0;
            AppUtils.openActivity(PersonsActivity.class, 5);
        });

        kolLayout.setOnClickListener(v -> {
            // Tab clicks do nothing while G.isReady is false.
            if (!G.isReady)
                return;

            // Rows are cleared and G.reportType is set before the report is opened. onResume later
            // reads G.reportType to choose the highlighted tab.
            G.statementAdapter.clearItems();
            G.listCaller = 1;
            G.reportType = 0;
            moeinLayout.setBackgroundResource(R.drawable.btn_dialog);
            presellLayout.setBackgroundResource(R.drawable.btn_dialog);
            DataSyncManager.getInstance().openReportByType(selectedPerson, progressBar);
        });

        moeinLayout.setOnClickListener(v -> {
            if (!G.isReady)
                return;

            G.statementAdapter.clearItems();
            G.listCaller = 1;
            G.reportType = 1;
            kolLayout.setBackgroundResource(R.drawable.btn_dialog);
            presellLayout.setBackgroundResource(R.drawable.btn_dialog);
            DataSyncManager.getInstance().openReportByType(selectedPerson, progressBar);
        });

        presellLayout.setOnClickListener(v -> {
            if (!G.isReady)
                return;

            G.statementAdapter.clearItems();
            G.listCaller = 1;
            G.reportType = 2;
            kolLayout.setBackgroundResource(R.drawable.btn_dialog);
            moeinLayout.setBackgroundResource(R.drawable.btn_dialog);
            DataSyncManager.getInstance().openReportByType(selectedPerson, progressBar);
        });
    }
}
