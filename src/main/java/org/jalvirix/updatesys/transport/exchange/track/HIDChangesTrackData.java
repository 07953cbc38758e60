/*
 * Carries a list of changed hardware ID keys as a HID_CHANGES batch item; the list is held by
 * reference, as given to the constructor or setter.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class HIDChangesTrackData extends AbstractTrackDataItem implements Storable {
    public HIDChangesTrackData() {
        super(BatchJobType.HID_CHANGES);
    }

    public static final TypeRef<HIDChangesTrackData> TYPE = new TypeRef<HIDChangesTrackData>(HIDChangesTrackData.class) {
                                                          };

    public ArrayList<String> getChangedKeys() {
        return changedKeys;
    }

    public void setChangedKeys(ArrayList<String> changedKeys) {
        this.changedKeys = changedKeys;
    }

    /**
     * Null after the no-argument constructor until the setter supplies a list.
     */
    private ArrayList<String> changedKeys;

    public HIDChangesTrackData(ArrayList<String> changes) {
        super(BatchJobType.HID_CHANGES);
        changedKeys = changes;
    }

}
