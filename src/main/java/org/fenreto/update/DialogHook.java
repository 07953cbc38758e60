/*
 * Static entry points for the updater's confirm, exception and error dialogs. Each one logs first
 * and then checks Application.isHeadless. Headless runs print to a ConsoleDialog and, for a
 * confirmation, read a yes or no answer there. Otherwise the shared Swing Dialog instance is used.
 */
package org.fenreto.update;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Icon;

import org.fenreto.logging.LogController;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;

/**
 * The updater's dialogs in one place: Swing dialogs, or the console when headless.
 */
public class DialogHook {

    /**
     * Built when the class loads, which opens this class's log file under logs through
     * LogController.
     */
    private static final LogSource LOGGER = LogController.getInstance().getLogger(DialogHook.class.getName());

    /**
     * Returns when the user confirmed; closing or cancelling throws.
     */
    public static void showConfirmDialog(final int flags, final String title, final String message, final Icon icon, final String okText, final String cancelText) throws DialogClosedException, DialogCanceledException {
        LOGGER.info(title + ": " + message);
        if (Application.isHeadless()) {
            final ConsoleDialog cd = new ConsoleDialog(title);
            cd.start();
            try {
                cd.printLines(message);
                // a null label means the dialog's default answer, as in the Swing dialog
                cd.waitYesOrNo(flags, okText == null ? "ok" : okText, cancelText == null ? "cancel" : cancelText);
            } finally {
                // In finally, so the console dialog is closed even when waiting for the answer
                // throws.
                cd.end();
            }
        } else {
            Dialog.getInstance().showConfirmDialog(flags, title, message, icon, okText, cancelText);
        }
    }

    public static void showExceptionDialog(final int flags, final String title, final String message, final Throwable t) {
        // The stack trace is logged before anything is shown, so headless and GUI runs both keep
        // it in the log.
        LOGGER.log(t);
        if (Application.isHeadless()) {
            final StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // The message and the printed stack trace are joined with CRLF and written to the
            // console. Nothing is asked.
            printToConsole(title, message + "\r\n" + sw);
            return;
        }
        try {
            Dialog.getInstance().showDialog(new ExceptionDialog(flags, title, message, t, null, null));
        } catch (DialogNoAnswerException e) {
            LOGGER.log(e);
        }
    }

    public static void showErrorDialog(final int flags, final String title, final String message) {
        LOGGER.severe(title + ": " + message);
        if (Application.isHeadless()) {
            printToConsole(title, message);
            return;
        }
        try {
            // an error has nothing to cancel: OK only
            Dialog.getInstance().showConfirmDialog(flags | Dialog.BUTTONS_HIDE_CANCEL, title, message, AWUTheme.I().getIcon(Dialog.ICON_ERROR, 32), null, null);
        } catch (DialogNoAnswerException e) {
            // an error needs no answer
        }
    }

    /**
     * Shared by the headless error and exception paths. It opens a console dialog, prints the
     * text, and closes the dialog even if printing throws.
     */
    private static void printToConsole(final String title, final String text) {
        final ConsoleDialog cd = new ConsoleDialog(title);
        cd.start();
        try {
            cd.printLines(text);
        } finally {
            cd.end();
        }
    }
}
