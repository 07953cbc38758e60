package org.fenreto.update.gui;

import javax.swing.ImageIcon;

import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.updatev2.UpdateCallbackInterface;

/**
 * What every update screen shares: the poll thread and passing text, progress and icon on to the
 * handler, so a running application can mirror the updater's state.
 */
public abstract class AbstractUpdateGuiWrapper implements UIInterface {

    /**
     * In ms, slept after each callback, so the period is the callback's own time plus 300.
     */
    public static final long      POLL_INTERVAL = 300;

    protected final UpdateManager um;
    private final Object          pollLock      = new Object();
    private Thread                poller;

    public AbstractUpdateGuiWrapper(final UpdateManager um) {
        this.um = um;
    }

    @Override
    public void startPoll(final PollCallback cb) {
        synchronized (pollLock) {
            // Stopping first, under the lock, leaves at most one poll thread, even when two
            // callers start polls at once.
            stopPoll();
            final Thread th = new PollThread(cb);
            poller = th;
            th.start();
        }
    }

    private class PollThread extends Thread {
        private final PollCallback cb;

        private PollThread(final PollCallback cb) {
            super("UpdateGuiPoll");
            this.cb = cb;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                synchronized (pollLock) {
                    // A replaced thread ends at its next check; the interrupt only cuts its sleep
                    // short.
                    if (poller != this) return;
                }
                try {
                    cb.run();
                } catch (Throwable e) {
                    um.getLogger().log(e);
                }
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // The interrupt from stopPoll ends the thread without a further callback.
                    return;
                }
            }
        }
    }

    @Override
    public void stopPoll() {
        synchronized (pollLock) {
            if (poller != null) {
                poller.interrupt();
                poller = null;
            }
        }
    }

    /**
     * A poll run that is still busy while stopPoll is called must not overwrite what the caller
     * shows next, so its changes are dropped. Checked and shown under the poll lock, so a change is
     * either queued before stopPoll returns or never.
     */
    private boolean isStale() {
        final Thread th = Thread.currentThread();
        // A call from any thread other than a poll thread is never stale.
        return th instanceof PollThread && poller != th;
    }

    @Override
    public void setText(final String text) {
        synchronized (pollLock) {
            if (isStale()) return;
            showText(text);
        }
        // The handler runs outside the lock, so a slow handler does not hold up stopPoll or the
        // poll thread.
        final UpdateCallbackInterface h = um.getHandler();
        // null while UpdateManager's constructor has not yet installed its default handler
        if (h != null) h.updateGuiText(text);
    }

    @Override
    public void setProgress(final double progress) {
        synchronized (pollLock) {
            if (isStale()) return;
            showProgress(progress);
        }
        final UpdateCallbackInterface h = um.getHandler();
        if (h != null) h.updateGuiProgress(progress);
    }

    @Override
    public void setIcon(final ImageIcon icon) {
        synchronized (pollLock) {
            if (isStale()) return;
            showIcon(icon);
        }
        final UpdateCallbackInterface h = um.getHandler();
        if (h != null) h.updateGuiIcon(icon);
    }

    protected abstract void showText(String text);

    protected abstract void showProgress(double progress);

    protected abstract void showIcon(ImageIcon icon);
}
