/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that arrives later; the callback runs on the main thread. */
public class PendingResult<R extends Result> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) deliver();
    }

    /** Called by the stand-in when the outcome is known. */
    public synchronized void complete(R value) {
        result = value;
        if (callback != null) deliver();
    }

    private void deliver() {
        ResultCallback<? super R> target = callback;
        R value = result;
        callback = null;
        main.post(() -> target.onResult(value));
    }
}
