package org.fenreto.update.gui;

import javax.swing.UIManager;

import org.fenreto.logging.LogController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.swing.dialog.LAFManagerInterface;

/**
 * The look and feel of the updater's window and of the dialogs (Dialog calls init before its first
 * dialog): the system's, set once.
 */
public class LAFManager implements LAFManagerInterface {

    /**
     * Made eagerly; init, not the constructor, touches Swing.
     */
    private static final LAFManager INSTANCE = new LAFManager();

    public static LAFManager getInstance() {
        return INSTANCE;
    }

    private boolean initDone;

    private LAFManager() {
    }

    @Override
    public synchronized void init() {
        // Headless there is no window to style. initDone is set before the attempt, so a look and
        // feel that fails is not tried again.
        if (initDone || Application.isHeadless()) return;
        initDone = true;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // the default look and feel stays; the updater works with any
            LogController.getInstance().getLogger(LAFManager.class.getName()).log(e);
        }
    }
}
