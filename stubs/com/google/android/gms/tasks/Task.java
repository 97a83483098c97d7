// Stand-in for Google Play services tasks (Task): a finished task, successful when it holds a result.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        if (result == null) {
            // The library throws RuntimeExecutionException here.
            throw new IllegalStateException("The task failed");
        }
        return result;
    }
}
