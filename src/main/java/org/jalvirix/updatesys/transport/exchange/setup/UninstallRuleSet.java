/*
 * Groups UninstallRule entries into the ruleset that RepoStorable holds as its uninstall property.
 * TYPE passes the class straight to SimpleTypeRef rather than using an anonymous TypeRef subclass
 * as RepoStorable does. rules is null in a new instance, and rules(...) calls setRules and returns
 * this.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.List;

import org.jalvirix.storage.SimpleTypeRef;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.TypeRef;

@StorableDoc("A ruleset to define which actions must be executed durin uninstallation of a repository")
public class UninstallRuleSet implements Storable {

    public final static TypeRef<UninstallRuleSet> TYPE = new SimpleTypeRef<UninstallRuleSet>(UninstallRuleSet.class);

    private List<UninstallRule>                   rules;

    public UninstallRuleSet() {
    }

    @StorableDoc("List of rules")
    @StorableExample("[{}]")
    public List<UninstallRule> getRules() {
        return this.rules;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list are seen by this
     * ruleset.
     */
    public UninstallRuleSet rules(final List<UninstallRule> removeRules) {
        this.setRules(removeRules);
        return this;
    }

    public void setRules(final List<UninstallRule> removeRules) {
        this.rules = removeRules;
    }

}
