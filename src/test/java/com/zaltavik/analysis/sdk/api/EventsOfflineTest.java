/*
 * Checks that an event logged while the server is unreachable stays in the events table marked as
 * failed, and that it and later events are sent and the table emptied once a server answers on the
 * same port.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;
import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class EventsOfflineTest {

    @Test
    public void eventsWaitInTheTableWhileTheServerIsDown() throws Exception {
        AnalyticsServer server = startSdk();
        int port = server.port();
        server.stop();
        ALYSDKApi.logEvent("while_down", "kept");
        // The database file name includes the process name, so this opens the same per-process
        // file the SDK uses.
        String path = context().getDatabasePath(ConfigKeys.DB_NAME_PREFIX + Application.getProcessName() + ".db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // The rows the test treats as waiting: this key, sendState '1' and a failtime above zero.
        String waiting = "eventKey='while_down' AND sendState='1' AND failtime>0";
        // Polls every 50 ms, up to 300 times or about 15 seconds, because the send and its failure
        // happen on the SDK's own thread.
        for (int i = 0; i < 300 && DatabaseUtils.queryNumEntries(db, ConfigKeys.TABLE_EVENTS, waiting) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, ConfigKeys.TABLE_EVENTS, waiting));

        // The old port is reused because the SDK still points at the address set when the first
        // server started.
        server = startServer(port);
        // A fresh event after the restart; the waiting one must arrive as well, not only this one.
        ALYSDKApi.logEvent("once_up", "sent");
        awaitLine(server, "event while_down=kept");
        awaitLine(server, "event once_up=sent");
        // An empty table shows that sent rows are deleted, not just marked.
        for (int i = 0; i < 300 && DatabaseUtils.queryNumEntries(db, ConfigKeys.TABLE_EVENTS) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, ConfigKeys.TABLE_EVENTS));
        db.close();
    }
}
