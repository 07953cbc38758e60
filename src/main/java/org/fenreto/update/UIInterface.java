package org.fenreto.update;

import java.awt.Window;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

/**
 * The updater's progress screen as UpdateManager drives it: a window, the update-on-exit bubble or
 * the console when headless.
 */
public interface UIInterface {

    /**
     * Runs cb about every few hundred ms until stopPoll (or the next startPoll) is called.
     */
    void startPoll(PollCallback cb);

    /**
     * After it returns, a poll run still in progress shows no further changes.
     */
    void stopPoll();

    /**
     * @param progress
     *            0..100, -1 = indeterminate
     */
    void setProgress(double progress);

    /**
     * A null text shows as empty; "\r\n" starts a second line.
     */
    void setText(String text);

    /**
     * @param icon
     *            null restores the default icon
     */
    void setIcon(ImageIcon icon);

    /**
     * Changes only the label; pressing the button still cancels.
     */
    void setCancelText(String text);

    /**
     * Switches to the "up to date / finished" state.
     */
    void onHead();

    /**
     * @return the window, or null when there is none (headless)
     */
    Window getWindow();

    boolean isVisible();

    void setVisible(boolean b);

    void toFront();

    /**
     * A java.awt.Frame state, such as Frame.NORMAL or Frame.ICONIFIED.
     */
    void setExtendedState(int state);

    /**
     * The update-on-exit bubble stays on top whatever b is.
     */
    void setAlwaysOnTop(boolean b);
}
