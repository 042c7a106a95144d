/*
 * Inflates every layout file of the app under AppTheme, so a layout that fails to inflate in that
 * theme fails here with its name. Generated R.layout fields are matched to files on disk, and the
 * final count ties the two together.
 */
package ir.welbeto.android.TadarokApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        // The themed context lets theme attributes in the layouts resolve as they do in the app.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int own = 0;
        for (Field layout : R.layout.class.getFields()) {
            // R.layout also lists the libraries' layouts; the app's own are those in src/main/res.
            if (!new File("src/main/res/layout/" + layout.getName() + ".xml").exists()) continue;
            own++;
            try {
                // Giving a parent with attachToRoot false lets root layout parameters be read
                // without adding the view anywhere; getInt(null) reads the static id field.
                assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("R.layout." + layout.getName(), e);
            }
        }
        // Every entry in the layout directory must have matched a field, so an entry there that
        // produced no generated layout id makes the counts differ.
        assertEquals(new File("src/main/res/layout").list().length, own);
    }
}
