/*
 * Filters the stock list by typed words, lets the user jump through the matches, and starts a
 * camera scan. G.stockItems is the source list, and G.foundStocks is the shared match list shown
 * by the adapter that onResume creates. Each text change clears G.foundStocks, refills it through
 * runSearch or loadAllItems, and later calls refreshResults. refreshResults hands visibleItems to
 * DataSyncManager on a new thread. A keyboard callback fills visibleItems from the adapter's
 * visible range when the keyboard hides.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.StockSearchAdapter;
import app.permission.PermissionManager;
import app.model.StyleConfig;
import app.ui.menu.SettingsMenu;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.helper.utils.KeyboardVisibilityListener;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

/**
 * Stock search screen. G.stockItems holds every item, and G.foundStocks holds the current
 * matches shown in the list.
 */
public class StockSearchActivity extends EnhancedActivity {

    private EditText searchInput;
    private RecyclerView resultList;
    private ImageView homeButton;
    private ImageView centerButton;
    private ImageView endButton;
    private LinearLayout scanLayout;
    private LinearLayout menuLayout;

    /**
     * Kept in a field so that init can call it directly after registering it.
     */
    private KeyboardVisibilityListener.VisibilityCallback keyboardCallback;

    /**
     * Debounce counters. Each text change increments requestCount and posts a delayed task that
     * increments completedCount. Only the task that brings the two counts level refreshes the
     * list. For example, three quick keystrokes push requestCount to 3, so the first two tasks see
     * 1 and 2 and skip, and the third sees 3 and refreshes.
     */
    private int requestCount = 0;
    private int completedCount = 0;

    /**
     * Holds the part of G.foundStocks between the adapter's first and last visible positions. Only
     * the keyboard callback fills it.
     */
    private ArrayList<StyleConfig> visibleItems = new ArrayList<>();

    private void runSearch(String query) {
        // Items with zero or negative quantity are searched only when listOutOfStock is on and
        // G.showMinusNtt is true.
        if (!AppConfig.instance.getListOutOfStock() || !G.showMinusNtt) {
            searchInStockItems(query);
        } else {
            searchAllItems(query);
        }
    }

    private void searchAllItems(String query) {
        // Changes Persian ye and keheh to their Arabic forms and Persian digits to ASCII,
        // collapses runs of spaces, then splits the text into words. For example, "  ۱۲  کیف"
        // becomes the two words "12" and "كيف".
        String[] searchWords = String.valueOf(query)
                .replace('ی', 'ي')
                .replace('ک', 'ك')
                .replace('۰', '0')
                .replace('۱', '1')
                .replace('۲', '2')
                .replace('۳', '3')
                .replace('۴', '4')
                .replace('۵', '5')
                .replace('۶', '6')
                .replace('۷', '7')
                .replace('۸', '8')
                .replace('۹', '9')
                .trim()
                .replaceAll(" +", " ")
                .split(" ");

        int wordCount = searchWords.length;

        // An item matches when every word, in any order, is a substring of its normalized
        // searchText. A repeated word counts once in wordCount and once in matchCount per
        // occurrence, so repeats do not change the result.
        for (int i = 0; i < G.stockItems.size(); i++) {
            int matchCount = 0;

            for (String word : searchWords) {
                if (AppUtils.normalizeText(G.stockItems.get(i).searchText).contains(word)) {
                    matchCount++;
                }
            }

            if (wordCount == matchCount) {
                // Appends matches, so the caller must clear G.foundStocks first.
                G.foundStocks.add(G.stockItems.get(i));
            }
        }
    }

