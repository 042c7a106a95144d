package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MasterDbOpenHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects one column of every result row into a set, so order and duplicates don't matter;
     * try-with-resources closes the cursor even if a read throws.
     */
    private static Set<String> rows(SQLiteDatabase db, String sql, int column) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(column));
            }
        }
        return names;
    }

    @Test
    public void version12DatabaseGainsTheNewColumns() {
        File path = new File(folder.getRoot(), "Master.sqlite");
        // Only the columns the upgrade touches are created. The single stock row checks that
        // upgrading keeps data.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE stock (DBID INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, Code TEXT, Name TEXT, Ntt TEXT)");
        old.execSQL("CREATE TABLE factorWait (factorId INTEGER, factorDate TEXT)");
        old.execSQL("CREATE TABLE factorSaved (factorId INTEGER, factorDate TEXT)");
        old.execSQL("CREATE TABLE detailFactor (factorId INTEGER, ID TEXT)");
        old.execSQL("CREATE TABLE person (DBID INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER)");
        old.execSQL("INSERT INTO stock (ID, Code, Name, Ntt) VALUES (7, 'A1', 'tea', '3')");
        // setVersion writes the database's user_version before closing, so the helper's open sees
        // version 12 and upgrades from there.
        old.setVersion(12);
        old.close();

        SQLiteDatabase db = new MasterDbOpenHelper(RuntimeEnvironment.getApplication(), folder.getRoot().getPath()).getWritableDatabase();
        assertEquals(21, db.getVersion());
        assertTrue(rows(db, "PRAGMA table_info(stock)", 1).contains("Sell5"));
        assertTrue(rows(db, "PRAGMA table_info(factorWait)", 1).contains("saveMode"));
        assertTrue(rows(db, "PRAGMA table_info(detailFactor)", 1).contains("Desc"));
        assertTrue(rows(db, "SELECT name FROM sqlite_master WHERE type='table'", 0).contains("userChat"));
        assertEquals(Set.of("A1"), rows(db, "SELECT Code FROM stock", 0));
        db.close();
    }

    @Test
    public void version13StockTableKeepsItsAutoincrementKey() {
        File path = new File(folder.getRoot(), "Master.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE stock (DBID INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, Code TEXT, StoreName TEXT, Name TEXT, Ntt TEXT,"
                + " UnitName TEXT, SellFee INTEGER, UpdateTime TEXT, CoWorkerFee INTEGER, Exempt INTEGER, ExStockField1 TEXT)");
        old.execSQL("INSERT INTO stock (ID, Code, Name) VALUES (7, 'A1', 'tea')");
        old.setVersion(13);
        old.close();

        SQLiteDatabase db = new MasterDbOpenHelper(RuntimeEnvironment.getApplication(), folder.getRoot().getPath()).getWritableDatabase();
        db.execSQL("INSERT INTO stock (ID, Code, Name) VALUES (8, 'A2', 'rice')");
        // The old row holds DBID 1, so the new insert must get 2. This shows DBID is still filled
        // from the table's key after the upgrade. A stock table without an INTEGER PRIMARY KEY on
        // DBID would leave it null here.
        assertEquals(Set.of("1:A1", "2:A2"), rows(db, "SELECT DBID || ':' || Code FROM stock", 0));
        assertTrue(rows(db, "PRAGMA table_info(stock)", 1).contains("Sell5"));
        db.close();
    }
}
