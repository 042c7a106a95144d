/*
 * Runs the screen where the user reviews the order lines gathered in G.cartItems and then saves
 * them as a factor in the local factorWait and detailFactor tables. The lines are copied into the
 * shared list G.factorLines, sorted, and shown through AcceptStockAdapter, while setPerson fills
 * in the chosen person, description and address. A save button stamps saveDt, and
 * processSaveRequest then calls validateAndSave. That method asks DataSyncManager to refresh
 * prices and stock, and its callback either saves at once through saveFactor or shows one of three
 * warning dialogs. If the refresh fails, it offers a draft save instead. The isActive flag blocks
 * every click handler from the start of validation until clearAlertStates or saveFactor sets it
 * again. Much of the state lives in static fields of G and is shared with the other screens this
 * one opens.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.model.NamedCount;
import app.model.StyleConfig;
import app.recycler.ViewHolderBinder;
import app.ui.adapter.AcceptStockAdapter;
import app.ui.adapter.SwipeCallback;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.core.FactorSyncManager;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import util.lang.Comparisons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The activity serves as the adapter's ViewHolderBinder (it passes this in initStockList), so the
 * adapter can ask it to start a drag on a row.
 */
public class AcceptStockActivity extends EnhancedActivity implements ViewHolderBinder {

    private LinearLayout backBtn, saveBtnByTime, saveBtnToDb, courierBtn, editFactorBtn, cancelBtn, shareBtn;
    private ViewGroup layoutDesc, layoutProfile, descDelete, profileDelete;
    private AcceptStockAdapter adapter;
    private ItemTouchHelper.Callback touchCallback;
    private ItemTouchHelper itemTouchHelper;
    private ProgressBar prgSaveToDb;
    private TextView txtPersonFactor, txtDesc, txtProfile, txtCancel, txtSum;
    private RecyclerView lstSelectStock;
    /**
     * Wraps G.database and is created in bindViews. It performs every insert, update and delete on
     * factorWait and detailFactor.
     */
    private DatabaseManager factorDb;
    /**
     * Set to the current time in bindViews. In edit mode processSaveRequest overwrites it with the
     * stored factorDeliveryTime, and only the update branches of saveFactor read it.
     */
    private Calendar cal;
    /**
     * Captured once when a save button is clicked and reused if a dialog later leads to
     * saveFactor. Both factorRegisterTime and factorprintTime get this click time, not the time of
     * the actual write.
     */
    private long saveDt;
    /**
     * The field saveByTime holds the last button's choice, because the dialog lambdas in
     * showDraftSaveDialog and priceChangedDialog read it later. isActive is false while a save is
     * being validated, and every click listener checks it first.
     */
    private boolean saveByTime, isActive=true;
    /**
     * Kept so onDestroy can remove exactly the runnable this instance posted. It stays null if
     * updateUI never started a loop here.
     */
    private Runnable refresher;

    private void showDraftSaveDialog(){
        // The message text depends on G.onlineMode: one text when it is false and another when it
        // is true. Either way the confirm lambda reads the field saveByTime at the moment of the
        // click.
        AppUtils.showMessage("پیام !",
                !G.onlineMode
                ? "در حالت آفلاین فاکتور بصورت پیش نویس ذخیره می شود و در صورت آنلاین شدن، فاکتور به سرور ارسال خواهد شد."
                : "امکان ارتباط با سرور مقدور نیست.\n\nفاکتور بصورت پیش نویس ذخیره و بعدا ارسال خواهد شد.",
                "تأیید",(dialog, which) -> saveFactor(0,saveByTime));
    }

