/*
 * Describes what a client does when a repository is uninstalled: the target repository ID, the
 * minimum client code base date, a list of Exec steps, a list of UninstallRule directory entries
 * and a deprecated list of ExecuteRule entries. The class only holds these values behind getters
 * and setters. Its annotations pass documentation, the date format and a timestamp range check to
 * the storage layer that serializes it. main builds one sample instance and prints it through
 * FlexiUtils.serializeConfigStorable.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.moncompare.ConditionBuilder;
import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDateFormat;
import org.jalvirix.storage.StorableDeprecatedSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableValidateTimestampRelative;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.os.CrossSystem;

@StorableDoc("A ruleset to define which actions must be executed durin uninstallation of a repository")
@AllowNonStorableObjects({ java.util.Date.class })
public class UninstallInfo implements Storable {

    // Builds a sample to show how the parts nest: one Exec guarded by a precondition and carrying
    // a result mapping, then one directory rule with include and exclude patterns. Any
    // FlexiMapperException from serialization leaves main uncaught.
    public static void main(String[] args) throws FlexiMapperException {
        final UninstallInfo ui = new UninstallInfo();

        final Exec exec = new Exec();
        exec.setWorkingDirectory(".%repoconfig");
        final PreCondition osCondition = new PreCondition();

        // The query compares the "osFamily" key with the enum constant's name() string, so the
        // stored value is the text WINDOWS, not the enum itself.
        osCondition.setQuery(new ConditionBuilder("osFamily").is(CrossSystem.OSFamily.WINDOWS.name()).build());
        osCondition.setFailAction(ExecuteResultAction.CONTINUE);
        // Preconditions and the command are passed as arrays, while result mappings and executes
        // are passed as lists.
        exec.setConditions(new PreCondition[] { osCondition });
        exec.setCmd(new String[] { "uninstall.bat" });
        final ArrayList<ExecuteResultMapping> list = new ArrayList<ExecuteResultMapping>();
        final ExecuteResultMapping success = new ExecuteResultMapping();
        success.setAction(ExecuteResultAction.CONTINUE);
        success.setQuery(new Condition());

        list.add(success);
        exec.setResultMapping(list);

        final ArrayList<Exec> executes = new ArrayList<Exec>();
        executes.add(exec);

        ui.setExecutes(executes);
        ui.setMinimumTargetCodeBase(new Date());
        ui.setRepo("My_REPO_ID");
        final List<UninstallRule> rules = new ArrayList<UninstallRule>();
        final UninstallRule rule = new UninstallRule();
        rule.dir(".MYDATA");
        rule.setExclude(new String[] { "./protected/.*" });
        rule.setInclude(new String[] { ".*" });
        rules.add(rule);
        ui.setRules(rules);

        // Serializes the whole object graph, including the nested Exec and rule objects, and
        // prints it to standard output.
        System.out.println(FlexiUtils.serializeConfigStorable(ui));

    }

    // Shared type token for UninstallInfo. It is built from an anonymous subclass and also given
    // the class object explicitly.
    public static final TypeRef<UninstallInfo> TYPE = new TypeRef<UninstallInfo>(UninstallInfo.class) {
                                                    };

    /**
     * exec array replaced this.
     */
    @StorableDoc("An Executerule contains all information to execute a binary that contains uninstall instructions")
    @Deprecated
    @StorableDeprecatedSince(value = "2022-10-18T00:00+0200", message = "Use 'executes' instead.")
    public static class ExecuteRule implements Storable {
        /**
         * Plain holders with no checks. Each stays null until its setter runs.
         */
        private CrossSystem.OSFamily os;
        private String[]             cmd;
        private String               dir;

        public ExecuteRule() {
        }

        @StorableDoc("The target operating system. The value must be a member of the OSFamily enum - e.g.  BSD,LINUX,MAC,OS2,OTHERS,WINDOWS")
        @StorableExample("\"WINDOWS\"")
        public CrossSystem.OSFamily getOs() {
            return os;
        }

        public void setOs(CrossSystem.OSFamily os) {
            this.os = os;
        }

        @StorableDoc("The 'run-in' directory - dynamic .% pathes are allowed")
        @StorableExample("\".%repoconfig\"")
        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        @StorableDoc("The shell commandline to execute the binary - dynamic .% pathes are allowed")
        @StorableExample("[\"cmd\",\"/c\",\".%repoconfig/uninstall.bat\"]")
        public String[] getCmd() {
            // Returns the array stored by setCmd itself, not a copy, so changes the caller makes
            // to its elements show up here.
            return cmd;
        }

        public void setCmd(String[] cmd) {
            this.cmd = cmd;
        }
    }

    // Minute precision with a zone offset. The validation range is in milliseconds: -1576800000000
    // is 50 years of 365 days (31536000000 ms each) back, and 86400000 is one day forward.
    @StorableDateFormat("yyyy-MM-dd'T'HH:mmZ")
    @StorableAvailableSince("2022-10-12T10:00+0200")
    @StorableValidateTimestampRelative(min = -1576800000000l /*50years*/, max = 86400000l, level = FailLevel.ERROR, message = "Define a minimum target code base version.(timestamp in ms). It can be found in the Connect Client about dialog or the projects.jalvirix.org release pages")
    @StorableDoc("Define the minimum codebase version. You will get warnings in the Admintool if you use features that are not available in this version, and the Connect Clients will throw an error if its version is below.")
    private Date                minimumTargetCodeBase;
    // Both the deprecated execute list and the newer executes list are kept. Neither setter
    // touches the other, so a caller may fill either one or both.
    private List<ExecuteRule>   execute;
    private List<Exec>          executes;
    private String              repo;
    private List<UninstallRule> rules;

    // The getters return the stored references directly and return null for anything never set.
    public Date getMinimumTargetCodeBase() {
        return minimumTargetCodeBase;
    }

    // Stores the Date reference itself, so later changes to that Date object also change this
    // value.
    public void setMinimumTargetCodeBase(Date targetCodeBase) {
        this.minimumTargetCodeBase = targetCodeBase;
    }

    @StorableDoc("Execute a Script, Connect Service package or commandline")
    @StorableAvailableSince(value = "2022-10-12T09:10+0200", message = "use execute for older clients")
    public List<Exec> getExecutes() {
        return executes;
    }

    public void setExecutes(List<Exec> executes) {
        this.executes = executes;
    }

    @StorableDoc("A List of Execute Rules")
    @StorableExample("[{}]")
    @StorableDeprecatedSince(value = "2022-10-12T09:10+0200", message = "Use 'executes' instead.")
    @Deprecated
    public List<ExecuteRule> getExecute() {
        return execute;
    }

    public void setExecute(List<ExecuteRule> execute) {
        this.execute = execute;
    }

    @StorableDoc("A List of Directory Rules")
    @StorableExample("[{}]")
    public List<UninstallRule> getRules() {
        return rules;
    }

    public void setRules(List<UninstallRule> rules) {
        this.rules = rules;
    }

    @StorableDoc("The target Repository ID. The given ID must match the target repository, else the commit or the uninstallation will fail.")

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

}
