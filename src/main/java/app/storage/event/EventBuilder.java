/*
 * Turns the dispatcher's EventName orders into SQL for the events table. Rows move from waiting to
 * sending and are then either deleted or set back to waiting, so each row is in at most one batch
 * at a time.
 */
package app.storage.event;

import android.content.ContentValues;
import android.text.TextUtils;

import app.config.ConfigKeys;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class EventBuilder {

    /** Rows uploaded in one batch. */
    private static final int BATCH_SIZE = 50;

    /**
     * An order with no bound values, for SQL that is complete as given.
     */
    public static Event buildSql(String sql, DbOrderType type) {
        return new Event(type, sql, null);
    }

    /**
     * Waiting rows have sendState '1'; rows being uploaded '2'. A failed row goes back to waiting
     * with its failtime raised.
     */
    @SuppressWarnings("unchecked")
    public static Event buildEvent(EventName eventName, Object data) {
        String table = ConfigKeys.TABLE_EVENTS;
        switch (eventName) {
            case LOAD_EVENTS:
                // The oldest waiting rows by id, at most BATCH_SIZE of them; rows marked as
                // sending are skipped.
                Event load = new Event(DbOrderType.ALYDBOrderTypeQuery,
                        "SELECT * FROM " + table + " WHERE sendState='1' ORDER BY id LIMIT " + BATCH_SIZE, null);
                // The caller must pass a Consumer here, or the cast fails when storage calls the
                // reader.
                load.reader = (Consumer<List<ContentValues>>) data;
                return load;
            case EVENTS_SENDING:
                return byIds("UPDATE " + table + " SET sendState='2'", (List<Long>) data);
            case EVENTS_SENT:
                // Deleting is how a sent row leaves the table.
                return byIds("DELETE FROM " + table, (List<Long>) data);
            default:
                // Reached by EVENTS_FAILED: the rows wait again and failtime counts the failure.
                return byIds("UPDATE " + table + " SET sendState='1',failtime=failtime+1", (List<Long>) data);
        }
    }

    private static Event byIds(String sql, List<Long> ids) {
        // Three ids give "?,?,?", and the statement ends in "WHERE id IN (?,?,?)".
        String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        // Typed as an update even for DELETE; SqlStorage runs it the same way and notifies no
        // sink.
        return new Event(DbOrderType.ALYDBOrderTypeUpdate, sql + " WHERE id IN (" + marks + ")", ids.toArray());
    }
}
