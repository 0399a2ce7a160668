/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A value computed elsewhere; listeners added without an executor run on the main thread. */
public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successes = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!done) successes.add(listener);
        else if (error == null) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!done) failures.add(listener);
        else if (error != null) main.post(() -> listener.onFailure(error));
        return this;
    }

    /** Called by the stand-in with the value, or with the error that stopped it. */
    public synchronized void finish(T value, Exception failure) {
        done = true;
        result = value;
        error = failure;
        for (OnSuccessListener<? super T> listener : successes) {
            if (failure == null) main.post(() -> listener.onSuccess(value));
        }
        for (OnFailureListener listener : failures) {
            if (failure != null) main.post(() -> listener.onFailure(failure));
        }
        successes.clear();
        failures.clear();
    }
}
