/*
 * Lists the outcomes an installation step can report: continue as successful, revert all changes,
 * or revert and ask for a reboot before retrying. PreCondition uses it as the type of its fail
 * action.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.StorableDoc;

@StorableDoc("Actions that can be triggered during the installation. ")
public enum ExecuteResultAction {
    @StorableDoc("The process failed. Revert all changes done so far, and restore the old state")
    REVERT

    ,
    @StorableDoc("Consider the process as successful and continue the update installation")
    CONTINUE

    ,
    @StorableDoc("The process failed. Revert all changes done so far, restore the old state and ask the user to reboot the operating system. Connect will retry the installation after the next reboot.")
    REVERT_AND_REQUEST_REBOOT;

}
