/*
 * Checks DatabaseManager's results on failure. A refused insert gives -1, and reads of a row that
 * does not exist give the defaults 0 and an empty string rather than a value left over from an
 * earlier call.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.welbeto.android.tadarok.base.G;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseManagerTest {

    @Test
    public void refusedInsertAndMissingRowGiveNoStaleValue() {
        // An in-memory database is set in G.database and passed to the manager, so each run starts
        // with an empty accessUser table.
        G.database = SQLiteDatabase.create(null);
        G.database.execSQL("CREATE TABLE accessUser (accessID INTEGER PRIMARY KEY AUTOINCREMENT, accessName TEXT UNIQUE, accessValue TEXT)");
        DatabaseManager manager = new DatabaseManager(G.database);
        String[] columns = {"accessName", "accessValue"};
        assertEquals(1, manager.insert("accessUser", columns, new Object[]{"report", "1"}));
        // The UNIQUE accessName makes this second 'report' row fail. The first insert got row id 1
        // from the autoincrement key.
        assertEquals(-1, manager.insert("accessUser", columns, new Object[]{"report", "0"}));
        assertEquals(0, manager.getIntValue("accessUser", "accessName='chat'", "accessID"));
        assertEquals("", manager.getStringValue("accessUser", "accessName='chat'", "accessValue"));
    }
}
