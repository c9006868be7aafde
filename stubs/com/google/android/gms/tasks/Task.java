// Stand-in for Google Play services Tasks (not served by any registry): a finished result or failure, with listeners called on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Result of an asynchronous operation; completes once, then calls its listeners on the main thread. */
public class Task<TResult> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        boolean done;
        synchronized (this) {
            done = complete;
            if (!done) {
                listeners.add(listener);
            }
        }
        if (done) {
            handler.post(() -> listener.onComplete(this));
        }
        return this;
    }

    /** Completes the task with a result; ignored if already complete. */
    public void setResult(TResult value) {
        finish(value, null);
    }

    /** Completes the task with a failure; ignored if already complete. */
    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> pending;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            result = value;
            exception = e;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> l : pending) {
            handler.post(() -> l.onComplete(this));
        }
    }
}
