/*
 * Subclasses put their work in runit, and run catches every Throwable into failure so it never
 * escapes the thread uncaught. The caller must start the thread before calling waitForIt: on a
 * thread that was never started, join returns at once and failure is still null, which reads as
 * success.
 */
package org.fenreto.update;

import java.io.IOException;
import java.net.URISyntaxException;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.TransportException;

/**
 * Runs a step of the self-updater on its own thread. waitForIt joins it and rethrows its failure
 * in the caller, so both sides of the loop fail the same way.
 */
public abstract class SelfRunner extends Thread {

    /**
     * Volatile: written by the runner, read by the waiting thread after join. Null means success.
     */
    private volatile Throwable failure;

    public SelfRunner(String name) {
        super(name);
        // A daemon thread, so a runner still working does not keep the JVM alive at exit.
        setDaemon(true);
    }

    public abstract void runit() throws InterruptedException, IOException, TransportException, PackageCreateException, InstallException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException;

    @Override
    public void run() {
        try {
            runit();
        } catch (Throwable e) {
            failure = e;
        }
    }

    public void waitForIt() throws InterruptedException, IOException, TransportException, PackageCreateException, InstallException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        try {
            join();
        } catch (InterruptedException e) {
            // the caller gives up, so the runner must not go on alone
            interrupt();
            // The interrupt is passed on to the runner, but whether it stops depends on runit
            // reacting to interruption.
            throw e;
        }
        final Throwable e = failure;
        if (e == null) return;
        // Each type declared by runit is rethrown as itself, so callers catch the same types as if
        // runit had run in their own thread. The checks run in this order and the first matching
        // type wins.
        if (e instanceof InterruptedException) throw (InterruptedException) e;
        if (e instanceof IOException) throw (IOException) e;
        if (e instanceof TransportException) throw (TransportException) e;
        if (e instanceof PackageCreateException) throw (PackageCreateException) e;
        if (e instanceof InstallException) throw (InstallException) e;
        if (e instanceof URISyntaxException) throw (URISyntaxException) e;
        if (e instanceof ServerLockedException) throw (ServerLockedException) e;
        if (e instanceof LastChanceException) throw (LastChanceException) e;
        if (e instanceof ProxySelectorException) throw (ProxySelectorException) e;
        if (e instanceof RuntimeException) throw (RuntimeException) e;
        if (e instanceof Error) throw (Error) e;
        // Only checked throwables that runit does not declare reach this line, and they are
        // wrapped with the original as the cause.
        throw new RuntimeException(e);
    }
}
