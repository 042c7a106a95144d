package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.StyleConfig;
import app.ui.adapter.KardexAdapter;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Shows the kardex rows in G.kardexRows for the stock passed through extras. Tapping the stock name
 * goes back to the search.
 */
public class KardexActivity extends EnhancedActivity {

    private RecyclerView kardexList;
    private StyleConfig selectedStock;
    private TextView stockNameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kardex);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs in onResume, so the title and list refresh on every return. Any failure, such
        // as a missing extra, is caught and the screen stays open.
        try {
            // Show info title

            selectedStock = (StyleConfig) AppUtils.getExtra("STOCK_SELECTED");
            // The title reads: STOCK extra, two spaces, "(code) - storeName".
            stockNameView.setText(AppUtils.getExtra("STOCK").toString()+"  ("
                    + selectedStock.code
                    + ") - " + selectedStock.storeName);

            // show kardex list
            KardexAdapter kardexAdapter = new KardexAdapter(G.kardexRows);
            // The adapter is kept in G.kardexAdapter as well as on the list.
            G.kardexAdapter = kardexAdapter;
            kardexList.setAdapter(kardexAdapter);
            AppUtils.setupRecyclerView(kardexList, G.kardexAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(StockSearchActivity.class, 4);
    }

    public void setupBase() {
        getSupportActionBar().hide();
    }

    public void bindViews() {
        stockNameView = findViewById(R.id.k_stock_name);
        try {
            kardexList = findViewById(R.id.k_recyclerview);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupExtras() {

    }

    public void setupListeners() {
        stockNameView.setOnClickListener(view -> {
            G.listCaller = 0;
            AppUtils.openActivity(StockSearchActivity.class, 1);
        });

    }

    /**
     * bindViews must run first, because setupListeners uses stockNameView.
     */
    public void init() {
        bindViews();
        setupBase();
        setupListeners();
        setupExtras();
    }
}
