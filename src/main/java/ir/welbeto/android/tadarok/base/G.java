/*
 * On creation, the Application subclass stores itself and the application context in static fields
 * and gathers system services, fonts, a sound player and package info. Any failure there is
 * printed rather than passed on. The class also acts as a static store shared across the app:
 * storage paths under external storage, server and user settings, lists of loaded records,
 * adapters and views, and many flags and counters. prepareStorage creates the folder tree, passes
 * the master database files to AppUtils.transferFile for the first slot, and then calls
 * openDatabase. openDatabase picks a slot from shared preferences and opens one writable
 * SQLiteDatabase, held in a static field.
 */
package ir.welbeto.android.tadarok.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.adapter.StatementAdapter;
import app.ui.adapter.StockSearchAdapter;
import app.ui.adapter.StockSelectAdapter;
import app.ui.adapter.ChatAdapter;
import app.ui.adapter.DescriptionAdapter;
import app.ui.adapter.ExtraStockInfoAdapter;
import app.ui.adapter.FactorAdapter;
import app.ui.adapter.KardexAdapter;
import app.ui.adapter.MessengerAdapter;
import app.ui.adapter.PersonAdapter;
import app.ui.adapter.ProfileAdapter;
import app.ui.adapter.StatementAdapter2;
import app.database.MasterDbOpenHelper;
import app.model.TextPair;
import app.model.ChatMessage;
import app.model.NamedCount;
import app.model.RecordInfo;
import app.model.ItemInfo;
import app.model.Group;
import app.model.GeoRecord;
import app.model.TitledEntry;
import app.model.UserData;
import app.model.ProfileItem;
import app.model.LabeledFlag;
import app.model.FactorRow;
import app.model.StatementRow;
import app.model.StyleConfig;
import app.model.StringList;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class G extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure, such as a missing font asset or a failed package lookup, is only printed.
        // Static fields assigned after the failing step then keep their default null.
        try {
            // instance and appContext are set before anything that can throw, so they are
            // available even if a later step fails. openDatabase reads appContext for its
            // preferences.
            instance = this;
            appContext = getApplicationContext();

            // MediaPlayer.create returns null when the player cannot be created, so mediaPlayer
            // may be null.
            mediaPlayer = MediaPlayer.create(appContext, R.raw.sounds);

            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            Typeface mTypeface = Typeface.createFromAsset(getAssets(), "BNaznnBd.ttf");
            boldTypeface = Typeface.createFromAsset(getAssets(), "BTrafficBold_0.ttf");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            packageInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);

            activityManager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Directories
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * These paths are fixed at class load from the external storage root. For example, dbDir1 is
     * the root plus /Tadarok/Main/db/db1, and the five slot folders db1 to db5 share the parent
     * dbDir.
     */
    public static final String tadarokDir = storageRoot + "/Tadarok";
    public static final String mainDir = tadarokDir + "/Main";
    public static final String dbDir = mainDir + "/db";
    public static final String dbDir1 = dbDir + "/db1";
    public static final String dbDir2 = dbDir + "/db2";
    public static final String dbDir3 = dbDir + "/db3";
    public static final String dbDir4 = dbDir + "/db4";
    public static final String dbDir5 = dbDir + "/db5";
    public static final String apkDir = mainDir + "/apk";
    public static final String otherDir = mainDir + "/other";
    public static final String errDir = mainDir + "/Err";
    public static final String imagesDir = mainDir + "/Images";

    public static UserData factorPerson;
    public static byte listCaller = 0;
    public static String website = "";
    public static String dbName = "";
    public static String username = "";
    public static String chatSelf = "";
    public static String chatPeer = "";
    public static String exStockField = "";
    public static String exStockPre = "";
    public static String exStockPost = "";
    public static String exStockFieldName = "";
    public static String stockImageUrl = "";
    public static String invoiceLockMsg = "";
    public static String sysMsg3 = "";
    public static String sysMsg2 = "";
    public static String sysMsg1 = "";
    public static String settingClientName;
    public static String settingClientId;
    /**
     * dbDirectory starts at slot 1 and is reassigned in openDatabase. stockImagesDir is copied
     * from it here, and openDatabase later resets it to dbDirectory plus /StockImages.
     */
    public static String dbDirectory = dbDir1;
    public static String stockImagesDir = dbDirectory;
    public static String lastFilter = "";
    public static String titlePrices = "";
    public static String sendServerIp;
    public static String dataServerIp;
    public static String sendServerPort;
    public static String dataServerPort;
    public static String cacheDir4;
    public static String cacheDir5;
    public static String factorVisitorId;
    public static String cacheDir7;
    public static String cacheDir8;
    public static String loginToken;
    public static ArrayList<ItemInfo> factors = new ArrayList<>();
    public static boolean isReady = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so G must
     * first be touched on a thread that has a Looper.
     */
    public static final Handler mainHandler = new Handler();

    public static MediaPlayer mediaPlayer;

    public static G instance;
    /**
     * This single connection is shared by the whole process and is assigned only in openDatabase.
     */
    public static SQLiteDatabase database;

    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    @SuppressLint("StaticFieldLeak")
    public static Activity currentActivity;

    @SuppressLint("StaticFieldLeak")
    public static ImageView messageIcon;

    @SuppressLint("StaticFieldLeak")
    public static TextView factorBadge;

    public static LayoutInflater layoutInflater;

    @SuppressLint("StaticFieldLeak")
    public static FactorAdapter factorAdapter;

    @SuppressLint("StaticFieldLeak")
    public static StockSelectAdapter stockSelectAdapter;

    @SuppressLint("StaticFieldLeak")
    public static StockSearchAdapter stockSearchAdapter;
    public static PersonAdapter personAdapter;
    public static ArrayList<ProfileItem> profileItems = new ArrayList<>();
    public static ArrayList<UserData> firstItems = new ArrayList<>();
    public static ArrayList<UserData> persons = new ArrayList<>();
    public static ArrayList<UserData> shownPersons = new ArrayList<>();
    public static ArrayList<GeoRecord> kardexRows = new ArrayList<>();
    public static ArrayList<StatementRow> statementRows = new ArrayList<>();
    public static ArrayList<FactorRow> factorRows = new ArrayList<>();
    public static ArrayList<FactorRow> shownFactorRows = new ArrayList<>();

    public static ArrayList<StyleConfig> stockItems = new ArrayList<>();
    public static ArrayList<StyleConfig> foundStocks = new ArrayList<>();
    public static ArrayList<StyleConfig> cartItems = new ArrayList<>();
    public static ArrayList<StyleConfig> factorLines = new ArrayList<>();
    public static ArrayList<NamedCount> descriptions = new ArrayList<>();
    public static ArrayList<TextPair> callContacts = new ArrayList<>();
    public static ArrayList<RecordInfo> extraFields = new ArrayList<>();
    public static ArrayList<TitledEntry> chatUsers = new ArrayList<>();
    public static ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    public static ArrayList<StringList> tableRows = new ArrayList<>();
    public static ArrayList<Integer> serverPorts = new ArrayList<>();
    public static ArrayList<Group> forms = new ArrayList<>();


    public static MessengerAdapter messengerAdapter;
    public static StatementAdapter2 statementAdapter;
    public static StatementAdapter statementFactorAdapter;
    public static KardexAdapter kardexAdapter;
    public static ProfileAdapter profileAdapter;
    public static ChatAdapter chatAdapter;
    public static DescriptionAdapter descriptionAdapter;
    public static ExtraStockInfoAdapter extraStockInfoAdapter;

    public static List<String> tableNames = new ArrayList<>();
    public static List<String> tablexNames = new ArrayList<>();
    public static List<String> feeTitles = new ArrayList<>();

    public static ArrayList<LabeledFlag> alertItems = new ArrayList<>();

    public static ArrayList<LabeledFlag> fileItems = new ArrayList<>();

    static {
        Arrays.asList("jpg", "jpeg", "png");
    }

    public static boolean editingFactor = false;
    public static boolean firstMainResume = true;
    public static boolean firstLoginAfterInstall = false;
    public static boolean onlineMode = false;

    public static boolean selectClientForSetting = false;
    public static boolean flagSeven = true;
    public static boolean newVersionAvailable = false;
    public static boolean refresherStopped = true;
    public static boolean flagTen = true;
    public static boolean flagEleven = true;

    public static boolean activeOffer = false;
    public static boolean showSystemMessages = true;
    public static boolean showMinusNtt = false;
    public static boolean replaceUnitFirstBySecond = false;
    public static boolean showSideUnit = false;
    public static boolean factorsLoaded = false;

    public static long lastStockRefreshTime = 0;
    public static long lastChatFetchTime = 0;

    public static int unreadCount = 0;
    public static int idp = -1;
    public static int accountCount = 0;
    public static int serialNumber = 0;
    public static int allowedOfflineHours = 72;
    /**
     * Evaluated once from the initial allowedOfflineHours: 72 * 1000 * 3600 / 864 = 300000. Later
     * changes to allowedOfflineHours do not update it.
     */
    public static int timeoutMillis = allowedOfflineHours * 1000 * 3600 / 864;
    public static int searchDelayMillis = 1000;
    public static int retryCount = 0;
    public static int waitingFactorCount = 0;
    public static int editFactorId = 0;
    public static int factorListMode = 1;
    public static int reportType = 0;
    public static String factorDescription = "";
    public static  Typeface boldTypeface;
    public static byte sellFeeMode = 0;
    public static PackageInfo packageInfo;
    public static ActivityManager activityManager;
    @SuppressLint("StaticFieldLeak")
    public static TextView messageBadge;

    @SuppressLint("StaticFieldLeak")
    public static TextView bottomTitle;

    @SuppressLint("StaticFieldLeak")
    public static TextView progressText;

    @SuppressLint("StaticFieldLeak")
    public static TextView subtitle;

    @SuppressLint("StaticFieldLeak")
    public static TextView editLabel;

    @SuppressLint("StaticFieldLeak")
    public static LinearLayout topBar;

    @SuppressLint("StaticFieldLeak")
    public static LinearLayout editBar;
    public static String currentAppName;

    @SuppressLint("StaticFieldLeak")
    public static LinearLayout newVersionLayout;

    @SuppressLint("StaticFieldLeak")
    public static ImageView accountIcon;

    @SuppressLint("StaticFieldLeak")
    public static ImageView websiteIcon;

    @SuppressLint("StaticFieldLeak")
    public static LinearLayout personRefreshLayout;

    @SuppressLint("StaticFieldLeak")
    public static ImageView callIcon;

    @SuppressLint("StaticFieldLeak")
    public static TextView editingLabel;
    public static WifiManager wifiManager;

    /**
     * Opens the selected slot's database. Later calls return at once while one is open; a slot
     * change in the login dialog drops it first.
     */
    public void openDatabase() {
        if (database != null) {
            return;
        }
        // The slot number is read from the TADAROK preferences under dbSelected and defaults to 1
        // when absent, so a first run uses dbDir1.
        int selected = appContext.getSharedPreferences("TADAROK", MODE_PRIVATE).getInt("dbSelected", 1);

        // An unknown selection keeps the current directory.
        switch (selected) {
            case 2:
                dbDirectory = dbDir2;
                break;
            case 3:
                dbDirectory = dbDir3;
                break;
            case 4:
                dbDirectory = dbDir4;
                break;
            case 5:
                dbDirectory = dbDir5;
                break;
            case 1:
                dbDirectory = dbDir1;
                break;
        }
        // The Logo and StockImages folders are created under the chosen slot before the database
        // opens, so each slot keeps its own images.
        String logosPath = dbDirectory + "/Logo";
        AppUtils.createDirectory(logosPath);

        stockImagesDir = dbDirectory + "/StockImages";
        AppUtils.createDirectory(stockImagesDir);

        SharedPreferences.Editor e = appContext.getSharedPreferences("TADAROK", MODE_PRIVATE).edit();
        // The logo folder path for the current slot is stored under logoDbDir in the same
        // preferences file.
        e.putString("logoDbDir", logosPath);
        e.apply();
        e.commit();

        // The helper is given the slot directory. If getWritableDatabase throws, database stays
        // null and the next call tries again.
        database = new MasterDbOpenHelper(this, dbDirectory).getWritableDatabase();
    }

    /**
     * Creates every slot directory plus apk, other, Err and Images under Main before any file is
     * placed. It must run after onCreate, because openDatabase reads appContext.
     */
    public void prepareStorage() {
        AppUtils.createDirectory(dbDir);
        AppUtils.createDirectory(dbDir1);
        AppUtils.createDirectory(dbDir2);
        AppUtils.createDirectory(dbDir3);
        AppUtils.createDirectory(dbDir4);
        AppUtils.createDirectory(dbDir5);
        AppUtils.createDirectory(apkDir);
        AppUtils.createDirectory(otherDir);
        AppUtils.createDirectory(errDir);
        AppUtils.createDirectory(imagesDir);

        // The master database file and its journal are handed to AppUtils.transferFile, from dbDir
        // to dbDir1, before openDatabase runs.
        AppUtils.transferFile(dbDir, "/Master.sqlite", dbDir1);
        AppUtils.transferFile(dbDir, "/Master.sqlite-journal", dbDir1);

        openDatabase();
    }
}
