// Stand-in for Google Play services' TaskCompletionSource (com.google.android.gms.tasks): a Task its maker completes.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> mTask = new Task<>();

    public Task<T> getTask() {
        return mTask;
    }

    public void setResult(T result) {
        mTask.setResult(result);
    }
}
