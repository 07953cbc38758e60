/*
 * Options for building an update: a deduplication mode, a list of retry cause strings, and whether
 * jar diffing is enabled. The copy constructor takes these values from another instance.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class UpdateOptions implements Storable {

    /**
     * Static type token for UpdateOptions, created as an anonymous subclass without passing a
     * class object.
     */
    public static TypeRef<UpdateOptions> TYPE_REF = new TypeRef<UpdateOptions>() {
                                                  };

    public List<String> getRetryCauses() {
        return retryCauses;
    }

    public void setRetryCauses(List<String> retryCauses) {
        this.retryCauses = retryCauses;
    }

    /**
     * null means the value was never set. jarDiffEnabled, by contrast, starts as true.
     */
    protected DeduplicationMode deduplicationMode = null;
    protected List<String>      retryCauses       = null;

    public DeduplicationMode getDeduplicationMode() {
        return this.deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public boolean isJarDiffEnabled() {
        return jarDiffEnabled;
    }

    public void setJarDiffEnabled(boolean isJarDiffEnabled) {
        this.jarDiffEnabled = isJarDiffEnabled;
    }

    protected boolean jarDiffEnabled = true;

    public UpdateOptions() {

    }

    /**
     * A null source leaves all defaults in place: null mode, null causes and jar diff enabled.
     * Retry causes are copied into a new ArrayList, so later edits to either list do not reach the
     * other. An empty source list is not copied, which leaves retryCauses null rather than empty.
     */
    public UpdateOptions(UpdateOptions clone) {
        if (clone != null) {
            this.setDeduplicationMode(clone.getDeduplicationMode());
            this.setJarDiffEnabled(clone.isJarDiffEnabled());
            if (clone.getRetryCauses() != null && clone.getRetryCauses().size() > 0) {
                this.setRetryCauses(new ArrayList<String>(clone.getRetryCauses()));
            }
        }
    }

}
