/*
 * Describes one uninstall rule: a base directory plus include and exclude regular expressions
 * matched against relative paths. Per its docs a path is removed only if some include matches and
 * no exclude matches. A new rule includes everything through ".*" and has no excludes. The chained
 * dir and exclude methods call their setters and return this.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;

public class UninstallRule implements Storable {

    private String   dir;

    public UninstallRule() {
    }

    @StorableDoc("A relative path (Dynamic Links can be used) to the base directory of the rule.")
    @StorableExample("\".%INSTALL_ROOT\"")
    public String getDir() {
        return this.dir;
    }

    public UninstallRule dir(final String dir) {
        this.setDir(dir);
        return this;
    }

    public void setDir(final String dir) {
        this.dir = dir;
    }

    /**
     * With the default include ".*" and this example exclude, a path under config matches both
     * lists and so stays installed.
     */
    @StorableDoc("A list of regular expressions. If any expression matches a relative path (incl. Dynamic Links), the path will NOT get uninstalled - even if there is a matching include rule.")
    @StorableExample("[\"\\\\.\\\\%INSTALL_ROOT[/\\\\\\\\]config[/\\\\\\\\].*\"]")
    public String[] getExclude() {
        return this.exclude;
    }
    public UninstallRule exclude(final String[] exclude) {
        this.setExclude(exclude);
        return this;
    }
    public void setExclude(final String[] exclude) {
        this.exclude = exclude;
    }
    @StorableDoc("A list of regular expressions. Only relative paths (incl. Dynamic Links), that match at least one expression will get uninstalled. The default rule is .* and matches everything. Excludes are exceptions to includes, so if there is a matching include AND exclude rule, the file will NOT get removed")
    @StorableExample("[\".*\"]")
    public String[] getInclude() {
        return this.include;
    }

    /**
     * Field initializers run before the constructor body wherever the fields are declared, so
     * every new rule starts with { ".*" }; setInclude replaces that default entirely.
     */
    private String[] include = new String[] { ".*" };
    private String[] exclude;

    public void setInclude(final String[] include) {
        this.include = include;
    }

}
