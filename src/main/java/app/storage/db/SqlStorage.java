/*
 * Runs storage orders on one background thread, in the order they were saved. open only records
 * the name and version, so each order blocks until DbInitializer.init opens the database. Queries
 * hand their rows to the order's reader. Inserts notify whichever sink subscribed to the order's
 * table.
 */
package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.database.init.DbInitializer;
import app.storage.callback.EventSink;
import app.storage.event.DbOrderType;
import app.storage.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SQLite storage: orders run on one thread, in the order they were saved, once DbInitializer has
 * opened the database.
 */
public class SqlStorage implements Storage {

    /**
     * A single thread is what keeps orders in save order and never concurrent.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One sink per table; subscribing again for the same table replaces the earlier sink.
     */
    private final Map<String, EventSink> sinks = new ConcurrentHashMap<>();

    @Override
    public void open(Context context, String name, int version) {
        // Only records the settings; the database itself is opened by DbInitializer.init.
        DbInitializer.getInstance().configure(name, version);
    }

    @Override
    public void subscribe(String table, EventSink sink) {
        sinks.put(table, sink);
    }

    @Override
    public void save(final Event event) {
        // Returns at once; the order runs later on the worker thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(event);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void execute(Event event) throws InterruptedException {
        // Blocks the worker, and with it every later order, until the database is open.
        SQLiteDatabase db = DbInitializer.getInstance().awaitDatabase();
        if (event.type == DbOrderType.ALYDBOrderTypeQuery) {
            List<ContentValues> rows = new ArrayList<>();
            // try-with-resources closes the cursor even if copying a row fails.
            try (Cursor cursor = db.rawQuery(event.sql, null)) {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    // Copies every column of the row, so the reader receives full rows, including
                    // id.
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    rows.add(row);
                }
            }
            // Called on the worker thread, after all rows are read.
            event.reader.accept(rows);
            return;
        }
        // A null args array is run as a statement with no bound values.
        db.execSQL(event.sql, event.args == null ? new Object[0] : event.args);
        // Only inserts notify the sink, and only after the row has been written.
        if (event.type == DbOrderType.ALYDBOrderTypeInsert) {
            EventSink sink = sinks.get(event.table);
            if (sink != null) {
                sink.flushThrottled(event.table);
            }
        }
    }
}
