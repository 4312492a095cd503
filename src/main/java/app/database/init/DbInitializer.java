/*
 * Owns the single connection to the event database. configure records the name and version; init
 * opens the database once with them and wakes every thread blocked in awaitDatabase. Storage's
 * worker calls awaitDatabase before each order, so orders saved early simply wait until init runs.
 * Every method locks the one instance, so these steps never interleave.
 */
package app.database.init;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.ConfigKeys;

/**
 * Opens the event database once, under the name and version storage was given, creating the
 * events table; storage's orders wait for it.
 */
public class DbInitializer {

    /**
     * Eager singleton, so every caller shares its lock and its database.
     */
    private static final DbInitializer instance = new DbInitializer();

    private String name;
    private int version;
    private SQLiteDatabase database;

    public static DbInitializer getInstance() {
        return instance;
    }

    public synchronized void configure(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public synchronized boolean isInitialized() {
        return database != null;
    }

    public synchronized void init(Context context) {
        // A second init is ignored, so calling configure after the first init no longer changes
        // the open database.
        if (database != null) {
            return;
        }
        // Built from the configured name and version, so configure has to run first.
        database = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + ConfigKeys.TABLE_EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " eventKey TEXT, valueType INTEGER, level TEXT, value TEXT, deviceId TEXT, time INTEGER,"
                        + " sendState TEXT DEFAULT '1', failtime INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A version change drops the table, with all its stored events, before recreating
                // it empty.
                db.execSQL("DROP TABLE IF EXISTS " + ConfigKeys.TABLE_EVENTS);
                onCreate(db);
            }
        }.getWritableDatabase();
        // Wakes threads waiting in awaitDatabase; they run on once init returns and releases the
        // lock.
        notifyAll();
    }

    public synchronized SQLiteDatabase awaitDatabase() throws InterruptedException {
        // Loops rather than checking once, because wait can return without a notify.
        while (database == null) {
            wait();
        }
        return database;
    }
}
