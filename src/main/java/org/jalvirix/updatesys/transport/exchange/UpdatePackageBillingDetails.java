/*
 * Collects counters and sizes while one update package is built for an app and revision. It tracks
 * file counts per category with their size totals, bytes saved by delta and deduplication,
 * timings, and package flags. Each add method raises a count by one and adds a size to the
 * matching total. The setters overwrite values outright, so calling a setter after adds replaces
 * whatever was accumulated. Jar diff support is normalized so its getter never returns null.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

public class UpdatePackageBillingDetails implements Storable {
    /**
     * The counters come in count/size pairs, and each pair is filled by one add method; for
     * example, addedModifiedFiles and addedModifiedFilesSize are filled by addModifiedFile.
     */
    private long addedModifiedFiles = 0;
    private long addedModifiedFilesSize = 0;
    private long addedNewFiles = 0;
    private long addedNewFilesSize = 0;
    private String appID = null;
    private long buildTime = 0;
    private long calcTime = 0;
    private long clientOptions = 0;
    private long clientOptionsSize = 0;
    private long completeTime = 0;
    private int compressionLevel = 0;
    private long contentSize = 0;
    /**
     * Sums of before minus after per file. A file that grew after deduplication lowers the total,
     * which can go negative.
     */
    private long dedupInterFiles = 0;
    private long dedupInterFilesSaved = 0;

    public long getRawFilesSize() {
        return this.rawFilesSize;
    }

    /**
     * Example: addRawFile(100) followed by addRawFile(250) gives rawFiles 2 and rawFilesSize 350.
     */
    public void addRawFile(long fileSize) {
        this.rawFiles += 1;
        rawFilesSize += fileSize;
    }

    /**
     * Overwrites only the size total. The rawFiles count is left unchanged.
     */
    public void setRawFilesSize(long rawFilesSize) {
        this.rawFilesSize = rawFilesSize;
    }

    private long rawFilesSize = 0;

    private long rawFiles = 0;

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * @return the rawFiles
     */
    public long getRawFiles() {
        return rawFiles;
    }

    /**
     * @param rawFiles the rawFiles to set
     */
    public void setRawFiles(long rawFiles) {
        this.rawFiles = rawFiles;
    }

    /**
     * @return the dedupInterFilesSaved
     */
    public long getDedupInterFilesSaved() {
        return dedupInterFilesSaved;
    }

    /**
     * @param dedupInterFilesSaved the dedupInterFilesSaved to set
     */
    public void setDedupInterFilesSaved(long dedupInterFilesSaved) {
        this.dedupInterFilesSaved = dedupInterFilesSaved;
    }

    /**
     * @return the dedupIntraFilesSaved
     */
    public long getDedupIntraFilesSaved() {
        return dedupIntraFilesSaved;
    }

    /**
     * @param dedupIntraFilesSaved the dedupIntraFilesSaved to set
     */
    public void setDedupIntraFilesSaved(long dedupIntraFilesSaved) {
        this.dedupIntraFilesSaved = dedupIntraFilesSaved;
    }

    private long dedupIntraFiles = 0;
    private long dedupIntraFilesSaved = 0;
    private long deltaModifiedFiles = 0;
    private long deltaModifiedFilesSaved = 0;
    private long deltaModifiedFilesSize = 0;
    private long deltaUnchangedFiles = 0;
    private long deltaUnchangedFilesSize = 0;
    private long directories = 0;
    private long fileSize = 0;
    private boolean full = false;
    /**
     * null here means no value has been chosen yet. setJarDiffSupported depends on that null
     * state, even though the getter reports it as NONE.
     */
    private JarSignature.JARDIFFSUPPORT jarDiffSupport = null;

    public JarSignature.JARDIFFSUPPORT getJarDiffSupport() {
        // Maps an unset value to NONE, so callers never see null.
        return this.jarDiffSupport != null ? this.jarDiffSupport : JarSignature.JARDIFFSUPPORT.NONE;
    }

    public void setJarDiffSupport(JarSignature.JARDIFFSUPPORT jarDiffSupport) {
        // Stores NONE for null input, so once this runs the field is never null and later
        // setJarDiffSupported calls have no effect.
        this.jarDiffSupport = jarDiffSupport == null ? JarSignature.JARDIFFSUPPORT.NONE : jarDiffSupport;
    }

    private long jarSignatures = 0;
    private long jarSignaturesSize = 0;
    private String prefix = null;
    private long removedSignatures = 0;
    private long removedSignaturesSize = 0;
    private long requestTime = 0;
    private int revision = 0;
    private long updateSignatures = 0;
    private long updateSignaturesSize = 0;
    /**
     * Starts as NONE, but the setter accepts null and the getter returns whatever was stored.
     */
    private DeduplicationMode deduplicationMode = DeduplicationMode.NONE;
    private boolean encrypted = false;
    private String sha256 = null;
    private String causePackageSettingsID = null;
    /**
     * Starts at -1 rather than 0. getCauseRevision returns -1 until setCauseRevision runs.
     */
    private int causeSourceRevision = -1;

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public UpdatePackageBillingDetails() {
    }

    /**
     * Sets only the app ID and revision. Every counter keeps its zero default.
     */
    public UpdatePackageBillingDetails(final String appID, final int revision) {
        this.appID = appID;
        this.revision = revision;
    }

    public void addClientOption(final long fileSize) {
        clientOptions += 1;
        clientOptionsSize += fileSize;
    }

    /**
     * Counts the size before the delta and records the difference as saved. Example: before 1000
     * and after 300 adds one file, 1000 to deltaModifiedFilesSize and 700 to
     * deltaModifiedFilesSaved.
     */
    public void addDeltaFile(final long fileSizeBefore, final long fileSizeAfter) {
        deltaModifiedFiles += 1;
        deltaModifiedFilesSize += fileSizeBefore;
        deltaModifiedFilesSaved += fileSizeBefore - fileSizeAfter;
    }

    public void addDirectory() {
        directories += 1;
    }

    public void addJarSignature(long fileSize) {
        jarSignatures += 1;
        jarSignaturesSize += fileSize;
    }

    /**
     * Dispatches INTER and INTRA to their own counters. Any other mode, such as NONE, is ignored.
     * A null mode throws NullPointerException at the switch.
     */
    public void addDedup(final DeduplicationMode mode, final long fileSizeBefore, final long fileSizeAfter) {
        switch (mode) {
        case INTER:
            addDedupInter(fileSizeBefore, fileSizeAfter);
            break;
        case INTRA:
            addDedupIntra(fileSizeBefore, fileSizeAfter);
            break;

        default:
            break;
        }
    }

    /**
     * Example: before 500 and after 200 adds one to dedupInterFiles and 300 to
     * dedupInterFilesSaved.
     */
    public void addDedupInter(final long fileSizeBefore, final long fileSizeAfter) {
        dedupInterFiles += 1;
        dedupInterFilesSaved += fileSizeBefore - fileSizeAfter;
    }

    public void addDedupIntra(final long fileSizeBefore, final long fileSizeAfter) {
        dedupIntraFiles += 1;
        dedupIntraFilesSaved += fileSizeBefore - fileSizeAfter;
    }

    public void addModifiedFile(long fileSize) {
        addedModifiedFiles += 1;
        addedModifiedFilesSize += fileSize;
    }

    public void addNewFile(long fileSize) {
        addedNewFiles += 1;
        addedNewFilesSize += fileSize;
    }

    public void addRemovedSignature(long fileSize) {
        removedSignatures += 1;
        removedSignaturesSize += fileSize;
    }

    /**
     * Unchanged files are counted in the deltaUnchanged fields, next to the delta-modified totals.
     */
    public void addUnchangedFile(long fileSize) {
        deltaUnchangedFiles += 1;
        deltaUnchangedFilesSize += fileSize;
    }

    public void addUpdateSignature(long fileSize) {
        updateSignatures += 1;
        updateSignaturesSize += fileSize;
    }

    public long getAddedModifiedFiles() {
        return addedModifiedFiles;
    }

    public long getAddedModifiedFilesSize() {
        return addedModifiedFilesSize;
    }

    public long getAddedNewFiles() {
        return addedNewFiles;
    }

    public long getAddedNewFilesSize() {
        return addedNewFilesSize;
    }

    public String getAppID() {
        return appID;
    }

    /**
     * buildTime, calcTime, completeTime, requestTime, contentSize, compressionLevel, fileSize and
     * prefix are written only through their setters. No add method changes them.
     */
    public long getBuildTime() {
        return buildTime;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public long getClientOptions() {
        return clientOptions;
    }

    public long getClientOptionsSize() {
        return clientOptionsSize;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public long getContentSize() {
        return contentSize;
    }

    public long getDedupInterFiles() {
        return dedupInterFiles;
    }

    public long getDedupIntraFiles() {
        return dedupIntraFiles;
    }

    public long getDeltaModifiedFiles() {
        return deltaModifiedFiles;
    }

    public long getDeltaModifiedFilesSaved() {
        return deltaModifiedFilesSaved;
    }

    public long getDeltaModifiedFilesSize() {
        return deltaModifiedFilesSize;
    }

    public long getDeltaUnchangedFiles() {
        return deltaUnchangedFiles;
    }

    public long getDeltaUnchangedFilesSize() {
        return deltaUnchangedFilesSize;
    }

    public long getDirectories() {
        return directories;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getJarSignatures() {
        return jarSignatures;
    }

    public long getJarSignaturesSize() {
        return jarSignaturesSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public long getRemovedSignatures() {
        return removedSignatures;
    }

    public long getRemovedSignaturesSize() {
        return removedSignaturesSize;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public int getRevision() {
        return revision;
    }

    public long getUpdateSignatures() {
        return updateSignatures;
    }

    public long getUpdateSignaturesSize() {
        return updateSignaturesSize;
    }

    public boolean isFull() {
        return full;
    }

    /**
     * True for any value other than NONE, including DEPRECATED. An unset value reads as NONE,
     * which gives false.
     */
    public boolean isJarDiffSupported() {
        return !JarSignature.JARDIFFSUPPORT.NONE.equals(this.getJarDiffSupport());
    }

    /**
     * Example of overwriting: setAddedModifiedFiles(0) after several addModifiedFile calls resets
     * the count but leaves addedModifiedFilesSize as it was.
     */
    public void setAddedModifiedFiles(long addedModifiedFiles) {
        this.addedModifiedFiles = addedModifiedFiles;
    }

    public void setAddedModifiedFilesSize(long addedModifiedFilesSize) {
        this.addedModifiedFilesSize = addedModifiedFilesSize;
    }

    public void setAddedNewFiles(long addedNewFiles) {
        this.addedNewFiles = addedNewFiles;
    }

    public void setAddedNewFilesSize(long addedNewFilesSize) {
        this.addedNewFilesSize = addedNewFilesSize;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public void setClientOptions(long clientOptions) {
        this.clientOptions = clientOptions;
    }

    public void setClientOptionsSize(long clientOptionsSize) {
        this.clientOptionsSize = clientOptionsSize;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public void setDedupInterFiles(long dedupInterFiles) {
        this.dedupInterFiles = dedupInterFiles;
    }

    public void setDedupIntraFiles(long dedupIntraFiles) {
        this.dedupIntraFiles = dedupIntraFiles;
    }

    public void setDeltaModifiedFiles(long deltaModifiedFiles) {
        this.deltaModifiedFiles = deltaModifiedFiles;
    }

    public void setDeltaModifiedFilesSaved(long deltaModifiedFilesSaved) {
        this.deltaModifiedFilesSaved = deltaModifiedFilesSaved;
    }

    public void setDeltaModifiedFilesSize(long deltaModifiedFilesSize) {
        this.deltaModifiedFilesSize = deltaModifiedFilesSize;
    }

    public void setDeltaUnchangedFiles(long deltaUnchangedFiles) {
        this.deltaUnchangedFiles = deltaUnchangedFiles;
    }

    public void setDeltaUnchangedFilesSize(long deltaUnchangedFilesSize) {
        this.deltaUnchangedFilesSize = deltaUnchangedFilesSize;
    }

    public void setDirectories(long directories) {
        this.directories = directories;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFull(boolean isFull) {
        full = isFull;
    }

    /**
     * The first value written wins. On a fresh object, setJarDiffSupported(true) stores DEPRECATED
     * and isJarDiffSupported turns true. A later setJarDiffSupported(false) then leaves DEPRECATED
     * in place, and so does an earlier setJarDiffSupport call.
     */
    public void setJarDiffSupported(boolean value) {
        if (jarDiffSupport == null) {
            // only applies when setJarDiffSupport has not set a value yet
            jarDiffSupport = value ? JarSignature.JARDIFFSUPPORT.DEPRECATED : JarSignature.JARDIFFSUPPORT.NONE;
        }
    }

    public void setJarSignatures(long jarSignatures) {
        this.jarSignatures = jarSignatures;
    }

    public void setJarSignaturesSize(long jarSignaturesSize) {
        this.jarSignaturesSize = jarSignaturesSize;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setRemovedSignatures(long removedSignatures) {
        this.removedSignatures = removedSignatures;
    }

    public void setRemovedSignaturesSize(long removedSignaturesSize) {
        this.removedSignaturesSize = removedSignaturesSize;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setUpdateSignatures(long updateSignatures) {
        this.updateSignatures = updateSignatures;
    }

    public void setUpdateSignaturesSize(long updateSignaturesSize) {
        this.updateSignaturesSize = updateSignaturesSize;
    }

    public void setCausePackageSettingsID(String packageSettingsID) {
        this.causePackageSettingsID = packageSettingsID;
    }

    public String getCausePackageSettingsID() {
        return this.causePackageSettingsID;
    }

    /**
     * The value is stored in causeSourceRevision and read back through getCauseRevision.
     */
    public void setCauseRevision(int sourceRevision) {
        this.causeSourceRevision = sourceRevision;
    }

    public int getCauseRevision() {
        return this.causeSourceRevision;
    }

}
