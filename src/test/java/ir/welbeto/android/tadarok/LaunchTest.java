/*
 * Checks the first start. SplashDelayTableActivity shows the bundled logo while none is saved.
 * Launch then ends on SplashActivity, after which the folders exist, the slot one database has its
 * nine tables, the default settings are read and the login dialog is up. A logo is then copied
 * into the slot's Logo folder, and a new splash must show a picture not made from splash_screen.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.SplashActivity;
import ir.welbeto.android.tadarok.view.activity.SplashDelayTableActivity;

/** Jobs 1 and 2: the launcher shows the logo and opens the splash; the storage grant prepares folders and database. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static int logoRes(Activity screen) {
        // getCreatedFromResId gives the resource a drawable was loaded from. A picture loaded from
        // a file has none, so it differs from R.drawable.splash_screen.
        return shadowOf(((ImageView) screen.findViewById(R.id.img_splash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsTheBundledLogoThenTheSavedOne() throws Exception {
        Activity first = Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get();
        assertEquals(R.drawable.splash_screen, logoRes(first));
        assertTrue(AppDriver.launch() instanceof SplashActivity);
        // dir is the assertion message, so a failure names the missing folder.
        for (String dir : new String[]{G.dbDir1, G.dbDir5, G.apkDir, G.otherDir, G.errDir, G.imagesDir}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertTrue(G.database.getPath().startsWith(G.dbDir1 + "/"));
        // The IN list limits the query to the nine named tables, so other tables do not change the
        // count. try-with-resources closes the cursor.
        try (Cursor tables = G.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN "
                + "('accessUser','person','stock','setting','factorWait','factorSaved','detailFactor','userChat','userMsg')", null)) {
            assertEquals(9, tables.getCount());
        }
        assertEquals("192.168.1.1", G.sendServerIp); // default setting rows were written and read
        assertNotNull(AppDriver.loginDialog());

        // a logo saved under the selected slot shows on the next start
        String logoDir = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE).getString("logoDbDir", "");
        assertEquals(G.dbDir1 + "/Logo", logoDir);
        // The source path is relative to the working directory. Files.copy throws if LOGO.png
        // already exists or the Logo folder is missing.
        Files.copy(Path.of("stubs/server/data/logo.png"), Path.of(logoDir, "LOGO.png"));
        Activity again = Robolectric.buildActivity(SplashDelayTableActivity.class).setup().get();
        assertNotEquals(R.drawable.splash_screen, logoRes(again));
    }
}
