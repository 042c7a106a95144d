package ir.welbeto.android.tadarok.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.SettingActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    private static String setting(String name) {
        return DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", name, "settingValue");
    }

    @Test
    public void loginIsStoredAndOfferedBackDecoded() throws Exception {
        StandInServer server = StandInServer.start(0);
        G.database = null;
        ((G) RuntimeEnvironment.getApplication()).prepareStorage();
        DatabaseManager.getInstance().deleteAll("setting");
        AppUpdateManager.getInstance().initSettings(true);
        for (String side : new String[]{"sendData", "getData"}) {
            DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{"127.0.0.1"}, "settingName='serverIP_" + side + "'");
            DatabaseManager.getInstance().update("setting", new String[]{"settingValue"}, new Object[]{server.port()}, "settingName='serverPort_" + side + "'");
        }
        Robolectric.buildActivity(SettingActivity.class).setup();
        try {
            ServerClient.getInstance().autoLogin();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.userName)).setText("ALI");
            ((EditText) dialog.findViewById(R.id.password)).setText("1234");
            dialog.findViewById(R.id.btnOk).performClick();
            for (int wait = 0; wait < 750 && setting("userLogin").equals(AppUtils.encodeValue("")); wait++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        assertEquals("ALI", AppUtils.decodeValue(setting("userLogin")));

        ServerClient.getInstance().autoLogin();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("ALI", ((EditText) again.findViewById(R.id.userName)).getText().toString());
        assertEquals("1234", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }
}
