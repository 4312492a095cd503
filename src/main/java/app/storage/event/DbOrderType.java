/*
 * The kinds of storage order. SqlStorage reads rows for Query and runs the SQL for every other
 * kind, notifying subscribers only after Insert.
 */
package app.storage.event;

/**
 * What an order does to the database.
 */
public enum DbOrderType {
    ALYDBOrderTypeInsert,
    ALYDBOrderTypeQuery,
    ALYDBOrderTypeUpdate,
    ALYDBOrderTypeResetSendState
}
