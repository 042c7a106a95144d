package ir.welbeto.android.tadarok.helper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.StyleConfig;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.SettingActivity;
import ir.welbeto.android.tadarok.view.activity.SettingChildActivity;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void settingRowOpensItsSectionWithTheExtra() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.server_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingChildActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("server", next.getStringExtra("SETTING"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmingTheCartDropRunsThePositiveCallback() {
        G.thirdNoteItems.clear();
        StyleConfig line = new StyleConfig();
        line.name = "tea";
        line.extraField = "";
        line.alpha = 1f;
        G.thirdNoteItems.add(line);
        StockSelectActivity activity = Robolectric.buildActivity(StockSelectActivity.class).setup().get();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(G.thirdNoteItems.isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
