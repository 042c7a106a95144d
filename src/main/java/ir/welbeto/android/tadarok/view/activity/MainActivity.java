/*
 * Runs the app's home screen: a grid of tiles that open invoice lists, stock and person lists,
 * reports and forms, plus icons for calling, the website, chat, account and updates. A background
 * thread builds a fingerprint string from several G fields every half second and posts refreshUi
 * only when that string changes, so tile and icon visibility follows shared state without polling
 * the views. On the first resume it starts the sync managers only after verifyDatabase accepts the
 * local data; otherwise it asks the user to wipe the local tables or exit. Almost every action
 * first checks G.isReady through blockIfNotReady, so nothing opens while an update is running.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.database.DatabaseManager;
import app.crypto.Sha1Hasher;
import app.model.TextPair;
import app.permission.PermissionManager;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.BootCompleteReceiver;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.core.FactorSyncManager;
import ir.welbeto.android.tadarok.core.ChatSyncManager;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends EnhancedActivity {

    /**
     * Root layout; refreshUi asks it to redraw after changing child visibility.
     */
    private ConstraintLayout mainLayout;
    /**
     * Clickable tiles of the home grid; applyLayout resizes them and applyShadows gives most of
     * them a background.
     */
    private LinearLayout newFactorLayout, errorSendLayout, sentLayout,
            personListLayout, stockListLayout, waitingLayout, stockRefreshLayout,
            reportsLayout, formsLayout, reserv1Layout, reserv2Layout,
            prgWait, prgPercent;
    private TextView versionText, percentText;
    /**
     * Obtained per activity through getInstanceFor(this) in bindViews; its threads are started
     * either here in applyLayout or in onResume, depending on G.firstMainResume.
     */
    private FactorSyncManager factorSync;
    /**
     * Created in bindViews with this screen's progress views, so its progress output goes to these
     * widgets.
     */
    private DataSyncManager dataSync;
    /**
     * The developer-tap hint toast, kept so each new tap can cancel the previous one before
     * showing the new count.
     */
    private Toast toast;
    /**
     * Last fingerprint seen by stateThread; it starts empty, so the first loop pass always differs
     * and posts a refresh.
     */
    private String lastState = "";
    /**
     * startTime is set in bindViews and is part of the fingerprint; lastClickTime and clickCount
     * drive the six-tap counter.
     */
    private long startTime = 0, lastClickTime;
    private int clickCount = 0;
    private ProgressBar percentBar;
    ImageView stockIcon, personIcon;

    /**
     * Watches the state this screen depends on and posts refreshUi whenever any watched value
     * changes; a Thread may be started only once, so onResume checks its state before starting it.
     */
    Thread stateThread = new Thread(() -> {
        //noinspection InfiniteLoopStatement
        while (true) {

            // The values are concatenated with no separator into one string, so a single equals
            // test tells whether anything changed since the last pass.
            StringBuilder builder = new StringBuilder();
            builder.append(G.newVersionAvailable);
            builder.append(G.idp);
            builder.append(G.onlineMode);
            builder.append(AppUtils.isValidUrl(G.website));
            builder.append(G.callContacts.isEmpty());
            builder.append(G.persons.size());
            builder.append(G.unreadCount);
            builder.append(G.chatUsers.size());
            builder.append(startTime);
            builder.append(G.tablexNames.size());
            builder.append(G.forms.size());
            String state = builder.toString();

            // lastState is only written by this thread, so comparing and storing it here needs no
            // locking.
            if (!state.equals(lastState)) {
                lastState = state;
                // View changes must not run on this background thread, so refreshUi is posted
                // through G.mainHandler instead of being called directly.
                G.mainHandler.post(() -> refreshUi());
            }

            try {
                // Half a second between samples bounds how stale the home screen can get.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Thread.sleep throws as soon as the thread is interrupted, and also on the next
                // sleep if the interrupt arrives between sleeps, so the loop always ends after
                // onDestroy.
                e.printStackTrace();
                // interrupted when this screen is destroyed
                return;
            }
        }
    });

    /*
     *****************************************************
     * Lifecycle
     *****************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds views, sizes tiles, wires listeners and applies backgrounds, in that order.
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Ends the polling loop; without this the thread would keep posting refreshUi for a
        // destroyed screen.
        stateThread.interrupt();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings item gets id 1, which onOptionsItemSelected matches in its switch.
        menu.add(
                Menu.NONE, 1, 1, "تنظیمات")
                .setIcon(android.R.drawable.ic_menu_preferences);
        MenuItem settingsItem = menu.getItem(0);
        // The title is wrapped in a span that centres the text across its full length and then
        // replaces the plain title set above.
        SpannableString title = new SpannableString("تنظیمات");
        title.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                title.length(),
                0
        );
        settingsItem.setTitle(title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While G.isReady is false every menu action is swallowed and true is returned, so the
        // superclass never sees the item.
        if (!G.isReady) {
            AppUtils.showToast("تا پایان عملیات منتظر بمانید", true);
            return true;
        }

        switch (item.getItemId()) {
            case 1:
                // The stored settings password may be empty, in which case the settings screen
                // opens without a prompt.
                String savedPassword = database.getStringValueWhere("setting", "settingName", "passwordSetting", "settingValue");
                if (!savedPassword.equals("") && !savedPassword.isEmpty()) {
                    AppUtils.showInputDialog("رمز ورود", R.layout.get_value, new AppUtils.TextDialogCallback() {
                        @Override
                        public void onSubmit(String passwordInput, boolean isChecked, Dialog d) {
                            String hashedInput;
                            try {
                                // The input is hashed with SHA-1; if hashing throws either checked
                                // exception, the raw input is used in its place.
                                hashedInput = Sha1Hasher.sha1(passwordInput);
                            } catch (NoSuchAlgorithmException nex) {
                                nex.printStackTrace();
                                hashedInput = passwordInput;
                            } catch (UnsupportedEncodingException uex) {
                                uex.printStackTrace();
                                hashedInput = passwordInput;
                            }
                            // Access is granted when the stored value equals either the hash of
                            // the input or the input itself.
                            if (savedPassword.equals(hashedInput) || savedPassword.equals(passwordInput)) {
                                AppUtils.openActivity(SettingActivity.class, 2);
                            } else {
                                AppUtils.showMessage("ورودی نا معتبر !", "رمز ورود اشتباه می باشد.", "تأیید", (d1, which) -> {
                                });
                            }
                        }

                        @Override
                        public void onSubmitValues(String text, String amount, boolean isSale, Dialog d) {
                        }
                    }, null);
                } else {
                    AppUtils.openActivity(SettingActivity.class, 2);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole app instead of just finishing this activity.
        AppUtils.exitApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to PermissionManager first so its registered callbacks run for the call
        // permission requested from this screen.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cart is emptied every time this screen comes back into view, so an invoice left
        // unfinished elsewhere does not carry over.
        G.cartItems.clear();
        // Refreshes at once instead of waiting up to half a second for the polling thread.
        refreshUi();

        // The first resume after launch starts the background work; G.firstMainResume is cleared
        // at the end of this branch so it runs only once.
        if (G.firstMainResume) {
            BootCompleteReceiver.getInstance().scheduleCheck(G.appContext);
            stateThread.start();
            // Sync threads start only when the local data matches the current account, serial and
            // database name; otherwise the user must choose between wiping or exiting.
            if (verifyDatabase()) {
                factorSync.startThreads();
                ChatSyncManager.getInstance().startAll();
                // When G.idp is not -1 the person table is cleared and persons are loaded again
                // through the shared DataSyncManager; otherwise this screen's dataSync rebuilds
                // its lists from the local database.
                if (G.idp != -1) {
                    database.deleteAll("person");
                    DataSyncManager.getInstance().loadPersons();
                } else {
                    dataSync.reloadFromDatabase();
                }
            } else {
                // The first dialog offers exit or continue; continuing opens a second
                // confirmation, and only its positive choice wipes the tables.
                AppUtils.showChoiceDialog("هشدار !", "دیتابیس تغییر کرده است.\n\nدر صورت ورود به نرم افزار اطلاعات قبلی حذف خواهد شد.", "خروج", "ورود", (checked, dialog) -> AppUtils.exitApp(), (checked, dialog) -> {
                    AppUtils.showChoiceDialog("اخطار !", "از حذف دیتابیس اطمینان دارید؟", "خیر", "بله", (confirmChecked, confirmDialog) -> confirmDialog.cancel(), (confirmChecked, confirmDialog) -> {
                        // After resetDatabase stamps the current values, verifyDatabase will pass
                        // on later resumes; only the factor threads are started in this path.
                        resetDatabase();
                        factorSync.startThreads();
                        confirmDialog.cancel();
                        dialog.cancel();
                        AppUtils.showToast("اطلاعات قبلی با موفقیت حذف گردید.", true);
                        if (G.idp != -1) {
                            database.deleteAll("person");
                            DataSyncManager.getInstance().loadPersons();
                        }
                    });
                });
            }
            // Cleared only after both outcomes are set up, so a later resume takes the else branch
            // and does not start anything twice.
            G.firstMainResume = false;
        } else {
            // a new main screen watches the state with its own thread
            if (stateThread.getState() == Thread.State.NEW)
                stateThread.start();
            // A later main screen checks again, since the stored account, serial or database name
            // may have changed while it was away.
            if (!verifyDatabase()) {
                AppUtils.showChoiceDialog("هشدار !", "دیتابیس تغییر کرده است.\n\nدر صورت ورود به نرم افزار اطلاعات قبلی حذف خواهد شد.", "خروج", "ورود", (checked, dialog) -> AppUtils.exitApp(), (checked, dialog) -> AppUtils.showChoiceDialog("اخطار !", "از حذف دیتابیس اطمینان دارید؟", "خیر", "بله", (confirmChecked, confirmDialog) -> confirmDialog.cancel(), (confirmChecked, confirmDialog) -> {
                    resetDatabase();
                    confirmDialog.cancel();
                    dialog.cancel();
                    AppUtils.showToast("اطلاعات قبلی با موفقیت حذف گردید.", true);
                    // Unlike the first-resume path, this one reloads lists from the now empty
                    // database before loading persons.
                    dataSync.reloadFromDatabase();
                    if (G.idp != -1) {
                        database.deleteAll("person");
                        DataSyncManager.getInstance().loadPersons();
                    }
                }));
            }
        }

        // Each non-empty system message is shown once; the flag is cleared after all four checks,
        // so they appear only on the first resume after G.showSystemMessages is set.
        if (!G.sysMsg1.isEmpty() && G.showSystemMessages)
            AppUtils.showMessage("پیام !", G.sysMsg1, "تأیید");
        if (!G.sysMsg2.isEmpty() && G.showSystemMessages)
            AppUtils.showMessage("پیام !", G.sysMsg2, "تأیید");
        if (!G.sysMsg3.isEmpty() && G.showSystemMessages)
            AppUtils.showMessage("پیام !", G.sysMsg3, "تأیید");
        if (!G.invoiceLockMsg.isEmpty() && G.showSystemMessages)
            AppUtils.showMessage("پیام !", G.invoiceLockMsg, "تأیید");
        G.showSystemMessages = false;

        // Fee options are loaded on every resume so the fee dialog opened from the new invoice
        // tile uses current values.
        SellPriceHelper.loadFeeOptions();
    }

    /*
     *****************************************************
     * Initialization
     *****************************************************
     */

    public void applyLayout() {

        // Tiles are fixed at 128 dp only when a third of the screen width exceeds 130 dp; for
        // example 411 dp gives 137 and they are resized, while 360 dp gives 120 and the layout
        // sizes stay.
        if (AppUtils.pxToDp(AppUtils.getScreenWidth()) / 3.0F > 130.0F) {
            // One LayoutParams object taken from the first tile is set on every tile, so all of
            // them share the same width and height instance.
            ViewGroup.LayoutParams params = newFactorLayout.getLayoutParams();
            params.width = AppUtils.dpToPx(128.0F);
            params.height = AppUtils.dpToPx(128.0F);
            newFactorLayout.setLayoutParams(params);
            errorSendLayout.setLayoutParams(params);
            sentLayout.setLayoutParams(params);
            personListLayout.setLayoutParams(params);
            stockListLayout.setLayoutParams(params);
            waitingLayout.setLayoutParams(params);
            G.personRefreshLayout.setLayoutParams(params);
            stockRefreshLayout.setLayoutParams(params);
            reportsLayout.setLayoutParams(params);
            formsLayout.setLayoutParams(params);
            reserv1Layout.setLayoutParams(params);
            reserv2Layout.setLayoutParams(params);
        }

        // Must run before refreshUi, which hides the call and website icons based on what this
        // loads.
        loadSettings();

        // Initialize Globals...
        G.factorPerson = null;
        G.sellFeeMode = 0;

        // Shows the version name with a V_ prefix.
        versionText.setText("V_" + AppUtils.getVersionName(G.packageInfo));

        updateManager.checkAppVersion(false);

        // On the very first creation onResume starts the factor threads after verifying the
        // database; every later main screen starts them here during onCreate.
        if (!G.firstMainResume)
            factorSync.startThreads();
    }

    @SuppressLint("ShowToast")
    public void bindViews() {
        // Several views are stored in G fields rather than on this instance; refreshUi,
        // applyLayout and the listeners read them from there.
        G.factorBadge = findViewById(R.id.badge);
        G.accountIcon = findViewById(R.id.account);
        G.newVersionLayout = findViewById(R.id.layout_new_version);
        G.personRefreshLayout = findViewById(R.id.person_refresh_layout);
        mainLayout = findViewById(R.id.mainActivityLayout);
        newFactorLayout = findViewById(R.id.new_factor);
        errorSendLayout = findViewById(R.id.error_send);
        waitingLayout = findViewById(R.id.waiting_send);
        stockListLayout = findViewById(R.id.stockList);
        personListLayout = findViewById(R.id.personList);
        stockRefreshLayout = findViewById(R.id.stock_refresh_layout);
        reportsLayout = findViewById(R.id.reports_layout);
        formsLayout = findViewById(R.id.forms);
        reserv1Layout = findViewById(R.id.reserv1);
        reserv2Layout = findViewById(R.id.reserv2);
        sentLayout = findViewById(R.id.sended);
        versionText = findViewById(R.id.version);
        percentText = findViewById(R.id.txt_percent);
        prgWait = findViewById(R.id.prg_wait);
        prgPercent = findViewById(R.id.prg_percent);
        stockIcon = findViewById(R.id.stock);
        G.websiteIcon = findViewById(R.id.websait);
        G.callIcon = findViewById(R.id.call);
        G.messageIcon = findViewById(R.id.message);
        G.messageBadge = findViewById(R.id.badge_message);
        personIcon = findViewById(R.id.person);
        percentBar = findViewById(R.id.progressBarPercent);

        // Created after all views are bound, since DataSyncManager receives the progress widgets
        // directly.
        factorSync = FactorSyncManager.getInstanceFor(this);
        dataSync = new DataSyncManager(prgWait, prgPercent, percentBar, percentText);

        // Recorded so each screen instance contributes its own creation time to the polling
        // fingerprint.
        startTime = AppUtils.now();
    }

    public void initialize() {
        // bindViews must come first; every later step dereferences the views it fills in.
        bindViews();
        applyLayout();
        setListeners();
        applyShadows();
    }

    /*
     *****************************************************
     * View Setup
     *****************************************************
     */

    public void applyShadows() {
        // The two reserve tiles are resized in applyLayout but get no background here.
        AppUtils.applyBackground(newFactorLayout, R.drawable.shadow);
        AppUtils.applyBackground(G.personRefreshLayout, R.drawable.shadow);
        AppUtils.applyBackground(stockRefreshLayout, R.drawable.shadow);
        AppUtils.applyBackground(waitingLayout, R.drawable.shadow);
        AppUtils.applyBackground(sentLayout, R.drawable.shadow);
        AppUtils.applyBackground(errorSendLayout, R.drawable.shadow);
        AppUtils.applyBackground(personListLayout, R.drawable.shadow);
        AppUtils.applyBackground(stockListLayout, R.drawable.shadow);
        AppUtils.applyBackground(reportsLayout, R.drawable.shadow);
        AppUtils.applyBackground(formsLayout, R.drawable.shadow);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setListeners() {

        // Six quick taps open the developer settings
        actionBar.getCustomView().setOnClickListener(v -> {
            if (toast != null)
                toast.cancel();

            // The first tap of a series sets lastClickTime to now, so the gap test below always
            // passes for it.
            if (clickCount == 0)
                lastClickTime = AppUtils.now();
            if ((AppUtils.now() - lastClickTime) < 300) {
                lastClickTime = AppUtils.now();
                clickCount++;
                // From the third tap a toast shows how many remain: tap three shows 3, tap four 2,
                // tap five 1, and tap six opens the developer settings and resets the count.
                int clicksLeft = 6 - clickCount;
                if (clicksLeft == 0) {
                    clickCount = 0;
                    if (toast != null)
                        toast.cancel();
                    String[] keys = {"SETTING"};
                    // The developer screen is selected by passing the value developer under the
                    // SETTING key.
                    AppUtils.openActivity(SettingChildActivity.class, 5, keys, new Object[]{"developer"});
                }
                else if (clickCount > 2) {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(G.appContext, clicksLeft + " Click To Open Developer Setting", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else
                clickCount = 0;
        });

        newFactorLayout.setOnClickListener(v -> {
            if (blockIfNotReady()) return;

            String message, title = "عدم دسترسی !";

            // Checked in order: a lock message wins, then G.flagSeven, then an empty stock list,
            // then an empty person list; only when all pass does the invoice flow start and the
            // error dialog below is skipped.
            if (!G.invoiceLockMsg.isEmpty())
                message = G.invoiceLockMsg;
            else {
                if (!G.flagSeven)
                    message = "امکان ثبت فاکتور جدید وجود ندارد.\n\nبا پشتیبان نرم افزار تماس بگیرید.";
                else {
                    title = "پیام !";
                    if (G.stockItems.size() == 0)
                        message = "لیست کالاها خالیست.\n\nابتدا لیست کالاها را بروزرسانی نمایید.";
                    else {
                        if (G.persons.size() != 0) {
                            // With fee titles present the user picks a fee mode first; otherwise
                            // the stock selection opens directly with G.factorListMode set to 2.
                            if (G.feeTitles.size() > 0)
                                SellPriceHelper.showFeeModeDialog(true);
                            else {
                                G.factorListMode = 2;
                                AppUtils.openActivity(StockSelectActivity.class, 2);
                            }
                            return;
                        } else
                            message = "لیست اشخاص خالیست.\n\nابتدا لیست اشخاص را بروزرسانی نمایید.";
                    }
                }
            }
            AppUtils.showMessage(title, message, "تأیید");
        });

        errorSendLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;
            // Each of the three invoice tiles sets the same mode twice, in G.factorListMode and as
            // the FACTORS_MODE byte extra: -1 for this tile, 1 for waiting and 0 for sent;
            // G.factorsLoaded is cleared each time.
            G.factorListMode = -1;
            G.factorsLoaded = false;
            String[] key = {"FACTORS_MODE"};
            AppUtils.openActivity(FactorsActivity.class, 2, key, new Object[]{(byte) -1});
        });

        waitingLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;
            G.factorListMode = 1;
            G.factorsLoaded = false;
            String[] key = {"FACTORS_MODE"};
            AppUtils.openActivity(FactorsActivity.class, 2, key, new Object[]{(byte) 1});
        });

        sentLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;
            G.factorListMode = 0;
            G.factorsLoaded = false;
            String[] key = {"FACTORS_MODE"};
            AppUtils.openActivity(FactorsActivity.class, 2, key, new Object[]{(byte) 0});
        });

        stockRefreshLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;
            // Refreshing stock or persons needs a server, so both tiles refuse while offline.
            if (!G.onlineMode) {
                AppUtils.showMessage("خطا !", "در حالت آفلاین امکان بروزرسانی وجود ندارد.", "تأیید");
                return;
            }
            AppUtils.showConfirmDialog("بروزرسانی !", "بروزرسانی کالاها انجام شود؟", "خیر", "بله", (d, w) -> {
            }, (d, w) -> {
                // The stock icon is tinted and swapped to the refresh image and starts rotating;
                // StockStatusCallback is then registered on dataSync for the list sync.
                stockIcon.setColorFilter(G.appContext.getResources().getColor(R.color.refreshColor));
                stockIcon.setImageResource(R.drawable.stock_refresh);
                dataSync.syncStocks();
                AppUtils.startRotation(stockIcon);
                dataSync.setListSyncCallback(new StockStatusCallback(this));
            });
        });

        G.personRefreshLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;
            if (!G.onlineMode) {
                AppUtils.showMessage("خطا !", "در حالت آفلاین امکان بروزرسانی وجود ندارد.", "تأیید");
                return;
            }
            AppUtils.showConfirmDialog("بروزرسانی !", "بروزرسانی اشخاص انجام شود؟", "خیر", "بله", (d, w) -> {
            }, (d, w) -> {
                // Same sequence as the stock tile, but for persons and with PersonStatusCallback.
                personIcon.setColorFilter(R.color.refreshColor);
                personIcon.setColorFilter(G.appContext.getResources().getColor(R.color.refreshColor));
                personIcon.setImageResource(R.drawable.stock_refresh);
                dataSync.loadPersons();
                AppUtils.startRotation(personIcon);
                dataSync.setListSyncCallback(new PersonStatusCallback(this));
            });
        });

        stockListLayout.setOnClickListener(v -> {
            if (blockIfNotReady())
                return;

            // An empty stock list means nothing has been synced yet, so the search screen is not
            // opened.
            if (G.stockItems.size() == 0) {
                AppUtils.showMessage("خطا !", "ابتدا لیست کالاها را بروزرسانی نمائید.", "تأیید");
                return;
            }

            dataSync.doNothing();
            // G.listCaller 0 is set before opening the stock search and person screens from here.
            G.listCaller = 0;
            AppUtils.openActivity(StockSearchActivity.class, 2);
        });

        personListLayout.setOnClickListener(v -> {
            if (blockIfNotReady()) return;

            if (G.persons.size() == 0) {
                AppUtils.showMessage("خطا !", "ابتدا لیست اشخاص را بروزرسانی نمائید.", "تأیید");
                return;
            }

            G.listCaller = 0;
            AppUtils.openActivity(PersonsActivity.class, 2);
        });

        G.websiteIcon.setOnClickListener(v -> {
            if (blockIfNotReady()) return;
            // The website icon is visible only when refreshUi found G.website to be a valid URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(G.website)));
        });

        G.callIcon.setOnClickListener(v -> {
            if (blockIfNotReady()) return;
            // The listener is set before the request so the permission flow has something to call
            // once CALL_PHONE is resolved.
            PermissionManager.listener = new PhoneCallListener(this);
            requestCallPermission();
        });

        G.newVersionLayout.setOnClickListener(v -> {
            if (blockIfNotReady()) return;
            updateManager.downloadUpdate();
        });

        G.accountIcon.setOnClickListener(v -> {
            if (blockIfNotReady()) return;
            connectionManager.autoLogin();
        });

        G.messageIcon.setOnClickListener(v -> {
            if (blockIfNotReady()) return;
            String chatUserName;
            // With G.idp -1 the chat name is the decoded stored login in upper case; otherwise it
            // is the first person's name followed by their code in parentheses, and with no
            // persons the chat does not open.
            if (G.idp == -1)
                chatUserName = AppUtils.decodeValue(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "userLogin", "settingValue")).toUpperCase();
            else if (G.persons.size() > 0)
                chatUserName = G.persons.get(0).personName + " (" + G.persons.get(0).code + ")";
            else {
                AppUtils.showToast("ابتدا لیست اشخاص را بروزرسانی نمائید.", true);
                return;
            }
            G.chatSelf = chatUserName;
            // The foreground thread is toggled before the messenger opens.
            ChatSyncManager.getInstance().toggleForegroundThread();
            AppUtils.openActivity(MessengerActivity.class, 2);
        });

        reportsLayout.setOnClickListener(v -> {
            if (blockIfNotReady()) return;

            if (!G.onlineMode) {
                AppUtils.showMessage("پیام !", "در حالت آفلاین امکان گزارشگیری وجود ندارد.", "تایید");
                return;
            }

            // One list entry per name in G.tablexNames, in the same order.
            String[] items = new String[G.tablexNames.size()];
            for (int i = 0; i < G.tablexNames.size(); i++)
                items[i] = G.tablexNames.get(i);

            AppUtils.ItemAction[] actions = new AppUtils.ItemAction[items.length];
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                // Each action checks G.isReady again because the list dialog can stay open while
                // an update starts.
                actions[i] = () -> {
                    if (!G.isReady) return;
                    // The table number passed is one-based: the first entry loads table 1.
                    DataSyncManager.getInstance().loadTableView(index + 1, prgWait);
                };
            }

            AppUtils.showListDialog(items, actions);
        });

        formsLayout.setOnClickListener(v -> {
            if (blockIfNotReady()) {
                return;
            }

            if (!G.onlineMode) {
                AppUtils.showMessage("پیام !", "در حالت آفلاین امکان ارسال فرم وجود ندارد.", "تایید");
                return;
            }

            String[] items = new String[G.forms.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = G.forms.get(i).caption;

            AppUtils.ItemAction[] actions = new AppUtils.ItemAction[items.length];
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                actions[i] = () -> {
                    if (!G.isReady) {
                        return;
                    }
                    String[] keys = {"FORMINDEX"};
                    // Unlike reports, the form index is passed zero-based as the FORMINDEX extra.
                    AppUtils.openActivity(FormActivity.class, 2, keys, new Object[]{index});
                };
            }

            AppUtils.showListDialog(items, actions);
        });
    }

    /*
     *****************************************************
     * State Management
     *****************************************************
     */

    private boolean blockIfNotReady() {
        // Shows a wait toast and returns true when an update is running; every caller returns at
        // once when it gets true.
        if (!G.isReady) {
            AppUtils.showToast("تا پایان عملیات بروزرسانی منتظر بمانید.", true);
            return true;
        }
        return false;
    }

    /**
     * Mirrors the values in stateThread's fingerprint onto the views; grid tiles use INVISIBLE to
     * keep their cell, while header icons use GONE.
     */
    private void refreshUi() {
        if (G.newVersionAvailable)
            G.newVersionLayout.setVisibility(View.VISIBLE);
        else
            G.newVersionLayout.setVisibility(View.GONE);

        // The person refresh tile is hidden only when G.idp is not -1 and persons are already
        // loaded; in every other case it stays visible.
        if (G.idp != -1 && G.persons.size() > 0)
            G.personRefreshLayout.setVisibility(View.INVISIBLE);
        else
            G.personRefreshLayout.setVisibility(View.VISIBLE);

        if (G.onlineMode)
            G.accountIcon.setImageResource(R.drawable.account_on);
        else
            G.accountIcon.setImageResource(R.drawable.account_off);

        if (AppUtils.isValidUrl(G.website))
            G.websiteIcon.setVisibility(View.VISIBLE);
        else
            G.websiteIcon.setVisibility(View.GONE);

        if (G.callContacts.isEmpty())
            G.callIcon.setVisibility(View.GONE);
        else
            G.callIcon.setVisibility(View.VISIBLE);

        if (G.chatUsers.size() > 0)
            G.messageIcon.setVisibility(View.VISIBLE);
        else
            G.messageIcon.setVisibility(View.GONE);

        if (G.tablexNames.size() > 0) {
            // The reports tile is looked up again by id before its visibility is set, replacing
            // the field bound in bindViews.
            reportsLayout = findViewById(R.id.reports_layout);
            reportsLayout.setVisibility(View.VISIBLE);
        } else {
            reportsLayout = findViewById(R.id.reports_layout);
            reportsLayout.setVisibility(View.INVISIBLE);
        }

        // The badge shows the unread count only when it is positive; at zero it is hidden, though
        // its text is still updated.
        if (G.unreadCount > 0) {
            G.messageBadge.setVisibility(View.VISIBLE);
            G.messageBadge.setText(G.unreadCount + "");
        } else {
            G.messageBadge = findViewById(R.id.badge_message);
            G.messageBadge.setVisibility(View.GONE);
            G.messageBadge.setText(G.unreadCount + "");
        }

        if (G.forms.size() > 0)
            formsLayout.setVisibility(View.VISIBLE);
        else
            formsLayout.setVisibility(View.INVISIBLE);

        // Requests a redraw of the whole layout after the visibility changes.
        mainLayout.postInvalidate();
    }

    private void loadSettings() {
        TextPair contact;

        // The list is rebuilt from scratch on each call, so it holds zero to three contacts.
        G.callContacts.clear();
        // A slot is added only when its number is non-empty; its name is read from the matching
        // CallName key and may be empty.
        if (!DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo1", "settingValue").equals("")) {
            contact = new TextPair();
            contact.number = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo1", "settingValue");
            contact.name = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallName1", "settingValue");
            G.callContacts.add(contact);
        }

        if (!DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo2", "settingValue").equals("")) {
            contact = new TextPair();
            contact.number = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo2", "settingValue");
            contact.name = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallName2", "settingValue");
            G.callContacts.add(contact);
        }

        if (!DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo3", "settingValue").equals("")) {
            contact = new TextPair();
            contact.number = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallNo3", "settingValue");
            contact.name = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "CallName3", "settingValue");
            G.callContacts.add(contact);
        }

        // Read on every call; refreshUi hides the website icon when this is not a valid URL.
        G.website = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "websait", "settingValue");
    }

    private boolean verifyDatabase() {

        // Offline the check always passes and no setting is rewritten.
        if (!G.onlineMode) return true;

        // Row counts of four tables decide whether a mismatch matters: a database with all four
        // tables empty is accepted whatever the stored values say.
        int personCount = database.countRows("SELECT * FROM person");
        int stockCount = database.countRows("SELECT * FROM stock");
        int factorDetailCount = database.countRows("SELECT * FROM detailFactor");
        int chatCount = database.countRows("SELECT * FROM userChat");

        // The stored value must be an integer string; Integer.parseInt throws on anything else.
        int storedAccountCount = Integer.parseInt(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "accounts", "settingValue"));
        int currentAccountCount = G.accountCount;

        // Integer percentage growth over the current count; stored 140 against current 100 gives
        // 40, over 30, so it fails if any table has rows, while stored 120 gives 20 and passes. A
        // stored count below the current one gives a negative value and never fails, and a current
        // count of 0 skips the test.
        if (currentAccountCount != 0 && (storedAccountCount - currentAccountCount) * 100 / currentAccountCount > 30)
            if (!(personCount == 0 && stockCount == 0 && factorDetailCount == 0 && chatCount == 0)) return false;

        int storedSerialCount = Integer.parseInt(DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serialNumber", "settingValue"));
        int currentSerialCount = G.serialNumber;
        // Any difference in serial number fails when the tables hold data.
        if (storedSerialCount - currentSerialCount != 0 && !(personCount == 0 && stockCount == 0 && factorDetailCount == 0 && chatCount == 0))
            return false;

        String storedToken = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "dbCheckSum", "settingValue");
        String currentToken = G.dbName;
        // The stored checksum setting is compared with G.dbName, and any difference fails when the
        // tables hold data.
        if (!storedToken.equals(currentToken))
            if (!(personCount == 0 && stockCount == 0 && factorDetailCount == 0 && chatCount == 0))
                return false;

        // On success the current values are written back, so the next check compares against them.
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.accountCount}, "settingName='accounts'");
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.serialNumber}, "settingName='serialNumber'");
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{currentToken}, "settingName='dbCheckSum'");

        return true;
    }

    private void requestCallPermission() {
        // CALL_PHONE is registered with three callbacks: dispatchResults, a message whose button
        // calls this method again, and a message telling the user to enable the permission in
        // device settings, whose button also calls dispatchResults.
        new PermissionManager(G.currentActivity).register(
                android.Manifest.permission.CALL_PHONE,
                PermissionManager::dispatchResults,
                () -> AppUtils.showMessage(
                        "اخطار !",
                        "دسترسی نرم افزار به بخش تماس دستگاه برای اجرای این قسمت الزامی است.",
                        "فعالسازی",
                        (dialog, which) -> requestCallPermission()
                ),
                () -> AppUtils.showMessage(
                        "خطای سطح دسترسی !",
                        "دسترسی نرم افزار به بخش تماس دستگاه برای اجرای این قسمت الزامی است.\n\nبرای فعالسازی مجوز می توانید از قسمت تنظیمات دستگاه اقدام نمائید.",
                        "تایید",
                        (dialog, which) -> PermissionManager.dispatchResults()
                )
        );
        // Registering alone asks for nothing; requestNext starts the request.
        PermissionManager.requestNext();
    }

    /**
     * Empties eight local tables, then stamps the current account count, serial number and
     * G.dbName, the same values verifyDatabase compares, so the next check passes.
     */
    private void resetDatabase() {
        database.deleteAll("person");
        database.deleteAll("profile");
        database.deleteAll("stock");
        database.deleteAll("factorWait");
        database.deleteAll("factorSaved");
        database.deleteAll("detailFactor");
        database.deleteAll("descriptionsFactor");
        database.deleteAll("userChat");
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.accountCount}, "settingName='accounts'");
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.serialNumber}, "settingName='serialNumber'");
        DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{G.dbName}, "settingName='dbCheckSum'");
    }
}
