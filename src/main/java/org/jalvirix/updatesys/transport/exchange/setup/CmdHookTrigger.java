/*
 * Names the three installation stages at which a command hook may run: before a package is
 * installed, or after it, split by whether the installation succeeded or failed.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.StorableDoc;

public enum CmdHookTrigger {
    @StorableDoc("The hook will execute after a failed package installation")
    AFTER_INSTALLATION_ON_ERROR,
    @StorableDoc("The hook will execute after a succesfull package installation")
    AFTER_INSTALLATION_ON_SUCCESS,
    @StorableDoc("The hook will execute before the actual package installation.\r\n" + "WARNING: A process on the BEFORE_INSTALLATION trigger should never break the installation. " + "We cannot fix this remotly, because the trigger executes 'old code'.")
    BEFORE_INSTALLATION;
}