    private void updateUI(){
        // Clearing refresherStopped first stops a second call from starting another loop. The runnable
        // reposts itself unconditionally every 2000 ms. While an editable factor is open (editingFactor
        // with factorListMode 1), it swaps editingLabel and editLabel on each run.
        if(G.refresherStopped){
            G.refresherStopped=false;
            G.mainHandler.post(refresher = new Runnable() {
                @Override
                public void run() {
                    // The two labels alternate, so each one shows for 2000 ms and then hides for
                    // the next 2000 ms while the condition holds.
                    if (G.editingFactor && G.factorListMode == 1) {
                        G.editBar.setVisibility(View.VISIBLE);
                        if (G.editingLabel.getVisibility() == View.VISIBLE) {
                            G.editingLabel.setVisibility(View.INVISIBLE);
                            G.editLabel.setVisibility(View.VISIBLE);
                        } else {
                            G.editingLabel.setVisibility(View.VISIBLE);
                            G.editLabel.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Once editing ends, for example after saveFactor clears G.editingFactor,
                        // the bar is hidden on the next run, but the loop itself keeps going.
                        G.editBar.setVisibility(View.GONE);
                    }
                    // Because the repost is unconditional, the loop only stops when
                    // removeCallbacks in onDestroy removes it.
                    G.mainHandler.postDelayed(this, 2000l);
                }
            });
        }
    }

    /**
     * This undoes the flags raised by priceChanged and stockRemain. It copies each
     * price into its paired field (sellPrice to refSellPrice through price5 to
     * refPrice5), so the next priceChanged finds no difference until a refresh changes them
     * again. It also sets isActive back after validateAndSave cleared it.
     */
    private void clearAlertStates() {
        for (StyleConfig item : G.factorLines) {
            item.priceChanged = false;
            // Clearing stockShort matters because stockRemain only ever sets it to true. Without
            // this reset, a shortage fixed by the user would stay flagged and would also leak into
            // conflictSortKey on the next priceChanged pass.
            item.stockShort = false;
            item.refSellPrice = item.sellPrice;
            item.refAltSellPrice = item.altSellPrice;
            item.refPrice1 = item.price1;
            item.refPrice2 = item.price2;
            item.refPrice3 = item.price3;
            item.refPrice4 = item.price4;
            item.refPrice5 = item.price5;
        }
        isActive = true;
    }

    /**
     * Copies each refreshed item into the G.stockItems entry at index item.listIndex and
     * timestamps it. item.listIndex must be a valid index into that list.
     */
    private void saveCustomPrices(){
        for (StyleConfig item : G.factorLines) {
            G.stockItems.get(item.listIndex).sellPrice = item.sellPrice;
            G.stockItems.get(item.listIndex).altSellPrice = item.altSellPrice;
            G.stockItems.get(item.listIndex).price1 = item.price1;
            G.stockItems.get(item.listIndex).price2 = item.price2;
            G.stockItems.get(item.listIndex).price3 = item.price3;
            G.stockItems.get(item.listIndex).price4 = item.price4;
            G.stockItems.get(item.listIndex).price5 = item.price5;
            G.stockItems.get(item.listIndex).stockQuantity = item.stockQuantity;

            // updateTime is refreshed on every call, even for items whose prices and stock did not
            // change.
            G.stockItems.get(item.listIndex).updateTime = AppUtils.now();
        }
    }

    /**
     * Saves the factor in one of four ways. saveByTime picks the last column, saveMode, as 0 or 1.
     * G.editingFactor picks between inserting a new factorWait row and rewriting the existing row whose
     * factorId is G.editFactorId. stocksUpdateTime is stored as lastUpdateStocksTime: showDraftSaveDialog passes 0
     * and the other callers pass the current time. saveDt fills both factorRegisterTime and
     * factorprintTime.
     */
    private void saveFactor(long stocksUpdateTime, boolean saveByTime){
        if(saveByTime){
            if(!G.editingFactor){
                // Looks up the DBID column of the person row whose ID equals
                // G.factorPerson.personId. That value is stored as personId, while the raw
                // personId goes into personIdTdk.
                int personDbId = factorDb.getIntValue("person","ID="+G.factorPerson.personId,"DBID");
                // The return value of insert becomes factorId for the detail rows below.
                // factorDeliveryTime is written as an empty string on a new factor, CoWorker is 1
                // when the person uses the alternate price, and the last value, saveMode, is 0 in
                // this branch.
                int factorId = factorDb.insert("factorWait",new String[] {"factorDate","factorMode","personId","factorDesc","factorAddress","personIdTdk","personName","factorCourier","factorRegisterTime","factorprintTime","factorDeliveryTime","tel","factorConflict","CoWorker","lastUpdateStocksTime","sellFeeMode","saveMode"},new Object[] {AppUtils.getDate(0),(byte)1,personDbId,G.factorDescription, G.factorPerson.address, G.factorPerson.personId, G.factorPerson.personName,"0", saveDt, saveDt,"",G.factorPerson.phone,0,(G.factorPerson.useAltPrice)?1:0,stocksUpdateTime,G.sellFeeMode,0});
                for(StyleConfig item:G.factorLines){
                    // The detailFactor columns map to item fields as follows: ID is stockId,
                    // nttSelect is selectedQuantity, sellFee is sellPrice, CoWorkerFee is altSellPrice, and
                    // Sell1 to Sell5 are price1 to price5. priceChanged and saveCustomPrices rely
                    // on the same mapping.
                    factorDb.insert("detailFactor",new String[] {"ID","storeName","code","stockName","nttSelect","sellFee","factorId","CoWorkerFee","DiscountPercent","Desc","Sell1","Sell2","Sell3","Sell4","Sell5"},new Object[] {item.stockId,item.storeName,item.code,item.name,item.selectedQuantity,item.sellPrice,factorId,item.altSellPrice,(item.reward)?100:0,item.description,item.price1,item.price2,item.price3,item.price4,item.price5});
                }
            } else{
                int personDbId = factorDb.getIntValue("person","ID="+G.factorPerson.personId,"DBID");
                // Rewrites the existing row chosen by G.editFactorId. factorDeliveryTime gets
                // cal's time, which processSaveRequest loaded from this same row, so it is kept as
                // it was.
                factorDb.update("factorWait",new String[] {"factorDate","factorMode","personId","factorDesc","factorAddress","personIdTdk","personName","factorCourier","factorRegisterTime","factorprintTime","factorDeliveryTime","tel","factorConflict","CoWorker","lastUpdateStocksTime","sellFeeMode","saveMode"},new Object[] {AppUtils.getDate(0),(byte)1,personDbId,G.factorDescription, G.factorPerson.address, G.factorPerson.personId, G.factorPerson.personName,"0", saveDt, saveDt,cal.getTimeInMillis(),G.factorPerson.phone,0,(G.factorPerson.useAltPrice)?1:0,stocksUpdateTime,G.sellFeeMode,0},"factorId='"+G.editFactorId+"'");
                // All old detail rows are deleted and the current lines are inserted again. Lines
                // removed during editing therefore vanish, and the stored order follows the
                // present order of G.factorLines.
                factorDb.delete("detailFactor","factorId='"+G.editFactorId+"'");
                for(StyleConfig item:G.factorLines) factorDb.insert("detailFactor",new String[] {"ID","storeName","code","stockName","nttSelect","sellFee","factorId","CoWorkerFee","DiscountPercent","Desc","Sell1","Sell2","Sell3","Sell4","Sell5"},new Object[] {item.stockId,item.storeName,item.code,item.name,item.selectedQuantity,item.sellPrice,G.editFactorId,item.altSellPrice,(item.reward)?100:0,item.description,item.price1,item.price2,item.price3,item.price4,item.price5});
                // Ends edit mode so the next visit to this screen starts a new factor.
                G.editingFactor = false;
                G.editFactorId=0;
            }
        } else{
            if(!G.editingFactor){
                int personDbId = factorDb.getIntValue("person","ID="+G.factorPerson.personId,"DBID");
                // Same as the new-factor insert above, except that saveMode is 1.
                int factorId = factorDb.insert("factorWait",new String[] {"factorDate","factorMode","personId","factorDesc","factorAddress","personIdTdk","personName","factorCourier","factorRegisterTime","factorprintTime","factorDeliveryTime","tel","factorConflict","CoWorker","lastUpdateStocksTime","sellFeeMode","saveMode"},new Object[] {AppUtils.getDate(0),(byte)1,personDbId,G.factorDescription, G.factorPerson.address, G.factorPerson.personId, G.factorPerson.personName,"0", saveDt, saveDt,"",G.factorPerson.phone,0,(G.factorPerson.useAltPrice)?1:0,stocksUpdateTime,G.sellFeeMode,1});
                for(StyleConfig item:G.factorLines){
                    factorDb.insert("detailFactor",new String[] {"ID","storeName","code","stockName","nttSelect","sellFee","factorId","CoWorkerFee","DiscountPercent","Desc","Sell1","Sell2","Sell3","Sell4","Sell5"},new Object[] {item.stockId,item.storeName,item.code,item.name,item.selectedQuantity,item.sellPrice,factorId,item.altSellPrice,(item.reward)?100:0,item.description,item.price1,item.price2,item.price3,item.price4,item.price5});
                }
            }else{
                int personDbId = factorDb.getIntValue("person","ID="+G.factorPerson.personId,"DBID");
                // Same update as the other edit branch, except that saveMode is 1.
                factorDb.update("factorWait",new String[] {"factorDate","factorMode","personId","factorDesc","factorAddress","personIdTdk","personName","factorCourier","factorRegisterTime","factorprintTime","factorDeliveryTime","tel","factorConflict","CoWorker","lastUpdateStocksTime","sellFeeMode","saveMode"},new Object[] {AppUtils.getDate(0),(byte)1,personDbId,G.factorDescription, G.factorPerson.address, G.factorPerson.personId, G.factorPerson.personName,"0", saveDt, saveDt,cal.getTimeInMillis(),G.factorPerson.phone,0,(G.factorPerson.useAltPrice)?1:0,stocksUpdateTime,G.sellFeeMode,1},"factorId='"+G.editFactorId+"'");
                factorDb.delete("detailFactor","factorId='"+G.editFactorId+"'");
                for(StyleConfig item:G.factorLines) factorDb.insert("detailFactor",new String[] {"ID","storeName","code","stockName","nttSelect","sellFee","factorId","CoWorkerFee","DiscountPercent","Desc","Sell1","Sell2","Sell3","Sell4","Sell5"},new Object[] {item.stockId,item.storeName,item.code,item.name,item.selectedQuantity,item.sellPrice,G.editFactorId,item.altSellPrice,(item.reward)?100:0,item.description,item.price1,item.price2,item.price3,item.price4,item.price5});
                G.editingFactor = false;
                G.editFactorId=0;
            }
        }
        // The shared order state is reset only after all rows are written, because the inserts
        // above read G.factorLines and G.factorDescription.
        G.factorLines.clear();
        G.factorDescription="";
        isActive=true;
        AppUtils.openActivity(MainActivity.class, 1);
        // Called on the FactorSyncManager singleton after navigation has been requested, on every
        // save path.
        FactorSyncManager.getInstance().stopSyncThread();
    }

    private void processSaveRequest(boolean saveByTime){
        // The progress bar is hidden again by whichever DataSyncManager callback runs in
        // validateAndSave.
        prgSaveToDb.setVisibility(View.VISIBLE);
        if(G.editingFactor){
            // When editing, the stored factorDeliveryTime of row G.editFactorId is loaded into cal.
            // That row is expected to exist.
            Cursor cursor = G.database.rawQuery("SELECT * FROM factorWait WHERE factorId="+G.editFactorId, null);
            cursor.moveToNext();
            cal.setTimeInMillis((cursor.getLong(cursor.getColumnIndex("factorDeliveryTime"))));
            cursor.close();
        }

        validateAndSave(saveByTime);
    }

    private boolean priceChanged(){
        // Flags are only set here, never cleared; clearAlertStates clears them. A line flagged in
        // an earlier pass therefore stays flagged. Example: with G.sellFeeMode 3, a line with
        // refPrice3 1000 and price3 1200 gets priceChanged and makes the method return true.
        boolean isChanged = false;

        // Only the fee column chosen by G.sellFeeMode is compared. For example, 1 checks refPrice1
        // against price1, which is Sell1. With 0, CoWorkerFee is checked when
        // G.factorPerson.useAltPrice is set and sellFee otherwise. Any value outside 0 to 5 reports
        // no change.
        switch (G.sellFeeMode){
            case 0:
                if(G.factorPerson.useAltPrice){
                    for(StyleConfig item:G.factorLines){
                        if(item.refAltSellPrice!=item.altSellPrice) {
                            item.priceChanged=true;
                            isChanged=true;
                        }
                    }
                } else{
                    for(StyleConfig item:G.factorLines){
                        if(item.refSellPrice!=item.sellPrice) {
                            item.priceChanged=true;
                            isChanged=true;
                        }
                        // conflictSortKey is set only in this branch, for example to "truefalse".
                        // priceAndStockDialog sorts on it. stockShort here still holds the value
                        // from before stockRemain runs in this pass.
                        item.conflictSortKey=String.valueOf(item.priceChanged)+item.stockShort;
                    }
                }
                break;
            case 1:
                for(StyleConfig item:G.factorLines){
                    if(item.refPrice1!=item.price1) {
                        item.priceChanged=true;
                        isChanged=true;
                    }
                }
                break;
            case 2:
                for(StyleConfig item:G.factorLines){
                    if(item.refPrice2!=item.price2) {
                        item.priceChanged=true;
                        isChanged=true;
                    }
                }
                break;
            case 3:
                for(StyleConfig item:G.factorLines){
                    if(item.refPrice3!=item.price3) {
                        item.priceChanged=true;
                        isChanged=true;
                    }
                }
                break;
            case 4:
                for(StyleConfig item:G.factorLines){
                    if(item.refPrice4!=item.price4) {
                        item.priceChanged=true;
                        isChanged=true;
                    }
                }
                break;
            case 5:
                for(StyleConfig item:G.factorLines){
                    if(item.refPrice5!=item.price5) {
                        item.priceChanged=true;
                        isChanged=true;
                    }
                }
                break;
        }

        return isChanged;
    }

    /**
     * For each line, this adds up selectedQuantity across all lines that share its stockId. For example, three
     * lines with stockId 7 and selectedQuantity 2, 3 and 1 each get a total of 6. An empty list returns false.
     */
    private boolean stockRemain(){
        boolean isRemain = false;

        ArrayList<StyleConfig> totals = new ArrayList<>();

        for(int i=0;i<G.factorLines.size();i++){
            StyleConfig total = new StyleConfig();
            total.stockId =G.factorLines.get(i).stockId;
            total.selectedQuantity =G.factorLines.get(i).selectedQuantity;
            totals.add(total);

            for(int j=0;j<G.factorLines.size();j++){
                if(G.factorLines.get(i).stockId ==G.factorLines.get(j).stockId &&j!=i){
                    // totals.get(i) is the tuple added earlier in this same iteration, so totals
                    // indexes match G.factorLines.
                    totals.get(i).selectedQuantity +=G.factorLines.get(j).selectedQuantity;
                }
            }
        }

        // Because the totals are kept per line and not per product, every totals entry with the
        // same stockId matches. Example: for the three lines of stockId 7 with a combined total of
        // 6 and stockQuantity 5, each line is tested three times and flagged.
        for(StyleConfig item : G.factorLines){
            for(int i=0;i<totals.size();i++){
                // A line is flagged when the combined amount for its product exceeds its stockQuantity.
                // saveCustomPrices has just copied the refreshed stockQuantity into the matching
                // G.stockItems entry.
                if(totals.get(i).stockId ==item.stockId && totals.get(i).selectedQuantity >item.stockQuantity){
                    item.stockShort =true;
                    // Lines are flagged whatever the setting, but a shortage only blocks saving
                    // when AppConfig.instance.getSellBeyondStock() is false.
                    isRemain = !AppConfig.instance.getSellBeyondStock();
                }
            }
        }

        return isRemain;
    }

    private void setPerson(){
        // If exactly one person is available, it is selected automatically. With no person chosen the
        // text fields are left unchanged.
        if(G.persons.size()== 1) G.factorPerson = G.persons.get(0);
        // G.factorPerson may still hold a person chosen on an earlier visit, and then that person
        // is shown.
        if(G.factorPerson==null) return;
        txtPersonFactor.setText(G.factorPerson.personName);
        txtDesc.setText(G.factorDescription);
        txtProfile.setText(G.factorPerson.address);
    }

    private void priceChangedDialog(){
        // The comparator's arguments are swapped, so lines with priceChanged set sort to the top.
        Collections.sort(G.factorLines,(lhs, rhs)-> {return Boolean.compare(rhs.priceChanged,lhs.priceChanged);});

        // The first handler clears the flags and redraws the totals without saving. The second
        // saves, passing the current time as stocksUpdateTime.
        AppUtils.showConfirmDialog("هشدار !","قیمت تعدادی از کالاها تغییر یافته است.\n\nآیا ادامه می دهید؟","انصراف","ادامه",(dialog, which)->{
            clearAlertStates();
            SellPriceHelper.showTotals(G.factorLines,txtSum);
        },(dialog,which)-> saveFactor(AppUtils.now(),saveByTime));
    }

    private void priceAndStockDialog(){
        // Lines are sorted in the reverse of Comparisons.compareNullable order on conflictSortKey. This
        // dialog has no save option.
        Collections.sort(G.factorLines,(lhs, rhs)-> {return Comparisons.compareNullable(rhs.conflictSortKey,lhs.conflictSortKey);});

        AppUtils.showMessage("هشدار !","قیمت تعدادی از کالاها تغییر یافته است.\nموجودی تعدادی از کالاها کافی نیست.\n\nابتدا کنترل نمائید.","تایید",(dialog, which)->{
            // Clearing the flags sets isActive again, so the user can edit the lines and press
            // save once more. That new save repeats the whole validation.
            clearAlertStates();
            SellPriceHelper.showTotals(G.factorLines,txtSum);
        });
    }

    private void remainStockDialog(){
        // Short lines (stockShort) sort first. Only the flags are cleared here, and the totals
        // are not redrawn.
        Collections.sort(G.factorLines,(lhs, rhs)-> {return Boolean.compare(rhs.stockShort,lhs.stockShort);});

        AppUtils.showMessage("هشدار !","موجودی تعدادی از کالاها کافی نیست.\n\nابتدا کنترل نمائید.","تایید",(dialog, which)->{
            // Unlike the other dialogs, txtSum keeps the totals it showed before the dialog.
            clearAlertStates();
        });
    }

    //ViewHolderBinder interface implementation
    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
        // Delegates to the ItemTouchHelper attached in initStockList, so it must not be called
        // before initStockList has run.
        itemTouchHelper.startDrag(holder);
    }

