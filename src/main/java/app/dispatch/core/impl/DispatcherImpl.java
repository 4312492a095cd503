/*
 * Drives uploads as a loop. flush loads up to one batch of waiting rows through storage, upload
 * marks them as sending and posts them, and a success triggers the next flush until a load comes
 * back empty. The uploading and flushAgain flags, guarded by this object's lock, keep one batch in
 * flight and remember flushes asked for meanwhile. With 120 waiting rows and batches of 50,
 * uploads of 50, 50 and 20 run, then an empty load ends the loop.
 */
package app.dispatch.core.impl;

import android.content.ContentValues;

import app.dispatch.Dispatcher;
import app.dispatch.SdkCallback;
import app.net.request.EventPoster;
import app.net.request.ResponseListener;
import app.storage.event.EventName;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Uploads waiting events in batches, one upload at a time, while a user id is known and the
 * network is up. Rows the server took are deleted; the others go back to waiting.
 */
public class DispatcherImpl implements Dispatcher {

    /**
     * Null until register is called; flush returns without doing anything until then.
     */
    private SdkCallback callback;
    private boolean uploading;
    /**
     * Set when flush is called during an upload; finish runs one more flush for it.
     */
    private boolean flushAgain;

    @Override
    public void register(SdkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void resume() {
        flush();
    }

    /**
     * A flush asked for during an upload runs once that upload ends.
     */
    @Override
    public synchronized void flush() {
        if (callback == null || !callback.hasUserId() || !callback.isNetworkAvailable()) {
            return;
        }
        if (uploading) {
            flushAgain = true;
            return;
        }
        // Set before the load is queued, so a flush that arrives while storage is still reading
        // also defers.
        uploading = true;
        flushAgain = false;
        // The reader runs on storage's worker thread after the query, so upload and the post start
        // from there.
        callback.trackEvent(EventName.LOAD_EVENTS, new Consumer<List<ContentValues>>() {
            @Override
            public void accept(List<ContentValues> rows) {
                upload(rows);
            }
        });
    }

    /**
     * Called from network callbacks. The nested flush takes the same lock again, which Java's
     * reentrant monitors allow.
     */
    private synchronized void finish(boolean next) {
        uploading = false;
        // After a failure the loop stops unless a flush was asked for meanwhile; the failed rows
        // then wait for the next flush.
        if (next || flushAgain) {
            flush();
        }
    }

    private void upload(List<ContentValues> rows) {
        // Nothing is waiting, so the loop ends here, still honouring a pending flushAgain.
        if (rows.isEmpty()) {
            finish(false);
            return;
        }
        // Never empty here, so the id lists handed to storage always hold at least one id.
        final List<Long> ids = new ArrayList<>();
        for (ContentValues row : rows) {
            ids.add(row.getAsLong("id"));
        }
        // Storage runs orders in save order, so the rows are marked as sending before the later
        // sent or failed order for the same ids.
        callback.trackEvent(EventName.EVENTS_SENDING, ids);
        EventPoster poster = new EventPoster(rows);
        poster.setListener(new ResponseListener() {
            @Override
            public void onResponse(String response, int code) {
                callback.trackEvent(EventName.EVENTS_SENT, ids);
                // the next batch, while rows wait
                finish(true);
            }

            @Override
            public void onError(String errorMsg, int code) {
                // The rows go back to waiting with their failtime raised, as EventBuilder's
                // default branch does.
                callback.trackEvent(EventName.EVENTS_FAILED, ids);
                finish(false);
            }
        });
        poster.start();
    }
}
