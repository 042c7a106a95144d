/*
 * Keeps local person and stock tables in step with a server's JSON API and fetches per-person and
 * per-stock reports. A full sync empties a table and inserts every returned row in one transaction
 * stamped with lastUpdateTime; reloadFromDatabase then rebuilds G.persons and G.stockItems on a
 * new thread. Single-item refreshes write one row and patch the caller's object in place. Report
 * loaders fill shared lists in G and then open or reload the matching activity. G.isReady serves
 * as a busy flag that is cleared when a request starts and set again when it ends, and retries are
 * counted in G.retryCount or in the instance's own retryCount, depending on the method.
 */
package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ExtraStockInfoAdapter;
import app.database.DatabaseManager;
import app.network.HttpPoster;
import app.model.GeoRecord;
import app.model.UserData;
import app.model.FactorRow;
import app.model.StatementRow;
import app.model.StyleConfig;
import app.model.StringList;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.helper.utils.options.SessionKeyBuilder;
import ir.welbeto.android.tadarok.view.activity.KardexActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.StatementActivity;
import ir.welbeto.android.tadarok.view.activity.TableViewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used in two ways. The shared instance from getInstance has no views and serves background syncs,
 * per-item refreshes and reports. The four-argument constructor supplies the wait and progress
 * views that syncPersons, syncStocks and saveStocks write to. fieldCodes is computed once per
 * instance, so a later change to G.feeTitles or G.exStockField only reaches requests made by an
 * instance built after it.
 */
public class DataSyncManager {
    /**
     * Created lazily by getInstance with the no-argument constructor; the lint suppression covers
     * the view fields such an instance may hold after setLoadingLayout.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataSyncManager instance;

    /**
     * Used for deleteAll, update and insertOrReplace, while the bulk inserts and the cursor reads
     * go straight through G.database.
     */
    private DatabaseManager database = DatabaseManager.getInstance();
    /**
     * Field codes sent with every stock list and stock-by-ID request; buildFieldCodes builds them
     * from the fee titles and the extra stock field at construction time.
     */
    private String[] fieldCodes;
    /**
     * Stamp written to the UpdateTime column and to the updateTime of patched items. It is reset
     * at the start of each sync or refresh, so all rows saved by one sync share the same value,
     * and refreshStockList later compares that value against G.timeoutMillis.
     */
    private long lastUpdateTime;
    /**
     * Retry counter for the background person sync and for the per-item refresh and fetch methods.
     * It allows two retries, so three attempts in all, and is separate from the G.retryCount that
     * the report loaders use.
     */
    private int retryCount;

    /**
     * Shown while waiting for a full sync response and hidden once rows start being saved;
     * syncPersons and syncStocks need it to be non-null.
     */
    private LinearLayout loadingLayout;
    /**
     * Shown while rows are being saved and hidden again when the sync ends, whether it succeeded
     * or failed.
     */
    private LinearLayout contentLayout;
    /**
     * progressBar and statusText receive the per-row percentage that savePersons and saveStocks
     * post.
     */
    private ProgressBar progressBar;
    /**
     * Told by refreshStockList whether the stale-item refresh succeeded.
     */
    private StockListCallback stockListCallback;
    /**
     * Told whether a full foreground person or stock sync succeeded; the background person sync
     * never calls it.
     */
    private ListSyncCallback listSyncCallback;
    private TextView statusText;


    /**
     * tel, addr and coWorker are fields rather than locals because the anonymous listeners in
     * refreshPersonBalance and fetchPersonBalance assign them. They hold the values of the last
     * person fetched: empty text for a missing Tel or Addr, and coWorker 1 whenever the CoWorker
     * key exists.
     */
    private String tel ;
    private String addr ;
    private int coWorker ;

    /**
     * Fired when fetchStockById or fetchPersonBalance finishes, either after success or after the
     * last failed retry.
     */
    private BalanceCallback balanceCallback;

    /**
     * Leaves all views null, so loadPersons takes the background path. syncStocks still needs the
     * four-argument constructor because it sets view visibility directly.
     */
    public DataSyncManager() {
        this.fieldCodes = buildFieldCodes();}

    /**
     * Supplies the views a foreground sync updates; they should belong to the screen that calls
     * syncPersons or syncStocks.
     */
    public DataSyncManager(LinearLayout loadingLayout, LinearLayout contentLayout, ProgressBar progressBar, TextView statusText) {
        this.loadingLayout = loadingLayout;
        this.contentLayout = contentLayout;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.fieldCodes = buildFieldCodes();
    }

