package org.jalvirix.updatesys.transport.exchange.batch;

/**
 * Type of a batch job and of the track record it carries.
 */
public enum BatchJobType {
    TRAFFIC,
    EXCEPTION,
    HID_CHANGES,
    HID_DETAILS,
    INSTALLATION,
    SELFTEST,
    UPD_CYCLE_RESULT
}
