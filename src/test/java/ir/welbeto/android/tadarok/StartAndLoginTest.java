package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Test
    public void loginOpensTheMainScreenOnline() throws Exception {
        Activity splash = AppDriver.launch();
        AppDriver.useStandIn();
        AppDriver.typeLogin("ALI", "1234");
        MainActivity main = AppDriver.next(splash);
        assertTrue(G.onlineMode);
        assertEquals(-1, G.idp);
    }
}
