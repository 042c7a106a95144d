/*
 * Keeps the app's key/value rows in the setting table and the globals in G in step, refreshes
 * server addresses from a remote JSON, reports this client to the backend and downloads a newer
 * APK. initSettings seeds missing rows, and loadSettings then copies them into G. fetchServers and
 * sendClientInfo write new values and end by calling loadSettings again. sendClientInfo's reply
 * sets latestVersion and the download URL before checkAppVersion compares versions, and
 * downloadUpdate later downloads from that URL. retryCount is one counter shared by the retry
 * loops of fetchServers and sendClientInfo.
 */
package ir.welbeto.android.tadarok.core;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.database.DatabaseManager;
import app.network.HttpPoster;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.RandomStringGenerator;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is held in a static field for the life of the process, so latestVersion, downloadId
 * and the retry state persist between calls.
 */
public class AppUpdateManager {
    @SuppressLint("StaticFieldLeak")
    private static AppUpdateManager instance;
    /**
     * retryCount counts failed attempts of whichever request is retrying and goes back to 0 on
     * success or on giving up. latestVersion stays -1 until a version has been read from a server,
     * and while it is -1 checkAppVersion fetches instead of just comparing.
     */
    private int retryCount = 0, latestVersion = -1;
    /**
     * Id of the last APK download handed to DownloadManager; 0 means none was enqueued or the
     * install dialog was declined.
     */
    private long downloadId = 0;
    /**
     * Connect and read timeout for fetchServers, in seconds; set to 2 on a first attempt and
     * raised by 1 per retry.
     */
    private float timeout=1.0f;
    /**
     * Cursor over the setting table, opened and closed inside each saveSetting call.
     */
    private Cursor cursor;

    private AppUpdateManager() {

    }

