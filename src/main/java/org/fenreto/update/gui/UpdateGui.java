package org.fenreto.update.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.fenreto.update.UpdateManager;
import org.jalvirix.utils.swing.locator.Locator;

/**
 * The updater window: icon, status text, progress bar and a cancel button. As a bubble (update on
 * exit) it is a small undecorated window in the lower right corner that does not take the focus.
 * Every method must be called on the event thread.
 */
public class UpdateGui extends JFrame {

    private final boolean       bubble;
    private final JLabel        icon;
    private final JTextArea     text;
    private final JProgressBar  progress;
    private final JButton       cancel;

    public UpdateGui(final UpdateManager um, final boolean bubble) {
        super("FenreTo Update");
        this.bubble = bubble;
        // Must come before the components are made, since they take the look and feel current at
        // construction.
        LAFManager.getInstance().init();
        icon = new JLabel(defaultIcon());
        // Two rows of 32 columns give the text its size for the first pack.
        text = new JTextArea(2, 32);
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        progress = new JProgressBar(0, 100);
        // Indeterminate until the first value of 0 or more arrives.
        progress.setIndeterminate(true);
        cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                um.onCanceledByUser();
            }
        });
        final JPanel center = new JPanel(new BorderLayout(0, 8));
        center.add(text, BorderLayout.CENTER);
        center.add(progress, BorderLayout.SOUTH);
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancel);
        final JPanel content = new JPanel(new BorderLayout(12, 8));
        // The undecorated bubble has no frame of its own, so a line border marks its edge.
        content.setBorder(bubble ? BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")), BorderFactory.createEmptyBorder(8, 8, 8, 8)) : BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(icon, BorderLayout.WEST);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        if (bubble) {
            // shown while the application exits: it must neither steal the focus nor hide behind
            setUndecorated(true);
            setFocusableWindowState(false);
            setAlwaysOnTop(true);
        }
        // closing the window is the same as pressing cancel
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                um.onCanceledByUser();
            }
        });
        pack();
        // Never narrower than 420 px. For example, a pack to 380 px wide gives a minimum of 420 by
        // the packed height.
        setMinimumSize(new Dimension(Math.max(420, getWidth()), getHeight()));
    }

    private static Icon defaultIcon() {
        return UIManager.getIcon("OptionPane.informationIcon");
    }

    public void setText(final String t) {
        // the preparing text carries its ETA on a second line separated by \r\n
        text.setText(t == null ? "" : t.replace("\r\n", "\n"));
        // a longer text grows the window instead of being cut off
        if (text.getPreferredSize().height > text.getHeight()) {
            // Drops the cached size so that pack measures the new text.
            text.invalidate();
            pack();
        }
    }

    public void setProgress(final double p) {
        // Any negative value means indeterminate. Values over 100 are clamped, and 99.6 is shown
        // as 100.
        if (p < 0) {
            progress.setIndeterminate(true);
            progress.setStringPainted(false);
        } else {
            progress.setIndeterminate(false);
            progress.setStringPainted(true);
            progress.setValue((int) Math.round(Math.min(100, p)));
        }
    }

    public void setIcon(final ImageIcon i) {
        icon.setIcon(i == null ? defaultIcon() : i);
    }

    public void setCancelText(final String t) {
        cancel.setText(t);
    }

    /**
     * Finished: the cancel button becomes the button that closes the window, since
     * UpdateManager.onCanceledByUser hides the window when no update runs.
     */
    public void onHead() {
        // Fills the bar in case the last reported value was below 100.
        setProgress(100);
        cancel.setText(UIManager.getString("OptionPane.okButtonText"));
    }

    /**
     * Places the window where the handler's locator wants it; without a preference the window is
     * centred, the bubble sits in the lower right corner of the screen.
     */
    public void place(final Locator locator) {
        final Point p = locator == null ? null : locator.getLocationOnScreen(this);
        if (p != null) {
            setLocation(p);
        } else if (bubble) {
            final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // 16 px from the edges of the usable area, which excludes task bars. For example, on
            // 1920x1040 a 420x120 window goes to 1484,904.
            setLocation(screen.x + screen.width - getWidth() - 16, screen.y + screen.height - getHeight() - 16);
        } else {
            setLocationRelativeTo(null);
        }
    }
}
