/*
 * Records one installation run as a storable track item. The constructor fixes the job type as
 * INSTALLATION through the superclass, and callers then fill in revisions, timestamps, success,
 * extension lists, disk space needs and exception details through setters. Every field is
 * volatile, so a value written on one thread is seen by readers on another, but no method updates
 * several fields together as one step. The class implements the start, stop, success and revision
 * interfaces, so generic code can set those values without knowing this concrete class.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class RunInstallationTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface, FromRevisionInterface, DestRevisionInterface {
    /**
     * Shared type reference for this class, built as an anonymous subclass of TypeRef bound to
     * RunInstallationTrackData.class.
     */
    public static final TypeRef<RunInstallationTrackData> TYPE = new TypeRef<RunInstallationTrackData>(RunInstallationTrackData.class) {
    };

    /**
     * Revisions and install duration start at -1, so a getter returns -1 until its setter has run.
     * A reader can use that value to tell "never set" apart from a real revision such as 0.
     */
    protected volatile int                                destRevision     = -1;
    protected volatile int                                fromRevision     = -1;
    protected volatile long                               installDuration  = -1l;
    /**
     * All three timestamps stay null until set, so code that reads them must handle null for a run
     * that has not reached that point.
     */
    protected volatile SyncedTime                                 shutdownDate;
    protected volatile SyncedTime                                 startDate;
    protected volatile SyncedTime                                 stopDate;
    /**
     * Starts false, so an item that is never marked successful reads as a failure.
     */
    protected volatile boolean                            success          = false;

    /**
     * The getter returns this same list object and the setter stores the caller's reference. A
     * caller that changes the list after handing it over also changes this item; the extension
     * lists and the disk space map below behave the same way.
     */
    private volatile ArrayList<String> updateFlags;
    public String getDedupeMode() {
        return dedupeMode;
    }

    public void setDedupeMode(String dedupeMode) {
        this.dedupeMode = dedupeMode;
    }

    public boolean isJarDiff() {
        return jarDiff;
    }

    public void setJarDiff(boolean jarDiff) {
        this.jarDiff = jarDiff;
    }

    public List<String> getExtensionsInstalled() {
        return extensionsInstalled;
    }

    public void setExtensionsInstalled(List<String> extensionsInstalled) {
        this.extensionsInstalled = extensionsInstalled;
    }

    public List<String> getExtensionsToRemove() {
        return extensionsToRemove;
    }

    public void setExtensionsToRemove(List<String> extensionsToRemove) {
        this.extensionsToRemove = extensionsToRemove;
    }

    public List<String> getExtensionsToAdd() {
        return extensionsToAdd;
    }

    public void setExtensionsToAdd(List<String> extensionsToAdd) {
        this.extensionsToAdd = extensionsToAdd;
    }

    private volatile String dedupeMode;
    private volatile boolean jarDiff;
    private volatile List<String> extensionsInstalled;
    private volatile List<String> extensionsToRemove;
    private volatile List<String> extensionsToAdd;
    /**
     * Starts at 0, unlike the other numeric fields, which start at -1. A reader therefore cannot
     * tell "never set" apart from "nothing to install" by this value alone.
     */
    private volatile long bytesToInstall=0;
    public Map<String, DiskSpaceChanges> getRequiredDiskspace() {
        return requiredDiskspace;
    }

    public void setRequiredDiskspace(Map<String, DiskSpaceChanges> requiredDiskspace) {
        this.requiredDiskspace = requiredDiskspace;
    }

    /**
     * Maps a String key to the disk space changes for that key and stays null until
     * setRequiredDiskspace is called; an empty map and null are different states for readers.
     */
    private volatile Map<String, DiskSpaceChanges> requiredDiskspace;
    /**
     * The exception details are plain strings stored exactly as given, with no link between them
     * enforced here, so a caller can set one without the others.
     */
    private volatile String exception;
    private volatile String stacktraceID;
    private volatile String exceptionMessage;

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getStacktraceID() {
        return stacktraceID;
    }

    public void setStacktraceID(String stacktraceID) {
        this.stacktraceID = stacktraceID;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public long getBytesToInstall() {
        return bytesToInstall;
    }

    public void setBytesToInstall(long bytesToInstall) {
        this.bytesToInstall = bytesToInstall;
    }

    public ArrayList<String> getUpdateFlags() {
        return updateFlags;
    }

    public void setUpdateFlags(ArrayList<String> updateFlags) {
        this.updateFlags = updateFlags;
    }
    /**
     * Passing INSTALLATION to the superclass is what tags every instance with this job type; the
     * class offers no other constructor.
     */
    public RunInstallationTrackData() {
        super(BatchJobType.INSTALLATION);
    }

    /**
     * Goes through setDestRevision instead of writing the field directly, so a subclass override
     * of the setter also applies. For example, new RunInstallationTrackData().destRevision(42)
     * returns the same instance, and getDestRevision() on it then gives 42.
     */
    public RunInstallationTrackData destRevision(int destRevision) {
        setDestRevision(destRevision);
        return this;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public int getFromRevision() {
        return fromRevision;
    }

    public long getInstallDuration() {
        return installDuration;
    }

    public SyncedTime getShutdownDate() {
        return shutdownDate;
    }

    @Override
    public SyncedTime getStartDate() {
        return startDate;
    }

    @Override
    public SyncedTime getStopDate() {
        return stopDate;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    @Override
    public void setFromRevision(int fromRevision) {
        this.fromRevision = fromRevision;
    }

    public void setInstallDuration(long installDuration) {
        this.installDuration = installDuration;
    }

    public void setShutdownDate(SyncedTime shutdownDate) {
        this.shutdownDate = shutdownDate;
    }

    @Override
    public void setStartDate(SyncedTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public void setStopDate(SyncedTime stopDate) {
        this.stopDate = stopDate;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

}
