/*
 * Prints the visible text of the app's screens to standard output: dump walks a view tree
 * depth-first and print adds a title, while run launches the app against the local test server and
 * prints the login dialog, and the main screen when a user is given.
 */
package ir.welbeto.android.tadarok;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app on demand (mvn -B test -Dtest=RunApp): starts the stand-in server, opens the app
 * from the launcher, grants storage and prints what the login dialog shows. With -Duser=ALI
 * -Dpassword=1234 it also logs in and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * Invisible or gone views are skipped with their whole subtree. EditText is checked before
     * TextView because it is one, and prints its hint in brackets and then its text. Other
     * TextViews print only when non-empty, and buttons are tagged. Only ViewGroups are descended
     * into, so an empty TextView prints nothing.
     */
    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  [field ").append(field.getHint() == null ? "" : field.getHint()).append("] ").append(field.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(view instanceof Button ? "  [button] " : "  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void print(String title, View root) {
        StringBuilder out = new StringBuilder(title).append('\n');
        dump(root, out);
        System.out.println(out);
    }

    @Test
    public void run() throws Exception {
        System.out.println("Stand-in company server on 127.0.0.1:" + AppDriver.server().port());
        Activity splash = AppDriver.launch();
        AppDriver.useStandIn(); // as Settings -> server, manual, saves 127.0.0.1 and the stand-in's port
        print("Login dialog:", AppDriver.loginDialog().getWindow().getDecorView());
        // Logging in happens only when the user property is set; a missing password becomes the
        // empty string.
        String user = System.getProperty("user");
        if (user != null) {
            AppDriver.typeLogin(user, System.getProperty("password", ""));
            Activity main = AppDriver.next(splash);
            print("Main screen:", main.getWindow().getDecorView());
        }
    }
}
