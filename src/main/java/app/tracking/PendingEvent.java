/*
 * Public fields with no checks or defaults: unset strings and level stay null, numbers zero.
 */
package app.tracking;

/**
 * An event as the app logged it, before it is stored.
 */
public class PendingEvent {
    public String key;
    public int valueType;
    public EventLevel level;
    /** Encoded for the wire; null for a key-only event. */
    public String value;
    public long time;
    public String deviceId;
}
