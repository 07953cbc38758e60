/*
 * Holds one job answer from the server: the id that matches it to its request, and an untyped
 * parameter. The parameter is converted into a concrete type only when restoreParameter is called.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * The server's answer to one JobRequest.
 */
public class JobResponse implements Storable {

    /**
     * The type reference for restoring a whole answer list, as an ArrayList of responses.
     */
    public static final TypeRef<java.util.ArrayList<JobResponse>> LIST_TYPE = new TypeRef<java.util.ArrayList<JobResponse>>() {
    };

    private String id;
    private Object parameter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getParameter() {
        return parameter;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public <T> T restoreParameter(TypeRef<T> type) {
        // The caller chooses the target type; JSonStorage.convert maps the raw parameter onto it.
        return JSonStorage.convert(parameter, type);
    }
}
