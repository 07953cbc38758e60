/*
 * Holds one repository's setup as a bean whose properties are read and written through getter and
 * setter pairs. The StorableDoc, StorableExample and validation annotations on getters and fields
 * document and constrain each property. Nested properties carry other Storable types from the same
 * package, such as hooks, path links, processes, do-not-touch entries and an UninstallRuleSet.
 * Fields with initializers give the defaults a newly constructed instance starts with. Each
 * accessor touches only its own field, so properties can be set in any order.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidateTimestampRelative;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.signature.Signature;

/**
 * Date.class is the type of minimumTargetCodeBase, the only Date field here; the annotation is
 * placed at class level while the class implements Storable.
 */
@AllowNonStorableObjects(Date.class)
public class RepoStorable implements Storable {
    /**
     * The empty braces create an anonymous subclass, so the generic argument RepoStorable is
     * recorded in its superclass signature; callers can reuse TYPE instead of building their own
     * reference.
     */
    public static final TypeRef<RepoStorable> TYPE = new TypeRef<RepoStorable>(RepoStorable.class) {
    };
    /**
     * Public, unlike the other fields, so it can be assigned directly as well as through set_id;
     * get_id documents it as reserved.
     */
    public String                             _id;
    private String                            action;
    /**
     * Both proxy prompts start enabled in a new instance and stay so until a setter turns them
     * off.
     */
    private boolean                           askForProxyAuthEnabled     = true;
    private boolean                           askForProxyEnabled         = true;

    /**
     * Has no initializer, so a new instance starts at 0 milliseconds; the documented example is
     * 600000, ten minutes.
     */
    private int                               checkInterval;
    /**
     * 60*60*1000 = 3,600,000 ms, one hour, the same value as the example on
     * getDelayAfterClickingLater.
     */
    private long                              delayAfterClickingLater    = 60 * 60 * 1000l;
    private LocaleMap                         displayNames;
    private ArrayList<String>                 doNotDeletePathes;
    private ArrayList<DoNotTouchPathEntry>    doNotTouchPathes;
    /**
     * The l suffix makes the first product a long, so the whole expression is computed in long:
     * 3,600,000*24*7 = 604,800,000 ms, one week, matching the getter's example.
     */
    private long                              forceConnectionWarningDialogTimeout = 60 * 60 * 1000l * 24 * 7;
    private String                            group;
    private String                            namespace;
    private List<DynLink>                     pathLinks;
    private List<ProcessReference>            processes;
    /**
     * Package-private with default 1, meaning normal weight; per the getter's doc, 2 weights this
     * repository at 200% in aggregated progress.
     */
    int                                       progressMultiplicator      = 1;
    private String                            publicSignatureKey;
    private String                            repoName;
    private Signature                         signature;
    /**
     * 12*60*60*1000 = 43,200,000 ms, twelve hours.
     */
    private long                              silentTimeAfterCancelProxyDialog = 12 * 60 * 60 * 1000l;
    private String                            sortOn;
    private UninstallRuleSet                  uninstall;
    private String[]                          updateServers;
    private String                            rootPath;

    @StorableDoc("Hooks can be used to execute applications or scripts when a certain trigger matches.")
    @StorableAvailableSince("2022-06-27T17:42+0200")
    private List<CmdHook>                     hooks;

    /**
     * @return the hooks
     */
    public List<CmdHook> getHooks() {
        // Returns the field's list reference, not a copy, so changes made through it alter this
        // instance; it is null until setHooks is called.
        return hooks;
    }

    /**
     * @param hooks
     *            the hooks to set
     */
    public void setHooks(List<CmdHook> hooks) {
        this.hooks = hooks;
    }

    /**
     * The max bound is 24*60*60*1000 = 86,400,000 ms, one day, and a failed check is reported at
     * FailLevel.ERROR with the given message text.
     */
    @StorableAvailableSince("2022-10-07T16:26+0200")
    @StorableValidateTimestampRelative(min = -1576800000000l, max = 24 * 60 * 60 * 1000l, level = FailLevel.ERROR, message = "Define a minimum target code base version.(timestamp in ms). It can be found in the Connect Client about dialog or the projects.vendor.example release pages")
    @StorableDoc("Define the minimum codebase version in format yyyy-MM-ddTHH:mm[:ss.sss]Z")
    @StorableExample("\"2022-10-07T16:26+0200\"")
    private Date minimumTargetCodeBase=null;
    public Date getMinimumTargetCodeBase() {
        return minimumTargetCodeBase;
    }

    public void setMinimumTargetCodeBase(Date targetCodeBase) {
        this.minimumTargetCodeBase = targetCodeBase;
    }

    /**
     * Leaves every field at its initializer or Java default, so an instance can be created before
     * any property is known.
     */
    public RepoStorable() {

    }

    /**
     * Delegates to setAskForProxyAuthEnabled and returns this so calls can be chained; any check
     * later added to the setter applies here too.
     */
    public RepoStorable askForProxyAuthEnabled(final boolean askForProxyAuthEnabled) {
        this.setAskForProxyAuthEnabled(askForProxyAuthEnabled);
        return this;
    }

