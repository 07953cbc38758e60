package org.fenreto.update;

/**
 * Marks the updater's own threads: work requested from one of them runs inline.
 */
public class UpdateThread extends Thread {

    /**
     * The name shows in thread dumps and logs; r is the thread's body.
     */
    public UpdateThread(Runnable r, String name) {
        super(r, name);
    }
}
