/*
 * Builds SQL statements as strings from table names, column arrays and value arrays, and runs them
 * on an Android SQLiteDatabase. It returns row counts, single column values or a rowid. The
 * private helpers turn value arrays into single-quoted, comma-joined lists or column='value'
 * assignments, which insert, insertOrReplace and update splice into their statements before
 * reading last_insert_rowid() through getLastInsertId. getInstance caches one manager and rebuilds
 * it whenever G.database no longer matches the database it holds. Constraint failures on writes
 * are logged instead of thrown, while other SQLite errors propagate to the caller.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import ir.welbeto.android.tadarok.base.G;

public class DatabaseManager {

    /**
     * Cached manager handed out by getInstance; it stays null until a call finds G.database
     * non-null.
     */
    private static DatabaseManager instance;
    private SQLiteDatabase database;

    public DatabaseManager(SQLiteDatabase database) {
        this.database = database;
    }

    public static DatabaseManager getInstance() {
        // Rebuilds when nothing is cached or the cached manager holds a different object than
        // G.database, but only while G.database is non-null; with G.database null and nothing
        // cached, null is returned.
        if ((instance == null || instance.database != G.database) && G.database != null) {
            instance = new DatabaseManager(G.database);
        }
        return instance;
    }

    /**
     * {@code values} sign single qoute to all.<br>
     * for example number 5 became '5'
     */
    private String quoteValues(Object[] values) {
        // Each element's toString() is quoted, so a null element throws NullPointerException; e.g.
        // {5, "a'b"} gives '5', 'a''b'.
        String newValues[] = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            newValues[i] = quote(values[i].toString());
        }

        return TextUtils.join(", ", newValues);
    }

    /**
     * {@code values} sign single qoute to all except index {@code exceptIndex}.<br>
     * for example number 5 became '5'
     */
    private String quoteValuesExcept(Object[] values, int exceptIndex) {
        String newValues[] = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            String s = values[i].toString();
            // The value at exceptIndex goes in as raw SQL text, e.g. {7, "x"} with exceptIndex 0
            // gives 7, 'x'; an index outside 0..length-1 leaves every value quoted.
            if (i == exceptIndex) {
                newValues[i] = s;
            } else {
                newValues[i] = quote(s);
            }
        }

        return TextUtils.join(", ", newValues);
    }

    private String joinColumns(String[] columnNames) {
        return TextUtils.join(", ", columnNames);
    }

    /**
     * output : COLUMN1='VALUE1', COLUMN2='VALUE2'
     */
    private String joinAssignments(String[] columnNames, Object[] values) {
        String assignments[] = new String[columnNames.length];
        // Indexes follow columnNames, so values must be at least as long or
        // ArrayIndexOutOfBoundsException is thrown, and extra values are ignored; e.g. {"a","b"}
        // with {1,"x"} gives a='1', b='x'.
        for (int i = 0; i < columnNames.length; i++) {
            assignments[i] = columnNames[i] + "=" + quote(values[i].toString());
        }
        return TextUtils.join(", ", assignments);
    }

    /**
     * return lastInsertId.
     */
    private int getLastInsertId() {
        // SQLite's last_insert_rowid() reports the rowid of the most recent successful INSERT on
        // the connection, and 0 if none has happened.
        String query = "SELECT last_insert_rowid() AS lastId";
        Cursor cursor = G.database.rawQuery(query, null);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex("lastId");
        int lastId = cursor.getInt(index);
        cursor.close();
        return lastId;
    }

    private String quote(String s) {
        // Doubling each single quote is how SQLite escapes it inside a string literal: it's
        // becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * raw query, returns the number of rows.
     */
    public int countRows(String query) {
        // The caller supplies the whole SQL, and the count covers every row of its result.
        Cursor cursor = G.database.rawQuery(query, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    public int insert(String tableName, String columns[], Object[] values) {
        String columnNames = joinColumns(columns);
        String valuesStr = quoteValues(values);
        try {
            database.execSQL("INSERT INTO " + tableName + "(" + columnNames + ") VALUES (" + valuesStr + ")");
        } catch (SQLiteConstraintException ex) {
            Log.e("LOG", ex.getMessage());
            return -1;
        }
        return getLastInsertId();
    }

    public int insertOrReplace(String tableName, String columns[], Object[] values, int unquotedIndex) {
        String columnNames = joinColumns(columns);
        String valuesStr = quoteValuesExcept(values, unquotedIndex);
        try {
            // On a unique or primary key collision, INSERT OR REPLACE deletes the existing row and
            // inserts this one, so the rowid read afterwards is the new row's.
            database.execSQL("INSERT OR REPLACE INTO " + tableName + "(" + columnNames + ") VALUES (" + valuesStr + ")");
        } catch (SQLiteConstraintException ex) {
            Log.e("LOG", ex.getMessage());
        }
        return getLastInsertId();
    }

    public int update(String table, String columns[], Object[] values, String where) {
        // where is spliced in as raw SQL and must be a complete condition; only the assigned
        // values are quoted, by joinAssignments.
        String query = "UPDATE " + table + " SET " + joinAssignments(columns, values) + " WHERE " + where;
        try {
            database.execSQL(query);
        } catch (SQLiteConstraintException ex) {
            Log.e("LOG", ex.getMessage());
        }
        return getLastInsertId();
    }

    public String getStringValue(String table, String where, String colName) {
        String query = "SELECT * FROM " + table + " WHERE " + where;
        Cursor cursor = database.rawQuery(query, null);
        String value;
        // Only the first matching row is read, and no match yields the empty string instead of
        // null.
        if (cursor.getCount() > 0) {
            cursor.moveToNext();

            int index = cursor.getColumnIndex(colName);
            value = cursor.getString(index);
            cursor.close();
        } else {
            value = "";
            cursor.close();
        }
        return value;
    }

    public String getStringValueWhere(String table, String colWhere, String whereValue, String colOut) {
        // Unlike getStringValue, the match value is bound as a ? argument and needs no quoting;
        // table and colWhere are still spliced in as they are.
        String query = "SELECT * FROM " + table + " WHERE " + colWhere + "=?";

        Cursor cursor = database.rawQuery(query, new String[]{whereValue});
        String value;
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            int index = cursor.getColumnIndex(colOut);
            value = cursor.getString(index);
            cursor.close();
        } else {
            value = "";
            cursor.close();
        }
        return value;
    }

    public void delete(String table, String where) {
        // The condition is raw SQL from the caller; deleteAll leaves out WHERE to remove every
        // row.
        String query = "DELETE FROM " + table + " WHERE " + where;
        database.execSQL(query);
    }

    public int getMaxIntValue(String table, String colMax) {
        // Selects the rows whose colMax equals the table maximum and reads colMax from the first;
        // values 3, 9, 9 return 9, while an empty table or an all-NULL column yields no row and 0.
        String query = "select * from " + table + " where " + colMax + " = (select max(" + colMax + ") from " + table + ")";
        Cursor cursor = G.database.rawQuery(query, null);
        int value;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex(colMax);
            value = cursor.getInt(index);
        } else value = 0;

        cursor.close();
        return value;
    }

    public int getIntValue(String table, String where, String colName) {
        String query = "SELECT * FROM " + table + " WHERE " + where;
        Cursor cursor = database.rawQuery(query, null);
        // 0 doubles as the no-match result, so it cannot be told apart from a stored 0; only the
        // first matching row is read.
        int value = 0;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex(colName);
            value = cursor.getInt(index);
        }
        cursor.close();

        return value;
    }

    public void deleteAll(String table) {
        String query = "DELETE FROM " + table;
        database.execSQL(query);
    }

    public void updateColumn(String tableName, String columnName, String columnValue) {
        try {
            // columnValue is spliced in unquoted, so a text value must carry its own quotes, and
            // with no WHERE every row of the table is set.
            database.execSQL("UPDATE " + tableName + " SET " + columnName + " = " + columnValue);
        } catch (SQLiteConstraintException ex) {
            Log.e("LOG", ex.getMessage());
        }
    }
}
