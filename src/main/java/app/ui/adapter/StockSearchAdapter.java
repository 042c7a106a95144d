/*
 * Drives a stock search list and its row actions. When scrolling, onScrolled writes the visible
 * range into static fields, and the scroll listener reads that range once scrolling goes idle. It
 * then sends those rows to DataSyncManager.refreshStockList for a refresh. Each bind stamps
 * lastRefreshTime, fills the row, and installs three click handlers: the image loads extra info,
 * the refresh area reloads one item's balance, and the row opens the value dialog. The dialog's
 * two callbacks call back into addToBasket, which appends to the shared G.cartItems. searchInput
 * is kept so the callback can return focus to it after an add.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.StyleConfig;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.core.ImageLoader;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.helper.utils.options.SessionKeyBuilder;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

import java.util.ArrayList;

/**
 * Lists stock items with quantities, price and age. When scrolling stops it refreshes only the
 * rows on screen, and row taps either add an amount to G.cartItems or open the kardex report.
 */
public class StockSearchAdapter extends RecyclerView.Adapter<StockSearchAdapter.StockViewHolder> {

    private ArrayList<StyleConfig> items;
    private DataSyncManager syncManager = new DataSyncManager();
    /**
     * A reused buffer, cleared at each idle before the visible rows are copied in and passed on.
     */
    private ArrayList<StyleConfig> visibleItems = new ArrayList<>();
    private ImageLoader imageLoader = new ImageLoader(new SessionKeyBuilder((byte) 0).build());
    /**
     * Reference point for formatAge. It is set on every bind and on every refresh tap, not read
     * from the clock when an age is formatted.
     */
    private long lastRefreshTime;
    /**
     * Static, so shared by every instance of this adapter. Only onScrolled writes these, and until
     * the first scroll both hold 0.
     */
    public static int firstVisiblePosition, lastVisiblePosition;

