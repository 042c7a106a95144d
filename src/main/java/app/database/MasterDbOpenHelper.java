/*
 * Opens, creates and upgrades the Master.sqlite file under a caller-given directory through
 * SQLiteOpenHelper. On a new file, onCreate runs every create helper, each a CREATE TABLE IF NOT
 * EXISTS with the current column set. When the stored version is lower than DATABASE_VERSION,
 * onUpgrade re-runs the create helpers for three tables and rebuilds stock for versions 13 and 14.
 * For any version below 21, it also tries to add each later column with ALTER TABLE through
 * executeSafely, which discards the errors. The create helpers and the ALTER list must be kept in
 * step, so that new and upgraded files end up with the same columns.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class MasterDbOpenHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored one as oldVersion; the ALTER branch below is keyed to this same number through
     * oldVersion < 21.
     */
    public static final int DATABASE_VERSION = 21;

    public MasterDbOpenHelper(Context context, String internalPath) {
        // The name passed carries a directory, so the file is opened at internalPath/Master.sqlite
        // rather than by a bare database name.
        super(context, internalPath + "/" + "Master.sqlite", null, DATABASE_VERSION);
    }

    private void createAccessUserTable(SQLiteDatabase db) {
        // Key/value rows with an autoincrement id; onUpgrade also runs this, so older files gain
        // the table.
        String sql = "CREATE TABLE IF NOT EXISTS 'accessUser' (" +
                "'accessID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'accessName' TEXT, " +
                "'accessValue' TEXT" +
                ")";

        db.execSQL(sql);
    }

    /**
     * Any SQLiteException is caught and dropped, so an ALTER for a column that already exists
     * passes silently, and so does any other error, such as a missing table.
     */
    private void executeSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException ex) {
            ex.getMessage();
        }
    }

    private void createDateModeTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'dateMode' (" +
                "'dateModeId' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'date' TEXT, " +
                "'dayOfDate' INTEGER, " +
                "'dateMode' INTEGER" +
                ")";

        db.execSQL(sql);
    }

    private void createDescriptionsFactorTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'descriptionsFactor' (" +
                "'descrptionId' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'description' TEXT" +
                ")";

        db.execSQL(sql);
    }

    private void createDetailFactorTable(SQLiteDatabase db) {
        // No primary key or uniqueness constraint is declared, so identical rows can coexist and
        // inserts never hit a key conflict.
        String sql = "CREATE TABLE IF NOT EXISTS 'detailFactor' (" +
                "'factorId' INTEGER, " +
                "'storeName' TEXT, " +
                "'ID' TEXT, " +
                "'code' TEXT, " +
                "'stockName' TEXT, " +
                "'nttSelect' INTEGER, " +
                "'sellFee' INTEGER, " +
                "'factorTdkId' INTEGER, " +
                "'CoWorkerFee' INTEGER, " +
                "'DiscountPercent' INTEGER DEFAULT 0, " +
                "'Desc' TEXT, " +
                "'Sell1' TEXT DEFAULT '0', " +
                "'Sell2' TEXT DEFAULT '0', " +
                "'Sell3' TEXT DEFAULT '0', " +
                "'Sell4' TEXT DEFAULT '0', " +
                "'Sell5' TEXT DEFAULT '0'" +
                ")";

        db.execSQL(sql);
    }

    private void createFactorSavedTable(SQLiteDatabase db) {
        // Same columns as factorWait, but factorId is a plain INTEGER here instead of an
        // autoincrement key, so a value written in is kept as given and may repeat.
        String sql = "CREATE TABLE IF NOT EXISTS 'factorSaved' (" +
                "'factorId' INTEGER, " +
                "'factorDate' TEXT, " +
                "'personId' INTEGER, " +
                "'personCode' TEXT, " +
                "'personIdTdk' INTEGER, " +
                "'personName' TEXT, " +
                "'factorDesc' TEXT, " +
                "'factorAddress' TEXT, " +
                "'factorCourier' INTEGER, " +
                "'factorMode' INTEGER, " +
                "'factorRegisterTime' INTEGER, " +
                "'factorPrintTime' INTEGER, " +
                "'factorDeliveryTime' INTEGER, " +
                "'factorSendTime' INTEGER, " +
                "'factorTdkId' INTEGER, " +
                "'tel' TEXT, " +
                "'factorConflict' INTEGER DEFAULT 0, " +
                "'factorSelected' INTEGER DEFAULT 0, " +
                "'CoWorker' INTEGER DEFAULT 0, " +
                "'lastUpdateStocksTime' INTEGER, " +
                "'sellFeeMode' TEXT DEFAULT '0', " +
                "'saveMode' INTEGER DEFAULT 0" +
                ")";

        db.execSQL(sql);
    }

    private void createFactorWaitTable(SQLiteDatabase db) {
        // factorId is AUTOINCREMENT, so SQLite never reuses an id even after rows are deleted; a
        // column added here also needs adding to factorSaved and to the ALTER list in onUpgrade.
        String sql = "CREATE TABLE IF NOT EXISTS 'factorWait' (" +
                "'factorId' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'factorDate' TEXT, " +
                "'personId' INTEGER, " +
                "'personCode' TEXT, " +
                "'personIdTdk' INTEGER, " +
                "'personName' TEXT, " +
                "'factorDesc' TEXT, " +
                "'factorAddress' TEXT, " +
                "'factorCourier' INTEGER, " +
                "'factorMode' INTEGER, " +
                "'factorRegisterTime' INTEGER, " +
                "'factorPrintTime' INTEGER, " +
                "'factorDeliveryTime' INTEGER, " +
                "'factorSendTime' INTEGER, " +
                "'factorTdkId' INTEGER, " +
                "'tel' TEXT, " +
                "'factorConflict' INTEGER DEFAULT 0, " +
                "'factorSelected' INTEGER DEFAULT 0, " +
                "'CoWorker' INTEGER DEFAULT 0, " +
                "'lastUpdateStocksTime' INTEGER, " +
                "'sellFeeMode' TEXT DEFAULT '0', " +
                "'saveMode' INTEGER DEFAULT 0" +
                ")";

        db.execSQL(sql);
    }

    private void createPersonTable(SQLiteDatabase db) {
        // DBID is the local key, while ID is a separate INTEGER with no uniqueness, so the same ID
        // can appear on several rows.
        String sql = "CREATE TABLE IF NOT EXISTS 'person' (" +
                "'DBID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'ID' INTEGER, " +
                "'Code' TEXT, " +
                "'NameLName' TEXT, " +
                "'Remainder' TEXT, " +
                "'Tel' TEXT, " +
                "'Addr' TEXT, " +
                "'UpdateTime' TEXT, " +
                "'CoWorker' INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);
    }

    private void createProfileTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'profile' (" +
                "'profileId' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'personIdTdk' INTEGER, " +
                "'personName' TEXT, " +
                "'personTel' TEXT, " +
                "'personAddress' TEXT" +
                ")";

        db.execSQL(sql);
    }

    private void createDelayTimeTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'delayTime' (" +
                "'delayTimeId' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'delayTimeBetween' TEXT, " +
                "'delayTimeMode1' INTEGER, " +
                "'delayTimeMode2' INTEGER, " +
                "'delayTimeMode3' INTEGER, " +
                "'delayTimeMode4' INTEGER" +
                ")";

        db.execSQL(sql);
    }

    private void createSettingTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'setting' (" +
                "'settingID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'settingName' TEXT, " +
                "'settingValue' TEXT" +
                ")";

        db.execSQL(sql);
    }

    private void createStockTable(SQLiteDatabase db) {
        // migrateStockTable copies only the first twelve of these columns by name, so any column
        // listed after ExStockField1 starts at its DEFAULT for migrated rows.
        String sql = "CREATE TABLE IF NOT EXISTS 'stock' (" +
                "'DBID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'ID' INTEGER, " +
                "'Code' TEXT, " +
                "'StoreName' TEXT, " +
                "'Name' TEXT, " +
                "'Ntt' TEXT, " +
                "'UnitName' TEXT, " +
                "'SellFee' INTEGER, " +
                "'UpdateTime' TEXT, " +
                "'CoWorkerFee' INTEGER, " +
                "'Exempt' INTEGER DEFAULT 0, " +
                "'ExStockField1' TEXT DEFAULT '', " +
                "'SideUnit1' TEXT DEFAULT '', " +
                "'SideUnit2' TEXT DEFAULT '', " +
                "'SideUnit3' TEXT DEFAULT '', " +
                "'Ratio1' TEXT DEFAULT '0', " +
                "'Ratio2' TEXT DEFAULT '0', " +
                "'Ratio3' TEXT DEFAULT '0', " +
                "'Sell1' TEXT DEFAULT '0', " +
                "'Sell2' TEXT DEFAULT '0', " +
                "'Sell3' TEXT DEFAULT '0', " +
                "'Sell4' TEXT DEFAULT '0', " +
                "'Sell5' TEXT DEFAULT '0' " +
                ")";
        db.execSQL(sql);
    }

    private void createUserChatTable(SQLiteDatabase db) {
        // Column names are quoted, which lets the SQL keywords from and to serve as names; queries
        // on this table have to quote them the same way.
        String sql = "CREATE TABLE IF NOT EXISTS 'userChat' (" +
                "'DBID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'time' TEXT, " +
                "'from' TEXT, " +
                "'to' TEXT, " +
                "'msg' TEXT, " +
                "'ref' TEXT, " +
                "'read' INTEGER  DEFAULT 0, " +
                "'sendStatusRead' INTEGER  DEFAULT 0, " +
                "'sended' INTEGER DEFAULT 1, " +
                "'trySend' INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);
    }

    private void createUserMsgTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS 'userMsg' (" +
                "'userID' INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
                "'userName' TEXT, " +
                "'userTitle' TEXT, " +
                "'userValid' INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);
    }

    private void migrateStockTable(SQLiteDatabase db) {
        // CREATE TABLE AS keeps the twelve listed columns in order in newstock. If the old stock
        // lacks any of them, this throws before anything is dropped, and onUpgrade stops with
        // stock untouched.
        String query = "CREATE TABLE newstock AS SELECT DBID,ID,Code,StoreName,Name,Ntt,UnitName,SellFee,UpdateTime,CoWorkerFee,Exempt,ExStockField1 FROM stock";
        db.execSQL(query);
        query = "DROP TABLE stock";
        db.execSQL(query);
        // Recreating stock brings in the full current column list, including SideUnit, Ratio and
        // Sell columns the old table may lack.
        createStockTable(db);
        // SELECT * depends on newstock holding exactly these twelve columns in this order, which
        // the CREATE TABLE AS above ensures; the other columns take their defaults, so a migrated
        // row keeps its DBID and Code while Sell1 through Sell5 start as '0'.
        query = "INSERT INTO stock (DBID,ID,Code,StoreName,Name,Ntt,UnitName,SellFee,UpdateTime,CoWorkerFee,Exempt,ExStockField1) SELECT * FROM newstock";
        db.execSQL(query);
        // The temporary copy is dropped only after the rows are back in stock.
        query = "DROP TABLE newstock";
        db.execSQL(query);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //region create tables
        createStockTable(db);

        createPersonTable(db);

        createProfileTable(db);

        createSettingTable(db);

        createFactorWaitTable(db);

        createFactorSavedTable(db);

        createDetailFactorTable(db);

        createDelayTimeTable(db);

        createDescriptionsFactorTable(db);

        createDateModeTable(db);

        createAccessUserTable(db);

        createUserMsgTable(db);

        createUserChatTable(db);
        //endregion
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //region add new table to exists user
        createAccessUserTable(db);

        createUserMsgTable(db);

        createUserChatTable(db);
        //endregion

        if (oldVersion > 12 && oldVersion < 15) {
            migrateStockTable(db);
        }

        // add missing columns; errors for columns that already exist are ignored
        if (oldVersion < 21) {
            // Every ALTER is tried whatever the stored version was: a file at version 20 and one
            // at version 1 run the same list, and only the columns actually missing get added. tel
            // gets no default, so existing rows hold NULL there.
            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN tel TEXT");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN tel TEXT");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN factorConflict INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN factorConflict INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN CoWorker INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN CoWorker INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE person ADD COLUMN CoWorker INTEGER DEFAULT 0");

            // A column added by ALTER takes its DEFAULT on existing rows, so old stock rows read
            // CoWorkerFee as 0.
            executeSafely(db, "ALTER TABLE stock ADD COLUMN CoWorkerFee INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE stock ADD COLUMN ExStockField1 TEXT DEFAULT ''");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN factorSelected INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN factorSelected INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN CoWorkerFee INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN DiscountPercent INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE stock ADD COLUMN Exempt INTEGER DEFAULT 0");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN lastUpdateStocksTime INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN lastUpdateStocksTime INTEGER DEFAULT 0");

            // userChat was just created above with trySend if it was missing, so this ALTER only
            // changes tables that predate the column.
            executeSafely(db, "ALTER TABLE userChat ADD COLUMN trySend INTEGER DEFAULT 0");

            // Desc is added without a default, so existing detailFactor rows read NULL for it.
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Desc TEXT");

            executeSafely(db, "ALTER TABLE stock ADD COLUMN SideUnit1 TEXT DEFAULT ''");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN SideUnit2 TEXT DEFAULT ''");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN SideUnit3 TEXT DEFAULT ''");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Ratio1 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Ratio2 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Ratio3 TEXT DEFAULT '0'");

            // Existing stock rows read '0' in Sell1 through Sell5 after these run, the same
            // default migrateStockTable leaves.
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Sell1 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Sell2 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Sell3 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Sell4 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE stock ADD COLUMN Sell5 TEXT DEFAULT '0'");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN sellFeeMode TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN sellFeeMode TEXT DEFAULT '0'");

            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Sell1 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Sell2 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Sell3 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Sell4 TEXT DEFAULT '0'");
            executeSafely(db, "ALTER TABLE detailFactor ADD COLUMN Sell5 TEXT DEFAULT '0'");

            executeSafely(db, "ALTER TABLE factorWait ADD COLUMN saveMode INTEGER DEFAULT 0");
            executeSafely(db, "ALTER TABLE factorSaved ADD COLUMN saveMode INTEGER DEFAULT 0");

        }
    }

}