    @StorableDoc("Reserved. Leave empty")
    public String get_id() {
        return this._id;
    }

    @StorableDoc("Reserved. Leave empty")
    public String getAction() {
        return this.action;
    }

    @StorableDoc("Unit: milliseconds. How often shall Connect check this repository for updates.")
    @StorableExample("600000")
    public int getCheckInterval() {
        return this.checkInterval;
    }

    @StorableDoc("Unit: milliseconds. How long shall Connect wait for a recheck if the user clicked 'Install later'")
    @StorableExample("3600000")
    public long getDelayAfterClickingLater() {
        return this.delayAfterClickingLater;
    }

    @StorableDoc("The display name of the repository. If empty, 'repoName' is used. ")
    @StorableExample("{\"en\":\"My Software\",\"de\":\"Meine Software\"}")
    public LocaleMap getDisplayNames() {
        return this.displayNames;
    }


    public static void main(final String[] args) {
        // Prints true: the leading "." matches any character, [/\\] accepts the backslash, .*
        // consumes the middle and \.exe$ matches the end.
        System.out.println(".%CONNECT\\test\\abc.exe".matches(".%CONNECT[/\\\\].*\\.exe$"));
        // Serializes the pattern to JSON and then serializes that JSON string again, so the output
        // shows the escaping each round adds to the backslashes.
        System.out.println(JSonStorage.serializeToJson(JSonStorage.serializeToJson(".%CONNECT[/\\\\].*\\.exe$")));
    }

    /**
     * Entries are regular expressions like the one tested in main; [/\\] there accepts either path
     * separator, so one pattern covers both slash styles.
     */
    @StorableDoc("A list of paths regular expressions that cannot be removed, even if the server asks so. .% DynLinks can be used.")
    @StorableExample("[\".%CONNECT[/\\\\\\\\].*\\\\.exe$\"]")
    public ArrayList<String> getDoNotDeletePathes() {
        return this.doNotDeletePathes;
    }

    @StorableDoc("A list of rules that cannot be modified, even if the server asks so. .% DynLinks can be used.")
    @StorableExample("[{}]")
    public ArrayList<DoNotTouchPathEntry> getDoNotTouchPathes() {
        return this.doNotTouchPathes;
    }

    @StorableDoc("Unit: milliseconds. If Connect could not reach the server for more than forceConnectionWarningDialogTimeout milliseconds, Connect will ask the user for a proper connection setup.")
    @StorableExample("604800000")
    public long getForceConnectionWarningDialogTimeout() {
        return this.forceConnectionWarningDialogTimeout;
    }

    @StorableDoc("The staging group. null for 'all others'. The group must  case sensitive match a group defined in the admintool or null.")
    @StorableExample("\"ALPHA\"")
    public String getGroup() {
        return this.group;
    }

    /**
     * ^\S{2}\S*\S$ needs two non-whitespace characters, any number more, then one more, so at
     * least three: "abc" matches as "ab"+""+"c", while "ab" and "a b" fail; backslashes are
     * doubled once for Java and once for JSON.
     */
    @StorableDoc("A absolute unique identifier accross all servers. By default this is <reponame>@<domain[0]>. The namespace is used to store all repository related information.")
    @StorableExample("\"MY_UNIQUE_REPO_ID\"")
    @StorableValidateCondition(value = "{\"§regex\":\"^\\\\S{2}\\\\S*\\\\S$\"}", description = "At least 3 characters, no whitespaces")
    public String getNamespace() {
        return this.namespace;
    }

    @StorableDoc("A list to define the Dynamic Paths linking. ")
    @StorableExample("[{}]")
    public List<DynLink> getPathLinks() {
        return this.pathLinks;
    }

    @StorableExample("[{}]")
    @StorableDoc("A list of proccesses that must be blocked on closed during installation")
    public List<ProcessReference> getProcesses() {
        return this.processes;
    }

    @StorableExample("1")
    @StorableDoc("A multiplicator used for aggregated progress calculation. If set to 2, the repository will get weighted 200%")
    public int getProgressMultiplicator() {
        return this.progressMultiplicator;
    }

    @StorableDoc("The repository public key in Base64 format")
    @StorableExample("\"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlb+iF7mLa2dYrTn/O2M2p3ofu+bhMFQiko39ilOeSOn9RKlEKiaN5U0rhCyyd0YVaf3dZIgdVvU+IXEO5cKuVNwkyODpXcUevCedBRewHHcGAXmYUB7m0GYs9zsdjoC6jshxQqvYDpdwFhBOMBebctAZeiVKjPISc2MZ5HZufZlbSPBeCxnE4+IalL+Z3tigAr0mvZau/upyUPu6wveaVYdSm219gkzQ2lCybPdvCsWR3lhFLgCQeVHUmOP8K7khEGRFsmbQvytQZpTVnY7FzjZ2dYU4xT6a2Vwfds2gMzoiOdbdIaQ7xqDvreWsFCCO7un2cUTB3f93UIsVaNd4xwIDAQAB\"")
    public String getPublicSignatureKey() {
        return this.publicSignatureKey;
    }

