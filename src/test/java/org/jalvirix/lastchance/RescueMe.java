package org.jalvirix.lastchance;

import java.io.FileOutputStream;

import org.jalvirix.utils.Application;

/**
 * Test rescue class: packed into a rescue jar by the tests, it marks the application folder.
 */
public class RescueMe {

    /**
     * Writes rescued-by-rescueme.txt into the application folder and reports success with true.
     */
    public boolean rescueMe() throws Exception {
        final FileOutputStream fos = new FileOutputStream(Application.getResource("rescued-by-rescueme.txt"));
        fos.write("rescued".getBytes("UTF-8"));
        fos.close();
        return true;
    }
}
