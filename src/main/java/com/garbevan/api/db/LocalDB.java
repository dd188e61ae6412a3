/*
 * Lazily created singleton around one SQLCipher database. The first post opens or creates the
 * file, keyed with the game secret from Config, and creates both tables. Every post then runs its
 * command on that one connection while holding the instance lock. GarbevanController must already
 * be started.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanController;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * The app's database. Commands run at once, one at a time.
 */
public class LocalDB {

    public interface Command {
        void execute(SQLiteDatabase db);
    }

    private static LocalDB mInstance;
    private SQLiteDatabase mDatabase;

    public static synchronized LocalDB getInstance() {
        if (mInstance == null) {
            mInstance = new LocalDB();
        }
        return mInstance;
    }

    public synchronized void post(Command command) {
        if (mDatabase == null) {
            GarbevanController controller = GarbevanController.getInstance();
            File file = controller.getAppContext().getDatabasePath("garbevan.db");
            // The databases directory may not exist yet on first use.
            file.getParentFile().mkdirs();
            // The native libraries must be loaded before the database can be opened.
            SQLiteDatabase.loadLibs(controller.getAppContext());
            mDatabase = SQLiteDatabase.openOrCreateDatabase(file, controller.getConfig().getGameSecret(), null);
            mDatabase.execSQL("create table if not exists unlocked_achievements (id integer, retry_reason_code integer, retry_count integer, user_id integer)");
            mDatabase.execSQL("create table if not exists item_histories (item_id integer, quantity integer, user_id integer)");
        }
        command.execute(mDatabase);
    }
}
