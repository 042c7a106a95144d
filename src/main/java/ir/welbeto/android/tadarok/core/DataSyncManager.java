package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.view.View;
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

public class DataSyncManager {
    @SuppressLint("StaticFieldLeak")
    private static DataSyncManager instance;

    private DatabaseManager database = DatabaseManager.getInstance();
    private String[] fieldCodes;
    private long lastUpdateTime;
    private int retryCount;

    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private StockListCallback stockListCallback;
    private PersonListCallback personListCallback;
    private TextView statusText;


    private String tel ;
    private String addr ;
    private int coWorker ;

    private BalanceCallback balanceCallback;

    public DataSyncManager() {
        this.fieldCodes = buildFieldCodes();}

    public DataSyncManager(LinearLayout loadingLayout, LinearLayout contentLayout, ProgressBar progressBar, TextView statusText) {
        this.loadingLayout = loadingLayout;
        this.contentLayout = contentLayout;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.fieldCodes = buildFieldCodes();
    }

    private int parseIntOrZero(JSONObject auto_generated_json_object, String key) {
        try {
            return Integer.parseInt(auto_generated_json_object.getString(key));
        } catch (JSONException e) {
            return 0;
        }
    }

    private void setLayoutVisible(LinearLayout buttonBox, boolean isVisible) {
        G.mainHandler.post(() -> {
            buttonBox.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        });
    }

    /** A list sync that the company refused (101, 110): the wait ends and the tile hears of the failure. */
    private void endRefusedSync() {
        G.mainHandler.post(() -> {
            loadingLayout.setVisibility(View.GONE);
            if (personListCallback != null) {
                personListCallback.onFailure();
            }
        });
        G.isReady = true;
    }

    private void setProgressVisible(ProgressBar progressBar, boolean isVisible) {
        G.mainHandler.post(() -> {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        });
    }


