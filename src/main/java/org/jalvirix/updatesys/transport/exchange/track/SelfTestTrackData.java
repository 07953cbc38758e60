/*
 * Records one self-test run as a storable track item that the constructor tags with the SELFTEST
 * job type. It holds only a start date, a stop date and a success flag. It exposes them through
 * the shared start, stop and success interfaces, so code that handles several kinds of track item
 * can set them on this class too. The class is final, and its dates stay null until set.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public final class SelfTestTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface {
    public static final TypeRef<SelfTestTrackData> TYPE    = new TypeRef<SelfTestTrackData>(SelfTestTrackData.class) {
                                                        };
    protected volatile SyncedTime                         stopDate;
    /**
     * Defaults to false, so a self-test that is never marked successful reads as failed.
     */
    protected volatile boolean                            success = false;

    protected volatile SyncedTime                         startDate;

    @Override
    public SyncedTime getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(SyncedTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public SyncedTime getStopDate() {
        return stopDate;
    }

    @Override
    public void setStopDate(SyncedTime stopDate) {
        this.stopDate = stopDate;
    }

    public SelfTestTrackData() {
        super(BatchJobType.SELFTEST);
    }

}
