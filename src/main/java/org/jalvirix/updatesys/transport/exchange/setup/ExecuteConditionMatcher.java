package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableSee;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Facts about the current run that hook and precondition queries are matched against.
 */
public class ExecuteConditionMatcher implements Storable {

    @StorableDoc("If the process failed, the resulting exception will be available here")
    @StorableSee(ExceptionMatcher.class)
    private ExceptionMatcher exception;

    @StorableDoc("Staging group")
    private String           group;

    @StorableDoc("Java binary Path")
    private String           jvmPath    = CrossSystem.getJavaBinary();

    @StorableDoc("Java version")
    private long             jvmVersion = JVMVersion.get();

    /**
     * os, osFamily, group, revision and targetRevision start as null and must be set before
     * matching, or conditions on them see null.
     */
    @StorableDoc("Operating System")
    @StorableSee(CrossSystem.OperatingSystem.class)
    private CrossSystem.OperatingSystem os;

    @StorableDoc("Operating System Family")
    @StorableSee(CrossSystem.OSFamily.class)
    private CrossSystem.OSFamily osFamily;

    @StorableDoc("Installed Revision")
    private Revision         revision;

    /**
     * Defaults to false unless set.
     */
    @StorableDoc("True if Connect runs on Self-Update/Self-Test mode")
    private boolean          selftest;

    @StorableDoc("Target Revision")
    private Revision         targetRevision;

    public ExecuteConditionMatcher() {

    }

    /**
     * @return the exception
     */
    public ExceptionMatcher getException() {
        return this.exception;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * @return the jvmPath
     */
    public String getJvmPath() {
        return this.jvmPath;
    }

    /**
     * @return the jvmVersion
     */
    public long getJvmVersion() {
        return this.jvmVersion;
    }

    /**
     * @return the os
     */
    public CrossSystem.OperatingSystem getOs() {
        return this.os;
    }

    /**
     * @return the osFamily
     */
    public CrossSystem.OSFamily getOsFamily() {
        return this.osFamily;
    }

    /**
     * @return the revision
     */
    public Revision getRevision() {
        return this.revision;
    }

    /**
     * @return the targetRevision
     */
    public Revision getTargetRevision() {
        return this.targetRevision;
    }

    /**
     * @return the selftest
     */
    public boolean isSelftest() {
        return this.selftest;
    }

    /**
     * @param exception
     *            the exception to set
     */
    public void setException(ExceptionMatcher exception) {
        this.exception = exception;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @param jvmPath
     *            the jvmPath to set
     */
    public void setJvmPath(String jvmPath) {
        this.jvmPath = jvmPath;
    }

    /**
     * @param jvmVersion
     *            the jvmVersion to set
     */
    public void setJvmVersion(long jvmVersion) {
        this.jvmVersion = jvmVersion;
    }

    /**
     * @param os
     *            the os to set
     */
    public void setOs(CrossSystem.OperatingSystem os) {
        this.os = os;
    }

    /**
     * @param osFamily
     *            the osFamily to set
     */
    public void setOsFamily(CrossSystem.OSFamily osFamily) {
        this.osFamily = osFamily;
    }

    /**
     * @param revision
     *            the revision to set
     */
    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    /**
     * @param selftest
     *            the selftest to set
     */
    public void setSelftest(boolean selftest) {
        this.selftest = selftest;
    }

    /**
     * @param targetRevision
     *            the targetRevision to set
     */
    public void setTargetRevision(Revision targetRevision) {
        this.targetRevision = targetRevision;
    }

}
