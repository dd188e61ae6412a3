package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

import java.io.File;

/**
 * Stand-in for SQLCipher's database, handed on to android.database.sqlite: the served library's
 * native code runs only on Android, so the password is not applied and the file is not encrypted.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native library here; the stand-in has none, so there is nothing to load. */
    public static void loadLibs(Context context) {
    }

    /**
     * The factory argument is ignored and cursors come from Android's default factory, whereas
     * SQLCipher builds cursors with a factory passed here; CursorFactory is also left empty, while
     * SQLCipher's declares newCursor.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void execSQL(String sql) {
        try {
            mDatabase.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try {
            return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDatabase.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDatabase.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }
}