    public void validateAndSave(boolean saveByTime){
        // From here on every click handler is ignored. Only saveFactor or clearAlertStates,
        // through a dialog, set isActive true again.
        isActive=false;

        DataSyncManager dataSyncManager = new DataSyncManager();
        dataSyncManager.setStockListCallback(new DataSyncManager.StockListCallback() {
            @Override
            public void onSuccess() {
                // The refreshed values are first copied back to G.stockItems, then priceChanged
                // runs before stockRemain, because priceChanged's sort key reads stockShort from
                // the previous pass.
                saveCustomPrices();
                boolean priceChanged = priceChanged();
                boolean stockRemain = stockRemain();

                // The four outcomes are as follows. With no change and no shortage, saving happens
                // at once. With both, priceAndStockDialog offers no save. With a shortage only,
                // remainStockDialog appears. With a price change only, priceChangedDialog asks
                // whether to continue.
                if(!priceChanged && !stockRemain){
                    saveFactor(AppUtils.now(), saveByTime);
                } else if(priceChanged && stockRemain){
                    priceAndStockDialog();
                } else if(stockRemain){
                    remainStockDialog();
                } else {
                    priceChangedDialog();
                }
                // Hiding the bar is posted through G.mainHandler and runs after the branch above
                // has saved or shown its dialog.
                G.mainHandler.post(()->prgSaveToDb.setVisibility(View.GONE));
            }

            @Override
            public void onFailure() {
                G.mainHandler.post(()->prgSaveToDb.setVisibility(View.GONE));
                // Whichever message showDraftSaveDialog shows, confirming it saves the factor with stocksUpdateTime
                // 0.
                showDraftSaveDialog();
            }
        });
        // Refreshes the prices and stock of the lines in G.factorLines through the adapter. The
        // result arrives only through the callback set above, so nothing after this line may rely
        // on the refreshed values.
        dataSyncManager.refreshStockList(G.factorLines, adapter, false, false);
    }

