// Stand-in for the maker's utility library: error dialog with message, stack trace and extra details.
package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jalvirix.utils.Exceptions;

public class ExceptionDialog {
    private final int       flags;
    private final String    title;
    private final String    message;
    private final Throwable exception;
    private final String    okOption;
    private final String    cancelOption;
    private boolean         expanded;
    private String          more;

    public ExceptionDialog(final int flags, final String title, final String message, final Throwable exception, final String okOption, final String cancelOption) {
        this.flags = flags;
        this.title = title;
        this.message = message;
        this.exception = exception;
        this.okOption = okOption;
        this.cancelOption = cancelOption;
    }

    /** Whether the details are shown at once. */
    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    /** Extra details shown below the stack trace. */
    public void setMore(final String more) {
        this.more = more;
    }

    /** The window the dialog is placed over; null = none. Subclasses choose. */
    protected Window getDesiredRootFrame() {
        return null;
    }

    /** Builds and shows the modal dialog on the event thread; returns the JOptionPane answer. */
    int show() {
        final StringBuilder details = new StringBuilder();
        if (exception != null) {
            details.append(Exceptions.getStackTrace(exception));
        }
        if (more != null) {
            details.append("\r\n").append(more);
        }
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel("<html>" + String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;").replace("\r\n", "<br>").replace("\n", "<br>") + "</html>"), BorderLayout.NORTH);
        final JTextArea area = new JTextArea(details.toString());
        area.setEditable(false);
        final JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(600, expanded ? 300 : 120));
        panel.add(scroll, BorderLayout.CENTER);
        final String ok = okOption == null ? "OK" : okOption;
        final Object[] options = (flags & Dialog.BUTTONS_HIDE_CANCEL) != 0 ? new Object[] { ok } : new Object[] { ok, cancelOption == null ? "Cancel" : cancelOption };
        return JOptionPane.showOptionDialog(getDesiredRootFrame(), panel, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, ok);
    }
}
