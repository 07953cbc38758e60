package org.jalvirix.updatesys.transport.exchange.batch;

import java.util.UUID;

import org.jalvirix.storage.Storable;

/**
 * One job of a batch request; after the request it holds the server's answer (_getResponse()).
 */
public class JobRequest implements Storable {

    /**
     * null until withID() or setId(); without an id the answer cannot be matched to this request.
     */
    private String      id;
    private String      type;
    private Object      parameters;
    /**
     * null until the server's answer is attached after the request.
     */
    private JobResponse response;

    public JobRequest() {
    }

    public JobRequest(String type, Object parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    /**
     * gives the request a unique id, so the server's answer can be matched to it
     */
    public JobRequest withID() {
        // A random UUID, so ids do not repeat across requests. Calling this again replaces the id.
        this.id = UUID.randomUUID().toString();
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    public JobResponse _getResponse() {
        return response;
    }

    public void _setResponse(JobResponse response) {
        this.response = response;
    }
}
