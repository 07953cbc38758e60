// Stand-in for the maker's utility library: icons from the class path under a namespace prefix.
package org.jalvirix.resources;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AWUTheme {
    private static final AWUTheme INSTANCE = new AWUTheme();

    public static AWUTheme I() {
        return INSTANCE;
    }

    private volatile String nameSpace = "";

    private AWUTheme() {
    }

    /** e.g. "org/fenreto/": icons are then read from org/fenreto/images/<key>.png */
    public void setNameSpace(final String prefix) {
        this.nameSpace = prefix;
    }

    /** The icon scaled to size x size, null when there is no such image. */
    public Icon getIcon(final String key, final int size) {
        final URL url = AWUTheme.class.getClassLoader().getResource(nameSpace + "images/" + key + ".png");
        if (url == null) {
            return null;
        }
        final ImageIcon icon = new ImageIcon(url);
        if (icon.getIconWidth() == size && icon.getIconHeight() == size) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }
}
