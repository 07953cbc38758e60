package org.jalvirix.updatesys.transport.exchange;

/**
 * How a package build shares equal content: INTER across files, INTRA inside one file, NONE not
 * at all.
 */
public enum DeduplicationMode {
    NONE,
    INTER,
    INTRA
}
