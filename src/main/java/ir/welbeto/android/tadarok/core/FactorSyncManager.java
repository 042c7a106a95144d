/*
 * Keeps unsent factors moving toward the server and keeps their list and badge current, through
 * one shared instance. A sync thread walks factorWait and builds each factor's detail rows with
 * loadDetails. It then either refreshes stock through DataSyncManager in processFactor or, when
 * stocks were updated recently, reports no conflict at once. Results go to a FactorResultHandler
 * created when that thread starts. A refresh thread recounts factorWait every 10000 ms and updates
 * the badge on the UI thread, and reloadFactors rebuilds the shared G.factors list from the table
 * that G.factorListMode selects.
 */
package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import app.database.DatabaseManager;
import app.model.ItemInfo;
import app.model.StyleConfig;
import app.ui.adapter.FactorAdapter;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class FactorSyncManager {

    /**
     * The single shared instance; it keeps a reference to the Activity given to getInstanceFor.
     */
    @SuppressLint("StaticFieldLeak")
    private static FactorSyncManager instance;
    private Activity activity;
    /**
     * Set only when the sync thread starts; until then the null checks make both report paths skip
     * their callbacks.
     */
    private FactorListener listener;
    /**
     * Helper over the shared G.database, used here and by FactorResultHandler for updates, deletes
     * and the copy into factorSaved.
     */
    DatabaseManager db = new DatabaseManager(G.database);
    /**
     * Runs without end, handling one factor at a time. It pauses 30000 ms after each handled
     * factor and again after each full pass, so a pass over 3 eligible factors sleeps about 120
     * seconds in total.
     */
    private Thread syncThread = new Thread(() -> {
        listener = new FactorResultHandler(this);
        while (true) {
            // The whole table is re-read on every pass, so rows added or removed in the meantime
            // are picked up on the next pass.
            Cursor factorCursor = G.database.rawQuery("SELECT * FROM factorWait", null);
            while (factorCursor.moveToNext()) {
                int factorId = factorCursor.getInt(factorCursor.getColumnIndex("factorId"));
                boolean isSaved = factorCursor.getInt(factorCursor.getColumnIndex("saveMode")) == 1;
                // Rows with saveMode 1 are skipped, as is the factor open for editing (editingFactor, id
                // editFactorId).
                if (!isSaved && !(G.editingFactor && factorId == G.editFactorId)) {
                    int tdkPersonId = factorCursor.getInt(factorCursor.getColumnIndex("personIdTdk"));
                    long lastUpdateTime = factorCursor.getLong(factorCursor.getColumnIndex("lastUpdateStocksTime"));
                    boolean isCoWorker = factorCursor.getInt(factorCursor.getColumnIndex("CoWorker")) == 1;
                    byte sellFeeMode = Byte.parseByte(factorCursor.getString(factorCursor.getColumnIndex("sellFeeMode")));
                    ArrayList<StyleConfig> details = loadDetails(factorId);
                    // A factor whose lastUpdateStocksTime is within 3000 of AppUtils.now() goes
                    // straight to the send path as conflict-free; an older one gets a fresh stock
                    // check first.
                    if (AppUtils.now() - lastUpdateTime > 3000L) {
                        processFactor(details, isCoWorker, sellFeeMode, tdkPersonId, factorId, factorCursor);
                    } else if (listener != null) {
                        // Called on the sync thread with the cursor still on this row, which the
                        // handler reads for the send details.
                        listener.onConflictResult(false, false, isCoWorker, sellFeeMode, tdkPersonId, factorId, details, factorCursor);
                    }
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            factorCursor.close();
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });
    /**
     * An interrupt from toggleRefreshThread cuts the 10000 ms sleep short, so the count and badge
     * refresh at once; the caught exception lets the loop carry on.
     */
    private Thread refreshThread = new Thread(() -> {
        while (true) {
            Cursor c = G.database.rawQuery("SELECT * FROM factorWait", null);
            // The count covers every waiting row, including saveMode 1 rows and the factor being
            // edited, which the sync loop skips.
            G.waitingFactorCount = c.getCount();
            c.close();
            updateBadge();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });

    private FactorSyncManager(Activity activity) {
        this.activity = activity;
    }

    private FactorSyncManager() {
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged, and their
     * activity argument has no effect.
     */
    public static FactorSyncManager getInstanceFor(Activity activity) {
        if (instance == null) instance = new FactorSyncManager(activity);
        return instance;
    }

    /**
     * Builds one StyleConfig per detailFactor row of the factor. Each price is stored twice, and
     * the ref copy keeps the saved value for processFactor to compare after the stock refresh.
     */
    private ArrayList<StyleConfig> loadDetails(int factorId) {
        ArrayList<StyleConfig> items = new ArrayList<>();
        Cursor detailCursor = G.database.rawQuery("SELECT * FROM detailFactor WHERE factorId=" + factorId, null);
        while (detailCursor.moveToNext()) {
            StyleConfig detail = new StyleConfig();
            detail.stockId = detailCursor.getInt(detailCursor.getColumnIndex("ID"));
            detail.selectedQuantity = detailCursor.getFloat(detailCursor.getColumnIndex("nttSelect"));
            detail.refSellPrice
                    = detail.sellPrice = detailCursor.getInt(detailCursor.getColumnIndex("sellFee"));
            detail.refAltSellPrice
                    = detail.altSellPrice = detailCursor.getInt(detailCursor.getColumnIndex("CoWorkerFee"));
            detail.refPrice1
                    = detail.price1 = detailCursor.getInt(detailCursor.getColumnIndex("Sell1"));
            detail.refPrice2
                    = detail.price2 = detailCursor.getInt(detailCursor.getColumnIndex("Sell2"));
            detail.refPrice3
                    = detail.price3 = detailCursor.getInt(detailCursor.getColumnIndex("Sell3"));
            detail.refPrice4
                    = detail.price4 = detailCursor.getInt(detailCursor.getColumnIndex("Sell4"));
            detail.refPrice5 = detail.price5 = detailCursor.getInt(detailCursor.getColumnIndex("Sell5"));
            // A row counts as a reward when its DiscountPercent is above zero.
            detail.reward = detailCursor.getInt(detailCursor.getColumnIndex("DiscountPercent")) > 0;
            detail.description = detailCursor.getString(detailCursor.getColumnIndex("Desc"));
            items.add(detail);
        }
        detailCursor.close();
        return items;
    }

    /**
     * Asks DataSyncManager to refresh stock for the details. On success it checks them for stock
     * shortage and price changes before reporting to the listener; both flags start false and are
     * only ever set to true by the checks.
     */
    private void processFactor(ArrayList<StyleConfig> details, boolean isCoWorker, byte sellFeeMode, int tdkPersonId, int factorId, Cursor cursor) {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        dataSyncManager.refreshStockList(details, null, false, false);
        dataSyncManager.setStockListCallback(new DataSyncManager.StockListCallback() {
            @Override
            public void onSuccess() {
                // total selected quantity per item, summed over rows with the same item
                ArrayList<StyleConfig> totals = new ArrayList<>();
                // Totals keep one entry per detail row. For example, rows for items 5 (qty 2), 5
                // (qty 3) and 7 (qty 1) give totals 5, 5 and 1, so every row of an item carries
                // the item's full total.
                for (int row = 0; row < details.size(); row++) {
                    StyleConfig total = new StyleConfig();
                    total.stockId = details.get(row).stockId;
                    total.selectedQuantity = details.get(row).selectedQuantity;
                    totals.add(total);
                    for (int other = 0; other < details.size(); other++) {
                        if (details.get(row).stockId == details.get(other).stockId && other != row) {
                            totals.get(row).selectedQuantity += details.get(other).selectedQuantity;
                        }
                    }
                }
                boolean hasBalanceExceeded = false;
                boolean hasItemChanges = false;
                for (StyleConfig detail : details) {
                    for (int i = 0; i < totals.size(); i++) {
                        // A row is marked when its item's total exceeds stockQuantity. The
                        // overrun counts as a conflict only when sellBeyondStock is off.
                        if (totals.get(i).stockId == detail.stockId && totals.get(i).selectedQuantity > detail.stockQuantity) {
                            detail.stockShort = true;
                            // The flag is assigned, not accumulated, but every assignment gives
                            // the same value, so it ends true exactly when some row is short and
                            // selling beyond stock is off.
                            hasBalanceExceeded = !AppConfig.instance.getSellBeyondStock();
                        }
                    }
                }
                // sellFeeMode picks the price to check: 0 uses sellPrice, or altSellPrice for a
                // co-worker, and 1 to 5 use price1 to price5. Any other value checks no price. A
                // row whose current price differs from its ref copy is flagged.
                if (sellFeeMode == 0) {
                    if (isCoWorker) {
                        for (StyleConfig detail : details) {
                            if (detail.refAltSellPrice != detail.altSellPrice) {
                                detail.priceChanged = true;
                                hasItemChanges = true;
                            }
                        }
                    } else {
                        for (StyleConfig detail : details) {
                            if (detail.refSellPrice != detail.sellPrice) {
                                detail.priceChanged = true;
                                hasItemChanges = true;
                            }
                        }
                    }
                } else if (sellFeeMode == 1) {
                    for (StyleConfig detail : details) {
                        if (detail.refPrice1 != detail.price1) {
                            detail.priceChanged = true;
                            hasItemChanges = true;
                        }
                    }
                } else if (sellFeeMode == 2) {
                    for (StyleConfig detail : details) {
                        if (detail.refPrice2 != detail.price2) {
                            detail.priceChanged = true;
                            hasItemChanges = true;
                        }
                    }
                } else if (sellFeeMode == 3) {
                    for (StyleConfig detail : details) {
                        if (detail.refPrice3 != detail.price3) {
                            detail.priceChanged = true;
                            hasItemChanges = true;
                        }
                    }
                } else if (sellFeeMode == 4) {
                    for (StyleConfig detail : details) {
                        if (detail.refPrice4 != detail.price4) {
                            detail.priceChanged = true;
                            hasItemChanges = true;
                        }
                    }
                } else if (sellFeeMode == 5) {
                    for (StyleConfig detail : details) {
                        if (detail.refPrice5 != detail.price5) {
                            detail.priceChanged = true;
                            hasItemChanges = true;
                        }
                    }
                }
                // Both flags go to the listener together, and FactorResultHandler turns them into
                // conflict code 0 to 3.
                if (listener != null) {
                    listener.onConflictResult(hasItemChanges, hasBalanceExceeded, isCoWorker, sellFeeMode, tdkPersonId, factorId, details, cursor);
                }
            }

            @Override
            public void onFailure() {
                // A failed stock refresh stores conflict code -1.
                if (listener != null) {
                    listener.onStockRefreshFailed(factorId);
                }
            }
        });
    }

    /**
     * Maps a list mode to the FROM clause for reloadFactors. Mode 1 is the waiting table, 0 the
     * factors sent successfully (factorMode 0) and -1 the failed ones (factorMode 2), the last two
     * limited to send times after the cutoff. Any other value gives an empty string.
     */
    private String getFactorTable(int status) {
        return switch (status) {
            case 1 -> "factorWait";
            case 0 -> "factorSaved WHERE factorMode=0 AND factorSendTime>" + getDeliveryCutoffMillis();
            case -1 -> "factorSaved WHERE factorMode=2 AND factorSendTime>" + getDeliveryCutoffMillis();
            default -> "";
        };
    }

    // start of today minus seven days
    private static long getDeliveryCutoffMillis() {
        // Example: at 14:30:15 it subtracts 52,215,000 ms for the time of day plus 604,800,000 ms
        // for seven days. The milliseconds within the current second are not removed, so the
        // result lies in the first second of that day.
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis()
                - (
                calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
                        + calendar.get(Calendar.MINUTE) * 60 * 1000
                        + calendar.get(Calendar.SECOND) * 1000
                        + (long) 7 * 24 * 60 * 60 * 1000
        );
    }

    /**
     * Unlike getInstanceFor, a first call here creates the instance with no activity, while
     * updateBadge needs one.
     */
    public static FactorSyncManager getInstance() {
        if (instance == null) instance = new FactorSyncManager();
        return instance;
    }

    /**
     * A Thread object can start only once, so a running thread is left alone rather than started
     * again.
     */
    private void startSyncThread() {
        if (!syncThread.isAlive())
            syncThread.start();
    }

    /**
     * The badge view is touched only through runOnUiThread because the caller is the refresh
     * thread; a count of zero or less hides it.
     */
    private void updateBadge() {
        activity.runOnUiThread(() -> {
            if (G.waitingFactorCount <= 0) {
                G.factorBadge.setVisibility(View.INVISIBLE);
            } else {
                G.factorBadge.setVisibility(View.VISIBLE);
                G.factorBadge.setText(G.waitingFactorCount + "");
            }
        });
    }

    /**
     * The first call starts the refresh thread; later calls interrupt its sleep so it recounts
     * right away.
     */
    final void toggleRefreshThread() {
        if (!refreshThread.isAlive())
            refreshThread.start();
        else
            refreshThread.interrupt();
    }

    /**
     * Synchronized because the sync thread, through FactorResultHandler, and other callers all
     * rebuild the shared G.factors list.
     */
    public synchronized void reloadFactors() {
        // Mode 2 leaves the list untouched. The list is also left alone while FactorAdapter is
        // not idle.
        if (G.factorListMode == 2)
            return;
        if (!FactorAdapter.listIdle)
            return;
        // The list is cleared and refilled in place, so G.factors stays the same list object.
        G.factors.clear();
        Cursor factorsCursor = G.database.rawQuery("SELECT * FROM " + getFactorTable(G.factorListMode), null);
        while (factorsCursor.moveToNext()) {
            ItemInfo item = new ItemInfo();
            item.factorId = factorsCursor.getInt(factorsCursor.getColumnIndex("factorId"));
            factorsCursor.getInt(factorsCursor.getColumnIndex("personIdTdk"));
            item.personName = factorsCursor.getString(factorsCursor.getColumnIndex("personName"));
            item.conflict = factorsCursor.getInt(factorsCursor.getColumnIndex("factorConflict"));
            item.selected = factorsCursor.getInt(factorsCursor.getColumnIndex("factorSelected")) == 1;
            item.registerTime = AppUtils.formatDate(factorsCursor.getLong(factorsCursor.getColumnIndex("factorRegisterTime")))
                    + " "
                    + AppUtils.formatTime(factorsCursor.getLong(factorsCursor.getColumnIndex("factorRegisterTime")), "HH:mm");
            long sendTime = factorsCursor.getLong(factorsCursor.getColumnIndex("factorSendTime"));
            // A send time of 0 shows "---" for both send time and server id; rows with a send time
            // show factorTdkId, the draft number stored on a successful send.
            if (sendTime == 0) {
                item.sendTime = "---";
                item.serverId = "---";
            } else {
                item.serverId = factorsCursor.getString(factorsCursor.getColumnIndex("factorTdkId"));
                item.sendTime = AppUtils.formatDate(sendTime) + " " + AppUtils.formatTime(sendTime, "HH:mm");
            }
            G.factors.add(item);
        }
        factorsCursor.close();
        // Waiting factors sort by registration text in ascending order and the rest by send text
        // in descending order; both compare formatted strings, not raw times.
        if (G.factorListMode == 1)
            Collections.sort(G.factors, (first, second) -> String.valueOf(first.registerTime).compareTo(second.registerTime));
        else
            Collections.sort(G.factors, (first, second) -> String.valueOf(second.sendTime).compareTo(first.sendTime));
        AppUtils.refreshAdapter(G.factorAdapter);
    }

    /**
     * Starts the refresh thread before the sync thread; a second call interrupts the refresh
     * thread and leaves a running sync thread alone.
     */
    public void startThreads() {
        toggleRefreshThread();
        startSyncThread();
    }

    /**
     * Interrupts the sync thread only while it is running; the InterruptedException lands in one
     * of its sleeps, whose catch blocks handle it.
     */
    public void stopSyncThread() {
        if (syncThread.isAlive()) syncThread.interrupt();
    }

    /**
     * Receives sync results: onStockRefreshFailed when the stock refresh fails, and
     * onConflictResult with both conflict flags, the flagged detail rows and the factor's cursor.
     */
    public interface FactorListener {
        void onStockRefreshFailed(int factorId);

        void onConflictResult(
                boolean isItemsChanged,
                boolean isBalanceExceeded,
                boolean isCoWorker,
                byte sellFeeMode,
                int tdkPersonId,
                int factorId,
                ArrayList<StyleConfig> details,
                Cursor cursor
        );
    }

}
