/*
 * One storage order: the SQL text, its positional values and, depending on type, the table to
 * report an insert for or the reader that receives query rows.
 */
package app.storage.event;

import android.content.ContentValues;

import java.util.List;
import java.util.function.Consumer;

/**
 * One order for storage: its SQL with the values bound to it.
 */
public class Event {
    public final DbOrderType type;
    public final String sql;
    /**
     * One value per ? in sql, in order; null means the statement has no placeholders.
     */
    public final Object[] args;
    /** For inserts: the table, whose subscriber is told after the insert. */
    public String table;
    /** For queries: gets the rows read. */
    public Consumer<List<ContentValues>> reader;

    public Event(DbOrderType type, String sql, Object[] args) {
        this.type = type;
        this.sql = sql;
        this.args = args;
    }
}
