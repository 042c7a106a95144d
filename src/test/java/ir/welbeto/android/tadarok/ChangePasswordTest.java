/*
 * Drives the change-password dialog, reached through the options menu and the user settings
 * screen, with three tries in order on the same dialog. A mismatched repeat is rejected locally,
 * and a wrong old password is rejected by the server's reply. The correct input closes the dialog
 * and stores the new password, encoded, in the setting table under passLogin.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SettingActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;

/** Job 35: a customer-bound user changes the login password against the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * Fills the three fields and presses OK. The click idles the main looper, so purely local
     * checks have run when it returns.
     */
    private static void fill(Dialog dialog, String old, String fresh, String again) {
        ((EditText) dialog.findViewById(R.id.old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.re_new_password)).setText(again);
        AppDriver.click(dialog.findViewById(R.id.btnOk));
    }

    @Test
    public void wrongOldPasswordIsRefusedThenTheNewOneIsStored() throws Exception {
        MainActivity main = AppDriver.loginAs("OMID", "1111");
        // Menu item id 1 leads to SettingActivity, which next then builds.
        shadowOf(main).clickMenuItem(1);
        SettingActivity settings = AppDriver.next(main);
        AppDriver.click(settings.findViewById(R.id.user_setting));
        SettingChildActivity user = AppDriver.next(settings);

        View change = user.findViewById(R.id.btn_change_password);
        // The button must be visible for this user before it can be pressed.
        assertEquals(View.VISIBLE, change.getVisibility());
        AppDriver.click(change);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message view is looked up once and reread after each try, because the same dialog
        // stays open throughout.
        TextView msg = dialog.findViewById(R.id.msg);
        fill(dialog, "1111", "2222", "2223");
        // This is checked at once with no wait, because the mismatch between new and repeated
        // password is caught before any request.
        assertEquals("تأییدیه رمز اشتباه است.", msg.getText().toString());
        fill(dialog, "0000", "2222", "2222");
        // The old password is checked against the server, so this message comes from a background
        // reply and needs waitFor.
        AppDriver.waitFor(() -> msg.getText().toString().equals("رمز عبور قبلی اشتباه است."));

        fill(dialog, "1111", "2222", "2222");
        AppDriver.waitFor(() -> !dialog.isShowing());
        // The stored value is encoded; decodeValue turns it back into the plain new password.
        assertEquals("2222", AppUtils.decodeValue(DatabaseManager.getInstance()
                .getStringValueWhere("setting", "settingName", "passLogin", "settingValue")));
    }
}
