package org.fenreto.update.gui;

import org.fenreto.update.UpdateManager;

/**
 * Update on exit: the application is closing, so the progress and the closing countdown
 * (update_done_close_in_TIME) show in a small bubble that stays on top and takes no focus.
 */
public class UpdateOnExitGuiWrapper extends UpdateGuiWrapper {

    /**
     * Builds the bubble form of the window, made on the event thread as in the superclass.
     */
    public UpdateOnExitGuiWrapper(final UpdateManager um) {
        super(um, true);
    }

    @Override
    public void setAlwaysOnTop(final boolean b) {
        // the bubble must stay above the windows of the closing application
        super.setAlwaysOnTop(true);
    }
}
