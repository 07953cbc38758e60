// Stand-in for the host application that the launcher starts (the main program, not rebuilt
// here): it "runs" by keeping a thread alive, shows a plain window unless headless, and prints
// the arguments a second start hands over.
package org.fenreto.launcher;

import java.awt.Frame;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.fenreto.update.launcher.ClassLoaderExtension;
import org.fenreto.update.launcher.singleinstance.SingleInstanceController;
import org.jalvirix.utils.Application;

public class StandaloneLauncher {

    private static JFrame frame;

    /**
     * The host builds its class loader with the extension named by "classloader_00000000". This
     * stand-in runs in the launcher's class loader already, so it only reports the added URLs.
     */
    private static void extendClassLoader() throws Exception {
        final String name = System.getProperty("classloader_00000000");
        if (name == null) {
            return;
        }
        ((ClassLoaderExtension) Class.forName(name).newInstance()).extend(new ClassLoaderExtension.Context() {
            @Override
            public void addURL(final URL url) {
                System.out.println("Class path extension: " + url);
            }
        });
    }

    public static void launchFenreTo(final String[] args, final SingleInstanceController sic) throws Exception {
        extendClassLoader();
        System.out.println("FenreTo application running, args " + Arrays.toString(args));
        // The application's main loop: keeps the process alive until it is shut down.
        final Thread main = new Thread("FenreTo Application") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(Long.MAX_VALUE);
                    }
                } catch (final InterruptedException e) {
                }
            }
        };
        main.start();
        if (!Application.isHeadless()) {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    frame = new JFrame("FenreTo");
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.add(new JLabel("FenreTo is running.", SwingConstants.CENTER));
                    frame.setSize(400, 200);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                }
            });
        }
        if (sic != null) {
            sic.setArgumentsListener(new SingleInstanceController.ArgumentsListener() {
                @Override
                public void onArguments(final String[] received) {
                    System.out.println("Arguments from a second start: " + Arrays.toString(received));
                    if (frame != null && Arrays.asList(received).contains("--focus")) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                frame.setExtendedState(Frame.NORMAL);
                                frame.toFront();
                            }
                        });
                    }
                }
            });
        }
    }
}
