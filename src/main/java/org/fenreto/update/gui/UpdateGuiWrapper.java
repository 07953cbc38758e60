/*
 * Keeps one UpdateGui and forwards every screen change to it on the Swing event thread. The window
 * is built on that thread while the constructor waits, so gui is set before any other method runs.
 * Later changes go through onEDT, which queues them without waiting, so an update thread never
 * blocks on the window. getWindow and isVisible read the frame directly from the calling thread.
 */
package org.fenreto.update.gui;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ImageIcon;

import org.fenreto.update.UpdateManager;
import org.fenreto.updatev2.UpdateCallbackInterface;

/**
 * The normal updater window. UpdateManager calls from its update threads; every change of the
 * window is handed to the event thread.
 */
public class UpdateGuiWrapper extends AbstractUpdateGuiWrapper {

    private final UpdateGui gui;

    public UpdateGuiWrapper(final UpdateManager um) {
        this(um, false);
    }

    protected UpdateGuiWrapper(final UpdateManager um, final boolean bubble) {
        super(um);
        gui = callOnEDT(new Callable<UpdateGui>() {
            @Override
            public UpdateGui call() {
                return new UpdateGui(um, bubble);
            }
        });
    }

    /**
     * Runs c on the event thread and waits for it. An interrupt of the caller does not abandon the
     * window half made; it is kept for the caller.
     */
    private static <T> T callOnEDT(final Callable<T> c) {
        final FutureTask<T> task = new FutureTask<T>(c);
        // On the event thread itself, queuing the task and then waiting for it would block that
        // thread forever, so the task runs inline instead.
        if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            EventQueue.invokeLater(task);
        }
        boolean interrupted = false;
        try {
            // get is retried after an interrupt until the window exists; the interrupt is
            // remembered and set again in the finally, so the caller still sees it.
            while (true) {
                try {
                    return task.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    // A failure while building the window reaches the caller unchecked, carrying
                    // the original cause.
                    throw new RuntimeException(e.getCause());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs r on the event thread: at once when already there, else queued, so the changes keep the
     * order in which they were made.
     */
    protected static void onEDT(final Runnable r) {
        // Unlike callOnEDT it does not wait, so a change made from an update thread may still be
        // pending when this returns.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    @Override
    protected void showText(final String text) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setText(text);
            }
        });
    }

    @Override
    protected void showProgress(final double progress) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setProgress(progress);
            }
        });
    }

    @Override
    protected void showIcon(final ImageIcon icon) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setIcon(icon);
            }
        });
    }

    @Override
    public void setCancelText(final String text) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setCancelText(text);
            }
        });
    }

    @Override
    public void onHead() {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.onHead();
            }
        });
    }

    @Override
    public Window getWindow() {
        return gui;
    }

    @Override
    public boolean isVisible() {
        // Reads the frame's state at once, so a setVisible still queued on the event thread is not
        // reflected yet.
        return gui.isVisible();
    }

    @Override
    public void setVisible(final boolean b) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                // Placing happens only when the window turns visible, so a window already shown
                // keeps its position, even after repeated setVisible(true).
                if (b && !gui.isVisible()) {
                    // The handler may be null, and so may its locator; place then centres the
                    // window, or puts the bubble in the lower right corner.
                    final UpdateCallbackInterface h = um.getHandler();
                    gui.place(h == null ? null : h.getGuiLocator());
                }
                gui.setVisible(b);
            }
        });
    }

    @Override
    public void toFront() {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.toFront();
            }
        });
    }

    @Override
    public void setExtendedState(final int state) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setExtendedState(state);
            }
        });
    }

    @Override
    public void setAlwaysOnTop(final boolean b) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                gui.setAlwaysOnTop(b);
            }
        });
    }
}
