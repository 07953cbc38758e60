package org.fenreto.update;

import java.awt.Window;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.AbstractUpdateGuiWrapper;

/**
 * No window: texts and progress go to the console and the log. Repeats (the poll sets the same
 * values every few hundred ms) are left out.
 */
public class HeadlessUpdateGuiWrapper extends AbstractUpdateGuiWrapper {

    private String lastText;
    /**
     * -2 is never produced by showProgress, so the first value, even the indeterminate -1, always
     * counts as new.
     */
    private int    lastProgress = -2;

    public HeadlessUpdateGuiWrapper(final UpdateManager um) {
        super(um);
    }

    @Override
    protected void showText(final String text) {
        // null is ignored and not stored, so the last real text still suppresses repeats.
        if (text == null || text.equals(lastText)) return;
        lastText = text;
        System.out.println(text);
        um.getLogger().info("Update: " + text);
    }

    @Override
    protected void showProgress(final double progress) {
        // Clamped and rounded: 99.6 gives 100, 150 gives 100, any negative gives -1.
        final int p = progress < 0 ? -1 : (int) Math.round(Math.min(100, progress));
        if (p == lastProgress) return;
        lastProgress = p;
        // indeterminate has nothing to print; the next percentage is printed again
        if (p < 0) return;
        System.out.println("Progress: " + p + "%");
        um.getLogger().info("Update progress: " + p + "%");
    }

    @Override
    protected void showIcon(final ImageIcon icon) {
    }

    @Override
    public void setCancelText(final String text) {
    }

    @Override
    public void onHead() {
    }

    @Override
    public Window getWindow() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setVisible(final boolean b) {
    }

    @Override
    public void toFront() {
    }

    @Override
    public void setExtendedState(final int state) {
    }

    @Override
    public void setAlwaysOnTop(final boolean b) {
    }
}
