// Stand-in for the maker's utility library: headless confirm prompt on stdout/stdin.
package org.jalvirix.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

public class ConsoleDialog {
    private static BufferedReader READER;
    private final String          title;
    private final PrintStream     out = System.out;

    public ConsoleDialog(final String title) {
        this.title = title;
    }

    private static synchronized BufferedReader reader() {
        if (READER == null) {
            READER = new BufferedReader(new InputStreamReader(System.in));
        }
        return READER;
    }

    public void start() {
        out.println("|---------------------------" + title + "---------------------------");
    }

    public void printLines(final String text) {
        for (final String line : text.split("\r?\n")) {
            out.println("| " + line);
        }
    }

    /**
     * Asks until the answer is the yes or no label (or its first letter, or y/n). Yes returns
     * true; no throws DialogCanceledException; end of input throws DialogClosedException.
     */
    public boolean waitYesOrNo(final int flags, final String yes, final String no) throws DialogCanceledException, DialogClosedException {
        while (true) {
            out.print("| Enter " + yes + " or " + no + ": ");
            out.flush();
            final String line;
            try {
                line = reader().readLine();
            } catch (final IOException e) {
                throw new DialogClosedException(e.getMessage());
            }
            if (line == null) {
                throw new DialogClosedException("end of input");
            }
            final String a = line.trim();
            if (a.equalsIgnoreCase(yes) || a.equalsIgnoreCase("y") || a.equalsIgnoreCase(yes.substring(0, 1))) {
                return true;
            }
            if (a.equalsIgnoreCase(no) || a.equalsIgnoreCase("n") || a.equalsIgnoreCase(no.substring(0, 1))) {
                throw new DialogCanceledException();
            }
        }
    }

    public void end() {
        out.println("|---------------------------------------------------------------");
    }
}
