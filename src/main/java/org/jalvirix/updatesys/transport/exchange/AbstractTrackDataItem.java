package org.jalvirix.updatesys.transport.exchange;

import java.util.UUID;

import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Base of every track record. A record travels as the payload of a batch job of its type; the id
 * stays the same over all partial sends, so the server can join them.
 */
public abstract class AbstractTrackDataItem {
    private BatchJobType        type;
    /**
     * Every new record gets its own random id. setId restores an existing one, so later partial
     * sends keep it.
     */
    private String              id   = UUID.randomUUID().toString();
    /**
     * Stays null until set.
     */
    private volatile SyncedTime date = null;

    protected AbstractTrackDataItem(final BatchJobType type) {
        this.type = type;
    }

    public BatchJobType getType() {
        return type;
    }

    public void setType(BatchJobType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SyncedTime getDate() {
        return date;
    }

    public void setDate(SyncedTime date) {
        this.date = date;
    }
}
