/*
 * Holds one constant, so any non-null level on an event equals it.
 */
package app.tracking;

/**
 * Priority of a logged event, stored with it.
 */
public enum EventLevel {
    ALYEventLevel_High_Prority
}
