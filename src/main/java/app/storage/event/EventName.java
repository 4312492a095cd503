package app.storage.event;

/**
 * The orders the dispatcher hands to storage.
 */
public enum EventName {
    /** data: a Consumer of the waiting rows, oldest first */
    LOAD_EVENTS,
    /** data: the ids of the rows being uploaded */
    EVENTS_SENDING,
    /** data: the ids of the rows the server took */
    EVENTS_SENT,
    /** data: the ids of the rows the server did not take */
    EVENTS_FAILED
}
