package app.ui.adapter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionManager;
import app.model.UserData;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

import java.util.ArrayList;

/**
 * Binds one UserData per row. Tapping a row does one of two things. When G.listCaller is 0, it opens a
 * menu of reports and a call option. For any other G.listCaller value, it routes to a settings screen or
 * a stock screen.
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonHolder> {

    private ArrayList<UserData> persons;

    /**
     * Returns "" when showRemainder is off. Amounts strictly between -1 and 1 give the fixed
     * no-balance text. From 1 up, the amount is shown with the first suffix. Anything else is
     * negated and shown with the second suffix. For example, 2500 shows 2500 with the first
     * suffix, and -2500 shows 2500 with the second.
     */
    private String formatAmount(double amount) {
        String message = "";

        if (!AppConfig.instance.getShowRemainder()) {
            return "";
        }

        if (amount >= 1) {
            message = message + AppUtils.formatNumber(amount) + " ریال (بد)";
        } else if (amount < 1 && amount > -1) {
            message = "مانده حساب ندارد.";
        } else {
            message = message + AppUtils.formatNumber(amount * -1) + " ریال (بس)";
        }
        return message;
    }

    /**
     * Reference instant for every elapsed-time label. It is set once in the constructor and reset
     * only when a refresh is tapped, so labels are not measured from bind time.
     */
    private long currentTime;

    private String formatElapsed(long time) {

        String result;
        // Both times are treated as milliseconds. For example, a gap of 7,500,000 ms is 125
        // minutes, which shows as "2 hours ago". A time later than currentTime gives a negative
        // count, which shows as "NOW".
        long minutes = (currentTime - time) / 1000 / 60;

        if (minutes < 1) {
            result = "NOW";
        } else if (minutes < 60) {
            result = minutes + " min ago";
        } else {
            minutes = minutes / 60;
            // From 24 hours on, the absolute date is shown instead of a relative label.
            if (minutes < 24) { // less than 24 hours
                result = minutes + " hours ago";
            } else {
                result = AppUtils.formatDate(time);
            }
        }

        return result;
    }

    /**
     * Does nothing unless the current activity is active. The listener is static and each call
     * replaces it. Both outcomes set it back to null, so the call is not repeated by a later
     * permission result.
     */
    private void callPerson(final UserData person) {

        if (!AppUtils.isActive(G.currentActivity)) return;

        PermissionManager.listener = new PermissionManager.PermissionListener() {
            @Override
            public void onDenied() {
                PermissionManager.listener = null;
            }

            @Override
            public void onGranted() {
                // The phone is used as the dialed number. ACTION_CALL places the call directly, so
                // CALL_PHONE must already be granted.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + person.phone));
                G.currentActivity.startActivity(intent);
                PermissionManager.listener = null;
            }
        };

        requestCallPermission();
    }

    /**
     * The second callback's dialog button calls this method again, so the request repeats as often
     * as the user confirms. The third callback's dialog only dispatches results.
     */
    private void requestCallPermission() {

        PermissionManager manager = new PermissionManager(G.currentActivity);
        manager.register(Manifest.permission.CALL_PHONE, () -> {
            PermissionManager.dispatchResults();
        }, () -> {
            AppUtils.showMessage(
                    "اخطار !",
                    "دسترسی نرم افزار به بخش تماس دستگاه برای اجرای این قسمت الزامی است.",
                    "فعالسازی",
                    (dialog, which) -> requestCallPermission()
            );
        }, () -> {
            AppUtils.showMessage(
                    "خطای سطح دسترسی !",
                    "دسترسی نرم افزار به بخش تماس دستگاه برای اجرای این قسمت الزامی است.\n\nبرای فعالسازی مجوز می توانید از قسمت تنظیمات دستگاه اقدام نمائید.",
                    "تایید",
                    (dialog, which) -> {
                        PermissionManager.dispatchResults();
                    }
            );
        });
        PermissionManager.requestNext();
    }

    public PersonAdapter(ArrayList<UserData> persons) {
        this.persons = persons;
        // Captures the time once, so every row in this list is measured against the same instant.
        this.currentTime = AppUtils.now();
    }

    @Override
    public void onBindViewHolder(PersonHolder holder, int position) {

        final UserData person = persons.get(position);

        holder.personName.setText(person.code + " - " + person.personName);
        holder.remainderText.setText(formatAmount(person.remainder));
        // Must match the literal returned in formatAmount exactly, or every row gets the theme
        // color. An empty result, when showRemainder is off, also gets the theme color.
        if (formatAmount(person.remainder).equals("مانده حساب ندارد.")) {
            holder.remainderText.setTextColor(Color.parseColor("#966060"));
        } else {
            holder.remainderText.setTextColor(G.appContext.getResources().getColor(R.color.themeColor));
        }
        holder.remainderText.invalidate();

        // Holders are recycled, so both branches set the height. A row collapsed to 0 would
        // otherwise stay hidden when reused. address and phone must be non-null here, because
        // equals is called on them.
        if (person.address.equals("") && person.phone.equals("")) {
            ViewGroup.LayoutParams params = holder.personAddress.getLayoutParams();
            params.height = 0;
            holder.personAddress.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = holder.personAddress.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.personAddress.setLayoutParams(params);
            holder.personAddress.setText(person.address + " " + person.phone);
        }
        holder.updateTimeText.setText(formatElapsed(person.updateTime));

        holder.refreshLayout.setOnClickListener(view -> {
            AppUtils.animateRefresh(holder.refreshImage);
            // Resets the shared reference time. Every row measures its label from the new instant
            // on its next bind, not just this one.
            currentTime = AppUtils.now();
            DataSyncManager.getInstance().refreshPersonBalance(person);
        });

        holder.rootLayout.setOnClickListener(view -> {

            if (!G.isReady)
                return;

            if (G.listCaller == 0) {

                if (!G.onlineMode) {

                    AppUtils.showMessage("پیام !",
                            "در حالت آفلاین امکان گزارشگیری وجود ندارد.",
                            "تایید");
                    return;
                }

                // Without showPersonReports, the report menu is never shown. A call option is offered
                // only when the person has a phone.
                if (!AppConfig.instance.getShowPersonReports()) {

                    AppUtils.showToast("دسترسی به گزارشات شخص مجاز نیست.", true);

                    if (!person.phone.equals("")) {
                        AppUtils.showListDialog(
                                new String[]{"تماس با شخص"},
                                new AppUtils.ItemAction[]{
                                        () -> {
                                            // The click flag is checked again when an option is
                                            // chosen, because it may change while the menu is
                                            // open.
                                            if (!G.isReady)
                                                return;

                                            callPerson(person);
                                        }
                                }
                        );
                    }
                    return;
                }

                // The option index becomes the report type stored in G.reportType. Indexes 0 to 2
                // are the fixed reports, and tableNames fill the rest. For example, two titles
                // give count 5 and types 3 and 4.
                if (person.phone.equals("")) {
                    int count = G.tableNames.size() + 3;
                    String[] titles = new String[count];
                    titles[0] = "دفترحساب";
                    titles[1] = "صورتحساب";
                    titles[2] = "پیش فاکتورهای در انتظار";
                    // report titles follow the fixed items
                    for (int index = 3; index < G.tableNames.size() + 3; index++) {
                        titles[index] = G.tableNames.get(index - 3);
                    }
                    AppUtils.ItemAction[] actions = new AppUtils.ItemAction[count];
                    for (int index = 0; index < count; index++) {
                        final int reportType = index;
                        actions[index] = () -> {
                            if (!G.isReady)
                                return;

                            G.reportType = reportType;
                            DataSyncManager.getInstance().openReportByType(person, holder.progressBar);
                        };
                    }
                    AppUtils.showListDialog(titles, actions);
                } else {
                    // Index 3 is the call entry, so tableNames start at 4 and get the same
                    // types (3 and up) as in the branch without a phone.
                    int count = G.tableNames.size() + 4;
                    String[] titles = new String[count];
                    titles[0] = "دفترحساب";
                    titles[1] = "صورتحساب";
                    titles[2] = "پیش فاکتورهای در انتظار";
                    titles[3] = "تماس با شخص";
                    // report titles follow the fixed items
                    for (int index = 4; index < G.tableNames.size() + 4; index++) {
                        titles[index] = G.tableNames.get(index - 4);
                    }
                    AppUtils.ItemAction[] actions = new AppUtils.ItemAction[count];
                    for (int index = 0; index < count; index++) {
                        final int reportType = index;
                        actions[index] = () -> {
                            if (!G.isReady)
                                return;

                            if (reportType == 3) {
                                callPerson(person);
                            } else {
                                G.reportType = reportType > 3 ? reportType - 1 : reportType;
                                DataSyncManager.getInstance().openReportByType(person, holder.progressBar);
                            }
                        };
                    }
                    AppUtils.showListDialog(titles, actions);
                }

            } else {

                if (G.selectClientForSetting) {

                    G.settingClientId = String.valueOf(person.personId);
                    G.settingClientName = person.personName;

                    AppUtils.openActivity(SettingChildActivity.class, 3, new String[]{"SETTING"}, new Object[]{"client"});

                } else {

                    // The existing factorPerson is kept when it has the same id. A new copy is made
                    // only when there is no factorPerson or the id differs.
                    if (G.factorPerson == null) {
                        G.factorPerson = new UserData(person);
                    }

                    if (G.factorPerson.personId != person.personId) {
                        G.factorPerson = new UserData(person);
                    }

                    // G.listCaller 2 opens StockSelectActivity. Every other non-zero value opens
                    // AcceptStockActivity.
                    if (G.listCaller == 2) {
                        AppUtils.openActivity(StockSelectActivity.class, 3);
                    } else {
                        AppUtils.openActivity(AcceptStockActivity.class, 3);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return persons.size();
    }

    class PersonHolder extends RecyclerView.ViewHolder {
        ViewGroup rootLayout;
        LinearLayout refreshLayout;
        ImageView refreshImage;
        TextView personName, remainderText, updateTimeText, personAddress;
        ProgressBar progressBar;

        public PersonHolder(View root) {
            super(root);

            // The fields expect the view types declared in adapter_persons.
            this.rootLayout = root.findViewById(R.id.root_layout_person);
            this.refreshLayout = root.findViewById(R.id.refresh_remainder_layout);
            this.refreshImage = root.findViewById(R.id.img_refresh);
            this.personName = root.findViewById(R.id.person);
            this.personAddress = root.findViewById(R.id.person_address);
            this.remainderText = root.findViewById(R.id.remainder);
            this.updateTimeText = root.findViewById(R.id.updateTime);
            this.progressBar = root.findViewById(R.id.prg_stm);

            this.personName.setTypeface(G.boldTypeface);
            this.personAddress.setTypeface(G.boldTypeface);
            this.remainderText.setTypeface(G.boldTypeface);
        }
    }

    @Override
    public PersonHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_persons, parent, false);
        return new PersonHolder(v);
    }
}
