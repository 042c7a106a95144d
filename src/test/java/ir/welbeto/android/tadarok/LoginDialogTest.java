/*
 * Walks one login dialog through every outcome in order. First comes an unreachable server, then
 * empty name, empty password and a wrong password answered with err_101. A correct login then
 * opens MainActivity online, the account icon reopens the dialog filled with the stored login, and
 * Exit ends the process. The stored values and the account_on icon exist only after the successful
 * login, so the steps cannot be reordered.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 4: the login dialog refuses empty fields, reports a server that can't be reached, shows the server's 101 answer, opens the main screen online, offers the stored login again; Exit ends the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Test
    public void refusalsThenWrongPasswordThenLogin() throws Exception {
        Activity splash = AppDriver.launch();
        Dialog dialog = AppDriver.loginDialog();
        TextView msg = dialog.findViewById(R.id.msg);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility()); // never logged in: no offline entry

        int closedPort;
        // Binding port 0 and closing at once yields a port that was just free, so connections to
        // it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        AppDriver.useServerPort(closedPort); // nothing listens: the refused connection is retried, then reported
        AppDriver.typeLogin("ALI", "1234");
        AppDriver.waitFor(() -> msg.getText().toString().equals("برقراری ارتباط با سرور مقدور نیست."));
        // The real server port must be back before the wrong-password step, or that step would
        // also report no connection.
        AppDriver.useStandIn();

        AppDriver.typeLogin("", "1234");
        // Empty fields are refused without a server round trip, so the message is checked at once
        // without waiting.
        assertEquals("نام کاربر وارد نشده است.", msg.getText().toString());
        AppDriver.typeLogin("ALI", "");
        assertEquals("کلمه عبور وارد نشده است.", msg.getText().toString());

        AppDriver.typeLogin("ALI", "9999");
        // The expected text is read from the app's resources, so it follows that string resource.
        String notFound = splash.getString(R.string.err_101);
        AppDriver.waitFor(() -> msg.getText().toString().equals(notFound));
        assertTrue(dialog.isShowing());

        AppDriver.typeLogin("ALI", "1234");
        MainActivity main = AppDriver.next(splash);
        assertTrue(G.onlineMode);
        assertEquals(-1, G.idp); // ALI is a visitor
        // The account icon shows account_on while online mode is set.
        assertEquals(R.drawable.account_on, shadowOf(((ImageView) main.findViewById(R.id.account)).getDrawable()).getCreatedFromResId());

        AppDriver.click(main.findViewById(R.id.account)); // the account icon reopens the dialog with the stored login
        Dialog again = AppDriver.loginDialog();
        assertEquals("ALI", ((TextView) again.findViewById(R.id.userName)).getText().toString());
        assertEquals("1234", ((TextView) again.findViewById(R.id.password)).getText().toString());
        assertTrue(AppDriver.endsTheProcess(() -> AppDriver.click(again.findViewById(R.id.exit)))); // Exit ends the app
    }
}
