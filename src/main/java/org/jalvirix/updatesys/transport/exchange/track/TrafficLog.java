/*
 * Records one network transfer as a storable track item tagged with the TRAFFIC job type. Callers
 * fill in URL, host, byte counts, response data, timestamps, status and CDN signature through
 * setters or the status(String) chain method. Numeric fields start at -1 to mean "not yet known".
 * Status and signature are stored as free strings, not as enum values. isResume derives its answer
 * from two fields, and toString joins the main values into a single pipe-separated line.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class TrafficLog extends AbstractTrackDataItem implements Storable {
    /**
     * The cdnSignature field holds the name() text of one of these constants, but its setter
     * accepts any String, so stored values are not limited to this list.
     */
    public static enum CDNSIGNATURE {
        FILTERED,
        INVALID,
        MISSING,
        OUTDATED,
        UNKNOWN,
        VALID
    }

    /**
     * Unlike cdnSignature, the status field starts as null rather than as UNKNOWN, so a log that
     * was never given a status prints "Status:null".
     */
    public static enum STATUS {
        CONNECTED,
        CONNECTING,
        DOWNLOADING,
        HASH,
        INCOMPLETE,
        INTERRUPTED,
        MISSMATCH,
        OK,
        UNKNOWN
    }

    public static final TypeRef<TrafficLog> TYPEREF = new TypeRef<TrafficLog>(TrafficLog.class) {
                                                    };

    /**
     * The -1 start values mark byte counts as unknown; code that computes progress as bytesLoaded
     * over bytesTotal must rule out -1 first.
     */
    protected volatile long                    bytesLoaded   = -1;
    protected volatile long                    bytesTotal    = -1;
    /**
     * Holds the text "UNKNOWN" taken from the enum constant's name, not the enum value itself.
     */
    protected volatile String                  cdnSignature  = CDNSIGNATURE.UNKNOWN.name();
     /**
      * connectDate and connectedDate are two separate timestamps with their own accessors;
      * swapping their setters records the wrong one without any error.
      */
     protected volatile SyncedTime              connectDate   = null;

    public SyncedTime getStartDate() {
        return startDate;
    }

    public void setStartDate(SyncedTime startDate) {
        this.startDate = startDate;
    }

    public SyncedTime getStopDate() {
        return stopDate;
    }

    public void setStopDate(SyncedTime stopDate) {
        this.stopDate = stopDate;
    }

    /**
     * These methods match StartDateInterface and StopDateInterface, but this class does not
     * declare those interfaces. Code that takes those interface types therefore cannot accept a
     * TrafficLog.
     */
    protected volatile SyncedTime startDate=null;
    protected volatile SyncedTime stopDate=null;
    protected volatile SyncedTime              connectedDate   = null;

    protected volatile String                  contentType   = null;
    protected volatile long                    downloadID    = -1;
    protected volatile long                    duration      = -1;
    protected volatile boolean                 finalized     = false;
    protected volatile String                  host          = null;
    /**
     * Starts at 1, while most other numeric fields start at -1.
     */
    protected volatile int                     logVersion    = 1;
    protected volatile long                    responseBytes = -1;
    protected volatile int                     responseCode  = -1;
    protected volatile boolean                 resume        = false;

    protected volatile long                    resumeFrom    = -1;

    protected volatile String                  serverTag     = null;

    protected volatile String                  status        = null;

    protected volatile String                  url           = null;

    public TrafficLog() {
        super(BatchJobType.TRAFFIC);
    }

    /**
     * Calls this() first so the TRAFFIC job type is set, then stores the URL through its setter
     * and writes downloadID directly. For example, new TrafficLog(u, 7) gives getUrl() equal to u
     * and getDownloadID() equal to 7.
     */
    public TrafficLog(String url, long downloadID) {
        this();
        setUrl(url);
        this.downloadID = downloadID;
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public String getCdnSignature() {
        return cdnSignature;
    }

    public SyncedTime getConnectDate() {
        return connectDate;
    }

    public SyncedTime getConnectedDate() {
        return connectedDate;
    }

    public String getContentType() {
        return contentType;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public long getDuration() {
        return duration;
    }

    public String getHost() {
        return host;
    }

    public int getLogVersion() {
        return logVersion;
    }

    public long getResponseBytes() {
        return responseBytes;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getResumeFrom() {
        return resumeFrom;
    }

    public String getServerTag() {
        return serverTag;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinalized() {
        return finalized;
    }

    /**
     * The result is true when either the flag is set or resumeFrom is positive. With resume false
     * and resumeFrom 1024 it returns true; with resume false and resumeFrom 0 or -1 it returns
     * false. Calling setResume(false) alone therefore does not make this return false while
     * resumeFrom is positive.
     */
    public boolean isResume() {
        return resume || getResumeFrom() > 0;
    }

    public void setBytesLoaded(long bytes) {
        this.bytesLoaded = bytes;
    }

    public void setBytesTotal(long expectedBytes) {
        this.bytesTotal = expectedBytes;
    }

    public void setCdnSignature(String cdnSignature) {
        this.cdnSignature = cdnSignature;
    }

    public void setConnectDate(SyncedTime connectDate) {
        this.connectDate = connectDate;
    }

    public void setConnectedDate(SyncedTime connectedDate) {
        this.connectedDate = connectedDate;
    }

    /**
     * Only delegates to the superclass, so behaviour is the same as the inherited setDate.
     */
    @Override
    public void setDate(SyncedTime t) {
        super.setDate(t);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLogVersion(int logVersion) {
        this.logVersion = logVersion;
    }

    public void setResponseBytes(long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setResumeFrom(long resumeFrom) {
        this.resumeFrom = resumeFrom;
    }

    public void setServerTag(String serverTag) {
        this.serverTag = serverTag;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Writes the field directly and returns this same instance, so a call such as
     * log.status(STATUS.OK.name()) can be chained with other calls.
     */
    public TrafficLog status(String status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        // Builds the text through the getters, so Resume shows the derived isResume value and not
        // the raw flag. Unset fields print as null or -1; a fresh log shows Status:null, Bytes:-1,
        // ExpectedBytes:-1 and Resume:false.
        return "TimeStamp:" + getDate() + "|Status:" + getStatus() + "|Url:" + getUrl() + "|Bytes:" + getBytesLoaded() + "|ResumeFrom:" + getResumeFrom() + "|ExpectedBytes:" + getBytesTotal() + "|ResponseBytes:" + getResponseBytes() + "|Duration:" + getDuration() + "|Resume:" + isResume();

    }

}
