package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Disk use an installation causes on one location (the map key in the install record): bytes
 * written, bytes removed and the free space found before.
 */
public class DiskSpaceChanges implements Storable {
    private long added   = 0;
    private long removed = 0;
    /**
     * -1 keeps "unknown" apart from a real 0 bytes free.
     */
    private long free    = -1;

    public DiskSpaceChanges() {
    }

    /**
     * Net change is added minus removed: e.g. 5000 added and 2000 removed is 3000 more in use.
     */
    public long getAdded() {
        return added;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public long getRemoved() {
        return removed;
    }

    public void setRemoved(long removed) {
        this.removed = removed;
    }

    /**
     * -1 while unknown.
     */
    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }
}
