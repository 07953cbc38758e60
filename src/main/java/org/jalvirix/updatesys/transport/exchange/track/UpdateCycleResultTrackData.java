/*
 * Records the result of one update cycle as a storable track item tagged with the UPD_CYCLE_RESULT
 * job type. It stores success, revision, description, an exception class name and a stack trace
 * ID. Equality and hashing look only at the exception name, so two results that differ in every
 * other field still count as equal, for example inside a HashSet. Unlike the other track classes
 * here, its fields are not volatile.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.utils.StringUtils;

public class UpdateCycleResultTrackData extends AbstractTrackDataItem implements Storable {
    protected String exception;

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    protected String description;

    protected boolean success = false;
    private int revision;
    private String  stacktraceID;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public UpdateCycleResultTrackData() {
        super(BatchJobType.UPD_CYCLE_RESULT);
    }

    /**
     * Only the exception is hashed, as equals compares only it. String.valueOf turns a null
     * exception into the text "null", so this never throws.
     */
    @Override
    public int hashCode() {
        return String.valueOf(getException()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
         {
            return true;
        }

        if (obj == null)
         {
            return false;
        }

        // Uses instanceof, so an instance of a subclass can compare equal to an instance of this
        // class.
        if (!(obj instanceof UpdateCycleResultTrackData))
         {
            return false;
        }

        // The exception name is the only field compared. Two results with different success,
        // revision or description but the same exception name count as equal, which matches the
        // hashCode above.
        if (!StringUtils.equals(getException(), ((UpdateCycleResultTrackData) obj).getException()))
         {
            return false;
        }

        return true;
    }

    /**
     * Calls this() first so the job type is set. With a null exception, both exception and
     * stacktraceID stay null. Otherwise exception holds the fully qualified class name, for
     * example java.io.IOException, and stacktraceID is read from a new ExceptionTrackData built
     * from the throwable; the exception message is not kept.
     */
    public UpdateCycleResultTrackData(boolean success, Throwable exception, int rev, String description) {
        this();
        this.success = success;
        this.revision = rev;
        if(exception!=null) {
            this.exception = exception.getClass().getName();
            this.stacktraceID = new ExceptionTrackData(exception).getStacktraceID();
        }
        this.description = description;
    }

    public String getStacktraceID() {
        return stacktraceID;
    }

    public void setStacktraceID(String stacktraceID) {
        this.stacktraceID = stacktraceID;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public static final TypeRef<UpdateCycleResultTrackData> TYPE = new TypeRef<UpdateCycleResultTrackData>(UpdateCycleResultTrackData.class) {
                                                                 };

}
