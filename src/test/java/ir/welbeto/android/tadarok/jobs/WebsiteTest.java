/*
 * Adds a website to the server's company.json before logging in, then waits for the website icon
 * to appear. The test checks that tapping the icon starts ACTION_VIEW with that address.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.server;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Job 39: with a website in the login's options, the website icon opens it in the browser. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    @Test
    public void websiteIconOpensTheBrowser() throws Exception {
        // the shipped data has no website (other tests check the icon hidden): this run's copy gets one
        Path company = server().dataDir().resolve("company.json");
        // The replace needs the exact text "Web": "" in the file; otherwise nothing changes and
        // the icon never shows.
        Files.writeString(company, Files.readString(company, StandardCharsets.UTF_8)
                .replace("\"Web\": \"\"", "\"Web\": \"http://www.example.com\""));
        MainActivity main = loginAs("ALI", "1234");
        waitFor(() -> main.findViewById(R.id.websait).getVisibility() == View.VISIBLE);

        click(main.findViewById(R.id.websait));
        // No browser runs under Robolectric; the started intent is read from the activity's
        // shadow.
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.example.com", browse.getDataString());
    }
}
