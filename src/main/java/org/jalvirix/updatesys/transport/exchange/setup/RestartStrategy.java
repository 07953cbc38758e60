/*
 * Describes how an application is restarted after an update: a command line, a working directory,
 * a flag to reuse the process's previous command and a Condition that gates the restart. Each
 * property has a plain setter plus a chained variant that calls the setter and returns this. main
 * prints the serialized config of a default instance, where cmd, condition and runInDir are null
 * and useOldCmd is false.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;

@StorableDoc("Rules to define an application restart after the update finished")
public class RestartStrategy implements Storable {

    /**
     * Throws FlexiMapperException if serialization fails; the printed output lists the property
     * names with their default values.
     */
    public static void main(final String[] args) throws FlexiMapperException {
        System.out.println(FlexiUtils.serializeConfigStorable(new RestartStrategy()));
    }

    private String[]  cmd;
    private Condition condition;
    private String    runInDir;

    /**
     * Starts false, so a new strategy does not reuse the old command line unless set.
     */
    private boolean   useOldCmd;

    public RestartStrategy() {
    }

    @StorableDoc("Commandline to start the application. The Commandline is only executed if the application was running before the update installation")
    public String[] getCmd() {
        return this.cmd;
    }

    @StorableDoc("https://projects.vendor.example/projects/connect-system-documentation/wiki/Condition\r\n"
            + "Condition object to restart only if the condition matches the current state. Matcher: {client:<UpdateClient>,lock:<LockObject>}")
    public Condition getCondition() {
        return this.condition;
    }

    @StorableDoc("Absolute or relative path (Dynamic Links can be used)")
    public String getRunInDir() {
        return this.runInDir;
    }

    @StorableDoc("Use the exact commandline that was used for the process before terminating it. ")
    public boolean isUseOldCmd() {
        return this.useOldCmd;
    }

    /**
     * Delegates to setCmd and returns this, so any logic added to the setter also applies to
     * chained calls.
     */
    public RestartStrategy cmd(final String[] cmd) {
        this.setCmd(cmd);
        return this;
    }

    public void setCmd(final String[] cmd) {
        this.cmd = cmd;
    }

    public RestartStrategy condition(final Condition condition) {
        this.setCondition(condition);
        return this;
    }

    public void setCondition(final Condition condition) {
        this.condition = condition;
    }

    public RestartStrategy runInDir(final String runInDir) {
        this.setRunInDir(runInDir);
        return this;
    }

    public void setRunInDir(final String runInDir) {
        this.runInDir = runInDir;
    }

    public RestartStrategy useOldCmd(final boolean useOldCmd) {
        this.setUseOldCmd(useOldCmd);
        return this;
    }

    public void setUseOldCmd(final boolean useOldCmd) {
        this.useOldCmd = useOldCmd;
    }

}
