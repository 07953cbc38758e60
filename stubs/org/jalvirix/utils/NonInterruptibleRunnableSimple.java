// Stand-in for the maker's utility library: runs a job that an interrupt of the caller cannot abort halfway.
package org.jalvirix.utils;

public abstract class NonInterruptibleRunnableSimple {
    protected abstract void execute() throws InterruptedException;

    public void startAndWait() {
        NonInterruptibleRunnable.runAndWait(new NonInterruptibleRunnable.Job() {
            @Override
            public Object call() throws Throwable {
                execute();
                return null;
            }
        });
    }
}