    /**
     * ^\S{3,}$ accepts the same strings as the namespace pattern: three or more characters with no
     * whitespace.
     */
    @StorableExample("\"MY_REPO\"")
    @StorableDoc("The repository id.  - must match the server id.")
    @StorableValidateCondition(value = "{\"§regex\":\"^\\\\S{3,}$\"}", description = "At least 3 characters, no whitespaces")
    public String getRepoName() {
        return this.repoName;
    }

    @StorableDoc("The installation root. default: Connect installation directory. Can be ignored if you use only Dynamic Paths.")
    @StorableExample("null")
    public String getRootPath() {
        return this.rootPath;
    }

    @StorableDoc("Reserved for Dynamic Repos")
    public Signature getSignature() {
        return this.signature;
    }

    @StorableDoc("Unit: milliseconds. Connect does not ask for a proxy for * milliseconds after the user canceled the dialog")
    @StorableExample("43200")
    public long getSilentTimeAfterCancelProxyDialog() {
        return this.silentTimeAfterCancelProxyDialog;
    }

    @StorableExample("\"003\"")
    @StorableDoc("Defines the order (alphabetic) of the repositories in the main table. By default, the repoName is used.")
    public String getSortOn() {
        return this.sortOn;
    }

    @StorableDoc("a ruleset that defines which actions have to be performed on uninstallation.")
    @StorableExample("{}")
    public UninstallRuleSet getUninstall() {
        return this.uninstall;
    }

    @StorableDoc("A list of the updateserver endpoint and its mirrors")
    @StorableExample("[\"https://update.vendor.example/jcgi/\"]")
    @StorableValidateCondition("{\"0\":{\"§regex\":\"^https?://.+$\"}}")
    public String[] getUpdateServers() {
        return this.updateServers;
    }

    @StorableDoc("If enabled, Connect can ask the user for proxy credentials in a dialog (if no connection to the updateserver could be estabilished without)")
    @StorableExample("true")
    public boolean isAskForProxyAuthEnabled() {
        return this.askForProxyAuthEnabled;
    }

    @StorableDoc("If enabled, Connect can ask the user for proxy or gateway setup in a dialog (if no connection to the updateserver could be estabilished without)")
    @StorableExample("true")
    public boolean isAskForProxyEnabled() {
        return this.askForProxyEnabled;
    }

    /**
     * Setters store the value as given with no checks; the validation annotations on the getters
     * are not evaluated by these methods.
     */
    public void set_id(final String _id) {
        this._id = _id;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public void setAskForProxyAuthEnabled(final boolean askForProxyAuthEnabled) {
        this.askForProxyAuthEnabled = askForProxyAuthEnabled;
    }

    public void setAskForProxyEnabled(final boolean askForProxyEnabled) {
        this.askForProxyEnabled = askForProxyEnabled;
    }

    public void setCheckInterval(final int checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setDelayAfterClickingLater(final long delay) {
        this.delayAfterClickingLater = delay;
    }

    public void setDisplayNames(final LocaleMap readableName) {
        this.displayNames = readableName;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through this object.
     */
    public void setDoNotDeletePathes(final ArrayList<String> doNotDeletePathes) {
        this.doNotDeletePathes = doNotDeletePathes;
    }

    public void setDoNotTouchPathes(final ArrayList<DoNotTouchPathEntry> doNotTouchPathes) {
        this.doNotTouchPathes = doNotTouchPathes;
    }

    public void setForceConnectionWarningDialogTimeout(final long forceConnectionWarningDialogTimeout) {
        this.forceConnectionWarningDialogTimeout = forceConnectionWarningDialogTimeout;
    }

    public void setGroup(final String group) {
        this.group = group;
    }


    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setPathLinks(final List<DynLink> pathLinks) {
        this.pathLinks = pathLinks;
    }

    public void setProcesses(final List<ProcessReference> lockedApplicationsDuringInstallation) {
        this.processes = lockedApplicationsDuringInstallation;
    }

    public void setProgressMultiplicator(final int progressMultiplicator) {
        this.progressMultiplicator = progressMultiplicator;
    }

    public void setPublicSignatureKey(final String publicKey) {
        this.publicSignatureKey = publicKey;
    }

    public void setRepoName(final String repoName) {
        this.repoName = repoName;
    }

    public void setRootPath(final String rootPath) {
        this.rootPath = rootPath;
    }

    public void setSignature(final Signature signature) {
        this.signature = signature;
    }

    public void setSilentTimeAfterCancelProxyDialog(final long silentTimeAfterCancelProxyDialog) {
        this.silentTimeAfterCancelProxyDialog = silentTimeAfterCancelProxyDialog;
    }

    public void setSortOn(final String sortOn) {
        this.sortOn = sortOn;
    }

    public void setUninstall(final UninstallRuleSet uninstall) {
        this.uninstall = uninstall;
    }

    public void setUpdateServers(final String[] updateServers) {
        this.updateServers = updateServers;
    }

}
