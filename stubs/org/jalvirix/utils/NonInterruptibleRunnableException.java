// Stand-in for the maker's utility library: runs a job that may throw E; an interrupt of the caller cannot abort it halfway.
package org.jalvirix.utils;

public abstract class NonInterruptibleRunnableException<E extends Exception> {
    protected abstract void execute() throws E, InterruptedException;

    public void startAndWait() throws E {
        NonInterruptibleRunnable.runAndWait(new NonInterruptibleRunnable.Job() {
            @Override
            public Object call() throws Throwable {
                execute();
                return null;
            }
        });
    }
}
