/*
 * Checked exception for a failed jar merge, built from a message, a cause, or a path used as
 * message with a cause.
 */
package org.jalvirix.updatesys.client.jardelta;

public class JarMergeException extends Exception {

    public JarMergeException(String msg) {
        super(msg);
    }

    public JarMergeException(Exception e) {
        super(e);
    }
    public JarMergeException(String path,Exception e) {
        super(path,e);
    }
}
