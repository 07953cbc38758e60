/*
 * Exception for a server reply of status LASTCHANCE; it carries that reply (the rescue
 * instruction) and the client that received it, so the caller can act on the instruction.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;

/**
 * The server answered with a rescue instruction instead of an update.
 */
public class LastChanceException extends Exception {

    private static final long                 serialVersionUID = 1L;
    private final UpdateClient                updateClient;
    private final LastChanceResponseInterface lastChance;

    /**
     * UpdateClient.onUnexpectedStatus passes the JsonResponse itself as the rescue instruction.
     */
    public LastChanceException(UpdateClient client, LastChanceResponseInterface lastChance) {
        super("Last chance published by the update server");
        this.updateClient = client;
        this.lastChance = lastChance;
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public LastChanceResponseInterface getLastChance() {
        return lastChance;
    }
}
