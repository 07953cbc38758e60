/*
 * Lets code set and read a start timestamp on any track item that implements it.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.updatesys.transport.exchange.SyncedTime;

public interface StartDateInterface {
    public void setStartDate(SyncedTime startDate);

    public SyncedTime getStartDate();
}
