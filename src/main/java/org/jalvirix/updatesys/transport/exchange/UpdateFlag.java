/*
 * Flags a revision can carry, each with a short code in abr. Only MANDATORY, coded "M", exists.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.remoteapi.annotations.ApiDoc;

public enum UpdateFlag {
    @ApiDoc("Revision is mandatory")
    MANDATORY("M");
    public final String abr;

    private UpdateFlag(final String abbreviation) {
        abr = abbreviation;
    }
}
