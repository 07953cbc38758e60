/*
 * Storable bean holding the JSON sidecar of a pending package. JDUpdateClient restores it with
 * JSonStorage, keeps only sidecars whose appID matches its own application, and copies the
 * revisions and the encrypted and extracted flags into an AWFUpdatePackage.
 */
package org.fenreto.update;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;

/**
 * The JSON sidecar "<package>.awf.info" of a pending package.
 */
public class Info implements Storable {

    private boolean           extracted;
    private String            appID;
    /**
     * Stays -1 when no revision is set. readRevision takes the maximum of the installed revision
     * and every pending destination, so with an installed revision of 100 and a pending -1 the
     * result stays 100.
     */
    private int               destRevision   = -1;
    private int               sourceRevision = -1;
    private boolean           encrypted;
    private long              timestamp;
    /**
     * The extension lists start empty rather than null, so a fresh Info has usable lists.
     */
    private List<String>      installedExtensions   = new ArrayList<String>();
    private List<String>      installExtensions     = new ArrayList<String>();
    private List<String>      uninstallExtensions   = new ArrayList<String>();
    private String            file;

    /**
     * Empty: all defaults come from the field initializers.
     */
    public Info() {
    }

    public boolean isExtracted() {
        return extracted;
    }

    public void setExtracted(boolean extracted) {
        this.extracted = extracted;
    }

    /**
     * Compared against the client's application identifier in JDUpdateClient; a null or different
     * id makes that package skipped.
     */
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public int getSourceRevision() {
        return sourceRevision;
    }

    public void setSourceRevision(int sourceRevision) {
        this.sourceRevision = sourceRevision;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getInstalledExtensions() {
        return installedExtensions;
    }

    /**
     * The list setters store the given list itself, so later changes to that list show through the
     * getter.
     */
    public void setInstalledExtensions(List<String> installedExtensions) {
        this.installedExtensions = installedExtensions;
    }

    public List<String> getInstallExtensions() {
        return installExtensions;
    }

    public void setInstallExtensions(List<String> installExtensions) {
        this.installExtensions = installExtensions;
    }

    public List<String> getUninstallExtensions() {
        return uninstallExtensions;
    }

    public void setUninstallExtensions(List<String> uninstallExtensions) {
        this.uninstallExtensions = uninstallExtensions;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