    private void parseKardexRows(JSONArray data) {
        double balance = 0;
        for (int i = 0; i < data.length(); i++) {
            GeoRecord tmpitem = new GeoRecord();
            JSONObject obj = null;
            try {
                obj = data.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                tmpitem.date = obj.getString("Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                tmpitem.document = (obj.getString("Mode") + " " + obj.getString("ID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                balance += tmpitem.inCount = Double.parseDouble(obj.getString("InCount").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                tmpitem.inFee = Double.parseDouble(obj.getString("InFi").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                balance -= tmpitem.outCount = Double.parseDouble(obj.getString("OutCount").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                tmpitem.sellFee = Double.parseDouble(obj.getString("SellFi").replace(",", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tmpitem.balance = balance;
            G.linkItems.add(tmpitem);
        }
    }

    private void savePersons(JSONArray cats, boolean shouldSyncProgress) {
        try (SQLiteStatement preparedStatement = G.database.compileStatement("INSERT INTO person (ID,Code,NameLName,Remainder,Tel,Addr,CoWorker,UpdateTime) VALUES (?,?,?,?,?,?,?,?);")) {

            JSONObject category;
            G.database.beginTransaction();
            for (int i = 0; i < cats.length(); i++) {
                category = cats.getJSONObject(i);
                if (!category.getString("NameLName").equals("**********")) {
                    preparedStatement.clearBindings();
                    preparedStatement.bindLong(1, category.getInt("ID"));
                    preparedStatement.bindString(2, getStringOrEmpty(category,"Code"));
                    preparedStatement.bindString(3, getStringOrEmpty(category,"NameLName"));
                    preparedStatement.bindString(4, getStringOrEmpty(category ,"Remainder") );
                    preparedStatement.bindString(5, getStringOrEmpty(category,"Tel") );
                    preparedStatement.bindString(6, getStringOrEmpty(category,"Addr") );
                    preparedStatement.bindLong(7, category.has("CoWorker") ? 1 : 0);
                    preparedStatement.bindLong(8, lastUpdateTime);
                    preparedStatement.execute();
                    if (shouldSyncProgress) {
                        try {
                            int index = i;
                            G.mainHandler.post(() -> {
                                int tmplen = (int) ((float) (index + 1) / cats.length() * 100);
                                progressBar.setProgress(tmplen);
                                statusText.setText("دریافت اطلاعات (%" + tmplen + ")");
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            G.database.setTransactionSuccessful();
            G.database.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (G.database.inTransaction()) G.database.endTransaction();
        }
    }

    private  String getStringOrEmpty(JSONObject category , String key )
    {
        try {
            return category.getString( key );

        } catch (JSONException e) {

            return "" ;
        }

    }

    private void loadPersonStatement(UserData record, ProgressBar progressBar) {

        setProgressVisible(progressBar, true);

        G.menuItems.clear();
        G.firstListItems.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40",};

        HttpPoster poster = new HttpPoster();

        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/11/list/PID0" + record.personId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);
                    int errorCode = auto_generated_json_object.getInt("errcode");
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
                    } else if (AppUtils.parseVersion(auto_generated_json_object.getString("ver")) < 1398122698L) {
                        AppUtils.showMessage("خطا !", "برای دریافت صورتحساب مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }

                    JSONArray categories = auto_generated_json_object.getJSONArray("list");
                    int categories_length = categories.length();

                    JSONObject category = null;
                    StatementRow place = null;
                    int j = 0;
                    double debit = 0;

                    for (int i = 0; i < categories_length; i++) {
                        category = categories.getJSONObject(i);
                        int serial = category.getInt("Serial");

                        if (category.getString("Mode").equals("عادي")) {
                            place = new StatementRow();

                            place.date = category.getString("Date");
                            place.serial = serial;

                            try {
                                debit += place.sum = category.getDouble("Debit");
                            } catch (JSONException e) {
                                try {
                                    double credit = category.getDouble("Credit");
                                    place.sum = -1.0 * credit;
                                    debit -= credit;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            place.remainder = debit;
                            try {
                                place.description = category.getString("Comment");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            G.menuItems.add(place);
                            if (i == categories_length - 1) {
                                record.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();
                                AppUtils.refreshAdapter(G.configStore);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");
                            }
                        } else if (serial == j) {
                            // Rows with the serial of the previous entry are added to that entry
                            try {
                                FactorRow item = new FactorRow();
                                item.serial = j;
                                category.getInt("FactorID");
                                try {
                                    item.name = category.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = category.getString("vs");
                                }

                                try {
                                    item.unit = category.getString("Ntt");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = category.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = category.getDouble("Credit");
                                }

                                G.firstListItems.add(item);
                                try {
                                    double amount = category.getDouble("Debit");
                                    place.sum += amount;
                                    debit += amount;
                                } catch (JSONException e) {
                                    double amount = category.getDouble("Credit");
                                    place.sum -= amount;
                                    debit -= amount;
                                }

                                place.remainder = debit;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            place = new StatementRow();
                            try {
                                place.date = category.getString("Date");
                                place.serial = serial;
                                place.description = category.getString("Mode") + " " + category.getInt("FactorID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }

                            try {
                                FactorRow item = new FactorRow();
                                item.serial = serial;
                                category.getInt("FactorID");
                                try {
                                    item.name = category.getString("vs") + " | " + category.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = category.getString("vs");
                                }

                                try {
                                    item.unit = category.getString("Ntt");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = category.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = category.getDouble("Credit");
                                }

                                G.firstListItems.add(item);

                                try {
                                    double amount = category.getDouble("Debit");
                                    place.sum += amount;
                                    debit += amount;
                                } catch (JSONException e) {
                                    double amount = category.getDouble("Credit");
                                    place.sum -= amount;
                                    debit -= amount;
                                }

                                place.remainder = debit;
                                G.menuItems.add(place);
                                if (i == categories_length - 1) {

                                    record.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                                    record.updateTime = AppUtils.now();

                                    AppUtils.refreshAdapter(G.configStore);
                                    database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            j = serial;
                        }
                    }


                    if (G.flag == 0) {
                        String[] arrStr = {"PERSON", "PERSON_SELECTED"};
                        AppUtils.openActivity(StatementActivity.class, 5, arrStr, new Object[]{
                                record.personName, record
                        });
                    } else AppUtils.goBack();

                } catch (JSONException e) {
                    setProgressVisible(progressBar, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                    e.printStackTrace();
                }

                setProgressVisible(progressBar, false);
                G.isReady = true;
                G.retryCount = 0;
            }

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


    private void saveStocks(JSONArray categories) {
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

            if (G.thirdNames.size() > 0) {
                for (int i = 1; i < G.thirdNames.size(); i++) {
                    names.add("Sell" + i);
                }
            }

            names.add("UpdateTime");
            StringBuilder columns = new StringBuilder();
            StringBuilder valknow = new StringBuilder();


            for (int i = 0; i < names.size(); i++) {
                if (i == 0) columns.append(names.get(i));
                else {
                    columns.append(",").append(names.get(i));
                    valknow.append(",");
                }
                valknow.append("?");
            }

            String q = "INSERT INTO stock (" + columns + ") VALUES (" + valknow + ");";
            SQLiteStatement statement = G.database.compileStatement(q);

            JSONObject category;
            G.database.beginTransaction();
            for (int i = 0; i < categories.length(); i++) {
                category = categories.getJSONObject(i);
                try {
                    statement.clearBindings();
                    statement.bindLong(1, category.getInt(names.get(0)));
                    statement.bindString(2, category.getString(names.get(1)));
                    statement.bindString(3, category.getString(names.get(2)));
                    statement.bindString(4, category.getString(names.get(3)));
                    statement.bindString(5, category.getString(names.get(4)));
                    statement.bindString(6, category.getString(names.get(5)));
                    statement.bindLong(7, category.getInt(names.get(6)));
                    statement.bindLong(8, category.getInt(names.get(7)));
                    statement.bindString(9, getStringOrEmpty(category , names.get(8)) );
                    statement.bindString(10, getStringOrEmpty(category , names.get(9)) );
                    statement.bindString(11, getStringOrEmpty(category , names.get(10)) );
                    statement.bindString(12, category.getString(names.get(11)));
                    statement.bindString(13, category.getString(names.get(12)));
                    statement.bindString(14, category.getString(names.get(13)));

                    for (int j = 14; j < names.size() - 1; j++) {
                        statement.bindString(j + 1, getStringOrEmpty(category , names.get(j)) );
                    }

                    statement.bindLong(names.size(), lastUpdateTime);
                    statement.execute();

                    try {
                        int index = i;
                        G.mainHandler.post(() -> {
                            int tmplen = (int) ((float) (index + 1) / categories.length() * 100);
                            progressBar.setProgress(tmplen);
                            statusText.setText("دریافت اطلاعات (%" + tmplen + ")");
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.log((Object) ("Error: " + category.getInt(names.get(0))));
                }
            }

            G.database.setTransactionSuccessful();
            G.database.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (G.database.inTransaction()) G.database.endTransaction();
        }
    }


    private void loadPersonFactorList(UserData record, ProgressBar progressBar) {
        setProgressVisible(progressBar, true);

        G.menuItems.clear();
        G.firstListItems.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40",};

        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/11/list/PID0X" + record.personId + "/",fields));
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);

                    int errorCode = auto_generated_json_object.getInt("errcode");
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

                    if (AppUtils.parseVersion(auto_generated_json_object.getString("ver")) < 1399020398L)
                    {
                        AppUtils.showMessage("خطا !", "برای دریافت پیش فاکتورهای در انتظار مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    }

                    JSONArray categories = auto_generated_json_object.getJSONArray("list");

                    JSONObject category = null;
                    StatementRow place = null;
                    int j = 0;
                    double debit = 0;

                    for (int i = 0; i < categories.length(); i++) {
                        category = categories.getJSONObject(i);
                        int serial = category.getInt("Serial");

                        if (category.getString("Mode").equals("عادي")) {
                            place = new StatementRow();

                            place.date = category.getString("Date");
                            place.serial = serial;

                            try {
                                debit += place.sum = category.getDouble("Debit");
                            } catch (JSONException e) {
                                try {
                                    double credit = category.getDouble("Credit");
                                    place.sum = -1.0 * credit;
                                    debit -= credit;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            place.remainder = debit;
                            try {
                                place.description = category.getString("Comment");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            G.menuItems.add(place);

                            if (i == categories.length() - 1) {

                                record.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();

                                AppUtils.refreshAdapter(G.configStore);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                            }
                        } else if (serial == j) {
                            // Rows with the serial of the previous entry are added to that entry
                            try {
                                FactorRow item = new FactorRow();
                                item.serial = j;
                                category.getInt("FactorID");
                                try {
                                    item.name = category.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = category.getString("vs");
                                }

                                try {
                                    item.unit = category.getString("Ntt");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = category.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = category.getDouble("Credit");
                                }

                                G.firstListItems.add(item);
                                try {
                                    double amount = category.getDouble("Debit");
                                    place.sum += amount;
                                    debit += amount;
                                } catch (JSONException e) {
                                    double amount = category.getDouble("Credit");
                                    place.sum -= amount;
                                    debit -= amount;
                                }

                                place.remainder = debit;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            place = new StatementRow();
                            try {
                                place.date = category.getString("Date");
                                place.serial = serial;
                                place.description = category.getString("Mode") + " " + category.getInt("FactorID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }

                            try {
                                FactorRow item = new FactorRow();
                                item.serial = serial;
                                category.getInt("FactorID");
                                try {
                                    item.name = category.getString("Comment");
                                } catch (JSONException e) {
                                    item.name = category.getString("vs");
                                }

                                try {
                                    item.unit = category.getString("Ntt");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    item.price = category.getDouble("Debit");
                                } catch (JSONException er) {
                                    item.price = category.getDouble("Credit");
                                }

                                G.firstListItems.add(item);

                                try {
                                    double amount = category.getDouble("Debit");
                                    place.sum += amount;
                                    debit += amount;
                                } catch (JSONException e) {
                                    double amount = category.getDouble("Credit");
                                    place.sum -= amount;
                                    debit -= amount;
                                }

                                place.remainder = debit;
                                G.menuItems.add(place);

                                if (i == categories.length() - 1) {
                                    record.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                                    record.updateTime = AppUtils.now();
                                    AppUtils.refreshAdapter(G.configStore);
                                    database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            j = serial;
                        }
                    }

                    if (G.flag == 0) {
                        String[] arrStr = {"PERSON", "PERSON_SELECTED"};
                        AppUtils.openActivity(StatementActivity.class, 5, arrStr, new Object[]{
                                record.personName, record
                        });
                    } else AppUtils.goBack();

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
                ImageLoader imageloader = new ImageLoader(new SessionKeyBuilder((byte) 1).build());
                imageloader.showSavedImage(R.drawable.ic_camera_alt_black_100dp, stockImageOnInfoDialog, stockItem);

                txtStockName.setText(stockItem.name);
                G.receiverHandler = new ExtraStockInfoAdapter( G.extraFields);
                exInfoRecyclerView.setAdapter(G.receiverHandler);

                btnOk.setOnClickListener(v -> {
                    dialog.dismiss();

                });

                btnAbort.setOnClickListener(v -> {
                    dialog.dismiss();
                });

                Window win = dialog.getWindow();
                win.setLayout(-1, -2);
                win.getDecorView().setBackgroundColor(Color.parseColor("#00000000"));
                win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.show();

            });

        } catch (Exception e) {
        }

    }


    private void loadPersonAccountStatement(UserData record, ProgressBar progressBar) {

        setProgressVisible(progressBar, true);

        G.menuItems.clear();
        G.firstListItems.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "19",};

        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/17/list/PID0" + record.personId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);
                    if (auto_generated_json_object.getInt("errcode") == 0) {
                        if (AppUtils.parseVersion(auto_generated_json_object.getString("ver")) < 1398122698L)
                        {
                            AppUtils.showMessage("خطا !", "برای دریافت دفترحساب مشتری ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }

                        JSONArray categories = auto_generated_json_object.getJSONArray("list");

                        int categories_length = categories.length();
                        JSONObject category = null;
                        StatementRow place = null;
                        for (int i = 0; i < categories_length; i++) {
                            category = categories.getJSONObject(i);

                            place = new StatementRow();
                            place.date = category.getString("Date");
                            place.serial = category.getInt("Serial");
                            place.sum = Double.parseDouble(category.getString("Curr").replace(",", ""));
                            if (category.getString("DebCrd").equals("بد")) {
                                place.sumColor = Color.parseColor("#00cc66");
                            } else {
                                place.sum *= -1;
                                place.sumColor = Color.parseColor("#ff9933");
                            }

                            place.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                            String Title = "";
                            try {
                                Title = category.getString("Title");
                            } catch (JSONException e) {
                            }

                            String Comnt = "";
                            try {
                                Comnt = category.getString("Comnt");
                            } catch (JSONException e) {
                            }

                            if (Title.isEmpty())
                                place.description = Comnt;
                            else {
                                if (!Comnt.isEmpty())
                                    Title += " - " + Comnt;

                                place.description = Title;
                            }

                            G.menuItems.add(place);

                            if (i == categories_length - 1) {
                                record.remainder = Double.parseDouble(category.getString("Remainder").replace(",", ""));
                                record.updateTime = AppUtils.now();

                                AppUtils.refreshAdapter(G.configStore);
                                database.update("person", new String[]{"Remainder", "UpdateTime"}, new Object[]{record.remainder, record.updateTime}, "ID='" + record.personId + "'");
                            }
                        }

                        if (G.flag == 0) {
                            String[] arrStr = {"PERSON", "PERSON_SELECTED"};
                            AppUtils.openActivity(StatementActivity.class, 5, arrStr, new Object[]{
                                    record.personName, record
                            });
                        } else AppUtils.goBack();

                    } else if (auto_generated_json_object.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else if (auto_generated_json_object.getInt("errcode") == 110) {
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


    private void loadPersonsFromDb() {
        G.secondItems.clear();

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

            G.secondItems.add(user);
        }
        c.close();
    }


    private void loadStocksFromDb() {

        try {
            StyleConfig stock;
            G.firstNoteItems.clear();
            Cursor c = G.database.rawQuery("SELECT * FROM stock"
                    , null);

            while (c.moveToNext()) {
                stock = new StyleConfig();

                stock.listIndex = G.firstNoteItems.size();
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

                G.firstNoteItems.add(stock);
            }
            c.close();

        } catch (Exception e) {
        }
    }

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
        if (G.thirdNames.size() > 0) {
            for (int i = 1, j = 70; i < G.thirdNames.size(); i++, j++) {
                fieldIds.add("" + j);
            }
        }


        if (!G.exStockField.equals("0")) {
            boolean flag = true;

            for (String field: fieldIds ) {
                if (field.equals(  G.exStockField)) {
                    flag = false;
                    break;
                }
            }

            if (flag) {
                fieldIds.add(G.exStockField);
            }
        }

        return fieldIds.toArray(new String[0]);
    }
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

                    JSONArray categories = new JSONObject(response).getJSONArray("list");

                    database.deleteAll("person");
                    G.mainHandler.post(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    });

                    long beginTime = AppUtils.now();
                    savePersons(categories, true);


                    AppUtils.log(AppUtils.now() - beginTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reloadFromDatabase();

                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    if (personListCallback != null) {
                        personListCallback.onSuccess();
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
                    else
                        AppUtils.showMessage("خطا !", "دریافت اطلاعات با خطا مواجه شد.\nدوباره سعی نمایید.", "تایید");

                    if (personListCallback != null) {
                        personListCallback.onFailure();
                    }
                    G.isReady = true;
                });
            }
        });
        poster.send();
    }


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

                    JSONArray categories = new JSONObject(response).getJSONArray("list");
                    database.deleteAll("person");
                    savePersons(categories, false);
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
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }

    public void reloadFromDatabase() {
        // Load stocks and persons from database in background
        new Thread(() -> {
            loadStocksFromDb();
            loadPersonsFromDb();
        }).start();
    }

    public void setLoadingLayout(LinearLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    public void refreshPersonBalance( UserData record ) {


        String[] fields = {"0", "12", "6", "7", "8","41"};

        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/id/" + record.personId + "/bmode/",fields));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String jsonBuf) throws JSONException {
                JSONObject auto_generated_json_object = new JSONObject(jsonBuf);
                if (auto_generated_json_object.getInt("errcode") == 101) {
                    AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                } else if (auto_generated_json_object.getInt("errcode") == 110) {
                    AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                } else {
                    if (auto_generated_json_object.getInt("count") > 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject class_cat = new JSONObject(jsonBuf);
                        class_cat = class_cat.getJSONObject("balance");

                        int id = 0;
                        Double remainder = 0.0;
                        String code = "";
                        String nameLName = "";
                        try {
                            id = class_cat.getInt("ID");
                            code = class_cat.getString("Code");
                            nameLName = class_cat.getString("NameLName");
                             remainder = class_cat.getDouble("Remainder");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            tel = class_cat.getString("Tel");
                        } catch (Exception ignored) {

                            tel = "" ;
                        }

                        try {
                            addr = class_cat.getString("Addr");

                        } catch (Exception ignored) {
                            addr = "" ;
                        }

                        coWorker = class_cat.has("CoWorker") ? 1 : 0;

                        database.insertOrReplace("person", new String[]{"DBID", "ID", "Code", "NameLName", "Remainder", "Tel", "Addr", "CoWorker", "UpdateTime"}, new Object[]{"(SELECT DBID FROM person WHERE ID=" + class_cat.getInt("ID") + ")", id, code, nameLName, remainder, tel, addr, coWorker, lastUpdateTime}, 0);

                        record.personId = id;
                        record.code = code;
                        record.personName = nameLName;
                        record.remainder = remainder;
                        record.updateTime = lastUpdateTime;
                        record.phone = tel;
                        record.address = addr;
                        record.useAltPrice = coWorker == 1;
                        record.searchText = record.personName.replace(" ", "") + record.code.replace(" ", "");

                        AppUtils.refreshAdapter(G.configStore);

                        retryCount = 0;

                    } else {
                        AppUtils.showMessage("خطا !", "شخص مورد نظر با کد " + record.code + " یافت نشد. \nدوباره سعی نمایید.", "تایید");
                    }
                }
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
                    refreshPersonBalance( record );
                    return;
                }
                retryCount = 0;

                AppUtils.refreshAdapter(G.configStore);
                if (message.equals("offline"))
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                else AppUtils.showToast("بروزرسانی با خطا مواجه شد... دوباره سعی نمایید", true);
            }
        });
        httpPoster.send();
    }

    public void loadPersonTable(UserData record, int tableIndex, ProgressBar progressBar) {
        setProgressVisible(progressBar, true);

        JSONObject jSon = new JSONObject();
        try {
            jSon.put("Action", "Table");
            jSon.put("ID", record.personId);
            jSon.put("Index", tableIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getHost() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setBody(jSon);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);
                    if (auto_generated_json_object.getInt("errcode") == 0) {

                        G.historyItems.clear();

                        JSONArray tmpArr = auto_generated_json_object.getJSONArray("Header");
                        StringList stringList = new StringList();
                        for (int i = 0; i < tmpArr.length(); i++) {
                            stringList.values.add(tmpArr.get(i).toString());
                        }

                        G.historyItems.add(stringList);

                        JSONArray jAR = auto_generated_json_object.getJSONArray("Data");

                        if (jAR.length() > 0) {
                            for (int i = 0; i < jAR.length(); i++) {
                                JSONArray jsArr = jAR.getJSONArray(i);
                                stringList = new StringList();
                                for (int j = 0; j < jsArr.length(); j++) {
                                    stringList.values.add(jsArr.get(j).toString());
                                }

                                G.historyItems.add(stringList);
                            }

                            AppUtils.openActivity(TableViewActivity.class, 2);
                        } else {
                            AppUtils.showToast("داده ای برای نمایش وجود ندارد.", true);
                        }

                        setProgressVisible(progressBar, false);

                    } else if (auto_generated_json_object.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setProgressVisible(progressBar, false);
                        G.isReady = true;
                        return;
                    } else if (auto_generated_json_object.getInt("errcode") == 110) {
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


    public void loadTableView(int tableIndex,  LinearLayout l  ) {
        setLayoutVisible(l, true);
        JSONObject jSon = new JSONObject();
        try {
            jSon.put("Action", "Tablex");
            jSon.put("User", AppConfig.instance.getLabel());
            jSon.put("Index", tableIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getHost() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setBody(jSon);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);
                    if (auto_generated_json_object.getInt("errcode") == 0) {

                        G.historyItems.clear();

                        JSONArray tmpArr = auto_generated_json_object.getJSONArray("Header");
                        StringList stringList = new StringList();
                        for (int i = 0; i < tmpArr.length(); i++) {
                            stringList.values.add(tmpArr.get(i).toString());
                        }

                        G.historyItems.add(stringList);

                        JSONArray jAR = auto_generated_json_object.getJSONArray("Data");

                        if (jAR.length() > 0) {

                            for (int i = 0; i < jAR.length(); i++) {
                                JSONArray jsArr = jAR.getJSONArray(i);
                                stringList = new StringList();
                                for (int j = 0; j < jsArr.length(); j++) {
                                    stringList.values.add(jsArr.get(j).toString());
                                }

                                G.historyItems.add(stringList);
                            }

                            AppUtils.openActivity(TableViewActivity.class, 2);
                        } else {
                            AppUtils.showToast("داده ای برای نمایش وجود ندارد.", true);
                        }

                        setLayoutVisible(l, false);


                    } else if (auto_generated_json_object.getInt("errcode") == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        setLayoutVisible(l, false);
                        return;
                    } else if (auto_generated_json_object.getInt("errcode") == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        setLayoutVisible(l, false);
                        return;
                    } else {
                        AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                        setLayoutVisible(l, false);
                        return;
                    }

                } catch (Exception e) {
                    setLayoutVisible(l, false);
                    AppUtils.showToast("دریافت اطلاعات با خطا مواجه شد.", true);
                }

                G.retryCount = 0;
                G.isReady = true;
            }

            @Override
            public void onError(String message) {

                if (message.equals("offline")) {
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                    setLayoutVisible(l, false);
                    G.retryCount = 0;
                    return;
                } else {
                    if (G.retryCount < 1) {
                        G.retryCount++;
                        loadTableView(tableIndex,  l );
                        return;
                    }

                    AppUtils.showMessage("خطا !", "امکان ارتباط با سرور مقدور نیست.\n\nپس از چند لحظه دوباره سعی نمایید.", "تایید");
                }


                setLayoutVisible(l, false);
                G.isReady = true;
                G.retryCount = 0;
            }
        });
        poster.send();
    }


    public void loadStockKardexReport(StyleConfig stockItem, ProgressBar progressBar) {

        G.isReady = false;
        setProgressVisible(progressBar, true);

        G.linkItems.clear();

        String[] fields = {"0", "1", "2", "3", "4", "5", "7",};
        HttpPoster poster = new HttpPoster();
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/18/list/PID0" + stockItem.stockId + "/",fields));
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject auto_generated_json_object = new JSONObject(response);

                    int errorCode = auto_generated_json_object.getInt("errcode");
                    if (errorCode == 0) {
                        if (AppUtils.parseVersion(auto_generated_json_object.getString("ver")) < 1399020398L)
                        {
                            AppUtils.showMessage("خطا !", "برای مشاهده کاردکس کالا ابتدا نسخه ی نرم افزار تدارک را آپدیت نمائید.", "تایید");
                            setProgressVisible(progressBar, false);
                            G.isReady = true;
                            return;
                        }


                        JSONArray stringListItem = auto_generated_json_object.getJSONArray("list");

                        parseKardexRows(stringListItem);

                        if (G.flag == 0) {
                            String[] arrStr = {"STOCK", "STOCK_SELECTED"};
                            AppUtils.openActivity(KardexActivity.class, 5, arrStr, new Object[]{stockItem.name, stockItem});
                        } else AppUtils.goBack();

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
                    JSONObject auto_generated_json_object = new JSONObject(response);
                    int errorCode = auto_generated_json_object.getInt("errcode");

                    if (errorCode == 101) {
                        AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                        endRefusedSync();
                        return;
                    } else if (errorCode == 110) {
                        AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                        endRefusedSync();
                        return;
                    }

                    JSONArray categories = auto_generated_json_object.getJSONArray("list");

                    database.deleteAll("stock");
                    G.mainHandler.post(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    });
                    saveStocks(categories);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reloadFromDatabase();

                G.mainHandler.post(() -> {
                    progressBar.setProgress(0);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    if (personListCallback != null) {
                        personListCallback.onSuccess();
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

                    if (personListCallback != null) {
                        personListCallback.onFailure();
                    }

                    G.isReady = true;
                });
            }
        });
        poster.send();
    }

    public void refreshStockBalance(  StyleConfig record ) {


        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/id/" + record.stockId + "/bmode/", fieldCodes));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String jsonBuf) throws JSONException {
                JSONObject auto_generated_json_object = new JSONObject(jsonBuf);
                if (auto_generated_json_object.getInt("errcode") == 101) {
                    AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                } else if (auto_generated_json_object.getInt("errcode") == 110) {
                    AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                } else {
                    if (auto_generated_json_object.getInt("count") > 0) {
                        try {
                            lastUpdateTime = AppUtils.now();

                            JSONObject class_cat = new JSONObject(jsonBuf);
                            class_cat = class_cat.getJSONObject("balance");

                            database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + class_cat.getInt("ID") + ")", class_cat.getInt("ID"), class_cat.getString("Code"), class_cat.getString("StoreName"), class_cat.getString("Name"), class_cat.getString("Ntt"), class_cat.getString("UnitName"), class_cat.getInt("SellFee"), class_cat.getInt("CoWorkerFee"), class_cat.getInt("Exempt"), class_cat.getString(G.exStockFieldName), getStringOrEmpty( class_cat , "SideUnit1") , getStringOrEmpty( class_cat , "SideUnit2") , getStringOrEmpty( class_cat , "SideUnit3"), getStringOrEmpty( class_cat , "Ratio1") , getStringOrEmpty( class_cat , "Ratio2") , getStringOrEmpty( class_cat , "Ratio3"), parseIntOrZero(class_cat, "Sell1"), parseIntOrZero(class_cat, "Sell2"), parseIntOrZero(class_cat, "Sell3"), parseIntOrZero(class_cat, "Sell4"), parseIntOrZero(class_cat, "Sell5"), lastUpdateTime}, 0);

                            record.stockId = class_cat.getInt("ID");
                            record.code = class_cat.getString("Code");
                            record.storeName = class_cat.getString("StoreName");
                            record.name = class_cat.getString("Name");
                            record.stockQuantity = Double.parseDouble(class_cat.getString("Ntt"));
                            record.unitName = class_cat.getString("UnitName");
                            record.sellPrice = class_cat.getInt("SellFee");
                            record.altSellPrice = class_cat.getInt("CoWorkerFee");
                            record.price1 = parseIntOrZero(class_cat, "Sell1");
                            record.price2 = parseIntOrZero(class_cat, "Sell2");
                            record.price3 = parseIntOrZero(class_cat, "Sell3");
                            record.price4 = parseIntOrZero( class_cat, "Sell4");
                            record.price5 = parseIntOrZero(class_cat, "Sell5");

                            record.refPrice1 = record.price1;
                            record.refPrice2 = record.price2;
                            record.refPrice3 = record.price3;
                            record.refPrice4 = record.price4;
                            record.refPrice5 = record.price5;
                            record.refSellPrice = record.sellPrice;
                            record.refAltSellPrice = record.altSellPrice;

                            record.exempt = class_cat.getInt("Exempt") == 1;
                            record.extraField = class_cat.getString(G.exStockFieldName);
                            record.updateTime = lastUpdateTime;
                            record.searchText = record.name.replace(" ", "") + record.code.replace(" ", "");

                            AppUtils.refreshAdapter(G.downloadTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.refreshAdapter(G.downloadTask);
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

                AppUtils.refreshAdapter(G.downloadTask);
                if (message.equals("offline"))
                    AppUtils.showToast("در حالت آفلاین امکان ارتباط با سرور مقدور نیست.", false);
                else AppUtils.showToast("بروزرسانی با خطا مواجه شد... دوباره سعی نمایید", true);
            }
        });
        httpPoster.send();
    }


    public void fetchStockById(int stockId, String message) {
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/id/" + stockId + "/bmode/", fieldCodes));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String jsonBuf) throws JSONException {
                JSONObject auto_generated_json_object = new JSONObject(jsonBuf);
                try {
                    String text;
                    DialogInterface.OnClickListener onClickListener;
                    if (auto_generated_json_object.getInt("errcode") == 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject class_cat = new JSONObject(jsonBuf);
                        class_cat = class_cat.getJSONObject("balance");

                        database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + class_cat.getInt("ID") + ")", class_cat.getInt("ID"), class_cat.getString("Code"), class_cat.getString("StoreName"), class_cat.getString("Name"), class_cat.getString("Ntt"), class_cat.getString("UnitName"), class_cat.getInt("SellFee"), class_cat.getInt("CoWorkerFee"), class_cat.getInt("Exempt"), class_cat.getString(G.exStockFieldName), getStringOrEmpty( class_cat , "SideUnit1") , getStringOrEmpty( class_cat , "SideUnit2") , getStringOrEmpty( class_cat , "SideUnit3"), getStringOrEmpty( class_cat , "Ratio1") , getStringOrEmpty( class_cat , "Ratio2") , getStringOrEmpty( class_cat , "Ratio3"), parseIntOrZero(class_cat, "Sell1"), parseIntOrZero(class_cat, "Sell2"), parseIntOrZero(class_cat, "Sell3"), parseIntOrZero(class_cat, "Sell4"), parseIntOrZero(class_cat, "Sell5"), lastUpdateTime}, 0);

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

    public void fetchPersonBalance(int personId, String message) {
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.setConnectTimeout(4);
        httpPoster.setReadTimeout(10);
        String[] fields = {"0", "12", "6", "7", "8","41"};
        httpPoster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/4/id/" + personId + "/bmode/",fields));
        httpPoster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String jsonBuf) throws JSONException {
                JSONObject auto_generated_json_object = new JSONObject(jsonBuf);
                try {

                    String code;
                    String nameLName;
                      Double remainder = 0.0;
                    int id = 0;

                    String text;
                    DialogInterface.OnClickListener onClickListener;
                    if (auto_generated_json_object.getInt("errcode") == 0) {
                        lastUpdateTime = AppUtils.now();

                        JSONObject class_cat = new JSONObject(jsonBuf);
                        class_cat = class_cat.getJSONObject("balance");

                         code = "" ;
                         nameLName = "" ;


                        try {
                            id = class_cat.getInt("ID");
                            code = class_cat.getString("Code");
                            nameLName = class_cat.getString("NameLName");
                            remainder = class_cat.getDouble("Remainder");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            tel = class_cat.getString("Tel");
                        } catch (Exception ignored) {
                            tel = "" ;

                        }

                        try {
                            addr = class_cat.getString("Addr");
                        } catch (Exception ignored) {
                            addr = "" ;

                        }

                        coWorker = class_cat.has("CoWorker") ? 1 : 0;

                        database.insertOrReplace("person"
                                , new String[]{"DBID", "ID", "Code", "NameLName", "Remainder", "Tel", "Addr", "CoWorker", "UpdateTime"}
                                , new Object[]{"(SELECT DBID FROM person WHERE ID=" + class_cat.getInt("ID") + ")",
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

    public void loadStockBalances(StyleConfig record, ProgressBar progressBar) {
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
                            JSONObject auto_generated_json_object = new JSONObject(response);
                            if (auto_generated_json_object.getInt("errcode") == 101) {
                                AppUtils.showMessage("دسترسی غیر مجاز !", G.appContext.getResources().getString(R.string.err_101), "تایید");
                                return;
                            } else if (auto_generated_json_object.getInt("errcode") == 110) {
                                AppUtils.showMessage("پیام !", G.appContext.getResources().getString(R.string.err_110), "تایید");
                                return;
                            } else {
                                if (auto_generated_json_object.getInt("count") > 0) {

                                    JSONObject obj = new JSONObject(response);
                                    obj = obj.getJSONObject("balance");
                                    for (int i = 0; i < G.extraFields.size(); i++)
                                        G.extraFields.get(i).value = obj.getString(G.extraFields.get(i).fieldName);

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
                            loadStockBalances(  record, progressBar);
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

            G.isReady = true;
        }

    }

    // Callback setter methods
    public void setBalanceCallback(BalanceCallback callback) {
        this.balanceCallback = callback;
    }

    public void setPersonListCallback(PersonListCallback callback) {

        this.personListCallback = callback;


    }

    public void setStockListCallback(StockListCallback callback) {
        this.stockListCallback = callback;
    }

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
        void onUpdated();
    }

    public interface PersonListCallback {
        void onSuccess();
        void onFailure();
    }

    public interface StockListCallback {
        void onSuccess();
        void onFailure();
    }

    public void openReportByType(  UserData record, ProgressBar progressBar) {

        if (!G.isReady) return;
        G.isReady = false;
        G.retryCount = 0;

        if (G.countNine == 0)
            loadPersonAccountStatement(record, progressBar);
        else if (G.countNine == 1)
            loadPersonStatement(record, progressBar);
        else if (G.countNine == 2)
            loadPersonFactorList(record, progressBar);
        else
            loadPersonTable( record, G.countNine - 2, progressBar);


    }

    public void refreshStockList(ArrayList<StyleConfig> items, RecyclerView.Adapter myAdapter, boolean setDef, boolean catchNew) {

        if ((AppUtils.now() - G.startTime) < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            G.startTime = AppUtils.now();
        }

        G.startTime = AppUtils.now();

        if (items.size() <= 0) {
            AppUtils.refreshAdapter(myAdapter);
            return;
        }


        ArrayList<StyleConfig> firstNote = new ArrayList<>();
        if (AppConfig.instance.getLogging()) {
            if (catchNew) {
                if (items.size() > 10) {
                    for (int i = 0; i <= 10; i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            firstNote.add(items.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            firstNote.add(items.get(i));
                        }
                    }
                }
            } else firstNote.addAll(items);

        } else {
            if (catchNew) {
                if (items.size() > 50) {
                    for (int i = 0; i <= 50; i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            firstNote.add(items.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if ((AppUtils.now() - items.get(i).updateTime) > G.timeoutMillis) {
                            firstNote.add(items.get(i));
                        }
                    }
                }
            } else firstNote.addAll(items);
        }

        if (firstNote.size() <= 0) {
            AppUtils.refreshAdapter(myAdapter);
            return;
        }

        String[] fields = new String[ firstNote.size()];

        for (int i = 0; i < firstNote.size() ; i++) {
            fields[i] = String.valueOf(firstNote.get(i).stockId);
        }

        HttpPoster poster = new HttpPoster();
        poster.setConnectTimeout(4);
        poster.setReadTimeout(10);
        poster.setUrl(AppUtils.buildUrl(false, AppUtils.getHost(), "/json/" + G.loginToken + "/data/2/list//", fieldCodes, fields));
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String jsonBuf) throws JSONException {
                JSONObject auto_generated_json_object = new JSONObject(jsonBuf);
                if (auto_generated_json_object.getInt("errcode") == 101) {
                    return;
                } else if (auto_generated_json_object.getInt("errcode") == 110) {
                    return;
                } else {
                    try {
                        lastUpdateTime = AppUtils.now();

                        JSONObject class_cat = new JSONObject(jsonBuf);
                        JSONArray categories = class_cat.getJSONArray("list");
                        for (int i = 0; i < categories.length(); i++) {
                            class_cat = categories.getJSONObject(i);
                            database.insertOrReplace("stock", new String[]{"DBID", "ID", "Code", "StoreName", "Name", "Ntt", "UnitName", "SellFee", "CoWorkerFee", "Exempt", "ExStockField1", "SideUnit1", "SideUnit2", "SideUnit3", "Ratio1", "Ratio2", "Ratio3", "Sell1", "Sell2", "Sell3", "Sell4", "Sell5", "UpdateTime"}, new Object[]{"(SELECT DBID FROM stock WHERE ID=" + class_cat.getInt("ID") + ")", class_cat.getInt("ID"), class_cat.getString("Code"), class_cat.getString("StoreName"), class_cat.getString("Name"), class_cat.getString("Ntt"), class_cat.getString("UnitName"), class_cat.getInt("SellFee"), class_cat.getInt("CoWorkerFee"), class_cat.getInt("Exempt"), class_cat.getString(G.exStockFieldName), getStringOrEmpty( class_cat , "SideUnit1") , getStringOrEmpty( class_cat , "SideUnit2") , getStringOrEmpty( class_cat , "SideUnit3"), getStringOrEmpty( class_cat , "Ratio1") , getStringOrEmpty( class_cat , "Ratio2") , getStringOrEmpty( class_cat , "Ratio3"), parseIntOrZero(class_cat, "Sell1"), parseIntOrZero(class_cat, "Sell2"), parseIntOrZero(class_cat, "Sell3"), parseIntOrZero(class_cat, "Sell4"), parseIntOrZero(class_cat, "Sell5"), lastUpdateTime}, 0);

                            for (int j = 0; j < firstNote.size(); j++) {
                                if (firstNote.get(j).stockId == class_cat.getInt("ID")) {
                                    firstNote.get(j).code = class_cat.getString("Code");
                                    firstNote.get(j).storeName = class_cat.getString("StoreName");
                                    firstNote.get(j).name = class_cat.getString("Name");
                                    firstNote.get(j).stockQuantity = Double.parseDouble(class_cat.getString("Ntt"));
                                    firstNote.get(j).unitName = class_cat.getString("UnitName");
                                    firstNote.get(j).sellPrice = class_cat.getInt("SellFee");
                                    firstNote.get(j).altSellPrice = class_cat.getInt("CoWorkerFee");
                                    firstNote.get(j).price1 = parseIntOrZero(class_cat, "Sell1");
                                    firstNote.get(j).price2 = parseIntOrZero(class_cat, "Sell2");
                                    firstNote.get(j).price3 = parseIntOrZero(class_cat, "Sell3");
                                    firstNote.get(j).price4 = parseIntOrZero(class_cat, "Sell4");
                                    firstNote.get(j).price5 = parseIntOrZero(class_cat, "Sell5");

                                    if (setDef) {
                                        firstNote.get(j).refSellPrice = firstNote.get(j).sellPrice;
                                        firstNote.get(j).refAltSellPrice = firstNote.get(j).altSellPrice;
                                        firstNote.get(j).refPrice1 = firstNote.get(j).price1;
                                        firstNote.get(j).refPrice2 = firstNote.get(j).price2;
                                        firstNote.get(j).refPrice3 = firstNote.get(j).price3;
                                        firstNote.get(j).refPrice4 = firstNote.get(j).price4;
                                        firstNote.get(j).refPrice5 = firstNote.get(j).price5;
                                    }

                                    firstNote.get(j).exempt = class_cat.getInt("Exempt") == 1;
                                    firstNote.get(j).extraField = class_cat.getString(G.exStockFieldName);
                                    firstNote.get(j).updateTime = lastUpdateTime;
                                    firstNote.get(j).searchText = firstNote.get(j).name.replace(" ", "") + firstNote.get(j).code.replace(" ", "");

                                }
                            }
                        }

                        if (stockListCallback != null) {
                            stockListCallback.onSuccess();
                        }

                        AppUtils.refreshAdapter(myAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                G.retryCount = 0;
            }


            @Override
            public void onError(String message) {
                if (G.retryCount < 1) {
                    G.retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshStockList(items, myAdapter, setDef, catchNew);
                    return;
                } else G.retryCount = 0;

                if (stockListCallback != null) {
                    stockListCallback.onFailure();
                }
                AppUtils.refreshAdapter(myAdapter);
            }
        });
        poster.send();


    }




    public void doNothing(){
    }
}
