/*
 * Checks storage preparation. The test plants a database file named Master.sqlite directly in
 * G.dbDir with one setting row, then calls prepareStorage. It expects the file to have moved into
 * G.dbDir1 and G.database to be open on it with the data intact and writable.
 */
package ir.welbeto.android.tadarok.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class GTest {

    @Test
    public void prepareStorageMovesTheDatabaseIntoSlotOneAndOpensIt() throws Exception {
        G app = (G) RuntimeEnvironment.getApplication();
        // Builds the database at its old place with the setting table and a single row to find
        // afterwards.
        new File(G.dbDir).mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(G.dbDir, "Master.sqlite"), null);
        old.execSQL("CREATE TABLE setting (settingID INTEGER PRIMARY KEY AUTOINCREMENT, settingName TEXT, settingValue TEXT)");
        old.execSQL("INSERT INTO setting (settingName, settingValue) VALUES ('websait', 'shop.example')");
        old.close();
        // Cleared so that prepareStorage has to open the moved file itself.
        G.database = null;

        app.prepareStorage();

        assertFalse(new File(G.dbDir, "Master.sqlite").exists());
        assertEquals(new File(G.dbDir1, "Master.sqlite").getPath(), G.database.getPath());
        DatabaseManager settings = new DatabaseManager(G.database);
        assertEquals("shop.example", settings.getStringValueWhere("setting", "settingName", "websait", "settingValue"));
        // The apostrophe in the new value checks that update handles quoting. A value pasted raw
        // into SQL would break the statement.
        settings.update("setting", new String[]{"settingValue"}, new Object[]{"it's"}, "settingName='websait'");
        assertEquals("it's", settings.getStringValueWhere("setting", "settingName", "websait", "settingValue"));
        // Closed and cleared so that no open handle is left for later tests.
        G.database.close();
        G.database = null;
    }
}