    /**
     * Reads the value as text and parses it, so both 250 and "250" give 250, and a missing key
     * gives 0. A present value that is not a whole number raises NumberFormatException, which is
     * not caught here and reaches the caller.
     */
    private int parseIntOrZero(JSONObject json, String key) {
        try {
            return Integer.parseInt(json.getString(key));
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden layout takes no space. The change is posted
     * through G.mainHandler instead of being applied on the calling thread.
     */
    private void setLayoutVisible(LinearLayout layout, boolean isVisible) {
        G.mainHandler.post(() -> {
            layout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        });
    }

    /** A list sync that the company refused (101, 110): the wait ends and the tile hears of the failure. */
    private void endRefusedSync() {
        G.mainHandler.post(() -> {
            loadingLayout.setVisibility(View.GONE);
            if (listSyncCallback != null) {
                listSyncCallback.onFailure();
            }
        });
        // The busy flag is cleared at once, before the posted view change and the failure callback
        // have run.
        G.isReady = true;
    }

    /**
     * Same pattern as setLayoutVisible, but for a progress bar. The bar is passed in rather than
     * taken from the field, so each report screen can pass its own.
     */
    private void setProgressVisible(ProgressBar progressBar, boolean isVisible) {
        G.mainHandler.post(() -> {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        });
    }


    /**
     * Appends one GeoRecord per JSON row to G.kardexRows and keeps a running stock balance: each
     * InCount adds to it and each OutCount subtracts from it. For rows with InCount 10, then
     * OutCount 3, then InCount 5, the stored balances are 10, 7 and 12. The list is not cleared
     * here; loadStockKardexReport clears it before sending the request.
     */
    private void parseKardexRows(JSONArray data) {
        double balance = 0;
        for (int i = 0; i < data.length(); i++) {
            GeoRecord row = new GeoRecord();
            JSONObject json = null;
            try {
                json = data.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each field has its own try, so a missing key only leaves that one field at its
            // default and the row is still added.
            try {
                row.date = json.getString("Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The document text joins Mode and ID with a space.
                row.document = (json.getString("Mode") + " " + json.getString("ID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The parsed amount is stored in the row, and the same value is added to the
                // balance. Thousand separators are stripped first, so "1,250" becomes 1250. If the
                // key is missing, neither the row nor the balance changes.
                balance += row.inCount = Double.parseDouble(json.getString("InCount").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                row.inFee = Double.parseDouble(json.getString("InFi").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Same chained assignment as for InCount, except that the out count is subtracted.
                balance -= row.outCount = Double.parseDouble(json.getString("OutCount").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                row.sellFee = Double.parseDouble(json.getString("SellFi").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Snapshot of the balance after this row, so each row shows the stock level at that
            // point.
            row.balance = balance;
            G.kardexRows.add(row);
        }
    }

    /**
     * Inserts persons with one compiled statement inside a single transaction, and
     * try-with-resources closes the statement. Any exception, for example a row without an integer
     * ID, leaves the loop and ends the transaction without marking it successful, so none of this
     * call's rows are kept.
     */
    private void savePersons(JSONArray persons, boolean showProgress) {
        try (SQLiteStatement preparedStatement = G.database.compileStatement("INSERT INTO person (ID,Code,NameLName,Remainder,Tel,Addr,CoWorker,UpdateTime) VALUES (?,?,?,?,?,?,?,?);")) {

            JSONObject person;
            G.database.beginTransaction();
            for (int i = 0; i < persons.length(); i++) {
                person = persons.getJSONObject(i);
                // Rows whose name is the masked asterisk value are skipped. They still count in
                // persons.length(), which the percentage divides by.
                if (!person.getString("NameLName").equals("**********")) {
                    // Clears the previous row's values so none of them carry over into this
                    // insert.
                    preparedStatement.clearBindings();
                    preparedStatement.bindLong(1, person.getInt("ID"));
                    preparedStatement.bindString(2, getStringOrEmpty(person,"Code"));
                    preparedStatement.bindString(3, getStringOrEmpty(person,"NameLName"));
                    preparedStatement.bindString(4, getStringOrEmpty(person ,"Remainder") );
                    preparedStatement.bindString(5, getStringOrEmpty(person,"Tel") );
                    preparedStatement.bindString(6, getStringOrEmpty(person,"Addr") );
                    // CoWorker is stored as 1 whenever the key is present, whatever its value, and
                    // as 0 otherwise.
                    preparedStatement.bindLong(7, person.has("CoWorker") ? 1 : 0);
                    // Every row of this call gets the same lastUpdateTime, set when the sync
                    // began.
                    preparedStatement.bindLong(8, lastUpdateTime);
                    preparedStatement.execute();
                    if (showProgress) {
                        try {
                            // Copied into a final local because the lambda cannot capture the
                            // changing loop variable. The percentage is (index + 1) / total * 100,
                            // truncated, so row 50 of 200 posts 25.
                            int index = i;
                            G.mainHandler.post(() -> {
                                int percent = (int) ((float) (index + 1) / persons.length() * 100);
                                progressBar.setProgress(percent);
                                statusText.setText("دریافت اطلاعات (%" + percent + ")");
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Marking success before endTransaction is what commits the inserts; ending without it
            // rolls them back.
            G.database.setTransactionSuccessful();
            G.database.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception may come before beginTransaction, for example from compileStatement,
            // so the transaction is ended only if one is open.
            if (G.database.inTransaction()) G.database.endTransaction();
        }
    }

    /**
     * Returns the value as text, or an empty string when the key is absent. It is used for columns
     * bound with bindString that may be missing from a row.
     */
    private  String getStringOrEmpty(JSONObject json , String key )
    {
        try {
            return json.getString( key );

        } catch (JSONException e) {

            return "" ;
        }

    }

    /**
     * Builds a person's detailed statement: one StatementRow per document and one FactorRow per
     * line item, linked by serial. Both shared lists are cleared before the request, so a failed
     * request leaves them empty. A row whose Mode matches the fixed plain value becomes a
     * standalone entry. Any other row starts a new entry when its serial is new and is merged into
     * that entry while the serial repeats. balance is a running total across all entries and is
     * stored as each entry's remainder.
     */
    private void loadPersonStatement(UserData record, ProgressBar progressBar) {

        setProgressVisible(progressBar, true);

        G.statementRows.clear();
        G.factorRows.clear();

        // Asks for field codes 0 through 40; the trailing comma in the array adds no element.
        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40",};

        HttpPoster poster = new HttpPoster();

        // The person ID is appended after PID0 in the path; the factor list uses PID0X instead.
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/11/list/PID0" + record.personId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    int errorCode = json.getInt("errcode");
                    // Code 101 stops with the access message, and any code other than 110 stops
                    // with a toast. Both hide the progress bar and clear the busy flag.
                    if (errorCode != 0) {
                        if (errorCode == 101) {
                            AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }
                        if (errorCode != 110) {
                            AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }
                        // Code 110 shows its message and still goes on to read the list
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setProgressVisible(progressBar, false);
                    } else if (AppUtils.parseVersion(json.getString("ver")) < 1398122698L) {
                        AppUtils.showMessage("خطا !", "برای دریافت صورتحساب مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }

                    JSONArray rows = json.getJSONArray("list");
                    int rowCount = rows.length();

                    JSONObject row = null;
                    StatementRow entry = null;
                    int lastSerial = 0;
                    double balance = 0;

                    // Worked example of the grouping: a plain row with Debit 100, then two rows of
                    // serial 7 with Debit 40 and 60, then a row of serial 8 with Credit 30. The
                    // balance goes 100, 140, 200, 170, and the result is three entries whose
                    // remainders are 100, 200 and 170.
                    for (int i = 0; i < rowCount; i++) {
                        row = rows.getJSONObject(i);
                        int serial = row.getInt("Serial");

                        if (row.getString("Mode").equals("عادي")) {
                            entry = new StatementRow();

                            entry.date = row.getString("Date");
                            entry.serial = serial;

                            try {
                                // Debit is stored as a positive sum and added to the balance. When
                                // Debit is missing, Credit is stored negated and subtracted, so a
                                // credit of 30 gives a sum of -30.
                                balance += entry.sum = row.getDouble("Debit");
                            } catch (JSONException e) {
                                try {
                                    double credit = row.getDouble("Credit");
                                    entry.sum = -1.0 * credit;
                                    balance -= credit;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            entry.remainder = balance;
                            try {
                                entry.description = row.getString("Comment");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            G.statementRows.add(entry);
                            // Only the last row of the response updates the person. Its server
                            // Remainder, with thousand separators stripped, replaces the local
                            // value; the row in the person table is updated and the person adapter
                            // refreshed. If the last row continues an earlier serial, this update
                            // does not run.
                            if (i == rowCount - 1) {
                                record.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();
                                AppUtils.refreshAdapter(G.personAdapter);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");
                            }
                        } else if (serial == lastSerial) {
                            // Rows with the serial of the previous entry are added to that entry
                            try {
                                FactorRow item = new FactorRow();
                                item.serial = lastSerial;
                                // The FactorID value is read and discarded. Its effect is to throw
                                // when the key is missing, which skips this row through the catch
                                // below.
                                row.getInt("FactorID");
                                try {
                                    // The item name is the Comment, or vs when there is no
                                    // Comment.
                                    item.name = row.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = row.getString("vs");
                                }

                                try {
                                    item.quantity = row.getString("Ntt");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // price is always the positive amount, taken from Debit or
                                    // else from Credit. The sign is applied only to the entry's
                                    // sum and to the balance below.
                                    item.price = row.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = row.getDouble("Credit");
                                }

                                G.factorRows.add(item);
                                // The existing entry was already added to G.statementRows, so
                                // updating its sum and remainder here changes what the list shows.
                                try {
                                    double amount = row.getDouble("Debit");
                                    entry.sum += amount;
                                    balance += amount;
                                } catch (JSONException e) {
                                    double amount = row.getDouble("Credit");
                                    entry.sum -= amount;
                                    balance -= amount;
                                }

                                entry.remainder = balance;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A new serial that is not a plain row starts a document entry
                            // described as Mode followed by FactorID.
                            entry = new StatementRow();
                            try {
                                entry.date = row.getString("Date");
                                entry.serial = serial;
                                entry.description = row.getString("Mode") + " " + row.getInt("FactorID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Skips the row entirely and leaves lastSerial unchanged.
                                continue;
                            }

                            try {
                                FactorRow item = new FactorRow();
                                item.serial = serial;
                                row.getInt("FactorID");
                                try {
                                    // The first item's name joins vs and Comment with " | ", or is
                                    // vs alone when either key is missing.
                                    item.name = row.getString("vs") + " | " + row.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = row.getString("vs");
                                }

                                try {
                                    item.quantity = row.getString("Ntt");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = row.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = row.getDouble("Credit");
                                }

                                G.factorRows.add(item);

                                try {
                                    double amount = row.getDouble("Debit");
                                    entry.sum += amount;
                                    balance += amount;
                                } catch (JSONException e) {
                                    double amount = row.getDouble("Credit");
                                    entry.sum -= amount;
                                    balance -= amount;
                                }

                                entry.remainder = balance;
                                // The entry is added to the list once, here; later rows with this
                                // serial modify the same object.
                                G.statementRows.add(entry);
                                if (i == rowCount - 1) {

                                    record.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                                    record.updateTime = AppUtils.now();

                                    AppUtils.refreshAdapter(G.personAdapter);
                                    database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only this branch records the serial, so the next row is compared
                            // with the latest document started here.
                            lastSerial = serial;
                        }
                    }


                    // When G.listCaller is 0, the statement screen opens with the person's name
                    // and record as extras. Otherwise an open report is asked to reload from the
                    // lists just filled.
                    if (G.listCaller == 0) {
                        String[] extraKeys = {"PERSON", "PERSON_SELECTED"};
                        AppUtils.openActivity(StatementActivity.class, 5, extraKeys, new Object[]{
                                record.personName, record
                        });
                    } else AppUtils.reloadReport();

                } catch (JSONException e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                    e.printStackTrace();
                }

                setProgressVisible(progressBar, false);
                G.isReady = true;
                G.retryCount = 0;
            }

            // A network failure gets one retry after a one-second pause on the thread running this
            // callback. The retry clears the lists again and sends a new request. G.retryCount is
            // shared with the other report loaders, and openReportByType resets it before each
            // report.
            @Override
            public void onError(String message) {
                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadPersonStatement(record, progressBar);
                } else {
                    G.retryCount = 0;
                    // After the retry, an offline failure gives a short toast; any other failure
                    // gives a dialog.
                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else
                        AppUtils.showMessage("خطا !", "در حال حاضر امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                    setProgressVisible(progressBar, false);
                    G.isReady = true;
                }
            }
        });
        poster.send();
    }


    /**
     * Writes the stock list into the stock table in one transaction. The column set depends on
     * G.feeTitles: fourteen fixed columns, then Sell1 up to one less than the number of fee
     * titles, then UpdateTime. With four fee titles the columns are the fixed fourteen, Sell1 to
     * Sell3 and UpdateTime, eighteen in all. Unlike savePersons, a failing row is logged and
     * skipped while the other rows are still inserted.
     */
    private void saveStocks(JSONArray stocks) {
        try {
            ArrayList<String> names = new ArrayList<>();
            names.add("ID");
            names.add("Code");
            names.add("StoreName");
            names.add("Name");
            names.add("Ntt");
            names.add("UnitName");
            names.add("SellFee");
            names.add("CoWorkerFee");
            names.add("SideUnit1");
            names.add("SideUnit2");
            names.add("SideUnit3");
            names.add("Ratio1");
            names.add("Ratio2");
            names.add("Ratio3");

            // The first fee title has no Sell column and each further title adds one, so a single
            // fee title adds none.
            if (G.feeTitles.size() > 0) {
                for (int i = 1; i < G.feeTitles.size(); i++) {
                    names.add("Sell" + i);
                }
            }

            names.add("UpdateTime");
            StringBuilder columns = new StringBuilder();
            StringBuilder placeholders = new StringBuilder();


            // Builds "ID,Code,..." and "?,?,..." in step, so the placeholder count always equals
            // the column count.
            for (int i = 0; i < names.size(); i++) {
                if (i == 0) columns.append(names.get(i));
                else {
                    columns.append(",").append(names.get(i));
                    placeholders.append(",");
                }
                placeholders.append("?");
            }

            SQLiteStatement statement = G.database.compileStatement("INSERT INTO stock (" + columns + ") VALUES (" + placeholders + ");");

            JSONObject stock;
            G.database.beginTransaction();
            for (int i = 0; i < stocks.length(); i++) {
                stock = stocks.getJSONObject(i);
                try {
                    statement.clearBindings();
                    // ID, SellFee and CoWorkerFee are bound as integers, and the other fixed
                    // columns as text. Code, StoreName, Name, Ntt, UnitName and the Ratio columns
                    // are required, so a row lacking one of them throws and is skipped. The
                    // SideUnit columns fall back to empty text.
                    statement.bindLong(1, stock.getInt(names.get(0)));
                    statement.bindString(2, stock.getString(names.get(1)));
                    statement.bindString(3, stock.getString(names.get(2)));
                    statement.bindString(4, stock.getString(names.get(3)));
                    statement.bindString(5, stock.getString(names.get(4)));
                    statement.bindString(6, stock.getString(names.get(5)));
                    statement.bindLong(7, stock.getInt(names.get(6)));
                    statement.bindLong(8, stock.getInt(names.get(7)));
                    statement.bindString(9, getStringOrEmpty(stock , names.get(8)) );
                    statement.bindString(10, getStringOrEmpty(stock , names.get(9)) );
                    statement.bindString(11, getStringOrEmpty(stock , names.get(10)) );
                    statement.bindString(12, stock.getString(names.get(11)));
                    statement.bindString(13, stock.getString(names.get(12)));
                    statement.bindString(14, stock.getString(names.get(13)));

                    // Binds the Sell columns from position 15 onward. With eighteen names, this
                    // loop binds positions 15 to 17 and UpdateTime takes position 18, the last
                    // one.
                    for (int j = 14; j < names.size() - 1; j++) {
                        statement.bindString(j + 1, getStringOrEmpty(stock , names.get(j)) );
                    }

                    statement.bindLong(names.size(), lastUpdateTime);
                    statement.execute();

                    // Progress is posted for every saved row, so this method needs progressBar and
                    // statusText from the four-argument constructor.
                    try {
                        int index = i;
                        G.mainHandler.post(() -> {
                            int percent = (int) ((float) (index + 1) / stocks.length() * 100);
                            progressBar.setProgress(percent);
                            statusText.setText("دریافت اطلاعات (%" + percent + ")");
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.log("Error: " + stock.getInt(names.get(0)));
                }
            }

            G.database.setTransactionSuccessful();
            G.database.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (G.database.inTransaction()) G.database.endTransaction();
        }
    }


    /**
     * Fetches a person's pending factor list and groups it like loadPersonStatement, with three
     * differences. The path uses PID0X, error 110 stops instead of continuing, and the version
     * check after errcode 0 uses its own fixed minimum. A new document's first item is named by
     * Comment, falling back to vs, rather than joining the two.
     */
    private void loadPersonFactorList(UserData record, ProgressBar progressBar) {
        setProgressVisible(progressBar, true);

        G.statementRows.clear();
        G.factorRows.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40",};

        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/11/list/PID0X" + record.personId + "/",fields));
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    int errorCode = json.getInt("errcode");
                    // Every nonzero code returns after its own message, hiding the progress bar
                    // and clearing the busy flag.
                    if (errorCode != 0) {
                        if (errorCode == 101) {
                            AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }
                        if (errorCode == 110) {
                            AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }

                    if (AppUtils.parseVersion(json.getString("ver")) < 1399020398L)
                    {
                        AppUtils.showMessage("خطا !", "برای دریافت پیش فاکتورهای در انتظار مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }

                    JSONArray rows = json.getJSONArray("list");

                    JSONObject row = null;
                    StatementRow entry = null;
                    int lastSerial = 0;
                    double balance = 0;

                    // The loop and its three branches match loadPersonStatement; the worked
                    // grouping example there applies here too.
                    for (int i = 0; i < rows.length(); i++) {
                        row = rows.getJSONObject(i);
                        int serial = row.getInt("Serial");

                        if (row.getString("Mode").equals("عادي")) {
                            entry = new StatementRow();

                            entry.date = row.getString("Date");
                            entry.serial = serial;

                            try {
                                balance += entry.sum = row.getDouble("Debit");
                            } catch (JSONException e) {
                                try {
                                    double credit = row.getDouble("Credit");
                                    entry.sum = -1.0 * credit;
                                    balance -= credit;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            entry.remainder = balance;
                            try {
                                entry.description = row.getString("Comment");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            G.statementRows.add(entry);

                            if (i == rows.length() - 1) {

                                record.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();

                                AppUtils.refreshAdapter(G.personAdapter);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                            }
                        } else if (serial == lastSerial) {
                            // Rows with the serial of the previous entry are added to that entry
                            try {
                                FactorRow item = new FactorRow();
                                item.serial = lastSerial;
                                row.getInt("FactorID");
                                try {
                                    item.name = row.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = row.getString("vs");
                                }

                                try {
                                    item.quantity = row.getString("Ntt");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = row.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = row.getDouble("Credit");
                                }

                                G.factorRows.add(item);
                                try {
                                    double amount = row.getDouble("Debit");
                                    entry.sum += amount;
                                    balance += amount;
                                } catch (JSONException e) {
                                    double amount = row.getDouble("Credit");
                                    entry.sum -= amount;
                                    balance -= amount;
                                }

                                entry.remainder = balance;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            entry = new StatementRow();
                            try {
                                entry.date = row.getString("Date");
                                entry.serial = serial;
                                entry.description = row.getString("Mode") + " " + row.getInt("FactorID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }

                            try {
                                FactorRow item = new FactorRow();
                                item.serial = serial;
                                row.getInt("FactorID");
                                try {
                                    item.name = row.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = row.getString("vs");
                                }

                                try {
                                    item.quantity = row.getString("Ntt");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = row.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = row.getDouble("Credit");
                                }

                                G.factorRows.add(item);

                                try {
                                    double amount = row.getDouble("Debit");
                                    entry.sum += amount;
                                    balance += amount;
                                } catch (JSONException e) {
                                    double amount = row.getDouble("Credit");
                                    entry.sum -= amount;
                                    balance -= amount;
                                }

                                entry.remainder = balance;
                                G.statementRows.add(entry);

                                if (i == rows.length() - 1) {
                                    record.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                                    record.updateTime = AppUtils.now();
                                    AppUtils.refreshAdapter(G.personAdapter);
                                    database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lastSerial = serial;
                        }
                    }

                    // Same hand-off as the statement: StatementActivity opens when G.listCaller is
                    // 0; otherwise the open report reloads.
                    if (G.listCaller == 0) {
                        String[] extraKeys = {"PERSON", "PERSON_SELECTED"};
                        AppUtils.openActivity(StatementActivity.class, 5, extraKeys, new Object[]{
                                record.personName, record
                        });
                    } else AppUtils.reloadReport();

                } catch (JSONException e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                    e.printStackTrace();
                }

                setProgressVisible(progressBar, false);
                G.retryCount = 0;
                G.isReady = true;
            }

            // One retry after a one-second pause, then an offline toast or a dialog, as in
            // loadPersonStatement.
            @Override
            public void onError(String message) {

                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadPersonFactorList(record, progressBar);
                } else {
                    G.retryCount = 0;
                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else
                        AppUtils.showMessage("خطا !", "در حال حاضر امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                    setProgressVisible(progressBar, false);
                    G.isReady = true;
                }
            }
        });
        httpPoster.send();
    }


    /**
     * Shows the extra-information dialog for a stock: the stock's name, its saved image, and a
     * list built from G.extraFields, whose values loadExtraStockInfo filled. The work is queued
     * with runOnUiThread on G.currentActivity, so the surrounding catch only covers the queuing.
     * An exception while building the dialog happens later on the UI thread and is not caught
     * here.
     */
    private void showExtraStockDialog(StyleConfig stockItem) {

        try {

            G.currentActivity.runOnUiThread(() -> {

                final Dialog dialog = new Dialog(G.currentActivity);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_extra_stock_info);

                RecyclerView exInfoRecyclerView = dialog.findViewById(R.id.rec_extra_stock);
                TextView txtStockName = dialog.findViewById(R.id.txt_extra_stock_name);
                ImageView stockImageOnInfoDialog = dialog.findViewById(R.id.stockImageOnDialogInfo);
                Button btnOk = dialog.findViewById(R.id.btnOk);
                Button btnAbort = dialog.findViewById(R.id.btnCancel);
                AppUtils.applyBackground(btnOk, R.drawable.btn_dialog);
                AppUtils.applyBackground(btnAbort, R.drawable.btn_dialog);
                ImageLoader imageLoader = new ImageLoader(new SessionKeyBuilder((byte) 1).build());
                imageLoader.showSavedImage(R.drawable.ic_camera_alt_black_100dp, stockImageOnInfoDialog, stockItem);

                txtStockName.setText(stockItem.name);
                // A new adapter is stored in G.extraStockInfoAdapter each time, replacing the one
                // from any earlier dialog.
                G.extraStockInfoAdapter = new ExtraStockInfoAdapter( G.extraFields);
                exInfoRecyclerView.setAdapter(G.extraStockInfoAdapter);

                // Both buttons only dismiss; the dialog changes nothing.
                btnOk.setOnClickListener(v -> {
                    dialog.dismiss();

                });

                btnAbort.setOnClickListener(v -> {
                    dialog.dismiss();
                });

                // Makes the window full-width and content-height with a transparent decor
                // background, so only the layout's own drawing shows. Clearing FLAG_NOT_FOCUSABLE
                // and FLAG_ALT_FOCUSABLE_IM lets the dialog take focus and work with the input
                // method.
                Window win = dialog.getWindow();
                win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                win.getDecorView().setBackgroundColor(Color.parseColor("#00000000"));
                win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.show();

            });

        } catch (Exception e) {
        }

    }


    /**
     * Loads a person's account statement as one StatementRow per server row. There is no grouping
     * and no running total, because each row's Remainder comes from the server. It requests fields
     * 0 to 13 and 19 from data set 17. The error code is checked first, and only code 0 reaches
     * the version check and the list.
     */
    private void loadPersonAccountStatement(UserData record, ProgressBar progressBar) {

        setProgressVisible(progressBar, true);

        G.statementRows.clear();
        G.factorRows.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "19",};

        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/17/list/PID0" + record.personId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("errcode") == 0) {
                        if (AppUtils.parseVersion(json.getString("ver")) < 1398122698L)
                        {
                            AppUtils.showMessage("خطا !", "برای دریافت دفترحساب مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }

                        JSONArray rows = json.getJSONArray("list");

                        int rowCount = rows.length();
                        JSONObject row = null;
                        StatementRow entry = null;
                        for (int i = 0; i < rowCount; i++) {
                            row = rows.getJSONObject(i);

                            entry = new StatementRow();
                            entry.date = row.getString("Date");
                            entry.serial = row.getInt("Serial");
                            // Curr is parsed after stripping thousand separators. When DebCrd
                            // equals the fixed debit marker, the sum stays positive and is
                            // coloured #00cc66. Otherwise it is negated and coloured #ff9933, so a
                            // Curr of "1,500" on the other side gives -1500.
                            entry.sum = Double.parseDouble(row.getString("Curr").replace(",", ""));
                            if (row.getString("DebCrd").equals("بد")) {
                                entry.sumColor = Color.parseColor("#00cc66");
                            } else {
                                entry.sum *= -1;
                                entry.sumColor = Color.parseColor("#ff9933");
                            }

                            entry.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                            // Title and Comnt are optional. The description is Comnt alone when
                            // Title is empty, Title alone when Comnt is empty, and otherwise
                            // Title, a spaced dash and Comnt, so Title A with Comnt B gives "A -
                            // B".
                            String title = "";
                            try {
                                title = row.getString("Title");
                            } catch (JSONException e) {
                            }

                            String comment = "";
                            try {
                                comment = row.getString("Comnt");
                            } catch (JSONException e) {
                            }

                            if (title.isEmpty())
                                entry.description = comment;
                            else {
                                if (!comment.isEmpty())
                                    title += " - " + comment;

                                entry.description = title;
                            }

                            G.statementRows.add(entry);

                            // The last row's Remainder becomes the person's balance, both in
                            // memory and in the person table, and the person adapter is refreshed.
                            if (i == rowCount - 1) {
                                record.remainder = Double.parseDouble(row.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();

                                AppUtils.refreshAdapter(G.personAdapter);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");
                            }
                        }

                        if (G.listCaller == 0) {
                            String[] extraKeys = {"PERSON", "PERSON_SELECTED"};
                            AppUtils.openActivity(StatementActivity.class, 5, extraKeys, new Object[]{
                                    record.personName, record
                            });
                        } else AppUtils.reloadReport();

                    } else if (json.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else if (json.getInt("errcode") == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else {
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }
                } catch (JSONException e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                    e.printStackTrace();
                }
                setProgressVisible(progressBar, false);
                G.isReady = true;
                G.retryCount = 0;
            }

            // Same single retry after a one-second pause as the other report loaders.
            @Override
            public void onError(String message) {
                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadPersonAccountStatement(record, progressBar);
                } else {
                    G.retryCount = 0;
                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else
                        AppUtils.showMessage("خطا !", "در حال حاضر امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                    setProgressVisible(progressBar, false);
                    G.isReady = true;
                }
            }
        });
        poster.send();
    }


    /**
     * Rebuilds G.persons from every row of the person table. searchText joins the name and the
     * code with spaces removed, so name "AB CD" with code "10 2" becomes "ABCD102", and CoWorker 1
     * sets useAltPrice. The list is cleared first and filled on the reload thread, so other code
     * reading it meanwhile sees it partly filled.
     */
    private void loadPersonsFromDb() {
        G.persons.clear();

        Cursor c = G.database.rawQuery("SELECT * FROM person"
                , null);
        UserData user;
        while (c.moveToNext()) {
            user = new UserData();

            user.personId = c.getInt(c.getColumnIndex("ID"));
            user.code = c.getString(c.getColumnIndex("Code"));
            user.personName = c.getString(c.getColumnIndex("NameLName"));
            user.remainder = c.getDouble(c.getColumnIndex("Remainder"));
            user.phone = c.getString(c.getColumnIndex("Tel"));
            user.address = c.getString(c.getColumnIndex("Addr"));
            user.useAltPrice = c.getInt(c.getColumnIndex("CoWorker")) == 1;
            user.updateTime = c.getLong(c.getColumnIndex("UpdateTime"));
            user.searchText = user.personName.replace(" ", "") + user.code.replace(" ", "");

            G.persons.add(user);
        }
        c.close();
    }


    /**
     * Rebuilds G.stockItems from the stock table. listIndex is each item's position in the list,
     * and the reference prices start equal to the loaded prices. Sell1 to Sell5, Exempt and
     * ExStockField1 are read for every row. Any exception is swallowed, leaving only the items
     * read so far.
     */
    private void loadStocksFromDb() {

        try {
            StyleConfig stock;
            G.stockItems.clear();
            Cursor c = G.database.rawQuery("SELECT * FROM stock"
                    , null);

            while (c.moveToNext()) {
                stock = new StyleConfig();

                stock.listIndex = G.stockItems.size();
                stock.stockId = c.getInt(c.getColumnIndex("ID"));
                stock.code = c.getString(c.getColumnIndex("Code"));
                stock.storeName = c.getString(c.getColumnIndex("StoreName"));
                stock.name = c.getString(c.getColumnIndex("Name"));
                stock.stockQuantity = c.getDouble(c.getColumnIndex("Ntt"));
                stock.unitName = c.getString(c.getColumnIndex("UnitName"));
                stock.secondUnitName = c.getString(c.getColumnIndex("SideUnit1"));
                stock.unitRatio = c.getDouble(c.getColumnIndex("Ratio1"));
                stock.sellPrice = c.getInt(c.getColumnIndex("SellFee"));
                stock.altSellPrice = c.getInt(c.getColumnIndex("CoWorkerFee"));

                stock.price1 = c.getInt(c.getColumnIndex("Sell1"));
                stock.price2 = c.getInt(c.getColumnIndex("Sell2"));
                stock.price3 = c.getInt(c.getColumnIndex("Sell3"));
                stock.price4 = c.getInt(c.getColumnIndex("Sell4"));
                stock.price5 = c.getInt(c.getColumnIndex("Sell5"));

                stock.refSellPrice = stock.sellPrice;
                stock.refAltSellPrice = stock.altSellPrice;
                stock.refPrice1 = stock.price1;
                stock.refPrice2 = stock.price2;
                stock.refPrice3 = stock.price3;
                stock.refPrice4 = stock.price4;
                stock.refPrice5 = stock.price5;

                stock.exempt = c.getInt(c.getColumnIndex("Exempt")) == 1;
                stock.extraField = c.getString(c.getColumnIndex("ExStockField1"));
                stock.updateTime = c.getLong(c.getColumnIndex("UpdateTime"));
                stock.searchText = stock.name.replace(" ", "") + stock.code.replace(" ", "");

                G.stockItems.add(stock);
            }
            c.close();

        } catch (Exception e) {
        }
    }

    /**
     * Returns the field codes for stock requests in three parts. First come fourteen fixed codes.
     * Next comes one code from 70 upward for each fee title after the first. Last comes
     * G.exStockField, when it is not "0" and not already listed. With four fee titles and
     * exStockField "13", the result ends with 70, 71 and 72, because 13 is already present; with
     * exStockField "150", that code is appended last.
     */
    public static String[] buildFieldCodes() {
        ArrayList<String> fieldIds = new ArrayList<>();

        fieldIds.add("0");
        fieldIds.add("1");
        fieldIds.add("3");
        fieldIds.add("6");
        fieldIds.add("7");
        fieldIds.add("13");
        fieldIds.add("96");
        fieldIds.add("97");
        fieldIds.add("98");
        fieldIds.add("114");
        fieldIds.add("115");
        fieldIds.add("116");
        fieldIds.add("199");
        fieldIds.add("212");
        if (G.feeTitles.size() > 0) {
            for (int i = 1, j = 70; i < G.feeTitles.size(); i++, j++) {
                fieldIds.add("" + j);
            }
        }


        if (!G.exStockField.equals("0")) {
            boolean missing = true;

            for (String field: fieldIds ) {
                if (field.equals(  G.exStockField)) {
                    missing = false;
                    break;
                }
            }

            if (missing) {
                fieldIds.add(G.exStockField);
            }
        }

        return fieldIds.toArray(new String[0]);
    }
    /**
     * Foreground person sync. It clears the ready flag, stamps lastUpdateTime and shows the
     * loading layout. It then asks data set 4 for the whole list with a read timeout of 30,
     * against 10 in the background sync.
     */
    private void syncPersons() {
        G.isReady = false;
        lastUpdateTime = AppUtils.now();

        G.mainHandler.post(() -> {
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        });

        String[] fields = {"0", "12", "6", "7", "8","41"};

        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/list//",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(30);

        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Only 101 and 110 are treated as refusals. Other codes go on to read the
                    // list, and a response without one is only logged.
                    int errorCode = new JSONObject(response).getInt("errcode");

                    if (errorCode == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        endRefusedSync();
                        return;
                    } else if (errorCode == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        endRefusedSync();
                        return;
                    }

                    JSONArray persons = new JSONObject(response).getJSONArray("list");

                    // The person table is emptied before the new rows are inserted, and the view
                    // switches from the loading layout to contentLayout.
                    database.deleteAll("person");
                    G.mainHandler.post(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    });

                    long beginTime = AppUtils.now();
                    savePersons(persons, true);


                    // Logs how long savePersons took.
                    AppUtils.log(AppUtils.now() - beginTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both success and a caught parse error. It starts the reload on a new
                // thread and returns at once, so onSuccess below may be delivered before G.persons
                // is rebuilt.
                reloadFromDatabase();

                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    if (listSyncCallback != null) {
                        listSyncCallback.onSuccess();
                    }
                });

                // Set on this thread right away, before the posted block runs.
                G.isReady = true;
            }

            // There is no retry here. The views are reset, an offline toast or an error dialog is
            // shown, and the failure callback runs, with the busy flag cleared in the same posted
            // block.
            @Override
            public void onError(String message) {
                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);

                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else
                        AppUtils.showMessage("خطا !", "دریافت اطلاعات با خطا مواجه شد.\nدوباره سعی نمایید.", "تایید");

                    if (listSyncCallback != null) {
                        listSyncCallback.onFailure();
                    }
                    G.isReady = true;
                });
            }
        });
        poster.send();
    }


    /**
     * Person sync without views, used when no loading layout is set. It makes the same request and
     * replaces the table as syncPersons does, but shows no progress and uses the shorter read
     * timeout. It allows up to two retries one second apart, counted in the instance's retryCount.
     * After the last retry only an offline failure is reported to the user; other failures end
     * silently.
     */
    private void syncPersonsInBackground() {

        G.isReady = false;

        lastUpdateTime = AppUtils.now();

        String[] fields = {"0", "12", "6", "7", "8","41"};

        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/list//",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);

        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    int errorCode = new JSONObject(response).getInt("errcode");

                    if (errorCode == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        G.isReady = true;
                        return;
                    } else if (errorCode == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        G.isReady = true;
                        return;
                    }

                    JSONArray persons = new JSONObject(response).getJSONArray("list");
                    database.deleteAll("person");
                    savePersons(persons, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reloadFromDatabase();

                G.isReady = true;
                retryCount = 0;


            }

            @Override
            public void onError(String message) {
                if (retryCount < 2) {
                    retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The retry calls the whole method again, which stamps a new lastUpdateTime
                    // and clears the ready flag again.
                    syncPersonsInBackground();
                } else {
                    retryCount = 0;
                    G.mainHandler.post(() -> {
                        if (message.equals("offline"))
                            AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                        G.isReady = true;
                    });
                }
            }
        });
        poster.send();
    }

    // Singleton pattern implementation
    public static DataSyncManager getInstance() {
        // Built with the no-argument constructor, so the shared instance has no views and its
        // fieldCodes reflect G at the time of the first call.
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }

    /**
     * Stocks are loaded before persons on one new thread, and the method returns before either
     * list is filled.
     */
    public void reloadFromDatabase() {
        // Load stocks and persons from database in background
        new Thread(() -> {
            loadStocksFromDb();
            loadPersonsFromDb();
        }).start();
    }

    /**
     * A non-null loading layout makes loadPersons choose the foreground sync.
     */
    public void setLoadingLayout(LinearLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    /**
     * Refreshes one person from data set 4 by ID and writes the result into both the person table
     * and the given record. Codes 101 and 110 show their messages; any other code goes on to check
     * count, and a count of zero shows a not-found message with the record's code. ID, Code,
     * NameLName and Remainder are read in one try, so when Code is missing, the name and remainder
     * keep their defaults of empty text and 0.0.
     */
    public void refreshPersonBalance( UserData record ) {


        String[] fields = {"0", "12", "6", "7", "8","41"};

        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/id/" + record.personId + "/bmode/",fields));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                if (json.getInt("errcode") == 101) {
                    AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                } else if (json.getInt("errcode") == 110) {
                    AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                } else {
                    if (json.getInt("count") > 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject person = json.getJSONObject("balance");

                        int id = 0;
                        Double remainder = 0.0;
                        String code = "";
                        String nameLName = "";
                        try {
                            id = person.getInt("ID");
                            code = person.getString("Code");
                            nameLName = person.getString("NameLName");
                             remainder = person.getDouble("Remainder");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            tel = person.getString("Tel");
                        } catch (Exception ignored) {

                            tel = "" ;
                        }

                        try {
                            addr = person.getString("Addr");

                        } catch (Exception ignored) {
                            addr = "" ;
                        }

                        coWorker = person.has("CoWorker") ? 1 : 0;

                        // The DBID value is passed as subquery text that selects the DBID of the
                        // existing row with this ID. The other values are the freshly read ones,
                        // with the new lastUpdateTime.
                        database.insertOrReplace("person", new String[]{"DBID", "ID", "Code", "NameLName", "Remainder", "Tel", "Addr", "CoWorker", "UpdateTime"}, new Object[]{"(SELECT DBID FROM person WHERE ID=" + person.getInt("ID") + ")", id, code, nameLName, remainder, tel, addr, coWorker, lastUpdateTime}, 0);

                        // The caller's record is changed in place, including a searchText built as
                        // in loadPersonsFromDb, and the person adapter is refreshed so the list
                        // shows the new values.
                        record.personId = id;
                        record.code = code;
                        record.personName = nameLName;
                        record.remainder = remainder;
                        record.updateTime = lastUpdateTime;
                        record.phone = tel;
                        record.address = addr;
                        record.useAltPrice = coWorker == 1;
                        record.searchText = record.personName.replace(" ", "") + record.code.replace(" ", "");

                        AppUtils.refreshAdapter(G.personAdapter);

                        retryCount = 0;

                    } else {
                        AppUtils.showMessage("خطا !", "شخص مورد نظر با کد " + record.code + " یافت نشد. \nدوباره سعی نمایید.", "تایید");
                    }
                }
            }

            // Up to two retries one second apart. After the last one, the adapter is still
            // refreshed and a toast says whether the device was offline or the update failed.
            @Override
            public void onError(String message) {
                if (retryCount < 2) {
                    retryCount++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshPersonBalance( record );
                    return;
                }
                retryCount = 0;

                AppUtils.refreshAdapter(G.personAdapter);
                if (message.equals("offline"))
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                else AppUtils.showToast("بروزرسانی با خطا مواجه شد... دوباره سعی نمایید", true);
            }
        });
        httpPoster.send();
    }

    /**
     * Requests one of the person's server-defined tables by posting Action Table, the person ID
     * and the table index to the block endpoint. On success, G.tableRows gets the Header as its
     * first row and each Data row after it, all as strings, and TableViewActivity opens. An empty
     * Data array shows a toast instead, though the header row is still stored.
     */
    public void loadPersonTable(UserData record, int tableIndex, ProgressBar progressBar) {
        setProgressVisible(progressBar, true);

        JSONObject body = new JSONObject();
        try {
            body.put("Action", "Table");
            body.put("ID", record.personId);
            body.put("Index", tableIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getHost() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("errcode") == 0) {

                        G.tableRows.clear();

                        JSONArray header = json.getJSONArray("Header");
                        StringList stringList = new StringList();
                        for (int i = 0; i < header.length(); i++) {
                            stringList.values.add(header.get(i).toString());
                        }

                        G.tableRows.add(stringList);

                        JSONArray data = json.getJSONArray("Data");

                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONArray row = data.getJSONArray(i);
                                stringList = new StringList();
                                for (int j = 0; j < row.length(); j++) {
                                    stringList.values.add(row.get(j).toString());
                                }

                                G.tableRows.add(stringList);
                            }

                            AppUtils.openActivity(TableViewActivity.class, 2);
                        } else {
                            AppUtils.showToast("داده ای برای نمایش وجود ندارد.", true);
                        }

                        setProgressVisible(progressBar, false);

                    } else if (json.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else if (json.getInt("errcode") == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else {
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }
                } catch (Exception e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                }

                G.retryCount = 0;
                G.isReady = true;
            }

            // An offline failure ends at once with a toast. Other failures get one immediate retry
            // with no pause, then an error dialog, and G.retryCount is reset on every ending path.
            @Override
            public void onError(String message) {

                if (message.equals("offline")) {
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    setProgressVisible(progressBar, false);
                    G.retryCount = 0;
                    G.isReady = true;
                    return;
                } else {
                    if (G.retryCount < 1) {
                        G.retryCount++;
                        loadPersonTable(record, tableIndex, progressBar);
                        return;
                    }

                    AppUtils.showMessage("خطا !", "امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                }

                setProgressVisible(progressBar, false);
                G.isReady = true;
                G.retryCount = 0;
            }
        });
        poster.send();
    }


    /**
     * General table report by index, posting Action Tablex with the logged-in user from AppConfig.
     * Parsing matches loadPersonTable, except that a wait layout is shown and hidden instead of a
     * progress bar. It does not clear G.isReady when it starts, and its error and offline paths
     * leave the flag unchanged.
     */
    public void loadTableView(int tableIndex,  LinearLayout waitLayout  ) {
        setLayoutVisible(waitLayout, true);
        JSONObject body = new JSONObject();
        try {
            body.put("Action", "Tablex");
            body.put("User", AppConfig.instance.getUserLogin());
            body.put("Index", tableIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getHost() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("errcode") == 0) {

                        G.tableRows.clear();

                        JSONArray header = json.getJSONArray("Header");
                        StringList stringList = new StringList();
                        for (int i = 0; i < header.length(); i++) {
                            stringList.values.add(header.get(i).toString());
                        }

                        G.tableRows.add(stringList);

                        JSONArray data = json.getJSONArray("Data");

                        if (data.length() > 0) {

                            for (int i = 0; i < data.length(); i++) {
                                JSONArray row = data.getJSONArray(i);
                                stringList = new StringList();
                                for (int j = 0; j < row.length(); j++) {
                                    stringList.values.add(row.get(j).toString());
                                }

                                G.tableRows.add(stringList);
                            }

                            AppUtils.openActivity(TableViewActivity.class, 2);
                        } else {
                            AppUtils.showToast("داده ای برای نمایش وجود ندارد.", true);
                        }

                        setLayoutVisible(waitLayout, false);


                    } else if (json.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setLayoutVisible(waitLayout, false);
                        return;
                    } else if (json.getInt("errcode") == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setLayoutVisible(waitLayout, false);
                        return;
                    } else {
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setLayoutVisible(waitLayout, false);
                        return;
                    }

                } catch (Exception e) {
                    setLayoutVisible(waitLayout, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                }

                G.retryCount = 0;
                G.isReady = true;
            }

            @Override
            public void onError(String message) {

                if (message.equals("offline")) {
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    setLayoutVisible(waitLayout, false);
                    G.retryCount = 0;
                    return;
                } else {
                    if (G.retryCount < 1) {
                        G.retryCount++;
                        loadTableView(tableIndex,  waitLayout );
                        return;
                    }

                    AppUtils.showMessage("خطا !", "امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                }


                setLayoutVisible(waitLayout, false);
                G.isReady = true;
                G.retryCount = 0;
            }
        });
        poster.send();
    }


    /**
     * Loads the stock's kardex. It clears G.kardexRows, requests fields 0 to 5 and 7 of data set
     * 18 for the stock ID, and after the version check passes the list to parseKardexRows. When
     * G.listCaller is 0, it opens KardexActivity with the stock's name and object; otherwise it
     * reloads the open report. Unlike the person reports, it clears G.isReady itself.
     */
    public void loadStockKardexReport(StyleConfig stockItem, ProgressBar progressBar) {

        G.isReady = false;
        setProgressVisible(progressBar, true);

        G.kardexRows.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "7",};
        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/18/list/PID0" + stockItem.stockId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    int errorCode = json.getInt("errcode");
                    if (errorCode == 0) {
                        if (AppUtils.parseVersion(json.getString("ver")) < 1399020398L)
                        {
                            AppUtils.showMessage("خطا !", "برای مشاهده کاردکس کالا ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }


                        parseKardexRows(json.getJSONArray("list"));

                        if (G.listCaller == 0) {
                            String[] extraKeys = {"STOCK", "STOCK_SELECTED"};
                            AppUtils.openActivity(KardexActivity.class, 5, extraKeys, new Object[]{stockItem.name, stockItem});
                        } else AppUtils.reloadReport();

                    } else if (errorCode == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else if (errorCode == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else {
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }
                } catch (JSONException e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                    e.printStackTrace();
                }
                setProgressVisible(progressBar, false);
                G.retryCount = 0;
                G.isReady = true;
            }

            @Override
            public void onError(String message) {

                // One retry after a one-second pause, then an offline toast or an error dialog.
                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadStockKardexReport(stockItem, progressBar);
                } else {
                    G.retryCount = 0;
                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else
                        AppUtils.showMessage("خطا !", "در حال حاضر امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                    setProgressVisible(progressBar, false);
                    G.isReady = true;
                }
            }
        });
        poster.send();

    }


    /**
     * Stock counterpart of syncPersons: it requests the list with fieldCodes and replaces the
     * table through saveStocks. It sets the two layouts' visibility directly instead of through
     * G.mainHandler, so it must be called on the main thread and needs the four-argument
     * constructor.
     */
    public void syncStocks() {
        G.isReady = false;

        lastUpdateTime = AppUtils.now();
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);


        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/list//", fieldCodes));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(30);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int errorCode = json.getInt("errcode");

                    // 101 and 110 end through endRefusedSync; other codes go on to read the list.
                    if (errorCode == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        endRefusedSync();
                        return;
                    } else if (errorCode == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        endRefusedSync();
                        return;
                    }

                    JSONArray stocks = json.getJSONArray("list");

                    database.deleteAll("stock");
                    G.mainHandler.post(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    });
                    saveStocks(stocks);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success or a logged parse error; as in syncPersons, the reload is
                // asynchronous.
                reloadFromDatabase();

                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    if (listSyncCallback != null) {
                        listSyncCallback.onSuccess();
                    }
                });

                G.isReady = true;
            }

            @Override
            public void onError(String message) {
                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);



                    if (message.equals("offline"))
                        AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    else AppUtils.showMessage("خطا !", "دریافت اطلاعات با خطا مواجه شد.\nدوباره سعی نمایید.", "تایید");

                    if (listSyncCallback != null) {
                        listSyncCallback.onFailure();
                    }

                    G.isReady = true;
                });
            }
        });
        poster.send();
    }

    /**
     * Refreshes one stock by ID using fieldCodes and writes it to both the stock table and the
     * given record, and a count of zero shows a not-found message with the record's code. Ntt is
     * parsed without stripping separators, and Sell1 to Sell5 fall back to 0 through
     * parseIntOrZero. The extra field is read under the key named by G.exStockFieldName and stored
     * as ExStockField1.
     */
    public void refreshStockBalance(  StyleConfig record ) {


        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/id/" + record.stockId + "/bmode/", fieldCodes));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                if (json.getInt("errcode") == 101) {
                    AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                } else if (json.getInt("errcode") == 110) {
                    AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                } else {
                    if (json.getInt("count") > 0) {
                        try {
                            lastUpdateTime = AppUtils.now();

                            JSONObject stock = json.getJSONObject("balance");

                            // The 23 column names and values must stay in the same order. DBID is
                            // passed as subquery text that selects the existing row's DBID for
                            // this ID.
                            database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + stock.getInt("ID") + ")", stock.getInt("ID"), stock.getString("Code"), stock.getString("StoreName"), stock.getString("Name"), stock.getString("Ntt"), stock.getString("UnitName"), stock.getInt("SellFee"), stock.getInt("CoWorkerFee"), stock.getInt("Exempt"), stock.getString(G.exStockFieldName), getStringOrEmpty( stock , "SideUnit1") , getStringOrEmpty( stock , "SideUnit2") , getStringOrEmpty( stock , "SideUnit3"), getStringOrEmpty( stock , "Ratio1") , getStringOrEmpty( stock , "Ratio2") , getStringOrEmpty( stock , "Ratio3"), parseIntOrZero(stock, "Sell1"), parseIntOrZero(stock, "Sell2"), parseIntOrZero(stock, "Sell3"), parseIntOrZero(stock, "Sell4"), parseIntOrZero(stock, "Sell5"), lastUpdateTime}, 0);

                            record.stockId = stock.getInt("ID");
                            record.code = stock.getString("Code");
                            record.storeName = stock.getString("StoreName");
                            record.name = stock.getString("Name");
                            record.stockQuantity = Double.parseDouble(stock.getString("Ntt"));
                            record.unitName = stock.getString("UnitName");
                            record.sellPrice = stock.getInt("SellFee");
                            record.altSellPrice = stock.getInt("CoWorkerFee");
                            record.price1 = parseIntOrZero(stock, "Sell1");
                            record.price2 = parseIntOrZero(stock, "Sell2");
                            record.price3 = parseIntOrZero(stock, "Sell3");
                            record.price4 = parseIntOrZero( stock, "Sell4");
                            record.price5 = parseIntOrZero(stock, "Sell5");

                            // The reference prices are reset to the fresh prices, so after a
                            // balance refresh they match again.
                            record.refPrice1 = record.price1;
                            record.refPrice2 = record.price2;
                            record.refPrice3 = record.price3;
                            record.refPrice4 = record.price4;
                            record.refPrice5 = record.price5;
                            record.refSellPrice = record.sellPrice;
                            record.refAltSellPrice = record.altSellPrice;

                            record.exempt = stock.getInt("Exempt") == 1;
                            record.extraField = stock.getString(G.exStockFieldName);
                            record.updateTime = lastUpdateTime;
                            record.searchText = record.name.replace(" ", "") + record.code.replace(" ", "");

                            AppUtils.refreshAdapter(G.stockSearchAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.refreshAdapter(G.stockSearchAdapter);
                            AppUtils.showToast("بروزرسانی با خطا مواجه شد... دوباره سعی نمایید", true);
                        }
                        retryCount = 0;

                    } else {
                        AppUtils.showMessage("خطا !", "کالای مورد نظر با کد " + record.code + " یافت نشد. \nدوباره سعی نمایید.", "تایید");
                    }
                }

            }

            @Override
            public void onError(String message) {
                // Up to two retries one second apart, then the adapter is refreshed and a toast is
                // shown.
                if (retryCount < 2) {
                    retryCount++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshStockBalance(  record );
                    return;
                }
                retryCount = 0;

                AppUtils.refreshAdapter(G.stockSearchAdapter);
                if (message.equals("offline"))
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                else AppUtils.showToast("بروزرسانی با خطا مواجه شد... دوباره سعی نمایید", true);
            }
        });
        httpPoster.send();
    }


