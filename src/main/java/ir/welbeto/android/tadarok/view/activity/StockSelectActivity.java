/*
 * Shows the cart and passes the order between screens through static fields in G rather than
 * intent extras. onResume rebuilds the list and totals every time the screen returns, so lines
 * added in StockSearchActivity appear; back clears all order state. init runs after setContentView
 * since bindViews looks views up in that layout.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.StyleConfig;
import app.ui.adapter.StockSelectAdapter;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * The cart of the current order: the lines in G.cartItems with their totals. Goods are added
 * through StockSearchActivity (G.listCaller 1), the customer is picked through PersonsActivity (G.listCaller
 * 2), and the order goes on to AcceptStockActivity.
 */
public class StockSelectActivity extends EnhancedActivity {

    private RecyclerView stockList;
    private TextView summaryView, personView;
    private View addStockButton, selectPersonButton, acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_select);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so a customer just picked in PersonsActivity shows at once; with no
        // customer the label is blank.
        personView.setText(G.factorPerson == null ? "" : G.factorPerson.personName);

        // The adapter is kept in G.stockSelectAdapter as well as on the list.
        G.stockSelectAdapter = new StockSelectAdapter(G.cartItems, summaryView);
        stockList.setAdapter(G.stockSelectAdapter);
        AppUtils.setupRecyclerView(stockList, G.stockSelectAdapter);
        // Totals are drawn right away from G.cartItems; the adapter also gets summaryView.
        SellPriceHelper.showTotals(G.cartItems, summaryView);
    }

    /**
     * Leaving the cart drops the order, after a confirmation, the way AcceptStockActivity's cancel
     * does.
     */
    @Override
    public void onBackPressed() {
        // The first handler is empty, so that button only closes the dialog; the order is dropped
        // only through the second.
        AppUtils.showConfirmDialog("هشدار !", "از ذخیره سفارش انصراف می دهید؟", "خیر", "بله", (dialog, which) -> {
        }, (dialog, which) -> {
            G.editingFactor = false;
            G.factorDescription = "";
            G.cartItems.clear();
            // Besides emptying the cart, each G.stockItems entry gets quantity 0 and line index 0,
            // so the next order starts with nothing picked.
            for (StyleConfig item : G.stockItems) {
                item.selectedQuantity = 0.0f;
                item.lineIndex = 0;
            }
            AppUtils.openActivity(MainActivity.class, 4);
        });
    }

    public void bindViews() {
        stockList = findViewById(R.id.recycler_stock_select);
        summaryView = findViewById(R.id.txt_summary);
        personView = findViewById(R.id.txt_person);
        addStockButton = findViewById(R.id.btn_add_stock);
        selectPersonButton = findViewById(R.id.btn_select_person);
        acceptButton = findViewById(R.id.btn_accept);
    }

    public void setupListeners() {
        addStockButton.setOnClickListener(view -> {
            G.listCaller = 1;
            AppUtils.openActivity(StockSearchActivity.class, 1);
        });

        selectPersonButton.setOnClickListener(view -> {
            G.listCaller = 2;
            AppUtils.openActivity(PersonsActivity.class, 1);
        });

        acceptButton.setOnClickListener(view -> {
            // An empty cart never opens AcceptStockActivity; a toast is shown instead and the
            // click ends.
            if (G.cartItems.size() == 0) {
                AppUtils.showToast("کالایی انتخاب نشده است.", true);
                return;
            }
            AppUtils.openActivity(AcceptStockActivity.class, 3);
        });
    }

    public void init() {
        // getSupportActionBar must not be null here; bindViews must precede setupListeners, which
        // uses the bound buttons.
        getSupportActionBar().hide();
        bindViews();
        setupListeners();
    }
}
