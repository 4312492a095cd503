/*
 * Notified by SqlStorage after an insert; the tag passed is the name of the table the row went
 * into.
 */
package app.storage.callback;

/**
 * Told by storage after an insert into a table it subscribed to.
 */
public interface EventSink {
    void flushThrottled(String tag);
}
