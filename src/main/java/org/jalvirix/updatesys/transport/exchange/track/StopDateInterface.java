/*
 * Lets code set and read a stop timestamp on any track item that implements it.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.updatesys.transport.exchange.SyncedTime;

public interface StopDateInterface {

    public void setStopDate(SyncedTime stopDate);

    public SyncedTime getStopDate();
}
