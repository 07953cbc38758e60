// Stand-in for the maker's utility library: runs a job with a result that an interrupt of the caller cannot abort halfway.
package org.jalvirix.utils;

public abstract class NonInterruptibleRunnableReturn<T> {
    protected abstract T execute() throws InterruptedException;

    @SuppressWarnings("unchecked")
    public T startAndWait() {
        return (T) NonInterruptibleRunnable.runAndWait(new NonInterruptibleRunnable.Job() {
            @Override
            public Object call() throws Throwable {
                return execute();
            }
        });
    }
}