    private void searchInStockItems(String query) {
        String[] searchWords = String.valueOf(query)
                .replace('ی', 'ي')
                .replace('ک', 'ك')
                .replace('۰', '0')
                .replace('۱', '1')
                .replace('۲', '2')
                .replace('۳', '3')
                .replace('۴', '4')
                .replace('۵', '5')
                .replace('۶', '6')
                .replace('۷', '7')
                .replace('۸', '8')
                .replace('۹', '9')
                .trim()
                .replaceAll(" +", " ")
                .split(" ");

        int wordCount = searchWords.length;

        for (int i = 0; i < G.stockItems.size(); i++) {
            // Items with zero or negative quantity are skipped.
            if (G.stockItems.get(i).stockQuantity <= 0.0)
                continue;

            int matchCount = 0;

            for (String word : searchWords) {
                if (AppUtils.normalizeText(G.stockItems.get(i).searchText).contains(word)) {
                    matchCount++;
                }
            }

            if (wordCount == matchCount) {
                G.foundStocks.add(G.stockItems.get(i));
            }
        }
    }

    /**
     * Uses the same rule as runSearch: zero-quantity items are listed only with listOutOfStock on and
     * G.showMinusNtt true.
     */
    private void loadAllItems() {
        // The first two branches both leave out items with zero or negative quantity. Only the
        // last branch adds every item.
        if (!AppConfig.instance.getListOutOfStock()) {
            for (StyleConfig item : G.stockItems) {
                if (item.stockQuantity <= 0.0)
                    continue;

                G.foundStocks.add(item);
            }
        } else if (!G.showMinusNtt) {
            for (StyleConfig item : G.stockItems) {
                if (item.stockQuantity <= 0.0)
                    continue;

                G.foundStocks.add(item);
            }
        } else {
            G.foundStocks.addAll(G.stockItems);
        }
    }

    private void setupKeyboardCallback() {
        // actionBar comes from EnhancedActivity.
        actionBar.hide();

        keyboardCallback = visible -> {
            if (!visible) {
                // Acts only when the keyboard hides. A hide that arrives within 200 ms of the last
                // refresh is ignored.
                if ((AppUtils.now() - G.lastStockRefreshTime) < 200L)
                    return;

                G.lastStockRefreshTime = AppUtils.now();

                if (G.foundStocks.size() == 0)
                    return;

                visibleItems.clear();

                // The visible positions are static fields of StockSearchAdapter. An index past the
                // end of G.foundStocks throws, and the catch skips that index. For example, a
                // range of 3..8 with 5 matches adds only indexes 3 and 4.
                for (int i = StockSearchAdapter.firstVisiblePosition; i <= StockSearchAdapter.lastVisiblePosition; i++) {
                    try {
                        visibleItems.add(G.foundStocks.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                refreshResults();
            }
        };

        KeyboardVisibilityListener.attach(this, keyboardCallback);
    }

    private void bindViews() {
        resultList = findViewById(R.id.lst_stock_search);
        searchInput = findViewById(R.id.edt_search_stock);
        scanLayout = findViewById(R.id.layout_scan);
        menuLayout = findViewById(R.id.layout_menu);
        homeButton = findViewById(R.id.img_to_home);
        centerButton = findViewById(R.id.img_to_center);
        endButton = findViewById(R.id.img_to_end);

        searchInput.setTypeface(G.boldTypeface);
        // Focuses the search field so that typing starts there.
        searchInput.requestFocus();
    }

    /**
     * Requests camera permission through PermissionManager
     */
    private void requestCameraPermission() {
        // Built with G.currentActivity rather than this.
        new PermissionManager(G.currentActivity)
                .register(
                        android.Manifest.permission.CAMERA,
                        () -> PermissionManager.dispatchResults(),
                        () -> AppUtils.showMessage(
                                "اخطار !",
                                "دسترسی نرم افزار به دوربین دستگاه برای اجرای این قسمت الزامی است.",
                                "فعالسازی",
                                (dialog, which) -> requestCameraPermission()
                        ),
                        () -> AppUtils.showMessage(
                                "خطای سطح دسترسی !",
                                "دسترسی نرم افزار به دوربین دستگاه برای اجرای این قسمت الزامی است.\n\n" +
                                        "برای فعالسازی مجوز می توانید از قسمت تنظیمات دستگاه اقدام نمائید.",
                                "تایید",
                                (dialog, which) -> PermissionManager.dispatchResults()
                        )
                );

        PermissionManager.requestNext();
    }

    private void setClickListeners() {
        // menu button
        menuLayout.setOnClickListener(v -> {
            new SettingsMenu(menuLayout).show();
        });

        // scan button
        scanLayout.setOnClickListener(v -> {
            // The listener is assigned before the camera request is started.
            PermissionManager.listener = new ScannerLaunchListener(StockSearchActivity.this);
            requestCameraPermission();
        });

        // search result nav
        homeButton.setOnClickListener(v -> {
            if (G.foundStocks.size() > 0) {
                resultList.scrollToPosition(0);
            }
        });

        centerButton.setOnClickListener(v -> {
            int size = G.foundStocks.size();
            if (size > 0) {
                // Integer division gives the middle index. For example, 7 matches scroll to index
                // 3.
                resultList.scrollToPosition(size / 2);
            }
        });

        endButton.setOnClickListener(v -> {
            int size = G.foundStocks.size();
            if (size > 0) {
                resultList.scrollToPosition(size - 1);
            }
        });

        // search input changes
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // no implementation needed
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // no implementation needed
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text resets the list to every item that loadAllItems allows and refreshes
                // at once, with no debounce.
                if (editable.length() == 0) {
                    G.foundStocks.clear();
                    loadAllItems();
                    refreshResults();
                    return;
                }

                G.foundStocks.clear();
                // The query goes through normalizeText, the same call applied to each item's
                // searchText during matching, before the character replacements.
                String query = AppUtils.normalizeText(String.valueOf(editable));

                runSearch(query);
                // The adapter shows the new matches straight away. The slower refreshResults call
                // waits for the debounce.
                AppUtils.refreshAdapter(G.stockSearchAdapter);
                requestCount++;

                // G.searchDelayMillis serves as the debounce delay, in milliseconds.
                G.mainHandler.postDelayed(() -> {
                    completedCount++;
                    if (requestCount == completedCount) {
                        refreshResults();
                    }
                }, G.searchDelayMillis);
            }
        });
    }