    /**
     * Re-fetches a stock by ID, then shows the caller's message in a dialog whose button opens
     * MainActivity with code 4. With errcode 0, the stock row is written, the lists are reloaded,
     * and the message is shown as given; any other code appends a request to refresh the stock
     * list. count is not checked here, so a missing balance object ends in the catch without a
     * dialog.
     */
    public void fetchStockById(int stockId, String message) {
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/id/" + stockId + "/bmode/", fieldCodes));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                try {
                    String text;
                    DialogInterface.OnClickListener onClickListener;
                    if (json.getInt("errcode") == 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject stock = json.getJSONObject("balance");

                        database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + stock.getInt("ID") + ")", stock.getInt("ID"), stock.getString("Code"), stock.getString("StoreName"), stock.getString("Name"), stock.getString("Ntt"), stock.getString("UnitName"), stock.getInt("SellFee"), stock.getInt("CoWorkerFee"), stock.getInt("Exempt"), stock.getString(G.exStockFieldName), getStringOrEmpty( stock , "SideUnit1") , getStringOrEmpty( stock , "SideUnit2") , getStringOrEmpty( stock , "SideUnit3"), getStringOrEmpty( stock , "Ratio1") , getStringOrEmpty( stock , "Ratio2") , getStringOrEmpty( stock , "Ratio3"), parseIntOrZero(stock, "Sell1"), parseIntOrZero(stock, "Sell2"), parseIntOrZero(stock, "Sell3"), parseIntOrZero(stock, "Sell4"), parseIntOrZero(stock, "Sell5"), lastUpdateTime}, 0);

