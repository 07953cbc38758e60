package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * A revision of an application or repository; -1 means unknown or nothing installed.
 */
public class Revision implements Storable {
    /**
     * A stored revision without an id reads as -1, unknown.
     */
    private int id = -1;

    public Revision() {
    }

    public Revision(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Just the number, e.g. "2" or "-1".
        return String.valueOf(id);
    }
}
