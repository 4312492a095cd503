/*
 * Runs orders against the event database one at a time, in the order they were saved, and lets one
 * sink per table hear about inserts.
 */
package app.storage.db;

import android.content.Context;

import app.storage.callback.EventSink;
import app.storage.event.Event;

/**
 * Runs orders against the event database, one at a time, in the order they were saved.
 */
public interface Storage {
    void open(Context context, String name, int version);

    void subscribe(String table, EventSink sink);

    void save(Event event);
}
