/*
 * Makes pending events stamped with the current time, encodes values as Base64 of their UTF-8
 * text, and turns a pending event into an insert for the events table. The insert names the table,
 * so SqlStorage notifies that table's sink once the row is written.
 */
package app.tracking;

import android.util.Base64;

import app.config.ConfigKeys;
import app.storage.event.DbOrderType;
import app.storage.event.Event;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Makes pending events, encodes their values for the wire (Base64 of the UTF-8 text) and turns
 * them into inserts.
 */
public class EventConverter {

    public static PendingEvent createEvent(String key, int valueType, EventLevel level, String value) {
        PendingEvent event = new PendingEvent();
        event.key = key;
        event.valueType = valueType;
        event.level = level;
        event.value = value;
        // The time of creation, in milliseconds since the epoch, not the time of the insert or the
        // upload.
        event.time = System.currentTimeMillis();
        return event;
    }

    public static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line, so it cannot break the tab-separated upload line.
        // For example, "hi" gives "aGk=".
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The list as a JSON array of objects, encoded; null for a null list.
     */
    public static String encodeList(List<Map<String, String>> list) {
        if (list == null) {
            return null;
        }
        // Each map becomes a JSON object: a list holding {sku=gold} gives [{"sku":"gold"}] before
        // encoding.
        return encodeValue(new JSONArray(list).toString());
    }

    public static Event convert(PendingEvent pending) {
        // sendState and failtime are left to their column defaults, so a new row starts as waiting
        // ('1') with failtime 0.
        String sql = "INSERT INTO " + ConfigKeys.TABLE_EVENTS + " (eventKey,valueType,level,value,deviceId,time) VALUES (?,?,?,?,?,?)";
        Event event = new Event(DbOrderType.ALYDBOrderTypeInsert, sql, new Object[]{pending.key, pending.valueType,
                pending.level.name(), pending.value, pending.deviceId, pending.time});
        // Setting the table is what makes SqlStorage notify the events sink after this insert.
        event.table = ConfigKeys.TABLE_EVENTS;
        return event;
    }
}
