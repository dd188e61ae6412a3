/*
 * Runs on Android's own unencrypted SQLite, unlike SQLCipher, whose databases are encrypted.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's statement, handed on to android.database.sqlite.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public void close() {
        mStatement.close();
    }
}
