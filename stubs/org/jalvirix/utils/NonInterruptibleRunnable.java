// Stand-in for the maker's utility library: runs a job with a result that an interrupt of the caller cannot abort halfway.
package org.jalvirix.utils;

import org.jalvirix.exceptions.WTFException;

public abstract class NonInterruptibleRunnable<T, E extends Exception> {
    public abstract T run() throws E, InterruptedException;

    @SuppressWarnings("unchecked")
    public T startAndWait() throws E {
        return (T) runAndWait(new Job() {
            @Override
            public Object call() throws Throwable {
                return NonInterruptibleRunnable.this.run();
            }
        });
    }

    static interface Job {
        Object call() throws Throwable;
    }

    /**
     * Runs the job on its own thread and waits for it, ignoring interrupts of the waiting thread
     * (its interrupt flag is set again afterwards). Whatever the job throws is rethrown here.
     */
    static Object runAndWait(final Job job) {
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final Thread caller = Thread.currentThread();
        final Thread worker = new Thread(caller.getName() + ":NonInterruptible") {
            @Override
            public void run() {
                try {
                    result[0] = job.call();
                } catch (final Throwable e) {
                    error[0] = e;
                }
            }
        };
        worker.setContextClassLoader(caller.getContextClassLoader());
        worker.start();
        boolean interrupted = false;
        while (true) {
            try {
                worker.join();
                break;
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            caller.interrupt();
        }
        if (error[0] instanceof InterruptedException) {
            // nobody interrupts the private worker thread
            throw new WTFException(error[0]);
        }
        if (error[0] != null) {
            NonInterruptibleRunnable.<RuntimeException> sneakyThrow(error[0]);
        }
        return result[0];
    }

    /** Rethrows the job's checked exception E unchanged (declared by the public startAndWait). */
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> void sneakyThrow(final Throwable e) throws X {
        throw (X) e;
    }
}
