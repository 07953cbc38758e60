/*
 * Test rescue class for the LastChanceInterface route: runInternal writes a marker into the folder
 * named by its first argument and turns any failure into LastChanceFailedException.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileOutputStream;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;

/**
 * Test rescue class for the LastChanceInterface route: marks the root folder it is handed.
 */
public class RescueTask implements LastChanceInterface {

    @Override
    public void runInternal(final Object... args) throws LastChanceFailedException {
        try {
            // The cast expects args[0] to be a String path; an empty array or another type throws,
            // and the catch reports that as LastChanceFailedException.
            final FileOutputStream fos = new FileOutputStream(new File((String) args[0], "rescued-by-interface.txt"));
            fos.write("rescued".getBytes("UTF-8"));
            fos.close();
        } catch (final Exception e) {
            throw new LastChanceFailedException(e);
        }
    }
}
