/*
 * Holds two flags about killing a process, one for connectMayKillProcess and one for the user;
 * both start false in a new instance, and each has a setter plus a chained variant that returns
 * this.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;

public class ShutdownStrategy implements Storable {

    private boolean connectMayKillProcess;
    private boolean userCanKillProcess;

    public ShutdownStrategy() {
    }

    /**
     * Calls the setter and returns this, so both flags can be set in one chained expression.
     */
    public ShutdownStrategy connectMayKillProcess(final boolean connectMayKillProcess) {
        this.setConnectMayKillProcess(connectMayKillProcess);
        return this;
    }

    public boolean isConnectMayKillProcess() {
        return this.connectMayKillProcess;
    }

    public boolean isUserCanKillProcess() {
        return this.userCanKillProcess;
    }

    public void setConnectMayKillProcess(final boolean connectMayKillProcess) {
        this.connectMayKillProcess = connectMayKillProcess;
    }

    public void setUserCanKillProcess(final boolean userCanKillProcess) {
        this.userCanKillProcess = userCanKillProcess;
    }

    public ShutdownStrategy userCanKillProcess(final boolean userCanKillProcess) {
        this.setUserCanKillProcess(userCanKillProcess);
        return this;
    }

}
