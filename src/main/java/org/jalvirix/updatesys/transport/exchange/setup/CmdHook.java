/*
 * Defines a command hook as a storable pair: an execution condition, and a trigger naming the
 * installation stage at which the hook runs. Both fields are plain mutable references with getters
 * and setters. The trigger carries a validation rule that reports a missing trigger, while the
 * condition has no rule.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidationLogic;
import org.jalvirix.updatesys.transport.exchange.Exec;

@StorableAvailableSince(value = "2022-06-27T17:42+0200")
@StorableDoc("Definition of a Command Hook. Command Hooks are defined in the cfg/repos/repo_*.json files and contain all information to excute an application or script on a given trigger.")
public class CmdHook implements Storable {

    @StorableDoc("Define a condition that must be true to run. If the condition is not true, the command will not get executed")
    @StorableExample("{\"selftest\":true}")
    private Exec execute;

    @StorableDoc("The trigger defines if and when the hook will get executed")
    @StorableValidateCondition(value = "{§eq:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "You musst define a trigger!")
    private CmdHookTrigger trigger;

    public Exec getExecute() {
        return execute;
    }

    public CmdHookTrigger getTrigger() {
        return trigger;
    }

    public void setExecute(Exec execute) {
        this.execute = execute;
    }

    public void setTrigger(CmdHookTrigger trigger) {
        this.trigger = trigger;
    }

}
