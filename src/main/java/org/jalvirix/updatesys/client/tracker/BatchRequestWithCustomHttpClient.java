package org.jalvirix.updatesys.client.tracker;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientBatchRequest;
import org.jalvirix.updatesys.client.http.HttpClientInterface;

/**
 * A batch request sent through a given HTTP client instead of the client's own one (the tracker's
 * client has its proxy dialogs off for the sender thread).
 */
public class BatchRequestWithCustomHttpClient extends UpdateClientBatchRequest {

    private final HttpClientInterface httpClient;

    public BatchRequestWithCustomHttpClient(UpdateClient client, HttpClientInterface httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public HttpClientInterface getHttpClient(UpdateClient client) {
        // Returns the given client whatever client is passed, so all jobs of this batch share one
        // HTTP client.
        return httpClient;
    }
}