                        reloadFromDatabase();
                        text = message;
                        onClickListener = (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4);
                    } else {
                        text = message + "\nلیست کالاها را بروزرسانی نمائید.";
                        onClickListener = (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4);
                    }
                    AppUtils.showMessage("پیام !", text, "تایید", onClickListener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                retryCount = 0;

                if (balanceCallback != null) {
                    balanceCallback.onUpdated();
                }

            }

            // The listener's own parameter is named msg, so message still refers to the caller's
            // text. After two retries, the refresh-the-list dialog is shown and the callback
            // fires.
            @Override
            public void onError(String msg) {
                if (retryCount < 2) {
                    retryCount++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    fetchStockById(stockId, message);
                    return;
                }
                retryCount = 0;

                AppUtils.showMessage("پیام !", message + "\nلیست کالاها را بروزرسانی نمائید.", "تایید", (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4));

                if (balanceCallback != null) {
                    balanceCallback.onUpdated();
                }


            }
        });
        httpPoster.send();
    }

    /**
     * Person counterpart of fetchStockById. It writes the person row with the same defaults as
     * refreshPersonBalance, reloads the lists, and shows the caller's message, or the message plus
     * a request to refresh the person list when errcode is not 0. balanceCallback fires in every
     * ending case.
     */
    public void fetchPersonBalance(int personId, String message) {
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        String[] fields = {"0", "12", "6", "7", "8","41"};
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/id/" + personId + "/bmode/",fields));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                try {

                    String code;
                    String nameLName;
                      Double remainder = 0.0;
                    int id = 0;

                    String text;
                    DialogInterface.OnClickListener onClickListener;
                    if (json.getInt("errcode") == 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject person = json.getJSONObject("balance");

                         code = "" ;
                         nameLName = "" ;


                        try {
                            id = person.getInt("ID");
                            code = person.getString("Code");
                            nameLName = person.getString("NameLName");
                            remainder = person.getDouble("Remainder");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            tel = person.getString("Tel");
                        } catch (Exception ignored) {
                            tel = "" ;

                        }

                        try {
                            addr = person.getString("Addr");
                        } catch (Exception ignored) {
                            addr = "" ;

                        }

                        coWorker = person.has("CoWorker") ? 1 : 0;

                        // Same DBID subquery form as refreshPersonBalance. No record object is
                        // updated here, only the table and, through reloadFromDatabase, G.persons.
                        database.insertOrReplace("person"
                                , new String[]{"DBID", "ID", "Code", "NameLName", "Remainder", "Tel", "Addr", "CoWorker", "UpdateTime"}
                                , new Object[]{"(SELECT DBID FROM person WHERE ID=" + person.getInt("ID") + ")",
                                    id, code, nameLName,
                                  remainder, tel,
                                  addr, coWorker,
                                lastUpdateTime}, 0);

                        reloadFromDatabase();

                        text = message;
                        onClickListener = (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4);

                    } else {
                        text = message + "\nلیست اشخاص را بروزرسانی نمائید.";
                        onClickListener = (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4);
                    }
                    AppUtils.showMessage("پیام !", text, "تایید", onClickListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                retryCount = 0;

                if (balanceCallback != null) {
                    balanceCallback.onUpdated();
                }
            }

            @Override
            public void onError(String msg) {
                if (retryCount < 2) {
                    retryCount++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    fetchPersonBalance(personId, message);
                    return;
                }
                retryCount = 0;

                AppUtils.showMessage("پیام !", message + "\nلیست اشخاص را بروزرسانی نمائید.", "تایید", (dialogInterface, i) -> AppUtils.openActivity(MainActivity.class, 4));

                if (balanceCallback != null) {
                    balanceCallback.onUpdated();
                }
            }
        });
        httpPoster.send();
    }

    /**
     * Fetches the values of the extra stock fields listed in G.extraFields and then shows them in
     * the extra-info dialog. With no extra fields there is nothing to request, so the dialog opens
     * at once. Otherwise the field IDs become the field codes of a by-ID request, and each field's
     * value is read from the balance object under its fieldName.
     */
    public void loadExtraStockInfo(StyleConfig record, ProgressBar progressBar) {
        try {
            G.isReady = false;
            setProgressVisible(progressBar, true);

            if (G.extraFields.size() > 0) {
                String[] fields = new String[G.extraFields.size()];

                for (int i = 0; i < G.extraFields.size(); i++) {
                    fields[i] = String.valueOf(G.extraFields.get(i).fieldId);
                }

                HttpPoster poster = new HttpPoster();
                poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/id/" + record.stockId + "/bmode/",fields));
                poster.setConnectTimeout(4);
                poster.setReadTimeout(10);
                poster.setListener(new HttpPoster.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("errcode") == 101) {
                                AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                                return;
                            } else if (json.getInt("errcode") == 110) {
                                AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                                return;
                            } else {
                                // Any error code other than 101 and 110 goes on to the count
                                // check.
                                if (json.getInt("count") > 0) {

                                    JSONObject balance = json.getJSONObject("balance");
                                    // A field missing from the balance object throws, which ends
                                    // in the catch below with the remaining values left as they
                                    // were.
                                    for (int i = 0; i < G.extraFields.size(); i++)
                                        G.extraFields.get(i).value = balance.getString(G.extraFields.get(i).fieldName);

                                } else {
                                    AppUtils.showMessage("خطا !", "کالای مورد نظر با کد " + record.code + " یافت نشد. \nدوباره سعی نمایید.", "تایید");
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            setProgressVisible(progressBar, false);
                            AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        } finally {
                            setProgressVisible(progressBar, false);
                            G.retryCount = 0;
                            G.isReady = true;
                        }

                        G.isReady = true;
                        showExtraStockDialog(record);
                    }

                    // An offline failure ends at once with a toast. Other failures get one retry
                    // after a one-second pause and then end silently.
                    @Override
                    public void onError(String message) {
                        if (message.equals("offline")) {
                            AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                            setProgressVisible(progressBar, false);
                            G.retryCount = 0;
                            G.isReady = true;
                            return;
                        }
                        if (G.retryCount < 1) {
                            G.retryCount++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadExtraStockInfo(  record, progressBar);
                            return;
                        }

                        setProgressVisible(progressBar, false);
                        G.retryCount = 0;
                        G.isReady = true;
                    }
                });
                poster.send();
            } else {
                setProgressVisible(progressBar, false);
                G.isReady = true;
                showExtraStockDialog(record);
            }

        } catch (Exception e) {

            // A failure while preparing the request only releases the busy flag.
            G.isReady = true;
        }

    }

    // Callback setter methods
    public void setBalanceCallback(BalanceCallback callback) {
        this.balanceCallback = callback;
    }

    public void setListSyncCallback(ListSyncCallback callback) {

        this.listSyncCallback = callback;


    }

    public void setStockListCallback(StockListCallback callback) {
        this.stockListCallback = callback;
    }

    /**
     * Only loadingLayout decides the path. The foreground path also writes to contentLayout,
     * progressBar and statusText, so those must be set too, as the four-argument constructor does.
     */
    public void loadPersons() {
        if (loadingLayout == null) {
            // Background sync
            syncPersonsInBackground();
        } else {
            // Foreground sync with UI updates
            syncPersons();
        }
    }

    // Callback interfaces
    public interface BalanceCallback {
        /**
         * Called with no arguments after a single stock or person fetch ends.
         */
        void onUpdated();
    }

    /**
     * The full foreground syncs invoke onSuccess or onFailure from a block posted to
     * G.mainHandler.
     */
    public interface ListSyncCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Invoked by refreshStockList after the response is applied or the last retry fails; a 101 or
     * 110 response calls neither method.
     */
    public interface StockListCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Entry point for person reports. It returns at once while another request holds the busy
     * flag; otherwise it claims the flag and resets G.retryCount. G.reportType 0 calls
     * loadPersonAccountStatement, 1 calls loadPersonStatement, and 2 calls loadPersonFactorList.
     * Any other value asks for a server table whose index is reportType minus 2, so 3 asks for
     * table 1.
     */
    public void openReportByType(  UserData record, ProgressBar progressBar) {

        if (!G.isReady) return;
        G.isReady = false;
        G.retryCount = 0;

        if (G.reportType == 0)
            loadPersonAccountStatement(record, progressBar);
        else if (G.reportType == 1)
            loadPersonStatement(record, progressBar);
        else if (G.reportType == 2)
            loadPersonFactorList(record, progressBar);
        else
            loadPersonTable( record, G.reportType - 2, progressBar);


    }

    /**
     * Refreshes prices and quantities of stock items from the server, patches the given objects in
     * place and refreshes the adapter. Calls less than a second apart are spaced out by a
     * one-second pause on the calling thread. With staleOnly, only items older than
     * G.timeoutMillis are sent, taken from the first 11 items when out-of-stock listing is on or
     * the first 51 when it is off. Without staleOnly, every item is sent.
     */
    public void refreshStockList(ArrayList<StyleConfig> items, RecyclerView.Adapter adapter, boolean setReferencePrices, boolean staleOnly) {

        if ((AppUtils.now() - G.lastStockRefreshTime) < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            G.lastStockRefreshTime = AppUtils.now();
        }

        G.lastStockRefreshTime = AppUtils.now();

        if (items.size() <= 0) {
            AppUtils.refreshAdapter(adapter);
            return;
        }


        ArrayList<StyleConfig> toRefresh = new ArrayList<>();
        if (AppConfig.instance.getListOutOfStock()) {
            if (staleOnly) {
                // When the list has more than 10 items, indices 0 to 10 are checked, which is 11
                // items; with 10 or fewer, all are checked. For 30 items with old stamps at
                // indices 2 and 12, only index 2 is sent.
                if (items.size() > 10) {
                    for (int i = 0; i <= 10; i++) {
                        // Stale means more than G.timeoutMillis has passed since the item's
                        // updateTime, so with a timeout of 600, an item stamped 900 earlier is
                        // sent.
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            toRefresh.add(items.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            toRefresh.add(items.get(i));
                        }
                    }
                }
            } else toRefresh.addAll(items);

        } else {
            if (staleOnly) {
                if (items.size() > 50) {
                    for (int i = 0; i <= 50; i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            toRefresh.add(items.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            toRefresh.add(items.get(i));
                        }
                    }
                }
            } else toRefresh.addAll(items);
        }

        // When nothing is stale, no request is made and the adapter is refreshed with the current
        // values.
        if (toRefresh.size() <= 0) {
            AppUtils.refreshAdapter(adapter);
            return;
        }

        // The stock IDs become an extra argument to buildUrl, next to fieldCodes, so one list
        // request covers all of them.
        String[] ids = new String[ toRefresh.size()];

        for (int i = 0; i < toRefresh.size() ; i++) {
            ids[i] = String.valueOf(toRefresh.get(i).stockId);
        }

        HttpPoster poster = new HttpPoster();
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/list//", fieldCodes, ids));
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                // 101 and 110 end silently, with no callback and no adapter refresh.
                if (json.getInt("errcode") == 101) {
                    return;
                } else if (json.getInt("errcode") == 110) {
                    return;
                } else {
                    try {
                        lastUpdateTime = AppUtils.now();

                        JSONArray stocks = json.getJSONArray("list");
                        for (int i = 0; i < stocks.length(); i++) {
                            JSONObject stock = stocks.getJSONObject(i);
                            // Each returned stock is written with the same column order as in
                            // refreshStockBalance.
                            database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + stock.getInt("ID") + ")", stock.getInt("ID"), stock.getString("Code"), stock.getString("StoreName"), stock.getString("Name"), stock.getString("Ntt"), stock.getString("UnitName"), stock.getInt("SellFee"), stock.getInt("CoWorkerFee"), stock.getInt("Exempt"), stock.getString(G.exStockFieldName), getStringOrEmpty( stock , "SideUnit1") , getStringOrEmpty( stock , "SideUnit2") , getStringOrEmpty( stock , "SideUnit3"), getStringOrEmpty( stock , "Ratio1") , getStringOrEmpty( stock , "Ratio2") , getStringOrEmpty( stock , "Ratio3"), parseIntOrZero(stock, "Sell1"), parseIntOrZero(stock, "Sell2"), parseIntOrZero(stock, "Sell3"), parseIntOrZero(stock, "Sell4"), parseIntOrZero(stock, "Sell5"), lastUpdateTime}, 0);

                            // Every item with a matching stockId is patched, so duplicates in the
                            // input are all updated. The objects in toRefresh are the caller's own
                            // items, so the changes show in its list.
                            for (int j = 0; j < toRefresh.size(); j++) {
                                if (toRefresh.get(j).stockId == stock.getInt("ID")) {
                                    toRefresh.get(j).code = stock.getString("Code");
                                    toRefresh.get(j).storeName = stock.getString("StoreName");
                                    toRefresh.get(j).name = stock.getString("Name");
                                    toRefresh.get(j).stockQuantity = Double.parseDouble(stock.getString("Ntt"));
                                    toRefresh.get(j).unitName = stock.getString("UnitName");
                                    toRefresh.get(j).sellPrice = stock.getInt("SellFee");
                                    toRefresh.get(j).altSellPrice = stock.getInt("CoWorkerFee");
                                    toRefresh.get(j).price1 = parseIntOrZero(stock, "Sell1");
                                    toRefresh.get(j).price2 = parseIntOrZero(stock, "Sell2");
                                    toRefresh.get(j).price3 = parseIntOrZero(stock, "Sell3");
                                    toRefresh.get(j).price4 = parseIntOrZero(stock, "Sell4");
                                    toRefresh.get(j).price5 = parseIntOrZero(stock, "Sell5");

                                    // Reference prices follow the new prices only when
                                    // setReferencePrices is true; otherwise they keep their
                                    // earlier values.
                                    if (setReferencePrices) {
                                        toRefresh.get(j).refSellPrice = toRefresh.get(j).sellPrice;
                                        toRefresh.get(j).refAltSellPrice = toRefresh.get(j).altSellPrice;
                                        toRefresh.get(j).refPrice1 = toRefresh.get(j).price1;
                                        toRefresh.get(j).refPrice2 = toRefresh.get(j).price2;
                                        toRefresh.get(j).refPrice3 = toRefresh.get(j).price3;
                                        toRefresh.get(j).refPrice4 = toRefresh.get(j).price4;
                                        toRefresh.get(j).refPrice5 = toRefresh.get(j).price5;
                                    }

                                    toRefresh.get(j).exempt = stock.getInt("Exempt") == 1;
                                    toRefresh.get(j).extraField = stock.getString(G.exStockFieldName);
                                    toRefresh.get(j).updateTime = lastUpdateTime;
                                    toRefresh.get(j).searchText = toRefresh.get(j).name.replace(" ", "") + toRefresh.get(j).code.replace(" ", "");

                                }
                            }
                        }

                        // The success callback runs first, then the adapter refresh. A failure
                        // while applying the response skips both.
                        if (stockListCallback != null) {
                            stockListCallback.onSuccess();
                        }

                        AppUtils.refreshAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                G.retryCount = 0;
            }


            // One retry after a one-second pause, which reruns the whole method, including the
            // spacing check and the stale selection. After that come onFailure and an adapter
            // refresh.
            @Override
            public void onError(String message) {
                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshStockList(items, adapter, setReferencePrices, staleOnly);
                    return;
                } else G.retryCount = 0;

                if (stockListCallback != null) {
                    stockListCallback.onFailure();
                }
                AppUtils.refreshAdapter(adapter);
            }
        });
        poster.send();


    }




    public void doNothing(){
    }
}