    /**
     * Package-visible so QuantityConfirmCallback can focus it and select its text after an add.
     */
    EditText searchInput;


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The scroll listener is added only if the list already has items when the adapter
        // attaches. An adapter attached while empty never refreshes on idle.
        if (layoutManager instanceof LinearLayoutManager && getItemCount() > 0) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {

                        // When scrolling stops, refresh the items currently on screen
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // With no items there is nothing to refresh, so no request is sent.
                            if (items.size() == 0) break;
                            visibleItems.clear();
                            for (int i = firstVisiblePosition; i <=
                                    lastVisiblePosition; i++) {

                                // Each index is tried on its own. An index of -1, which the layout
                                // manager returns when nothing is visible, or an index past the
                                // end of a shrunken list is skipped, and the other rows are still
                                // added.
                                try {
                                    visibleItems.add(items.get(i));
                                } catch (Exception x) {
                                    x.printStackTrace();
                                }
                            }
                            // The refresh is given the adapter held in G.stockSearchAdapter,
                            // together with the collected visible items.
                            syncManager.refreshStockList(visibleItems, G.stockSearchAdapter, true, true);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);
                    // Updated on every scroll step, so at idle the range matches the final scroll
                    // position.
                    firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            });
        }
    }

    static class StockViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rootLayout;
        TextView nameText, codeText, nttText, sellFeeText, updateTimeText;
        TextView exemptText, storeNameText, extraText;
        ImageView stockImage, refreshImage;
        LinearLayout refreshLayout;
        ProgressBar progressBar;

        public StockViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.layout_root);
            extraText = itemView.findViewById(R.id.other_extra_stock_field);
            extraText = itemView.findViewById(R.id.ExStockField);
            updateTimeText = itemView.findViewById(R.id.updateTime);
            nameText = itemView.findViewById(R.id.name);
            storeNameText = itemView.findViewById(R.id.storeName);
            nttText = itemView.findViewById(R.id.ntt);
            sellFeeText = itemView.findViewById(R.id.sellFee);
            codeText = itemView.findViewById(R.id.code);
            exemptText = itemView.findViewById(R.id.exempt);
            refreshImage = itemView.findViewById(R.id.img_refresh);
            refreshLayout = itemView.findViewById(R.id.layout_refresh);
            progressBar = itemView.findViewById(R.id.k_prg);
            stockImage = itemView.findViewById(R.id.stockImageAdapter);
            // The bold typeface is applied once when the holder is created, not on every bind.
            nameText.setTypeface(G.boldTypeface);
            storeNameText.setTypeface(G.boldTypeface);
            nttText.setTypeface(G.boldTypeface);
            sellFeeText.setTypeface(G.boldTypeface);
            codeText.setTypeface(G.boldTypeface);

        }
    }

    /**
     * Returns "" whenever showStockCount is off. A positive value, even 0.03, is formatted normally.
     * Values in (-0.05, 0] print as "0 unit". Lower values get "- " between the number and the
     * unit.
     */
    private String formatQuantity(double val, String unit) {
        if (!AppConfig.instance.getShowStockCount()) return "";
        if (val > 0) {
            return AppUtils.formatNumber(val) + " " + unit;
        } else if (val > -0.05 && val < 0.05) {
            return "0" + " " + unit;
        } else {
            return AppUtils.formatNumber(val) + "- " + unit;
        }
    }

    /**
     * Whole minutes between ms and lastRefreshTime, using integer division. 59,999 ms gives 0, so
     * "NOW"; 90 minutes gives "1 hours ago"; 1,440 minutes or more gives a formatted date. An ms
     * later than lastRefreshTime yields a negative count, which also prints "NOW".
     */
    private String formatAge(long ms) {
        final long minutes = (lastRefreshTime - ms) / 1000 / 60;
        if (minutes < 1) {
            return "NOW";
        } else if (minutes < 60) {
            return minutes + " min ago";
        } else if (minutes / 60 >= 24) {
            return AppUtils.formatDate(ms);
        }
        // Hours are truncated, so 119 minutes reads "1 hours ago".
        return minutes / 60 + " hours ago";
    }

    /**
     * sellFeeMode 0 chooses the alt or regular sell price, depending on factorPerson. Values 1 to 5
     * pick price1 to price5. Any other value, or any exception, falls back to sellPrice. Prices
     * are narrowed to float before formatting.
     */
    private String formatPriceByMode(StyleConfig stock) {
        try {
            if (G.sellFeeMode==0){
               if (G.factorPerson.useAltPrice){
                return AppUtils.formatPrice(stock.altSellPrice, null);
              }else {
                return AppUtils.formatPrice(stock.sellPrice, null);
                }
            }
            switch (G.sellFeeMode) {
                case 1:
                    return AppUtils.formatPrice(stock.price1, null);
                case 2:
                    return AppUtils.formatPrice(stock.price2, null);
                case 3:
                    return AppUtils.formatPrice(stock.price3, null);
                case 4:
                    return AppUtils.formatPrice(stock.price4, null);
                case 5:
                    return AppUtils.formatPrice(stock.price5, null);

            }
            return AppUtils.formatPrice(stock.sellPrice, null);
        } catch (Exception x) {
            return AppUtils.formatPrice(stock.sellPrice, null);
        }
    }

    public StockSearchAdapter(ArrayList<StyleConfig> stockItems, EditText searchEditText) {

        items = stockItems;
        searchInput = searchEditText;
    }

    @Override
    public void onBindViewHolder(final StockViewHolder holder, int position) {
        // Ages on this row and on rows bound after it are measured from this moment.
        lastRefreshTime = AppUtils.now();
        final StyleConfig item = items.get(position);
        holder.nameText.setText(item.name);
        holder.codeText.setText("کد: " + item.code);
        // A unitRatio of 0 skips the second unit, so the division below never uses 0.
        if (G.showSideUnit && item.unitRatio != 0) {
            // A negative ratio stores the inverse conversion factor
            double secondary = item.unitRatio;
            if (secondary < 0) {
                // For example, a ratio of -4 becomes 0.25, so a stock of 10 shows 40 in the second
                // unit. A ratio of 12 shows 10/12, about 0.83.
                secondary = 1 / (-1 * secondary);
            }
            holder.nttText.setText(formatQuantity(item.stockQuantity, item.unitName) +
                    " | " + formatQuantity(item.stockQuantity / secondary, item.secondUnitName));
        } else {
            holder.nttText.setText(formatQuantity(item.stockQuantity, item.unitName));
        }
        holder.storeNameText.setText(item.storeName);
        holder.updateTimeText.setText(formatAge(item.updateTime));
        holder.sellFeeText.setText(formatPriceByMode(item));
        // When exStockField is "0", the extra text is not set at all. Otherwise an extraField of "0"
        // or "" is shown blank.
        if (!G.exStockField.equals("0")) {
            holder.extraText.setText(item.extraField.equals("0") ||
                    item.extraField.equals("") ? "" : item.extraField);
        }
        // INVISIBLE keeps the label's space, so rows with and without it line up.
        holder.exemptText.setVisibility(item.exempt ?
                View.VISIBLE : View.INVISIBLE);
        imageLoader.displayImage(holder.stockImage, item);
        // Listeners are replaced on every bind. Each lambda captures this position's item, so a
        // recycled holder acts on the item it currently shows.
        holder.stockImage.setOnClickListener(view -> {
            // The image tap loads extra info only if the item has an image or extra fields are
            // configured.
            if (item.hasImage || G.extraFields.size() > 0) {
                syncManager.loadExtraStockInfo(item, holder.progressBar);
            }

        });
        holder.rootLayout.setOnClickListener(view -> {
            // Row taps do nothing unless G.isReady is set. When G.listCaller is 0, the tap leads to the
            // kardex report instead of the amount dialog.
            if (!G.isReady) {
                return;
            }
            if (G.listCaller == 0) {
                if (!G.onlineMode) {
                    AppUtils.showMessage("پیام !", "در حالت آفلاین امکان مشاهده کاردکس کالا وجود ندارد.", "تایید");
                } else if (AppConfig.instance.getShowKardex()) {
                    // The kardex report goes through DataSyncManager.getInstance(), not through
                    // the syncManager field.
                    DataSyncManager.getInstance().loadStockKardexReport(item, holder.progressBar);
                } else
                    AppUtils.showToast("دسترسی به کاردکس کالا مجاز نیست.", true);
                return;
            }
            // Both callbacks get this adapter and the item. ZeroQuantityConfirmCallback adds with
            // returnToActivity false, which opens StockSelectActivity. QuantityConfirmCallback
            // adds with true, then refocuses searchInput.
            AppUtils.showValueDialog(item,
                    R.layout.get_value_by_dialog, new ZeroQuantityConfirmCallback(this, item), new QuantityConfirmCallback(this, item));
        });
        holder.refreshLayout.setOnClickListener(view -> {
            if (!G.onlineMode) {
                AppUtils.showToast("در حالت آفلاین امکان بروزرسانی وجود ندارد.", true);
                return;
            }
            // The animation starts, then the time is stamped, so this row's age is measured from
            // the tap when it is next bound.
            AppUtils.animateRefresh(holder.refreshImage);
            lastRefreshTime = AppUtils.now();
            syncManager.refreshStockBalance(item);
        });
    }

    /**
     * Appends a copy, so the listed item itself is never changed. lineIndex is the list size
     * before the add, which is the copy's index; for example, with 3 entries it becomes 3.
     * StockSelectActivity opens only when returnToActivity is false.
     */
    final void addToBasket(StyleConfig stock, float amount, boolean reward, boolean returnToActivity, String description) {
        StyleConfig copy = new StyleConfig(stock);
        copy.selectedQuantity = amount;
        copy.reward = reward;
        copy.lineIndex = G.cartItems.size();
        copy.description = description;
        G.cartItems.add(copy);
        if (!returnToActivity) {
            AppUtils.openActivity(StockSelectActivity.class, 1);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the list passed to the constructor, read live on each call.
        return items.size();
    }

    @Override
    public StockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated against the parent without attaching it; RecyclerView adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_stock_search, parent, false);
        return new StockViewHolder(view);
    }

}