    private void refreshResults() {
        // Runs off the main thread and passes the visible slice visibleItems, not the full match
        // list.
        new Thread(() -> DataSyncManager.getInstance().refreshStockList(visibleItems, G.stockSearchAdapter, true, true)).start();
    }

    @Override
    public void onBackPressed() {
        // G.listCaller 0 returns to MainActivity in mode 4. Any other value clears G.editingFactor
        // and returns to StockSelectActivity in mode 1.
        Class<?> targetClass;
        int mode;

        // G.listCaller 0 returns to MainActivity. Any other value returns to StockSelectActivity and
        // resets G.editingFactor.
        if (G.listCaller == 0) {
            targetClass = MainActivity.class;
            mode = 4;
        } else {
            G.editingFactor = false;
            targetClass = StockSelectActivity.class;
            mode = 1;
        }

        AppUtils.openActivity(targetClass, mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_search);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return the newest intent's
        // extras.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the SCAN_ACTIVITY extra is present, G.foundStocks is kept as it is instead of being
        // reset to the full list.
        Object scanActivity = AppUtils.getExtra("SCAN_ACTIVITY");

        if (scanActivity == null) {
            G.foundStocks.clear();
            loadAllItems();
        }

        // A new adapter is created on each resume and kept in G.stockSearchAdapter. The text watcher and
        // refreshResults both use that field.
        G.stockSearchAdapter = new StockSearchAdapter(
                G.foundStocks,
                searchInput
        );
        // The adapter wraps G.foundStocks itself, so later clear and add calls on that list change
        // what it shows.
        resultList.setAdapter(G.stockSearchAdapter);

        refreshResults();

        // The menu is shown only when listOutOfStock is on.
        menuLayout.setVisibility(!AppConfig.instance.getListOutOfStock() ? View.GONE : View.VISIBLE);
    }

    public void init() {
        // The views are bound first because the keyboard callback and the click listeners use
        // them.
        bindViews();
        setupKeyboardCallback();
        setClickListeners();

        keyboardCallback.onVisibilityChanged(true);
    }
}
