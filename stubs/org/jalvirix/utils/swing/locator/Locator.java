// Stand-in for the maker's utility library: window position strategy.
package org.jalvirix.utils.swing.locator;

import java.awt.Point;
import java.awt.Window;

public interface Locator {
    /** Where the window goes on screen; null = no preference (the caller centres it). */
    Point getLocationOnScreen(Window window);
}