    /**
     * Returns the DownloadManager status of one download, or -1 when no row has that id, for
     * example after the download was removed. The cursor is closed on both paths before returning.
     */
    public static int getDownloadStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            c.close();
            Log.i("DOWNLOAD_STATUS", String.valueOf(status));
            return status;
        } else {
            c.close();
            Log.i("AUTOMATION_DOWNLOAD", "DEFAULT");
            return -1;
        }
    }

    /**
     * Adds a setting only when its name is missing; an existing value is never overwritten.
     */
    private void saveSetting(String keyName, String keyValue) {
        saveSetting(keyName, keyValue, false);
    }

    /**
     * Scans every row of setting and compares settingName with keyName case-sensitively. A missing
     * name is inserted, and a present one is overwritten only when updateMode is true. Running
     * initDefaultSettings twice therefore inserts serverID as 0 once and leaves a later stored
     * value alone.
     */
    private void saveSetting(String keyName, String keyValue, boolean updateMode) {
        cursor = G.database.rawQuery("SELECT * FROM setting", null);
        boolean exist = false;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("settingName")).equals(keyName)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            DatabaseManager.getInstance().insert("setting",
                    new String[]{"settingName", "settingValue"},
                    new Object[]{keyName, keyValue});
        } else if (updateMode) {
            DatabaseManager.getInstance().update("setting",
                    new String[]{"settingValue"},
                    new Object[]{keyValue},
                    "settingName='" + keyName + "'");
        }
        cursor.close();
    }

    /**
     * Sets G.newVersionAvailable by comparing the newest version number with the installed version
     * code. While latestVersion is -1 the number is first fetched, so the flag changes only when
     * the response arrives, after this method has returned. Once the number is known, the
     * comparison is done at once with no request.
     */
    public void checkAppVersion(final boolean updateMode) {
        if (latestVersion == -1) {
            HttpPoster api = new HttpPoster();
            api.setUrl("http://www.app-vendor.example/sampleappver.json");
            api.setConnectTimeout(3.0f);
            api.setReadTimeout(3.0f);
            api.setSilent(true);
            api.setOnlineCheck(true);
            api.setListener(new HttpPoster.ResponseListener() {
                @Override
                public void onSuccess(String result) throws JSONException {
                    // The reply must hold an integer Version; otherwise a JSONException is thrown,
                    // latestVersion stays -1, and the next call fetches again.
                    JSONObject object = new JSONObject(result);
                    latestVersion = object.getInt("Version");
                    // In update mode every "-1" in the URL already in G.currentAppName is replaced
                    // by the version number. Otherwise the URL is built from a fixed prefix, the
                    // version and .apk, so version 57 gives a name ending in SampleApp57.apk.
                    G.currentAppName = updateMode ?
                            G.currentAppName.replace("-1", String.valueOf(latestVersion)) :
                            "http://www.app-vendor.example/SampleApp" + latestVersion + ".apk";
                    // For example, latest 57 against installed 56 gives true; an equal or lower
                    // version gives false.
                    G.newVersionAvailable = latestVersion > Integer.parseInt(AppUtils.getVersionCode(G.packageInfo));
                }

                // Failures are ignored: latestVersion stays -1 and the flag keeps its old value.
                @Override
                public void onError(String message) {
                }
            });
            api.send();
        } else {
            G.newVersionAvailable = latestVersion > Integer.parseInt(AppUtils.getVersionCode(G.packageInfo));
        }
    }

    /**
     * Seeds every setting the app reads with a default. Because saveSetting keeps existing rows,
     * this can run on every start without undoing stored values. loadSettings later parses
     * timeAllowedOffline as an integer and compares the flags with 1, so these defaults must keep
     * those forms.
     */
    private void initDefaultSettings() {
        saveSetting("serverID", "0");
        saveSetting("serverIP_sendData", "192.168.1.1");//192.168.1.1
        saveSetting("serverPort_sendData", "91");//91
        saveSetting("serverIP_getData", "192.168.1.1");//192.168.1.1
        saveSetting("serverPort_getData", "91");//91
        // A fresh random client ID is generated on each call but stored only when no clientID row
        // exists yet.
        saveSetting("clientID", new RandomStringGenerator(3).generate()); //کد تصادفی
        saveSetting("passwordSetting", "");
        saveSetting("userLogin", AppUtils.encodeValue(""));
        saveSetting("passLogin", AppUtils.encodeValue(""));
        saveSetting("serialNumber", "999999");
        saveSetting("dbCheckSum", "");
        saveSetting("accounts", "0");
        saveSetting("factorSaveMode", "presell");
        saveSetting("factorVisitorID", "");
        saveSetting("userValid", "1");
        saveSetting("firstLoginAfterInstall", "1");
        saveSetting("factorFiMode", "0");
        saveSetting("IDP", "-1");
        saveSetting("LastLoginTime", "-1");
        saveSetting("timeAllowedOffline", "72");//زمان پیش فرض مجاز حالت آفلاین
        // The only default written in update mode, so lastUpdateNtt goes back to 0 on every call.
        saveSetting("lastUpdateNtt", "0", true);
        saveSetting("websait", "");
        saveSetting("CallNo1", "");
        saveSetting("CallName1", "");
        saveSetting("CallNo2", "");
        saveSetting("CallName2", "");
        saveSetting("CallNo3", "");
        saveSetting("CallName3", "");
        saveSetting("title", "");
        saveSetting("ExStockField1", "0");
        saveSetting("ExStockFieldName1", "");
        saveSetting("ExStockPre1", "");
        saveSetting("ExStockPost1", "");
        saveSetting("activeOffer", "0"); // Active Offer
        saveSetting("TitlePrices", "");
        saveSetting("Servers", "");
        saveSetting("showMinusNtt", "0");
        saveSetting("ReplaceUnitFirstBySecond", "0");
        saveSetting("showSideUnit1OnStockSearchActivity", "0");
    }

    /**
     * Creates the single instance on first use; later calls return the same object and its state.
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * Copies setting rows into fields of G, one lookup per key. Flags become true only for the
     * exact value 1. timeAllowedOffline is parsed with Integer.parseInt, so a non-numeric value
     * there throws NumberFormatException.
     */
    private void loadSettings() {
        G.sendServerIp = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverIP_sendData", "settingValue");
        G.sendServerPort = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverPort_sendData", "settingValue");
        G.dataServerIp = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverIP_getData", "settingValue");
        G.dataServerPort = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverPort_getData", "settingValue");
        // serverID lands in G.cacheDir4, which sendClientInfo puts in its request path; clientID
        // lands in G.cacheDir5, which is sent as the client ID.
        G.cacheDir4 = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serverID", "settingValue");
        G.cacheDir5 = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "clientID", "settingValue");
        G.factorVisitorId = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "factorVisitorID", "settingValue");
        G.flagSeven = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userValid", "settingValue").equals("1");
        G.firstLoginAfterInstall = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "firstLoginAfterInstall", "settingValue").equals("1");
        G.allowedOfflineHours = Integer.parseInt(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "timeAllowedOffline", "settingValue"));
        G.exStockField = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "ExStockField1", "settingValue");
        G.exStockFieldName = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "ExStockFieldName1", "settingValue");
        G.exStockPre = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "ExStockPre1", "settingValue");
        G.exStockPost = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "ExStockPost1", "settingValue");
        G.activeOffer = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "activeOffer", "settingValue").equals("1");
        G.titlePrices = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "TitlePrices", "settingValue");
        G.showMinusNtt = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "showMinusNtt", "settingValue").equals("1");
        G.replaceUnitFirstBySecond = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "ReplaceUnitFirstBySecond", "settingValue").equals("1");
        G.showSideUnit = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "showSideUnit1OnStockSearchActivity", "settingValue").equals("1");
        // Servers holds the list that fetchServers stores: each entry is IP, port and Save joined
        // by commas, and entries are separated by dashes.
        AppUtils.parseServerList(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "Servers", "settingValue"));
    }

    /**
     * Clears the factor description, person and sell fee mode held in G.
     */
    public void resetState() {
        G.factorDescription = "";
        G.factorPerson = null;
        G.sellFeeMode = 0;
    }

    /**
     * Fetches server settings for a code and stores them, with up to two retries. The code 0 and
     * the empty string are ignored. A code that parses to 100 through 9999 selects a per-code JSON
     * file on the vendor host. Any other number, or text that is not a number, goes to the backend
     * getData endpoint, so 250 and 12345 use different hosts and ab goes to the backend.
     */
    public void fetchServers(final String code) {
        if (!code.equals("0") && !code.isEmpty() && !code.equals("")) {
            String serverURL;
            try {
                int codeNumber = Integer.parseInt(code);
                if (codeNumber > 99 && codeNumber < 10000) {
                    serverURL = "http://www.app-vendor.example/sampleapp" + code + ".json";
                } else {
                    serverURL = "http://api.app-backend.example/index/getData/" + code;
                }
            } catch (NumberFormatException e) {
                serverURL = "http://api.app-backend.example/index/getData/" + code;
            }
            // A first attempt starts at 2 seconds, and retries keep the value raised in onError,
            // giving 2, 3 and 4 seconds over three attempts.
            if (retryCount == 0) {
                timeout = 2.0f;
            }
            HttpPoster api = new HttpPoster();
            api.setUrl(serverURL);
            api.setConnectTimeout(timeout);
            api.setReadTimeout(timeout);
            api.setSilent(true);
            api.setOnlineCheck(true);
            api.setListener(new HttpPoster.ResponseListener() {
                @Override
                public void onSuccess(String result) {
                    int portCount;
                    String ip1, ip2;
                    String port1, port2;
                    JSONObject mainObj = null;
                    try {
                        mainObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // not a server list (e.g. a network's sign-in page): the stored servers stay
                        return;
                    }
                    // Parse Servers List
                    try {
                        // Each server becomes IP,port,Save and entries are joined with dashes, so
                        // two servers give a,1,x-b,2,y. A missing or malformed array clears the
                        // stored list.
                        JSONArray jsonArray = mainObj.getJSONArray("Servers");
                        StringBuilder serverList = new StringBuilder();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject server = jsonArray.getJSONObject(i);
                            serverList.append(server.getString("ServerIP"));
                            serverList.append(",");
                            serverList.append(server.getString("ServerPort"));
                            serverList.append(",");
                            serverList.append(server.getString("Save"));
                            if (i != jsonArray.length() - 1) {
                                serverList.append("-");
                            }
                        }
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{serverList},
                                "settingName='Servers'");
                    } catch (JSONException e) {
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{""},
                                "settingName='Servers'");
                    }
                    // Parse Parameters
                    try {
                        // Each parameter falls back when absent: ip1 and port1 take the same
                        // defaults as initDefaultSettings, ip2 takes ip1, and port2 takes port1.
                        // The order matters because the get-data fallbacks reuse the send-data
                        // values parsed just before.
                        ip1 = mainObj.getString("ip1");
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{ip1},
                                "settingName='serverIP_sendData'");
                    } catch (JSONException e) {
                        ip1 = "192.168.1.1";
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{ip1},
                                "settingName='serverIP_sendData'");
                    }
                    try {
                        port1 = mainObj.getString("port1");
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{port1},
                                "settingName='serverPort_sendData'");
                    } catch (JSONException e) {
                        port1 = "91";
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{port1},
                                "settingName='serverPort_sendData'");
                    }
                    try {
                        ip2 = mainObj.getString("ip2");
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{ip2},
                                "settingName='serverIP_getData'");
                    } catch (JSONException e) {
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{ip1},
                                "settingName='serverIP_getData'");
                    }
                    try {
                        port2 = mainObj.getString("port2");
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{port2},
                                "settingName='serverPort_getData'");
                        // the port range below starts at the get-data port when one is given
                        port1 = port2;
                    } catch (JSONException e) {
                        DatabaseManager.getInstance().update("setting",
                                new String[]{"settingValue"},
                                new Object[]{port1},
                                "settingName='serverPort_getData'");
                    }
                    try {
                        // PortNtt is how many consecutive ports to use; 0 or a missing key means
                        // one.
                        portCount = mainObj.getInt("PortNtt");
                        if (portCount == 0) portCount = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        portCount = 1;
                    }
                    // Adds the ports starting at port1 (port2 when given) to G.serverPorts without
                    // clearing it first, so port 91 with PortNtt 3 adds 91, 92 and 93. A
                    // non-numeric port makes parseInt throw here.
                    int port = Integer.parseInt(port1);
                    for (int i = 0; i < portCount; i++) {
                        G.serverPorts.add(port);
                        port++;
                    }
                    // Success ends the retry cycle, and loadSettings pushes the new stored values
                    // into G.
                    retryCount = 0;
                    loadSettings();
                }

                @Override
                public void onError(String message) {
                    // After two retries the counter resets and the stored settings stay as they
                    // were.
                    if (retryCount < 2) {
                        timeout++;
                        retryCount++;
                        fetchServers(code);
                    } else {
                        retryCount = 0;
                    }
                }
            });
            api.send();
        }
    }

    /**
     * Startup entry point: it optionally seeds defaults and then always loads settings into G, so
     * defaults are written before they are read.
     */
    public void initSettings(boolean initDefaults) {
        if (initDefaults) {
            initDefaultSettings();
        }
        loadSettings();
    }

    /**
     * Sets the refresher-stopped and first-main-resume flags in G.
     */
    public void resetPaths() {
        G.refresherStopped = true;
        G.firstMainResume = true;
    }

    /**
     * Posts this client's serial number, IDs, device, version, current date and time, and last
     * invoice number and date to the backend, then applies the reply. Up to three attempts are
     * made; after the third failure checkAppVersion(false) fetches the version from the vendor
     * host instead.
     */
    public void sendClientInfo() {
        // The highest factorId in factorSaved is taken as the last invoice number.
        String sellLastNumber = String.valueOf(DatabaseManager.getInstance().getMaxIntValue("factorSaved", "factorId"));
        String dateLastSell;
        // Any failure, such as no matching row or a non-numeric time, records the last sale date
        // as -.
        try {
            dateLastSell = AppUtils.formatDate(Long.parseLong(DatabaseManager.getInstance().getStringValue("factorSaved", "factorId='" + sellLastNumber + "'", "factorRegisterTime")));
        } catch (Exception e) {
            e.printStackTrace();
            dateLastSell = "-";
        }
        String serialNumber = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serialNumber", "settingValue");
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("serialNumber", serialNumber);
            json.put("clientID", G.cacheDir5);
            json.put("clientDeviceName", AppUtils.getDeviceName());
            json.put("clientVersion", AppUtils.getVersionCode(G.packageInfo) + " - " + AppUtils.getVersionName(G.packageInfo));
            json.put("dateUpdate", AppUtils.normalizeText(AppUtils.formatDate(AppUtils.now()) + "   " + AppUtils.formatTime(AppUtils.now(), null)));
            json.put("sellLastNumber", sellLastNumber);
            json.put("dateLastSell", AppUtils.normalizeText(dateLastSell));
            json.put("title", DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "title", "settingValue"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPoster api = new HttpPoster();
        // The path ends with G.cacheDir4, the serverID loaded by loadSettings, so settings must be
        // loaded before this call.
        api.setUrl("http://api.app-backend.example/index/info/" + G.cacheDir4);
        api.setConnectTimeout(6.0f);
        api.setReadTimeout(6.0f);
        api.setSilent(true);
        api.setOnlineCheck(true);
        api.setBody(json);
        api.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                retryCount = 0;
                String validUser = null;
                try {
                    JSONObject mainObj = new JSONObject(result);
                    // The reply supplies the user validity, the newest version and its download
                    // URL. Setting latestVersion first means checkAppVersion(true) compares
                    // without a second request.
                    validUser = mainObj.getString("validUser");
                    latestVersion = mainObj.getInt("version");
                    G.currentAppName = mainObj.getString("new_url");
                    checkAppVersion(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A validUser of -1 stores userValid 0, and anything else stores 1; loadSettings
                // then turns that into G.flagSeven.
                if (validUser.equals("-1")) {
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"},
                            new Object[]{0},
                            "settingName='userValid'");
                } else {
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"},
                            new Object[]{1},
                            "settingName='userValid'");
                }
                AppUpdateManager.this.loadSettings();
            }

            @Override
            public void onError(String message) {
                // Counts this failure first: failures 1 and 2 resend, and the third falls back and
                // resets the counter.
                ++retryCount;
                if (retryCount < 3) {
                    sendClientInfo();
                } else {
                    checkAppVersion(false);
                    retryCount = 0;
                }
            }
        });
        api.send();
    }

    /**
     * Downloads the APK from G.currentAppName, which checkAppVersion or sendClientInfo must have
     * set, and offers to install it when done. A call made while an earlier download is pending,
     * running or paused only shows a toast; a finished, failed or unknown one is downloaded again.
     */
    public void downloadUpdate() {
        if (downloadId != 0) {
            // only a download still under way is waited for; a failed or finished one is fetched again
            int status = getDownloadStatus(G.appContext, downloadId);
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) {
                AppUtils.showToast("تا اتمام دانلود فایل منتظر بمانید.", false);
                return;
            }
        } else {
            AppUtils.showToast("در حال دریافت نسخه جدید...", true);
        }
        // Any file left at the fixed destination is deleted so that DownloadManager writes the new
        // APK to the same path that the install step later reads.
        String path = G.apkDir + "/";
        String destination = path + "SampleApp.apk";

        Uri destinationUri = Uri.parse("file://" + destination);
        final File apkFile = new File(destination);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(G.currentAppName));
        request.setDescription(G.appContext.getString(R.string.notification_description));
        request.setTitle(G.appContext.getString(R.string.app_name));
        request.setDestinationUri(destinationUri);

        final DownloadManager downloadManager = (DownloadManager) G.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The new id replaces the old one, so status checks and the receiver follow only this
        // download.
        downloadId = downloadManager.enqueue(request);

        // Registered for every download-complete broadcast. It checks the status of downloadId as
        // read when the broadcast arrives, not the broadcast's own id.
        final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // each download's receiver answers its one completion, whichever way the dialog goes
                G.appContext.unregisterReceiver(this);
                // a failed download has no file to install
                if (getDownloadStatus(context, downloadId) != DownloadManager.STATUS_SUCCESSFUL) {
                    AppUtils.showToast("دریافت نسخه جدید انجام نشد.", true);
                    return;
                }
                AppUtils.showConfirmDialog("بروزرسانی !", "نسخه جدید دانلود شد.\nآیا بروزرسانی انجام شود؟", "خیر", "بله",
                        (dialog, which) -> {
                            // Declining forgets the download and clears the update flag, so the
                            // next downloadUpdate call starts a new download.
                            downloadId = 0;
                            G.newVersionAvailable = false;
                        },
                        (dialog, which) -> {
                            String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                            Uri fileUri;
                            Intent install;
                            // From Android N on, the file is shared through a FileProvider content
                            // URI with read permission granted to the installer; older versions
                            // pass a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(G.appContext, "ir.welbeto.android.TadarokApp.provider", apkFile);
                                install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                install.setDataAndType(fileUri, mimeType);
                                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                fileUri = Uri.fromFile(apkFile);
                                install = new Intent(Intent.ACTION_VIEW);
                                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                install.setDataAndType(fileUri, mimeType);
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // The current activity is finished after the installer starts.
                            G.currentActivity.startActivity(install);
                            G.currentActivity.finish();
                        });
            }
        };
        G.appContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
