/*
 * Kinds of change a hardware property may undergo; each maps to the HIDFeature bit that toHid sets
 * when that kind is passed as an allowed change.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum MayChangeOn {
    BIOS_FW_DRV_UPDATE(HIDFeature.MAY_CHANGE_ON_BIOS_FW_DRV_UPDATE),
    LOCALE(HIDFeature.MAY_CHANGE_ON_LOCALE),
    OS_UDPATE_OR_REINSTALL(HIDFeature.MAY_CHANGE_ON_OS_UDPATE_OR_REINSTALL),
    ANYTIME(HIDFeature.MAY_CHANGE_ON_ANYTIME),
    VIRTUAL_DEVICE(HIDFeature.IS_VIRTUAL_DEVICE),
    FILTERED(HIDFeature.IS_FILTERED_DEVICE);
    public final HIDFeature feature;

    private MayChangeOn(HIDFeature feature) {
        this.feature = feature;

    }
}
