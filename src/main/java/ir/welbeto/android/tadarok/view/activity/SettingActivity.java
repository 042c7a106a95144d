/*
 * Shows a settings menu with four entries, each of which opens SettingChildActivity with a
 * different string under the SETTING key; back returns to MainActivity.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class SettingActivity extends EnhancedActivity {
    private TextView userSettingView;
    private TextView serverSettingView;
    private TextView tabletSettingView;
    private TextView passwordSettingView;


    @Override
    public void onBackPressed() {
        AppUtils.openActivity(MainActivity.class, 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        userSettingView = findViewById(R.id.user_setting);
        serverSettingView = findViewById(R.id.server_setting);
        tabletSettingView = findViewById(R.id.tablet_setting);
        passwordSettingView = findViewById(R.id.paaword_setting);

        // The four listeners differ only in the extra value (userTitle, server, client or
        // password), and all of them pass the same second argument, 2, to openActivity.
        userSettingView.setOnClickListener((v) -> AppUtils.openActivity(SettingChildActivity.class, 2, new String[]{"SETTING"}, new Object[]{"userTitle"}));
        serverSettingView.setOnClickListener((v) -> AppUtils.openActivity(SettingChildActivity.class, 2, new String[]{"SETTING"}, new Object[]{"server"}));
        tabletSettingView.setOnClickListener((v) -> AppUtils.openActivity(SettingChildActivity.class, 2, new String[]{"SETTING"}, new Object[]{"client"}));
        passwordSettingView.setOnClickListener((v) -> AppUtils.openActivity(SettingChildActivity.class, 2, new String[]{"SETTING"}, new Object[]{"password"}));
    }
}
