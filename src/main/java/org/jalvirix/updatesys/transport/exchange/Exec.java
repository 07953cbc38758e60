/*
 * Holds one command for the update system to run, as a storable bean with a no-argument
 * constructor and a getter and setter for each field. The documentation and example annotations on
 * the getters describe the stored form. The class runs nothing itself.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;

/**
 * A command line to run in a working directory. It runs only if its preconditions pass; its
 * result is mapped to an action by the first matching result mapping.
 */
@StorableDoc("Execute a Script, Connect Service package or commandline")
public class Exec implements Storable {
    /**
     * Program and arguments as separate elements, in order.
     */
    private String[]                   cmd;
    private String                     workingDirectory;
    private PreCondition[]             conditions;
    private List<ExecuteResultMapping> resultMapping;

    /**
     * Leaves every field null until a setter fills it.
     */
    public Exec() {
    }

    @StorableDoc("The commandline to execute - dynamic .% pathes are allowed")
    @StorableExample("[\"cmd\",\"/c\",\".%repoconfig/uninstall.bat\"]")
    public String[] getCmd() {
        return cmd;
    }

    public void setCmd(String[] cmd) {
        this.cmd = cmd;
    }

    @StorableDoc("The 'run-in' directory - dynamic .% pathes are allowed")
    @StorableExample("\".%repoconfig\"")
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @StorableDoc("Conditions checked before the command runs. If one fails, its failAction is the result")
    public PreCondition[] getConditions() {
        return conditions;
    }

    public void setConditions(PreCondition[] conditions) {
        this.conditions = conditions;
    }

    @StorableDoc("Maps the process result (e.g. the exit code) to an action. The first matching query wins")
    public List<ExecuteResultMapping> getResultMapping() {
        return resultMapping;
    }

    public void setResultMapping(List<ExecuteResultMapping> resultMapping) {
        this.resultMapping = resultMapping;
    }
}
