/*
 * Declares one varargs entry point, runInternal, which may throw LastChanceFailedException.
 */
package org.jalvirix.updatesys.client.lastchance;

public interface LastChanceInterface {

    void runInternal(Object... args) throws LastChanceFailedException;

}