    @Override
    public void onBackPressed() {
        G.factorLines.clear();
        Class targetActivity;
        if (G.editingFactor) {
            G.editingFactor = false;
            G.factorDescription = "";
            targetActivity = FactorsActivity.class;
        } else {
            targetActivity = StockSelectActivity.class;
        }
        AppUtils.openActivity(targetActivity, 4);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_stock);
        initViews();
    }

    @Override
    protected void onResume() {
        // G.currentActivity is updated before super.onResume, so code reached during the resume
        // already sees this screen as current.
        G.currentActivity = this;
        super.onResume();
        if (adapter != null) {
            // Redraws the rows from G.factorLines when the screen comes back to the front. The
            // adapter is null only if onResume ran before initStockList.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // the updateUI loop ends with the screen that started it; the next editable factor starts it again
        if (refresher != null) {
            G.mainHandler.removeCallbacks(refresher);
            G.refresherStopped = true;
        }
        super.onDestroy();
    }

    public void initViews(){
        // The order is required: bindViews creates the views and factorDb that the later steps
        // read, and the listeners attach to those views.
        bindViews();
        initStockList();
        setClickListeners();
        applyButtonStyles();
    }

    /**
     * bindViews must have run first, because this uses the views and factorDb.
     */
    public void initStockList(){
        getSupportActionBar().hide();
        // The list is rebuilt from G.cartItems each time the screen is created, because the other
        // screens clear G.factorLines before leaving.
        G.factorLines.clear();
        // addAll copies references, so flag changes on these items are also seen through
        // G.cartItems.
        G.factorLines.addAll(G.cartItems);
        // Sorting by lineIndex gives the order in which the lines were added in the cart. A later
        // sort done by a warning dialog changes this until the screen is rebuilt.
        Collections.sort(G.factorLines,(lhs, rhs)-> {return Integer.compare(lhs.lineIndex,rhs.lineIndex);});

        setPerson();
        SellPriceHelper.showTotals(G.factorLines,txtSum);

        // A stored factor with factorListMode other than 1 is shown read-only. With factorListMode 1 it
        // stays editable and starts the updateUI loop.
        if(G.editingFactor && G.factorListMode!=1){
            saveBtnByTime.setVisibility(View.GONE);
            saveBtnToDb.setVisibility(View.GONE);
            courierBtn.setVisibility(View.INVISIBLE);
            editFactorBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.INVISIBLE);
            descDelete.setVisibility(View.GONE);
            profileDelete.setVisibility(View.GONE);
            if(txtDesc.getText().equals("")) layoutDesc.setVisibility(View.GONE);
        } else if(G.editingFactor && G.factorListMode==1){
            editFactorBtn.setVisibility(View.VISIBLE);
            txtCancel.setText("حذف");
            updateUI();
        }

        // Runs for every mode, so an empty address hides its row even on an editable or new
        // factor.
        if(txtProfile.getText().equals("")) layoutProfile.setVisibility(View.GONE);

        adapter = new AcceptStockAdapter(G.factorLines, this);
        // The SwipeCallback is built around the adapter and attached through ItemTouchHelper
        // before the adapter is set on the list, so swipe and drag work from the first layout.
        touchCallback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(lstSelectStock);
        lstSelectStock.setAdapter(adapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setClickListeners(){
        // Every listener below first checks isActive, so no click is handled while validateAndSave
        // is waiting for its callback or a warning dialog is open.
        shareBtn.setOnClickListener((view)->{
            if(isActive){
                AppUtils.shareFactor(txtPersonFactor,lstSelectStock,txtSum);
            }
        });

        txtPersonFactor.setOnClickListener((view)-> {
            if (isActive) {
                // With one person or none there is nothing to choose; setPerson has already picked
                // the single person automatically.
                if (G.persons.size()<=1) {
                    return;
                }

                // A read-only factor, one being edited with factorListMode other than 1, keeps its
                // person.
                if (G.editingFactor && G.factorListMode!=1) {
                    return;
                }
                // The lines are cleared before leaving; when this screen is created again,
                // initStockList reloads them from G.cartItems.
                G.factorLines.clear();
                G.listCaller = 1;
                AppUtils.openActivity(PersonsActivity.class, 1);
            }
        }
        );

        txtDesc.setOnClickListener((view)-> {
            if(isActive) {
                if (G.editingFactor && G.factorListMode != 1) return;
                G.factorLines.clear();
                // The descriptions are read from the database once and cached in G.descriptions.
                if (G.descriptions.isEmpty()) {
                    Cursor cursor = G.database.rawQuery("SELECT * FROM descriptionsFactor", null);
                    // With no rows the cache stays empty, so the query runs again on the next
                    // click.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            NamedCount description = new NamedCount();
                            description.id = cursor.getInt(cursor.getColumnIndex("descrptionId"));
                            description.text = cursor.getString(cursor.getColumnIndex("description"));
                            G.descriptions.add(description);
                        }
                    }
                    cursor.close();
                }
                AppUtils.openActivity(DescriptionActivity.class, 3);
            }
        }
        );

        descDelete.setOnClickListener((view)->{
            if(isActive){
                G.factorDescription="";
                txtDesc.setText("");
            }
        });

        profileDelete.setOnClickListener((view)->{
            if(isActive){
                // The address is cleared on the shared G.factorPerson object itself, so the next
                // saveFactor writes an empty factorAddress. Other screens that read that person's
                // address also see it empty.
                G.factorPerson.address="";
                layoutProfile.setVisibility(View.GONE);
            }
        });

        editFactorBtn.setOnClickListener((view)-> {
            if (isActive) {
                G.factorLines.clear();
                // Returns to stock selection with edit mode still set, so the changed lines come
                // back here as an edit of the same factor.
                AppUtils.openActivity(StockSelectActivity.class, 4);
            }
        }
        );

        backBtn.setOnClickListener((view)-> {
            if (isActive) {
                G.factorLines.clear();
                Class targetActivity;
                if (G.editingFactor) {
                    G.editingFactor = false;
                    G.factorDescription = "";
                    targetActivity = FactorsActivity.class;
                } else {
                    targetActivity = StockSelectActivity.class;
                }
                AppUtils.openActivity(targetActivity, 4);
            }
        }
        );

        saveBtnByTime.setOnClickListener((view)-> {
            if(isActive) {
                // A non-empty G.invoiceLockMsg blocks saving and is shown as the reason. The check
                // runs before the person check, so it takes priority.
                if(!G.invoiceLockMsg.isEmpty()){
                    AppUtils.showMessage("عدم دسترسی !", G.invoiceLockMsg, "تأیید");
                    return;
                }

                if (G.factorPerson == null) {
                    AppUtils.showToast("شخص انتخاب نشده است",false);
                } else {
                    // saveDt and the field saveByTime are set before validation, because a later
                    // dialog may call saveFactor with these values.
                    saveDt = AppUtils.now();
                    saveByTime = true;

                    processSaveRequest(saveByTime);
                }
            }
        }
        );

        saveBtnToDb.setOnClickListener((view)-> {
            if(isActive) {
                if(!G.invoiceLockMsg.isEmpty()){
                    AppUtils.showMessage("عدم دسترسی !", G.invoiceLockMsg, "تأیید");
                    return;
                }

                if (G.factorPerson == null) {
                    AppUtils.showToast("شخص انتخاب نشده است",false);
                } else {
                    // This button differs from saveBtnByTime only in saveByTime being false, which
                    // makes saveFactor store saveMode 1.
                    saveDt = AppUtils.now();
                    saveByTime = false;

                    processSaveRequest(saveByTime);
                }
            }
        }
        );

        courierBtn.setOnClickListener((view)-> {
            if(isActive) {
                // The courier screen needs a chosen person, just as saving does.
                if (G.factorPerson == null) AppUtils.showToast("شخص انتخاب نشده است",false);
                else AppUtils.openActivity(ProfileActivity.class, 3);
            }
        }
        );

        cancelBtn.setOnClickListener((view)-> {
            if(isActive) {
                if (G.editingFactor) {
                    // The "no" handler is empty, so it only closes the dialog and nothing changes.
                    AppUtils.showConfirmDialog("هشدار !", "این فاکتور به سرور ارسال نشده است آیا از حذف فاکتور اطمینان دارید؟", "خیر", "بله", (dialog, which) -> {
                    }, (dialog, which) -> {
                        G.editingFactor = false;
                        G.factorDescription = "";
                        G.factorLines.clear();
                        // Both cancel paths reset selectedQuantity and lineIndex on every G.stockItems
                        // entry. Only the edit path also deletes the stored factor rows.
                        for (StyleConfig item : G.stockItems) {
                            item.selectedQuantity = 0.0f;
                            item.lineIndex = 0;
                        }
                        // The stored factor and its detail rows are removed by G.editFactorId
                        // after the in-memory selections are reset.
                        factorDb.delete("factorWait", "factorId='" + G.editFactorId + "'");
                        factorDb.delete("detailFactor", "factorId='" + G.editFactorId + "'");
                        AppUtils.openActivity(MainActivity.class, 4);
                    });
                } else AppUtils.showConfirmDialog("هشدار !", "از ذخیره سفارش انصراف می دهید؟", "خیر", "بله", (dialog, which) -> {
                }, (dialog, which) -> {
                    // Cancelling a new factor writes nothing to the database; it only drops the
                    // selections kept in memory.
                    G.editingFactor = false;
                    G.factorDescription = "";
                    G.factorLines.clear();
                    for (StyleConfig item : G.stockItems) {
                        item.selectedQuantity = 0.0f;
                        item.lineIndex = 0;
                    }
                    AppUtils.openActivity(MainActivity.class, 4);
                });
            }
        }
        );
    }

    public void bindViews(){
        // cal starts at the current time and is only replaced by a stored delivery time in edit
        // mode.
        cal = Calendar.getInstance();
        factorDb = new DatabaseManager(G.database);
        // These three views are kept in static fields of G so the updateUI runnable can reach
        // them. Each new instance of this screen replaces them.
        G.editBar = findViewById(R.id.edt);
        G.editingLabel = findViewById(R.id.edt1);
        G.editLabel = findViewById(R.id.edt2);
        prgSaveToDb = findViewById(R.id.prg_save_to_db);
        lstSelectStock = findViewById(R.id.lst_select_stock);
        txtPersonFactor = findViewById(R.id.txt_person_factor);
        txtCancel = findViewById(R.id.txt_cancel);
        txtSum = findViewById(R.id.txt_sum);
        layoutDesc = findViewById(R.id.layout_desc);
        txtDesc = findViewById(R.id.txt_desc);
        txtProfile = findViewById(R.id.txt_profile);
        layoutProfile = findViewById(R.id.layout_txt_profile);
        backBtn = findViewById(R.id.btn_back_to_stocks);
        saveBtnByTime = findViewById(R.id.btn_save_by_time);
        saveBtnToDb = findViewById(R.id.btn_save_to_db);
        shareBtn  = findViewById(R.id.btn_share);
        courierBtn = findViewById(R.id.btn_courier);
        editFactorBtn = findViewById(R.id.btn_edit_factor);
        cancelBtn  = findViewById(R.id.btn_cancel);
        descDelete  = findViewById(R.id.desc_delete);
        profileDelete  = findViewById(R.id.profile_delete);
    }

    public void applyButtonStyles(){
        // Six buttons get the btn_dialog drawable through AppUtils.applyBackground.
        AppUtils.applyBackground(editFactorBtn,R.drawable.btn_dialog);
        AppUtils.applyBackground(saveBtnByTime,R.drawable.btn_dialog);
        AppUtils.applyBackground(backBtn,R.drawable.btn_dialog);
        AppUtils.applyBackground(courierBtn,R.drawable.btn_dialog);
        AppUtils.applyBackground(cancelBtn,R.drawable.btn_dialog);
        AppUtils.applyBackground(shareBtn,R.drawable.btn_dialog);
    }

}
