// Stand-in for Google Play services' Task (com.google.android.gms.tasks): an asynchronous result that
// completes once, with the value or the failure it is given, and tells its listeners then.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    /** Completes the task with a value; a task completes only once. */
    public void setResult(T value) {
        complete(value, null);
    }

    /** Fails the task; a task completes only once. */
    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(T value, Exception e) {
        List<OnCompleteListener<T>> told;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            told = new ArrayList<>(listeners);
            listeners.clear();
        }
        // Listeners run on the thread that completes the task, or at once on the caller's thread
        // when it is already complete; Play services runs them on the main thread.
        for (OnCompleteListener<T> l : told) {
            l.onComplete(this);
        }
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(t -> {
            if (t.isSuccessful()) listener.onSuccess(t.getResult());
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(t -> {
            if (!t.isSuccessful()) listener.onFailure(t.getException());
        });
    }

    /** A task that completes as the task the continuation gives, once this one completes; fails if the continuation throws. */
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        Task<R> next = new Task<>();
        addOnCompleteListener(t -> {
            Task<R> then;
            try {
                then = continuation.then(t);
            } catch (Exception e) {
                next.setException(e);
                return;
            }
            then.addOnCompleteListener(r -> next.complete(r.result, r.exception));
        });
        return next;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public boolean isCanceled() {
        // Never canceled in this stub; Play services tasks can be canceled.
        return false;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        // A failed task gives null here; Play services' getResult throws RuntimeExecutionException
        // for a failed task.
        return result;
    }

    /** The failure of a failed task, else null. */
    public synchronized Exception getException() {
        return exception;
    }
}
