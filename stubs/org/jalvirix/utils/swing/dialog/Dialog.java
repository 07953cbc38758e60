// Stand-in for the maker's utility library: modal Swing dialogs over JOptionPane.
package org.jalvirix.utils.swing.dialog;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Dialog {
    /** Icon key for AWUTheme.getIcon. */
    public static final String ICON_ERROR          = "dialog/error";
    /** Flag: show only the OK button. */
    public static final int    BUTTONS_HIDE_CANCEL = 1 << 4;

    private static final Dialog INSTANCE = new Dialog();

    public static Dialog getInstance() {
        return INSTANCE;
    }

    private LAFManagerInterface lafManager;
    private boolean             lafDone;

    private Dialog() {
    }

    public void setLafManager(final LAFManagerInterface lafManager) {
        this.lafManager = lafManager;
    }

    synchronized void initLaf() {
        if (!lafDone && lafManager != null) {
            lafDone = true;
            lafManager.init();
        }
    }

    /**
     * OK returns 0; cancel throws DialogCanceledException; closing the window (or no screen)
     * throws DialogClosedException. null option labels mean "OK"/"Cancel".
     */
    public int showConfirmDialog(final int flags, final String title, final String message, final Icon icon, final String okOption, final String cancelOption) throws DialogClosedException, DialogCanceledException {
        final String ok = okOption == null ? "OK" : okOption;
        final String cancel = cancelOption == null ? "Cancel" : cancelOption;
        final Object[] options = (flags & BUTTONS_HIDE_CANCEL) != 0 ? new Object[] { ok } : new Object[] { ok, cancel };
        final int ret = runInEDT(new Answer() {
            @Override
            public int show() {
                return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, ok);
            }
        });
        return evaluate(ret);
    }

    /** Shows the exception dialog; same answers as showConfirmDialog. */
    public int showDialog(final ExceptionDialog dialog) throws DialogClosedException, DialogCanceledException {
        return evaluate(runInEDT(new Answer() {
            @Override
            public int show() {
                return dialog.show();
            }
        }));
    }

    private static int evaluate(final int ret) throws DialogClosedException, DialogCanceledException {
        if (ret == JOptionPane.CLOSED_OPTION) {
            throw new DialogClosedException();
        } else if (ret != 0) {
            throw new DialogCanceledException();
        }
        return ret;
    }

    static interface Answer {
        int show();
    }

    private int runInEDT(final Answer a) throws DialogClosedException {
        if (GraphicsEnvironment.isHeadless()) {
            throw new DialogClosedException("headless");
        }
        initLaf();
        if (SwingUtilities.isEventDispatchThread()) {
            return a.show();
        }
        final int[] ret = new int[] { JOptionPane.CLOSED_OPTION };
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    ret[0] = a.show();
                }
            });
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DialogClosedException("interrupted");
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        return ret[0];
    }
}
