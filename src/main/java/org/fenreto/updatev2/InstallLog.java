/*
 * Records the relative paths an install touched. add puts each path into the full set and into
 * exactly one of four category sets: plugins, extension files, restart-required jars or direct
 * files. merge folds in another log, and the getter and setter pairs expose each collection by
 * reference, so a caller that changes a returned set changes the log. Insertion-ordered sets drop
 * duplicate paths and keep them in first-seen order.
 */
package org.fenreto.updatev2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.StringUtils;

/**
 * The files an install changed (or pending packages would change), grouped the way the updater
 * treats them: plugins and extensions are reloaded by the running application, jars elsewhere are
 * in use and need a restart, everything else is taken over directly.
 */
public class InstallLog implements Storable {

    /**
     * Only merge and setSourcePackages fill this; add never touches it.
     */
    private List<File>  sourcePackages               = new ArrayList<File>();
    /**
     * Every path passed to add, with separators normalized. The category sets stay subsets of it
     * as long as only add and merge fill them.
     */
    private Set<String> modifiedFiles                = new LinkedHashSet<String>();
    private Set<String> modifiedPlugins              = new LinkedHashSet<String>();
    private Set<String> modifiedExtensionFiles       = new LinkedHashSet<String>();
    private Set<String> modifiedDirects              = new LinkedHashSet<String>();
    private Set<String> modifiedRestartRequiredFiles = new LinkedHashSet<String>();

    public InstallLog() {
    }

    public void add(String relPath) {
        // Backslashes become slashes, so Windows paths match the forward-slash prefixes below;
        // e.g. "jd\plugins\a.class" becomes "jd/plugins/a.class".
        final String path = relPath.replace('\\', '/');
        modifiedFiles.add(path);
        // The checks run in order and the first match wins, ignoring case. A jar under a plugin or
        // extension path therefore lands in that group and never among the restart-required jars.
        if (StringUtils.startsWithCaseInsensitive(path, "jd/plugins")) {
            modifiedPlugins.add(path);
        } else if (StringUtils.startsWithCaseInsensitive(path, "extensions/")) {
            modifiedExtensionFiles.add(path);
        } else if (path.toLowerCase().endsWith(".jar")) {
            modifiedRestartRequiredFiles.add(path);
        } else {
            modifiedDirects.add(path);
        }
    }

    public void merge(InstallLog other) {
        // A null log is ignored. The source package list keeps duplicates, while the sets skip
        // paths that are already present.
        if (other == null) return;
        sourcePackages.addAll(other.sourcePackages);
        modifiedFiles.addAll(other.modifiedFiles);
        modifiedPlugins.addAll(other.modifiedPlugins);
        modifiedExtensionFiles.addAll(other.modifiedExtensionFiles);
        modifiedDirects.addAll(other.modifiedDirects);
        modifiedRestartRequiredFiles.addAll(other.modifiedRestartRequiredFiles);
    }

    public List<File> getSourcePackages() {
        return sourcePackages;
    }

    public void setSourcePackages(List<File> sourcePackages) {
        this.sourcePackages = sourcePackages;
    }

    public Set<String> getModifiedFiles() {
        return modifiedFiles;
    }

    public void setModifiedFiles(Set<String> modifiedFiles) {
        this.modifiedFiles = modifiedFiles;
    }

    public Set<String> getModifiedPlugins() {
        return modifiedPlugins;
    }

    public void setModifiedPlugins(Set<String> modifiedPlugins) {
        this.modifiedPlugins = modifiedPlugins;
    }

    public Set<String> getModifiedExtensionFiles() {
        return modifiedExtensionFiles;
    }

    public void setModifiedExtensionFiles(Set<String> modifiedExtensionFiles) {
        this.modifiedExtensionFiles = modifiedExtensionFiles;
    }

    public Set<String> getModifiedDirects() {
        return modifiedDirects;
    }

    public void setModifiedDirects(Set<String> modifiedDirects) {
        this.modifiedDirects = modifiedDirects;
    }

    public Set<String> getModifiedRestartRequiredFiles() {
        return modifiedRestartRequiredFiles;
    }

    public void setModifiedRestartRequiredFiles(Set<String> modifiedRestartRequiredFiles) {
        this.modifiedRestartRequiredFiles = modifiedRestartRequiredFiles;
    }

    @Override
    public String toString() {
        // Shows only the full path set, e.g. "InstallLog[a.txt, b.jar]".
        return "InstallLog" + modifiedFiles;
    }
}
