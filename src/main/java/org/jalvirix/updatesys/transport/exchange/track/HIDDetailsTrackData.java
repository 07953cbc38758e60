/*
 * Wraps one HardwareInfoStorable snapshot as a HID_DETAILS batch item; both constructors fix that
 * job type, and the snapshot comes from the one-argument constructor or setDetails.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class HIDDetailsTrackData extends AbstractTrackDataItem implements Storable {

    public static final TypeRef<HIDDetailsTrackData> TYPE = new TypeRef<HIDDetailsTrackData>(HIDDetailsTrackData.class) {
                                                          };

    protected HardwareInfoStorable                   details;

    /**
     * @return the details
     */
    public HardwareInfoStorable getDetails() {
        return details;
    }

    /**
     * @param details
     *            the details to set
     */
    public void setDetails(HardwareInfoStorable details) {
        this.details = details;
    }

    public HIDDetailsTrackData() {
        super(BatchJobType.HID_DETAILS);
    }

    /**
     * Keeps a reference to the given object, so later changes to that object show up in this item.
     */
    public HIDDetailsTrackData(HardwareInfoStorable oldInfo) {
        super(BatchJobType.HID_DETAILS);
        details = oldInfo;

    }

}
